// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.formats;

import com.ebook.parselib.book.Book;
import com.ebook.parselib.bookmodel.BookModel;
import com.ebook.parselib.core.filesystem.ZLFile;
import com.ebook.parselib.core.image.ZLImage;
import com.ebook.parselib.core.util.SystemInfo;

public abstract class FormatPlugin {
    protected final SystemInfo SystemInfo;
    private final String myFileType;

    protected FormatPlugin(SystemInfo systemInfo, String fileType) {
        SystemInfo = systemInfo;
        myFileType = fileType;
    }

    public final String supportedFileType() {
        return myFileType;
    }

    public abstract void readMetainfo(Book book) throws BookReadingException;

    public abstract void readModel(BookModel model) throws BookReadingException;

    public abstract ZLImage readCover(ZLFile file);
}
