package com.evlerio.reader.ui.reading;

import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.general.PagesView;

/**
 * A small ad that hangs at the edge of a serial book's pages. An ad is shown only when one was
 * fetched; the ad service of this app offers none, so nothing is hung.
 */
public class HangAdController extends Controller {
    private static volatile View sFetchedAd = null;
    private final FrameLayout mContentView;

    public HangAdController(ManagedContextBase context) {
        super(context);
        mContentView = new FrameLayout(getContext());
        mContentView.setVisibility(View.INVISIBLE);
        if (sFetchedAd != null && sFetchedAd.getParent() == null) {
            mContentView.addView(sFetchedAd);
        }
        setContentView(mContentView);
    }

    /**
     * Asks for a new ad; the answer replaces the one kept.
     */
    public static void fetchNewAd() {
        sFetchedAd = null;
    }

    public static boolean checkShowableAd() {
        return sFetchedAd != null;
    }

    /**
     * The ad shows on pages at rest.
     */
    public void onCurrentPageIdle(PagesView.PagePresenter presenter) {
        mContentView.setVisibility(mContentView.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
