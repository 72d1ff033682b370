/*
 * Pages through an EPUB flow and can slip one ad page in among the real ones. Every page indicator
 * comes from newPageIndicator, so move() is where the ad slot is created and where later offsets
 * are shifted around it. mAdView and mAdItemIndex keep that slot across calls. Ads stay off after
 * gotoPage until the adapter reports a single modified item, and a modification covering the ad's
 * item drops it.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.view.View;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.ui.general.PagesView;

class EpubPagesView extends DocFlowPagesView {
    private View mAdView = null;
    /**
     * Item index of the page the ad was placed at, or -1 when there is no ad; it is converted back
     * to an offset on each move.
     */
    private int mAdItemIndex = -1;
    /**
     * Starts true and is set again by gotoPage; only a one-item notifyItemsModified clears it.
     */
    private boolean mAdDisabled = true;
    private final ReadingFeature mReadingFeature;

    protected class PageIndicator extends com.evlerio.reader.ui.reading.DocFlowPagesView.PageIndicator {
        public PageIndicator(Anchor anchor) {
            super(anchor);
        }

        @Override
        public PagesView.PageIndicator move(int i) {
            // VIP users and features without ad support bypass the ad logic entirely, and any
            // stored ad fields are left untouched.
            if (!EpubPagesView.this.mReadingFeature.supportsAd() || DkUserPrivilegeManager.get().isCurrentUserVip()) {
                return super.move(i);
            }
            // While ads are disabled, any held ad is forgotten so it cannot reappear.
            if (EpubPagesView.this.mAdDisabled) {
                EpubPagesView.this.mAdView = null;
                EpubPagesView.this.mAdItemIndex = -1;
                return super.move(i);
            } else if (EpubPagesView.this.mAdView == null) {
                // The ad page is only inserted when moving to the furthest page
                if (i == EpubPagesView.this.getMaxPageOffset()) {
                    // A null result means no ad is available, and the move stays plain.
                    View queryAdView = EpubPagesView.this.mReadingFeature.queryAdView(EpubPagesView.this.getContext());
                    if (queryAdView != null) {
                        AdPageIndicatorImpl adPageIndicatorImpl = new AdPageIndicatorImpl(newPageAnchor(i), queryAdView);
                        EpubPagesView.this.mAdView = queryAdView;
                        // Storing the item index rather than the offset lets the ad's position be
                        // recomputed as the current page changes.
                        EpubPagesView.this.mAdItemIndex = EpubPagesView.this.getItemIndex(i);
                        return adPageIndicatorImpl;
                    }
                }
                return super.move(i);
            } else {
                // The ad takes one offset slot, so requests beyond it map one step closer to zero.
                // With the ad at offset 2, move(3) asks for real offset 2 and move(1) stays 1.
                // With the ad at -2, move(-3) asks for -2 and move(-1) stays -1.
                int pageOffset = EpubPagesView.this.getPageOffset(EpubPagesView.this.mAdItemIndex);
                if (pageOffset >= 0) {
                    if (i < pageOffset) {
                        return super.move(i);
                    }
                    if (i > pageOffset) {
                        return super.move(i - 1);
                    }
                    // Exactly the ad's offset yields a new indicator wrapping the same ad view.
                    return new AdPageIndicatorImpl(newPageAnchor(i), EpubPagesView.this.mAdView);
                } else if (i > pageOffset) {
                    return super.move(i);
                } else {
                    if (i < pageOffset) {
                        return super.move(i + 1);
                    }
                    return new AdPageIndicatorImpl(newPageAnchor(i), EpubPagesView.this.mAdView);
                }
            }
        }
    }

    /**
     * Marks its page as an ad; EpubPageView reads getAdView from it in setPage, and drawPage
     * checks for the AdPageIndicator type.
     */
    public class AdPageIndicatorImpl extends PageIndicator implements AdPageIndicator {
        private final View mAdView;

        public AdPageIndicatorImpl(Anchor anchor, View view) {
            super(anchor);
            this.mAdView = view;
        }

        @Override
        public View getAdView() {
            return this.mAdView;
        }
    }

    private class PageAdapter extends DocFlowPagesView.PageAdapter {
        private PageAdapter() {
            super();
        }

        @Override
        public boolean isLastPage(PagesView.PagePresenter pagePresenter) {
            // Whether a page is last is decided by the reading feature from the page's anchor.
            return EpubPagesView.this.mReadingFeature.isLastPage(((DocPagePresenter) pagePresenter).getPageAnchor());
        }

        @Override
        public void notifyItemsModified(int start, int count) {
            // A modified range [start, start + count) that covers the ad item drops the ad.
            if (EpubPagesView.this.mAdView != null && start <= EpubPagesView.this.mAdItemIndex && start + count > EpubPagesView.this.mAdItemIndex) {
                EpubPagesView.this.mAdView = null;
                EpubPagesView.this.mAdItemIndex = -1;
            }
            super.notifyItemsModified(start, count);
            // A single-item modification re-enables ads; a larger one leaves the current setting.
            if (count == 1) {
                EpubPagesView.this.mAdDisabled = false;
            }
        }

        @Override
        protected DocPageView newPageView() {
            // Each page view gets this pages view as its DocPresenter.
            return new EpubPageView(EpubPagesView.this.getContext(), EpubPagesView.this);
        }
    }

    @Override
    protected EpubPagesView.PageIndicator newPageIndicator(Anchor anchor) {
        // Returning the ad-aware indicator here routes every move through the ad logic above.
        return new PageIndicator(anchor);
    }

    public EpubPagesView(Context context) {
        super(context);
        this.mReadingFeature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);
        setAdapter(new PageAdapter());
    }

    @Override
    public void gotoPage(Anchor anchor) {
        // Disabling first means later moves drop any ad until a single-item modification enables
        // ads again.
        this.mAdDisabled = true;
        super.gotoPage(anchor);
    }
}
