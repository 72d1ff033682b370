/*
 * Maps a recognized file type to drawable resource IDs for the bookshelf: one method picks a small
 * type icon, the other a cover image. EPUB, TXT and PDF each get their own drawable, and every
 * other type falls back to the shared unsupported-book icon in both methods.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.common.FileTypeRecognizer;
import com.evlerio.readercore.R;

/**
 * 根据{@link FileTypeRecognizer.FileType}获取文件对应的图标ID和封面ID
 */
public class FileTypeIconResolver {

    /**
     * A null type makes the enum switch throw a NullPointerException instead of reaching the
     * default branch.
     */
    public static int getFileIconResourceId(FileTypeRecognizer.FileType type) {
        int resId;
        switch (type) {
            case EPUB:
                resId = R.drawable.general__shared__epub_icon;
                break;
            case TXT:
                resId = R.drawable.general__shared__txt_icon;
                break;
            case PDF:
                resId = R.drawable.general__shared__pdf_icon;
                break;
            default:
                resId = R.drawable.general__shared__unsupported_book_icon;
        }
        return resId;
    }

    public static int getFileCoverIconResourceId(FileTypeRecognizer.FileType type) {
        int resId;
        switch (type) {
            case EPUB:
                resId = R.drawable.general__shared__cover_epub;
                break;
            case TXT:
                resId = R.drawable.general__shared__cover_txt;
                break;
            case PDF:
                resId = R.drawable.general__shared__cover_pdf;
                break;
            default:
                resId = R.drawable.general__shared__unsupported_book_icon;
        }
        return resId;
    }


}
