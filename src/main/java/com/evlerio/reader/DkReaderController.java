/*
 * Factory over ReaderController where every constructor passes its arguments straight to the
 * parent and the static from methods choose which constructor to use.
 */
package com.evlerio.reader;

import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.ui.SceneController;

public class DkReaderController extends ReaderController {
    protected DkReaderController(ManagedContextBase context) {
        super(context);
    }

    protected DkReaderController(ManagedContextBase context, Uri uri) {
        super(context, uri);
    }

    protected DkReaderController(ManagedActivity activity, Book book) {
        super(activity, book);
    }

    protected DkReaderController(
            ManagedActivity activity,
            String bookUuid,
            long requestAnchor
    ) {
        super(activity, bookUuid, requestAnchor);
    }

    protected DkReaderController(ManagedActivity activity, SceneController sceneController) {
        super(activity, sceneController);
    }

    /**
     * Returns null only when web access is disabled and the book uuid is null or empty; otherwise
     * it opens the book at anchor 0. For example, disabled access with a non-empty uuid still
     * yields a controller.
     */
    public static DkReaderController from(ManagedActivity activity, String bookUuid) {
        if (DkApp.get().isWebAccessEnabled() || !TextUtils.isEmpty(bookUuid)) {
            return new DkReaderController(activity, bookUuid, 0);
        } else {
            return null;
        }
    }

    public static DkReaderController from(ManagedActivity activity, Book book) {
        return new DkReaderController(activity, book);
    }

    public static DkReaderController from(ManagedActivity activity, Uri uri) {
        return new DkReaderController(activity, uri);
    }

    /**
     * The main activity is used as the single context, with no book or uri.
     */
    public static DkReaderController from(DkMainActivity activity) {
        return new DkReaderController(activity);
    }
}
