package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.FixedPagesView;
import com.evlerio.reader.ui.general.PagesView;

/**
 * The reading view of PDF books: the book's own pages (fixed, with zoom and crop), or its text
 * reflowed into pages.
 */
public class PdfView extends ReadingView {
    private RectF[] mPageContentMargins = new RectF[0];

    public PdfView(Context context, ReadingController controller) {
        super(context, controller);
        // The book opens in the mode it was left in: its own pages, or its text reflowed.
        ReadingFeature feature = controller.getReadingFeature();
        if (feature != null && !feature.inFixedMode()) {
            showFlowView();
        } else {
            showFixedView();
        }
    }

    @Override
    protected DocFixedPagesView newFixedPagesView(Context context) {
        return new DocFixedPagesView(context);
    }

    public void showFixedView() {
        showPagesView(getFixedPagesView());
    }

    public void showFlowView() {
        showPagesView(getFlowPagesView());
    }

    public float getZoomFactor() {
        return getShowingPagesView().getZoomFactor();
    }

    public void zoomAt(int x, int y, float factor) {
        getShowingPagesView().zoomTo(x, y, factor);
    }

    public FixedPagesView.PageScaleType getPageScaleType() {
        return getFixedPagesView().getPageScaleType();
    }

    public void setPageScaleType(FixedPagesView.PageScaleType scaleType) {
        getFixedPagesView().setPageScaleType(scaleType);
    }

    /**
     * The part of the current page in sight, in the page's own coordinates.
     */
    public Rect getCurrentPageVisiableRect() {
        PagesView pages = getShowingPagesView();
        PagesView.PagePresenter page = pages.getCurrentPagePresenter();
        if (page == null) {
            return new Rect();
        }
        View pageView = page.getPageView();
        Rect visible = new Rect(0, 0, pages.getWidth(), pages.getHeight());
        UiUtils.transformRect(visible, pages, pageView);
        visible.intersect(0, 0, pageView.getWidth(), pageView.getHeight());
        return page.view2page(visible);
    }

    /**
     * The parts of odd and even pages shown (the crop), as fractions of the page.
     */
    public void setPageContentMargins(RectF[] margins) {
        mPageContentMargins = margins == null ? new RectF[0] : margins;
        getFixedPagesView().refreshPages(false);
    }

    public RectF[] getPageContentMargins() {
        return mPageContentMargins;
    }
}
