/*
 * Hosts two sub-controllers, purchased books and cloud books, as swipeable pages of one
 * SurfingBaseView. Page 0 is purchased and page 1 is cloud, in the order addPage is called. On a
 * page change the old page's controller is deactivated and the new one activated. On the first
 * activation only, the purchased dot is cleared and page 0 is shown and activated.
 */
package com.evlerio.reader.ui.personal;

import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.ui.general.SurfingBaseView;
import com.evlerio.readercore.R;

public class CloudBooksController
extends StatusBarController {
    /**
     * These values match the page indexes that getSubScene maps to controllers.
     */
    private static final int SUB_SCENE_CLOUD = 1;
    private static final int SUB_SCENE_PURCHASED = 0;
    private final PurchasedBooksControllerV4 mPurchasedBooksController;
    private final MiCloudBooksController mMiCloudBooksController;
    private final SurfingBaseView mSurfingView;

    public CloudBooksController(ManagedContextBase managedContextBase) {
        super(managedContextBase, true);
        this.mPurchasedBooksController = new PurchasedBooksControllerV4(this.getContext());
        this.addSubController(this.mPurchasedBooksController);
        this.mMiCloudBooksController = new MiCloudBooksController(this.getContext());
        this.addSubController(this.mMiCloudBooksController);
        // Dragging between pages is allowed only when both sub-controllers allow it.
        this.mSurfingView = new SurfingBaseView(this.getContext()){

            @Override
            protected boolean canDragToSwitch() {
                return CloudBooksController.this.mPurchasedBooksController.canDragToSwitch() && CloudBooksController.this.mMiCloudBooksController.canDragToSwitch();
            }
        };
        this.mSurfingView.addPage(this.getString(R.string.surfing__shared__purchased), this.mPurchasedBooksController.getContentView());
        this.mSurfingView.addPage(this.getString(R.string.surfing__shared__cloud), this.mMiCloudBooksController.getContentView());
        // With a root given and attachToRoot true, inflate returns the left layout itself, so the
        // click listener covers the whole left layout and detaches this controller.
        LayoutInflater.from(this.getContext()).inflate(R.layout.surfing__surfing_base_view__back, this.mSurfingView.getLeftLayout(), true).setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                CloudBooksController.this.requestDetach();
            }
        });
        this.mSurfingView.setOnCurrentPageChangedListener(new SurfingBaseView.OnCurrentPageChangedListener(){

            @Override
            public void onCurrentPageChanged(int oldIndex, int newIndex) {
                // Skips a change where either index is negative, for example when there is no
                // previous page, so nothing is activated or deactivated for it.
                if (oldIndex < 0 || newIndex < 0) {
                    return;
                }
                Controller oldController = CloudBooksController.this.getSubScene(oldIndex);
                Controller newController = CloudBooksController.this.getSubScene(newIndex);
                CloudBooksController.this.deactivate(oldController);
                CloudBooksController.this.activate(newController);
            }
        });
        this.setContentView(this.mSurfingView);
    }

    /**
     * Maps a page index to its controller. Index 1 gives the cloud controller, and 0 or any other
     * value gives the purchased controller.
     */
    private Controller getSubScene(int index) {
        switch (index) {
            default: {
                return this.mPurchasedBooksController;
            }
            case 0: {
                return this.mPurchasedBooksController;
            }
            case 1: 
        }
        return this.mMiCloudBooksController;
    }

    /**
     * Only the first activation resets to the purchased page. Later activations keep whichever
     * page was current.
     */
    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        if (!firstTime) return;
        PersonalPrefs.get().setShowPurchasedDot(false);
        this.mSurfingView.showPage(0);
        this.activate(this.mPurchasedBooksController);
    }

}
