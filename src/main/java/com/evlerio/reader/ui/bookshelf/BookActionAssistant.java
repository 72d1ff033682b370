package com.evlerio.reader.ui.bookshelf;

import android.content.Context;

import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.micloud.CreateFileTaskItem;
import com.evlerio.readercore.R;

/**
 * Tells what a book's (or an upload's) action button should offer: read or listen, download,
 * the download's progress, pause or failure, update, upload and its progress, pause or failure.
 */
public class BookActionAssistant {
    public enum BookAction {
        READ,
        LISTEN,
        DOWNLOAD,
        DOWNLOADING,
        DOWNLOAD_PAUSED,
        DOWNLOAD_FAILED,
        CAN_UPDATE,
        CAN_UPLOAD,
        UPLOADING,
        UPLOAD_PAUSED,
        UPLOAD_FAILED,
        CONNECTING,
        EDIT,
        GIFI
    }

    /**
     * The action, a line describing the state, and the transfer's progress (0 to 1).
     */
    public static class BookActionHolder {
        public BookAction action = BookAction.DOWNLOAD;
        public String description = "";
        public float transferProgress = 0f;
    }

    private BookActionAssistant() {
    }

    public static BookActionHolder getActionHolder(Context context, Book book) {
        BookActionHolder holder = new BookActionHolder();
        if (book == null) {
            holder.action = BookAction.DOWNLOAD;
            return holder;
        }
        holder.transferProgress = book.getTransferPercentage() / 100f;
        if (book.isDownloadFailed()) {
            holder.action = BookAction.DOWNLOAD_FAILED;
            holder.description = context.getString(R.string.bookshelf__book_action_view__download_failed);
        } else if (book.isDownloadPaused()) {
            holder.action = BookAction.DOWNLOAD_PAUSED;
            holder.description = context.getString(R.string.bookshelf__book_action_view__download_paused);
        } else if (book.getBookState() == BookState.DOWNLOADING || book.getBookState() == BookState.UPDATING) {
            holder.action = BookAction.DOWNLOADING;
            holder.description = context.getString(R.string.bookshelf__book_action_view__downloading_percent,
                    Math.round(holder.transferProgress * 100));
        } else if (book.getBookState() == BookState.CLOUD_ONLY) {
            holder.action = BookAction.DOWNLOAD;
        } else if (book.hasNewRevision()) {
            holder.action = BookAction.CAN_UPDATE;
        } else if (book.getBookFormat() == BookFormat.ABK) {
            holder.action = BookAction.LISTEN;
        } else {
            holder.action = BookAction.READ;
        }
        return holder;
    }

    public static BookActionHolder getActionHolder(Context context, CreateFileTaskItem item) {
        BookActionHolder holder = new BookActionHolder();
        if (item == null) {
            holder.action = BookAction.CAN_UPLOAD;
            return holder;
        }
        long size = item.getLocalFileSize();
        holder.transferProgress = size <= 0 ? 0f : Math.min(1f, item.getUploadedLength() / (float) size);
        if (item.isSucceeded()) {
            holder.action = BookAction.READ;
            holder.transferProgress = 1f;
        } else if (item.isFailed()) {
            holder.action = BookAction.UPLOAD_FAILED;
            holder.description = context.getString(R.string.bookshelf__book_action_view__upload_failed);
        } else if (item.isPaused() || item.isPausedAutomatically()) {
            holder.action = BookAction.UPLOAD_PAUSED;
            holder.description = context.getString(R.string.bookshelf__book_action_view__upload_paused);
        } else if (item.isCanceled()) {
            holder.action = BookAction.CAN_UPLOAD;
        } else {
            holder.action = BookAction.UPLOADING;
        }
        return holder;
    }
}
