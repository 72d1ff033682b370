/*
 * Interaction controller for EPUB reading that builds an EpubMenu and gives its top, bottom and
 * side views to the base class. While a serial book is idle on a page, it also adds a hanging ad.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.ui.general.PagesView;

public class EpubInteractionController extends ReadingInteractionController {
    private EpubMenu mEpubMenu;

    private HangAdController mHangAdController = null;

    public EpubInteractionController(ManagedContextBase context, ReadingFeature readingFeature, ReadingView readingView) {
        super(context, readingFeature, readingView);
    }

    @Override
    protected PopupsController newReadingMenu() {
        mEpubMenu = new EpubMenu(getContext());
        return mEpubMenu;
    }

    /**
     * These getters read mEpubMenu, which only newReadingMenu sets, so they must not run before
     * the menu is built.
     */
    @Override
    protected View getTopView() {
        return mEpubMenu.getTopView();
    }

    @Override
    protected View getBottomView() {
        return mEpubMenu.getBottomView();
    }

    @Override
    protected View getSideButtonView() {
        return mEpubMenu.getSideButtonView();
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        // A new ad is requested on every activation, not only the first.
        HangAdController.fetchNewAd();
    }

    @Override
    public void onCurrentPageIdle(PagesView.PagePresenter presenter) {
        super.onCurrentPageIdle(presenter);

        // The ad controller is created at most once, for serial books with a showable ad, and then
        // receives every later page-idle event.
        if (mHangAdController == null
                && mReadingFeature.getReadingBook().isSerial()
                && HangAdController.checkShowableAd()) {
            mHangAdController = new HangAdController(getContext());
            mReadingView.addView(mHangAdController.getContentView());

            addSubController(mHangAdController);
            activate(mHangAdController);
        }

        if (mHangAdController != null) {
            mHangAdController.onCurrentPageIdle(presenter);
        }
    }
}
