/*
 * Builds the download and upload size prompts for books by filling in book-specific titles and a
 * message with the formatted file size, then handing them to FileTransferPrompter with the
 * caller's choice listener. For downloads, a size of zero or less gives an empty message, since
 * there is no size to show; the upload message always formats the size.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;

import com.evlerio.common.PublicFunc;
import com.evlerio.reader.ui.general.FileTransferPrompter;
import com.evlerio.readercore.R;

public class BookTransferPrompter {
    public static void promptBookSizeForDownload(
            Context context, long fileSize, FileTransferPrompter.IFileTransferChoiceListener promptChoiceListener) {

        FileTransferPrompter.promptFileSizeForDownload(context, fileSize,
                context.getResources().getString(R.string.bookshelf__book__download_prompt__title),
                fileSize <= 0L ? "" : context.getString(R.string.bookshelf__book__download_prompt_at_data_plan,
                        PublicFunc.changeFileLengthToString(fileSize)), promptChoiceListener);
    }

    public static void promptBookSizeForUpload(
            Context context, long fileSize, FileTransferPrompter.IFileTransferChoiceListener promptChoiceListener) {
        FileTransferPrompter.promptFileSizeForUpload(context, fileSize,
                context.getResources().getString(R.string.bookshelf__book__upload_prompt__title),
                context.getString(R.string.bookshelf__book__upload_prompt_at_data_plan, PublicFunc.changeFileLengthToString(fileSize)),
                promptChoiceListener);
    }
}
