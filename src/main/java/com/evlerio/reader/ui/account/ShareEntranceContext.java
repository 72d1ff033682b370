/*
 * Keeps at most one share-entrance controller attached to the source controller. Each
 * showShareEntrance overload first removes and deactivates the previous controller, if any, then
 * builds a new one from its arguments, adds it as a sub-controller and activates it. Callers can
 * test whether a given controller is the current one.
 */
package com.evlerio.reader.ui.account;

import android.graphics.Bitmap;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.cloud.DkCloudNoteBookInfo;
import com.evlerio.reader.domain.cloud.DkCloudThought;
import com.evlerio.reader.domain.store.DkStoreBook;

public class ShareEntranceContext {
    private final Controller mSourceController;
    /**
     * Null until the first show call, then it holds the most recently shown controller.
     */
    private ShareEntranceController mShareController = null;

    public ShareEntranceContext(Controller controller) {
        mSourceController = controller;
    }

    public boolean isShareEntranceController(Controller controller) {
        // Compares by identity, so only the exact instance created by the last show call matches.
        return (mShareController == controller);
    }

    public void showShareEntrance(ManagedContextBase context, String note, Bitmap quoteImage) {
        beginOfShowing();
        mShareController = new ShareEntranceController(context, note, quoteImage);
        endOfShowing();
    }

    public void showShareEntrance(ManagedContextBase context, DkCloudNoteBookInfo noteBook, DkCloudThought note) {
        beginOfShowing();
        mShareController = new ShareEntranceController(context, noteBook, note);
        endOfShowing();
    }

    public void showShareEntrance(ManagedContextBase context, String description, DkStoreBook bookInfo, String quote, Bitmap quoteImage) {
        beginOfShowing();
        mShareController = new ShareEntranceController(context, description, bookInfo, quote, quoteImage);
        endOfShowing();
    }

    /**
     * Detaching the old controller before the new one is assigned keeps two share entrances from
     * being active at once.
     */
    private void beginOfShowing() {
        if (mShareController != null) {
            mSourceController.removeSubController(mShareController);
            mSourceController.deactivate(mShareController);
        }
    }

    /**
     * The controller is added as a sub-controller before it is activated.
     */
    private void endOfShowing() {
        mSourceController.addSubController(mShareController);
        mSourceController.activate(mShareController);
    }
}
