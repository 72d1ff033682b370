/*
 * Static entry point that forwards both comment calls to a single CommentControllerImpl, created
 * the first time either method is used.
 */
package com.evlerio.reader.ui.store.comment;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;

public class CommentControllerV4 {

    private static CommentControllerImpl imp;

    public static Controller showComment(ManagedContextBase contextBase, int type, String id) {
        return getImp().showComment(contextBase, type, id);
    }

    public static void showBookComments(final ManagedContextBase contextBase, final String bookUuid) {
        getImp().showBookComments(contextBase, bookUuid);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    private synchronized static CommentControllerImpl getImp() {
        if (imp == null) {
            imp = new CommentControllerImpl();
        }
        return imp;
    }
}
