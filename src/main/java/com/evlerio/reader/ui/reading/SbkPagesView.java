/*
 * Pages through a flowing book and can splice in one ad page when a forward move crosses into a
 * new chapter. PageIndicator.move decides where the ad goes and shifts the other page offsets
 * around it. It shares mAdView, mAdItemIndex and mAdDisabled with gotoPage and the adapter's
 * notifyItemsModified. gotoPage disables insertion, and a single-item modification enables it
 * again. The adapter builds SbkPageView instances, which pick the ad out of each AdPageIndicator.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.sbk.SbkPageAnchor;
import com.evlerio.reader.ui.general.PagesView;

class SbkPagesView extends DocFlowPagesView {
    /**
     * The ad view currently spliced in, or null when there is none.
     */
    private View mAdView = null;
    /**
     * The item index of the ad page, or -1 when there is none.
     */
    private int mAdItemIndex = -1;
    /**
     * Starts true, so no ad can be inserted until notifyItemsModified sees a single-item change.
     */
    private boolean mAdDisabled = true;
    private final ReadingFeature mReadingFeature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);

    public SbkPagesView(Context context) {
        super(context);
        setAdapter(new SbkPageAdapter());
    }

    @Override
    protected PageIndicator newPageIndicator(Anchor anchor) {
        return new PageIndicator(anchor);
    }

    @Override
    public void setPageLayout(PagesView.PageLayout pageLayout) {
        if (getPageLayout() != pageLayout) {
            // Runs only when the layout actually changes. The list zooms only in top-to-bottom
            // layout, and zoom restarts at 1.
            setZoomEnabled(pageLayout == PagesView.PageLayout.TOP_TO_BOTTOM);
            setZoomFactor(1.0f);
            super.setPageLayout(pageLayout);
        }
    }

    @Override
    public void gotoPage(Anchor anchor) {
        // A jump blocks ad insertion, and the next move also drops any ad already inserted.
        this.mAdDisabled = true;
        super.gotoPage(anchor);
    }

    protected class PageIndicator extends DocFlowPagesView.PageIndicator {
        public PageIndicator(Anchor anchor) {
            super(anchor);
        }

        @Override
        public PagesView.PageIndicator move(int i) {
            // Without ad support, or for a VIP user, moves pass straight through and the ad fields
            // are left as they are.
            if (!SbkPagesView.this.mReadingFeature.supportsAd() || DkUserPrivilegeManager.get().isCurrentUserVip()) {
                return super.move(i);
            }
            if (SbkPagesView.this.mAdDisabled) {
                SbkPagesView.this.mAdView = null;
                SbkPagesView.this.mAdItemIndex = -1;
                return super.move(i);
            } else if (SbkPagesView.this.mAdView == null) {
                // Insertion is considered only for a move by the maximum page offset from a strong
                // SbkPageAnchor base.
                if (i != SbkPagesView.this.getMaxPageOffset() || !(this.mBaseAnchor instanceof SbkPageAnchor) || !this.mBaseAnchor.getIsStrong()) {
                    return super.move(i);
                }
                SbkPageAnchor sbkPageAnchor = (SbkPageAnchor) newPageAnchor(i);
                // The target anchor is made strong and then waited on. If the wait returns false,
                // a plain move is made.
                SbkPagesView.this.mReadingFeature.getDocument().makeAnchorStrong(sbkPageAnchor);
                if (sbkPageAnchor.waitForStrong()) {
                    // The ad goes in only when the target starts a different chapter and the
                    // base's paragraph index is above 0.
                    if (((SbkPageAnchor) this.mBaseAnchor).getStartAnchor().getChapterIndex() != sbkPageAnchor.getStartAnchor().getChapterIndex() && ((SbkPageAnchor) this.mBaseAnchor).getStartAnchor().getParaIndex() > 0) {
                        View queryAdView = SbkPagesView.this.mReadingFeature.queryAdView(SbkPagesView.this.getContext());
                        if (queryAdView != null) {
                            PageAnchor newPageAnchor = newPageAnchor(i);
                            PageIndicator pageIndicator = new AdPageIndicator(newPageAnchor, queryAdView);
                            SbkPagesView.this.mAdView = queryAdView;
                            // The item index is recorded so that later moves and
                            // notifyItemsModified can locate the ad page.
                            SbkPagesView.this.mAdItemIndex = SbkPagesView.this.getItemIndex(i);
                            return pageIndicator;
                        }
                        return super.move(i);
                    }
                    return super.move(i);
                }
                return super.move(i);
            } else {
                // Pages beyond the inserted ad page are shifted by one to make room for it.
                int pageOffset = SbkPagesView.this.getPageOffset(SbkPagesView.this.mAdItemIndex);
                // If the ad lies behind the base, offsets between it and the base are unchanged
                // and farther ones move by one. With pageOffset -2, move(-1) stays -1, move(-3)
                // becomes -2, and move(-2) is the ad page.
                if (pageOffset < 0) {
                    if (i > pageOffset) {
                        return super.move(i);
                    }
                    if (i < pageOffset) {
                        return super.move(i + 1);
                    }
                    return new AdPageIndicator(newPageAnchor(i), SbkPagesView.this.mAdView);
                }
                // If the ad lies ahead, or at offset 0, offsets past it move back by one. With
                // pageOffset 2, move(3) becomes 2 and move(2) is the ad page.
                if (i < pageOffset) {
                    return super.move(i);
                }
                if (i > pageOffset) {
                    return super.move(i - 1);
                }
                return new AdPageIndicator(newPageAnchor(i), SbkPagesView.this.mAdView);
            }
        }
    }

    /**
     * Marks a page as the ad page and carries its view to SbkPageView.setPage.
     */
    public class AdPageIndicator extends PageIndicator {
        private final View mAdView;

        public AdPageIndicator(Anchor anchor, View view) {
            super(anchor);
            this.mAdView = view;
        }

        public View getAdView() {
            return this.mAdView;
        }
    }

    private class SbkPageAdapter extends DocFlowPagesView.PageAdapter {
        private SbkPageAdapter() {
            super();
        }

        @Override
        protected DocPageView newPageView() {
            return new SbkPageView(SbkPagesView.this.getContext(), SbkPagesView.this);
        }

        @Override
        public boolean isLastPage(PagesView.PagePresenter pagePresenter) {
            // The reading feature decides from the page anchor whether a page is last.
            return SbkPagesView.this.mReadingFeature.isLastPage(((DocPagePresenter) pagePresenter).getPageAnchor());
        }

        @Override
        protected PagesView.PagePresenter getPage(PagesView.PageIndicator pageIndicator, View view, ViewGroup viewGroup) {
            PagesView.PagePresenter pagePresenter = super.getPage(pageIndicator, view, viewGroup);
            DocPageView docPageView = (DocPageView) pagePresenter.getPageView();
            // Each page view zooms only outside top-to-bottom layout, which is the opposite of the
            // list-level zoom set in setPageLayout.
            docPageView.setZoomEnabled(SbkPagesView.this.getPageLayout() != PagesView.PageLayout.TOP_TO_BOTTOM);
            return pagePresenter;
        }

        @Override
        public void notifyItemsModified(int start, int count) {
            // If the modified range [start, start + count) covers the ad item, the ad is dropped. For
            // example, start = 3 and count = 2 covers items 3 and 4.
            if (SbkPagesView.this.mAdView != null && start <= SbkPagesView.this.mAdItemIndex && start + count > SbkPagesView.this.mAdItemIndex) {
                SbkPagesView.this.mAdView = null;
                SbkPagesView.this.mAdItemIndex = -1;
            }
            super.notifyItemsModified(start, count);
            // The ad check above runs first. Only a single-item modification re-enables ad
            // insertion, and wider changes leave the flag as it is.
            if (count == 1) {
                SbkPagesView.this.mAdDisabled = false;
            }
        }
    }
}
