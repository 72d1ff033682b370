package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a fixed-layout document (pages of their own size, like PDF) as a column of all its
 * pages, one page a screen: a page fits inside the view (MATCH_INSIDE) or fills its width
 * (MATCH_WIDTH). Turning a page scrolls to the next page; the page at the middle of the view is
 * the current one.
 */
public abstract class FixedPagesView extends PagesView {
    public enum PageScaleType {
        MATCH_INSIDE,
        MATCH_WIDTH
    }

    /**
     * The pages of a fixed-layout document, known by their index in the document.
     */
    public abstract static class PageAdapter extends PagesView.PageAdapter {
        public abstract int getPageCount();

        public abstract PagesView.PageIndicator getPageIndicator(int intrinsicIndex);

        public abstract int getIntrinsicPageIndex(PagesView.PageIndicator indicator);

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * A page shown here.
     */
    public abstract static class PagePresenter implements PagesView.PagePresenter {
        @Override
        public Rect getViewableBounds() {
            final View view = getPageView();
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }

        @Override
        public void requestToTop(Rect pageBounds) {
        }

        @Override
        public void requestToFront() {
            getPageView().bringToFront();
        }
    }

    private PageScaleType mPageScaleType = PageScaleType.MATCH_INSIDE;

    public FixedPagesView(Context context) {
        this(context, null);
    }

    public FixedPagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageLayout(PageLayout.TOP_TO_BOTTOM);
    }

    public PageScaleType getPageScaleType() {
        return mPageScaleType;
    }

    public void setPageScaleType(PageScaleType scaleType) {
        if (scaleType != null && scaleType != mPageScaleType) {
            mPageScaleType = scaleType;
            final PagesView.PageIndicator current = getCurrentPageIndicator();
            ((FixedCellsView) getCellsView()).rearrange();
            if (current != null) {
                scrollToPage(current);
            }
        }
    }

    private PageAdapter fixedAdapter() {
        final PagesView.PageAdapter adapter = getProxyAdapter().getPageAdapter();
        return adapter instanceof PageAdapter ? (PageAdapter) adapter : null;
    }

    private int currentIndex() {
        final PageAdapter adapter = fixedAdapter();
        final PagesView.PageIndicator current = getCurrentPageIndicator();
        return adapter == null || current == null ? -1 : adapter.getIntrinsicPageIndex(current);
    }

    private void scrollToPage(PagesView.PageIndicator indicator) {
        final PageAdapter adapter = fixedAdapter();
        if (adapter == null || indicator == null) {
            return;
        }
        final int index = adapter.getIntrinsicPageIndex(indicator);
        if (index < 0 || index >= adapter.getPageCount()) {
            return;
        }
        ((FixedCellsView) getCellsView()).visualizeNow();
        final Rect bounds = getCellsView().getItemBounds(index);
        if (bounds != null && !bounds.isEmpty()) {
            getCellsView().forceScrollTo(bounds.left, bounds.top);
        }
        updateCurrentPage(index);
    }

    /**
     * Makes the page of the index the current one.
     */
    private void updateCurrentPage(int index) {
        final View view = getCellsView().getItemView(index);
        if (view != null) {
            final PagesView.PagePresenter page = pagesOfViews().get(view);
            if (page != null && page != getCurrentPagePresenter()) {
                setCurrentPageIndicator(page.getPageIndicator());
                setCurrentPagePresenter(page);
            }
        }
    }

    @Override
    protected void onScroll(boolean userAction) {
        super.onScroll(userAction);
        if (userAction) {
            final Rect viewport = getCellsView().getViewportBounds();
            final int index = getCellsView().hitTestItemCell(viewport.centerX(), viewport.centerY());
            if (index >= 0) {
                updateCurrentPage(index);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && getCurrentPageIndicator() != null) {
            scrollToPage(getCurrentPageIndicator());
        }
    }

    // ---- paging

    @Override
    protected void doGotoPage(PagesView.PageIndicator indicator) {
        setCurrentPageIndicator(indicator);
        setCurrentPagePresenter(null);
        getProxyAdapter().notifyItemsChanged();
        post(new Runnable() {
            @Override
            public void run() {
                scrollToPage(getCurrentPageIndicator());
            }
        });
    }

    private void turn(int direction, boolean smooth, final Runnable onFinish, Runnable onCancel) {
        final PageAdapter adapter = fixedAdapter();
        final int index = currentIndex();
        if (adapter == null || index < 0) {
            if (onCancel != null) {
                onCancel.run();
            }
            return;
        }
        final int target = index + direction;
        final boolean reachable = direction > 0 ? nextPageReachable() : previousPageReachable();
        if (target < 0 || target >= adapter.getPageCount() || !reachable) {
            if (target < 0) {
                notifyReachFirstPage();
            } else if (target >= adapter.getPageCount()) {
                notifyReachLastPage();
            }
            if (onCancel != null) {
                onCancel.run();
            }
            return;
        }
        final PagesView.PageIndicator indicator = adapter.getPageIndicator(target);
        setCurrentPageIndicator(indicator);
        scrollToPage(indicator);
        if (onFinish != null) {
            onFinish.run();
        }
    }

    @Override
    protected void doPageUp(boolean isSmooth, Runnable onFinish, Runnable onCancel) {
        turn(-1, isSmooth, onFinish, onCancel);
    }

    @Override
    protected void doPageDown(boolean isSmooth, Runnable onFinish, Runnable onCancel) {
        turn(1, isSmooth, onFinish, onCancel);
    }

    /**
     * Redraws the pages shown.
     */
    @Override
    protected void doRefreshPages(boolean abortRendering) {
        for (View view : getPageViews()) {
            view.invalidate();
        }
    }

    @Override
    protected void doReloadPages() {
        if (fixedAdapter() != null) {
            fixedAdapter().notifyItemsChanged();
        }
    }

    // ---- cells

    private java.util.WeakHashMap<View, PagesView.PagePresenter> mPagesOfViews = null;

    /**
     * The page each cell view shows now.
     */
    private java.util.WeakHashMap<View, PagesView.PagePresenter> pagesOfViews() {
        if (mPagesOfViews == null) {
            mPagesOfViews = new java.util.WeakHashMap<>();
        }
        return mPagesOfViews;
    }

    /**
     * Every cell view that holds a page: the shown ones and those kept for reuse, whose pages
     * still hold the layout they were made for.
     */
    protected final View[] getBoundPageViews() {
        return pagesOfViews().keySet().toArray(new View[0]);
    }

    private class FixedCellsView extends PagesView.PageCellsView {
        FixedCellsView(Context context) {
            super(context);
        }

        void visualizeNow() {
            superVisualize();
        }

        void rearrange() {
            superInvalidateArrange();
        }

        @Override
        protected void onArrangeCells(int width, int height, Rect[] cells, Rect contentBounds) {
            final int pageHeight = mPageScaleType == PageScaleType.MATCH_WIDTH
                    ? Math.max(height, Math.round(width * 1.4142f)) : height;
            for (int i = 0; i < cells.length; ++i) {
                cells[i].set(0, i * pageHeight, width, (i + 1) * pageHeight);
            }
            contentBounds.set(0, 0, width, cells.length * pageHeight);
        }
    }

    @Override
    protected PagesView.PageCellsView newCellsView() {
        return new FixedCellsView(getContext());
    }

    @Override
    protected PagesView.ProxyAdapter newProxyAdapter() {
        return new PagesView.ProxyAdapter() {
            @Override
            public int getItemCount() {
                final PagesView.PageAdapter adapter = getPageAdapter();
                if (!(adapter instanceof PageAdapter) || getCurrentPageIndicator() == null) {
                    return 0;
                }
                return ((PageAdapter) adapter).getPageCount();
            }

            @Override
            public Object getItem(int index) {
                return null;
            }

            @Override
            public View getItemView(int index, View convertView, ViewGroup parent) {
                final PageAdapter adapter = (PageAdapter) getPageAdapter();
                final PagesView.PageIndicator indicator = adapter.getPageIndicator(index);
                final PagesView.PagePresenter page = adapter.getPage(indicator, convertView, parent);
                pagesOfViews().put(page.getPageView(), page);
                if (index == currentIndex() && page != getCurrentPagePresenter()) {
                    setCurrentPagePresenter(page);
                    onPageInit(page);
                }
                return page.getPageView();
            }

            @Override
            public void onItemsChanged() {
                notifyItemsChanged();
            }

            @Override
            public void onItemsModified(int start, int count) {
                notifyItemsModified(start, count);
            }
        };
    }
}
