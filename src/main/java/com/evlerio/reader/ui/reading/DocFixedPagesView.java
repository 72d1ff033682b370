/*
 * Shows a Document as a strip of fixed pages and keeps the reading state that is drawn over them:
 * selection, active text, annotations and per-drawable highlights. The inner adapter asks the
 * document for a PageDrawable for each page indicator and wraps it in a presenter bound to a
 * DocPageView. Each new page view registers a PageListener on the document, and that listener
 * reports the page as ready once its drawable is typeset. Changes to selection, highlights or
 * annotations call refreshPages, which repaints, re-parameterises or rebuilds the page drawables.
 * Hit tests and text-rect queries go only through ready page views and convert coordinates between
 * this view and each page view.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.Gallery;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.PageListener;
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.ui.general.FixedPagesView;
import com.evlerio.reader.ui.general.LineDrawable;
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.general.RectDrawable;
import com.evlerio.readercore.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A single-page presenter: couple-page mode, galleries, footnotes, comic frames and media are not
 * supported, and their lookups return null, false or -1.
 */
public class DocFixedPagesView extends FixedPagesView implements DocPresenter {
    /**
     * One shared rect that each getViewableBounds call overwrites and returns, so callers that
     * keep it will see later changes.
     */
    private final Rect mViewableBounds;
    private Document mDocument;
    private TextAnchor mSelection;
    private TextAnchor mActiveColorText;
    private Annotation[] mAnnotations;
    private Drawable mSelectionDrawable;
    private boolean mShowSelectionIndicators;
    /**
     * Indexed by DecorDrawableStyle ordinal and filled in the constructor; getDecorDrawable reads
     * the array directly.
     */
    private final Drawable[] mDecorDrawables;
    /** The typeset listeners of the page views, kept on the document shown. */
    private final List<PageListener> mPageListeners = new LinkedList<>();
    /**
     * Stays null until the first addHighlight call. Keys are drawable instances rather than
     * styles, and each list keeps its anchors in insertion order.
     */
    private Map<Drawable, List<TextAnchor>> mHighlights;

    public DocFixedPagesView(Context context) {
        this(context, null);
    }

    public DocFixedPagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mViewableBounds = new Rect();
        this.mDocument = null;
        this.mSelection = null;
        this.mActiveColorText = null;
        this.mAnnotations = null;
        this.mSelectionDrawable = null;
        this.mShowSelectionIndicators = true;
        // Until a document is set, the adapter reports zero pages, so no page views are built yet.
        setAdapter(new PageAdapter());
        this.mDecorDrawables = new Drawable[DecorDrawableStyle.values().length];
        this.mDecorDrawables[DecorDrawableStyle.BOOK_MARK.ordinal()] = getResources().getDrawable(R.drawable.reading__shared__bookmark_highlight);
        this.mDecorDrawables[DecorDrawableStyle.SELECTION_INDICATOR_START.ordinal()] = getResources().getDrawable(R.drawable.reading__shared__selection_indicator_start);
        this.mDecorDrawables[DecorDrawableStyle.SELECTION_INDICATOR_END.ordinal()] = getResources().getDrawable(R.drawable.reading__shared__selection_indicator_end);
        RectDrawable highlight = new RectDrawable();
        // An alpha of 64 out of 255 gives about 25% opacity, so the text under the highlight stays
        // readable.
        highlight.setColor(Color.argb(64, 204, 51, 0));
        this.mDecorDrawables[DecorDrawableStyle.SELECTION_HIGHLIGHT_RECT.ordinal()] = highlight;
        LineDrawable line = new LineDrawable();
        line.setColor(Color.argb(64, 204, 51, 0));
        this.mDecorDrawables[DecorDrawableStyle.SELECTION_HIGHLIGHT_LINE.ordinal()] = line;
        this.mDecorDrawables[DecorDrawableStyle.MEDIA_PLAY.ordinal()] = context.getResources().getDrawable(R.drawable.reading__shared__media_play);
        RectDrawable audioHighlight = new RectDrawable();
        audioHighlight.setColor(Color.argb(64, 51, 51, 204));
        this.mDecorDrawables[DecorDrawableStyle.AUDIO_TEXT_HIGHLIGHT.ordinal()] = audioHighlight;
        // The selection drawable starts as the same instance stored for SELECTION_HIGHLIGHT_RECT.
        this.mSelectionDrawable = highlight;
        // Without this flag a ViewGroup can skip its own drawing, and the draw override below,
        // which paints the selection indicators, would not run.
        setWillNotDraw(false);
    }

    /**
     * Indicators are painted after the pages so they appear above the page content.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawSelectionIndicators(canvas);
    }

    public Document getDocument() {
        return this.mDocument;
    }

    public TextAnchor getSelection() {
        return this.mSelection;
    }

    /**
     * Walks the page views in order and returns the first non-empty start-indicator rect from a
     * ready view, converted into this view's coordinates. Returns an empty Rect when no ready page
     * has one.
     */
    public Rect getSelectionStartIndicatorBounds() {
        View[] views = getPageViews();
        int i = 0;
        while (i < views.length) {
            DocPageView view = (DocPageView) views[i];
            if (view.isReady()) {
                Rect bounds = view.getSelectionStartIndicatorBounds();
                if (!bounds.isEmpty()) {
                    UiUtils.transformRect(bounds, view, this);
                    return bounds;
                }
            }
            i++;
        }
        return new Rect();
    }

    /**
     * Same scan as the start indicator, but for the end of the selection.
     */
    public Rect getSelectionEndIndicatorBounds() {
        View[] views = getPageViews();
        int i = 0;
        while (i < views.length) {
            DocPageView view = (DocPageView) views[i];
            if (view.isReady()) {
                Rect bounds = view.getSelectionEndIndicatorBounds();
                if (!bounds.isEmpty()) {
                    UiUtils.transformRect(bounds, view, this);
                    return bounds;
                }
            }
            i++;
        }
        return new Rect();
    }

    /**
     * Besides refreshing the pages, this invalidates the view because the selection indicators are
     * drawn here rather than by the pages.
     */
    public void setSelection(TextAnchor selection) {
        this.mSelection = selection;
        refreshPages(false);
        invalidate();
    }

    public TextAnchor getActiveText() {
        return this.mActiveColorText;
    }

    /**
     * Only the pages are refreshed here. This view is not invalidated, since active text affects
     * no indicator.
     */
    public void setActiveColorText(TextAnchor text) {
        this.mActiveColorText = text;
        refreshPages(false);
    }

    /**
     * Swaps the displayed document. With a non-null document, it resets the selection and jumps to
     * the anchor. With null, it unbinds every bound page view, clears the current indicator and
     * presenter, and notifies the adapter, which now reports zero pages.
     */
    public final void setDocument(Document document, Anchor anchor) {
        // The loop runs before mDocument is reassigned, so each listener is removed from the old
        // document and added to the new one. Otherwise typeset events would keep coming from the
        // previous document.
        for (PageListener l : this.mPageListeners) {
            if (this.mDocument != null) {
                this.mDocument.removePageListener(l);
            }
            if (document != null) {
                document.addPageListener(l);
            }
        }
        this.mDocument = document;
        if (this.mDocument != null) {
            // A selection from the previous document does not carry over; it becomes the new
            // document's empty anchor.
            this.mSelection = this.mDocument.getEmptyTextAnchor();
            gotoPage(anchor);
            return;
        }
        View[] views = getBoundPageViews();
        for (int i = 0; i < views.length; i++) {
            ((DocPageView) views[i]).setPage(null);
        }
        setCurrentPageIndicator(null);
        setCurrentPagePresenter(null);
        getProxyAdapter().getPageAdapter().notifyItemsChanged();
    }

    public void setAnnotations(Annotation[] annotations) {
        this.mAnnotations = annotations;
        refreshPages(false);
    }

    public Annotation[] getAnnotations() {
        return this.mAnnotations;
    }

    /**
     * Building the indicator calls makeAnchorStrong on mDocument, so this needs a document to be
     * set.
     */
    public final void gotoPage(Anchor anchor) {
        gotoPage(newPageIndicator(anchor));
    }

    public boolean isPageScrolling() {
        return getCellsView().getScrollState() != Scrollable.ScrollState.IDLE;
    }

    /**
     * Full view size minus the document's page padding. Example: a 1080×1920 view with padding
     * (40, 60, 40, 80) gives (40, 60, 1040, 1840). With no document, the whole view is returned.
     */
    public Rect getViewableBounds() {
        int left;
        this.mViewableBounds.set(0, 0, getWidth(), getHeight());
        if (this.mDocument != null) {
            Rect margin = this.mDocument.getLayoutParams().getPagePadding();
            Rect rect = this.mViewableBounds;
            left = rect.left + margin.left;
            rect.left = left;
            rect = this.mViewableBounds;
            left = rect.top + margin.top;
            rect.top = left;
            rect = this.mViewableBounds;
            left = rect.right - margin.right;
            rect.right = left;
            rect = this.mViewableBounds;
            left = rect.bottom - margin.bottom;
            rect.bottom = left;
        }
        return this.mViewableBounds;
    }

    /**
     * Takes a point in this view's coordinates. Returns the document's empty anchor when no page
     * view is under the point or that page is not ready yet, so a document must be set.
     */
    public TextAnchor hitTestText(int x, int y) {
        DocPageView view = (DocPageView) hitTestPageView(x, y);
        if (view == null) {
            return this.mDocument.getEmptyTextAnchor();
        }
        // The page drawable hit-tests in its page view's coordinates, so the point is moved out of
        // this view first.
        Point view2documentPoint = new Point(x, y);
        UiUtils.transformPoint(view2documentPoint, this, view);
        if (view.isReady()) {
            return view.getPageDrawable().hitTestText(view2documentPoint);
        }
        return this.mDocument.getEmptyTextAnchor();
    }

    /**
     * The min/max corners only pick which page views the rectangle touches. Each drawable still
     * gets the original start and end points, so drag direction is kept. The per-page results are
     * unioned.
     */
    public TextAnchor hitTestText(int startX, int startY, int endX, int endY) {
        View[] pageViews = hitTestPageViews(Math.min(startX, endX), Math.min(startY, endY), Math.max(startX, endX), Math.max(startY, endY));
        TextAnchor text = this.mDocument.getEmptyTextAnchor();
        for (int i = 0; i < pageViews.length; i++) {
            DocPageView view = (DocPageView) pageViews[i];
            if (!view.isReady()) {
                // Stops at the first page that is not ready and returns only what earlier pages
                // contributed.
                return text;
            }
            Point s2dPoint = new Point(startX, startY);
            Point p2dPoint = new Point(endX, endY);
            UiUtils.transformPoint(s2dPoint, this, view);
            UiUtils.transformPoint(p2dPoint, this, view);
            text = text.union(view.getPageDrawable().hitTestText(s2dPoint, p2dPoint));
        }
        return text;
    }

    /**
     * Selects the text from the top-left to the bottom-right of the padded area, which covers what
     * is visible inside the page padding.
     */
    public TextAnchor hitTestViewableText() {
        Rect rect = getViewableBounds();
        return hitTestText(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Collects the rects of the anchor on every ready page, in this view's coordinates. Pages not
     * yet ready add nothing, and the result may be an empty array.
     */
    public Rect[] getTextRects2View(TextAnchor anchor) {
        View[] views = getPageViews();
        List<Rect> rects2view = new LinkedList<>();
        for (int i = 0; i < views.length; i++) {
            DocPageView view = (DocPageView) views[i];
            if (view.isReady()) {
                Rect[] rects = view.getPageDrawable().getTextRects(anchor);
                UiUtils.transformRects(rects, view, this);
                rects2view.addAll(Arrays.asList(rects));
            }
        }
        return rects2view.toArray(new Rect[0]);
    }

    /**
     * Android's Rect.union adopts the first rect into an empty bounds, so the result is the box
     * around all rects, or empty when there are none.
     */
    public Rect getTextBounds2View(TextAnchor anchor) {
        Rect bounds = new Rect();
        for (Rect r : getTextRects2View(anchor)) {
            bounds.union(r);
        }
        return bounds;
    }

    public Drawable getDecorDrawable(DecorDrawableStyle style) {
        return this.mDecorDrawables[style.ordinal()];
    }

    /**
     * Setting null falls back to the SELECTION_HIGHLIGHT_RECT decor rather than leaving the
     * selection undrawn.
     */
    public Drawable getSelectionDrawable() {
        return this.mSelectionDrawable == null ? getDecorDrawable(DecorDrawableStyle.SELECTION_HIGHLIGHT_RECT) : this.mSelectionDrawable;
    }

    public void setSelectionDrawable(Drawable selectionDrawable) {
        this.mSelectionDrawable = selectionDrawable;
        invalidate();
    }

    public void setShowSelectionIndicators(boolean showSelectionIndicators) {
        this.mShowSelectionIndicators = showSelectionIndicators;
        invalidate();
    }

    public boolean isShowSelectionIndicators() {
        return this.mShowSelectionIndicators;
    }

    /**
     * Only y is checked: it counts as near when within 50dp of the top. At density 2, that means y
     * < 100 px.
     */
    public boolean nearPrevVisiableText(int x, int y) {
        return y < UiUtils.dip2px(getContext(), 50.0f);
    }

    /**
     * Counts as near when within 50dp of the bottom. For a 1920 px view at density 2, that means y
     * > 1820.
     */
    public boolean nearNextVisiableText(int x, int y) {
        return y > getHeight() - UiUtils.dip2px(getContext(), 50.0f);
    }

    /**
     * Null or empty anchors are ignored. When the text already has rects on the current page
     * views, their union is converted to content coordinates and scrolled smoothly into the padded
     * viewable area.
     */
    public void requestTextViewableSmoothly(final TextAnchor anchor) {
        if (anchor != null && !anchor.isEmpty()) {
            Rect[] textRects2View = getTextRects2View(anchor);
            if (textRects2View.length > 0) {
                Rect bounds = new Rect();
                for (Rect r : textRects2View) {
                    bounds.union(r);
                }
                bringContentSmoothlyInto(view2content(bounds), getViewableBounds(), UiUtils.getScaledDuration(0), null, null);
                return;
            }
            // The text is not laid out on the visible pages yet: jump there first, then scroll once ready.
            gotoPage(anchor.getStartAnchor());
            // The rects are looked up again once the pages are ready. If the text still isn't on
            // any ready page, the bounds stay empty.
            runOnAllPagesReady(new Runnable() {
                public void run() {
                    Rect bounds = new Rect();
                    Rect[] textRects2View = DocFixedPagesView.this.getTextRects2View(anchor);
                    for (Rect r : textRects2View) {
                        bounds.union(r);
                    }
                    DocFixedPagesView.this.bringContentSmoothlyInto(DocFixedPagesView.this.view2content(bounds), DocFixedPagesView.this.getViewableBounds(), UiUtils.getScaledDuration(0), null, null);
                }
            });
        }
    }

    /**
     * Null or empty text is ignored. The text is appended to the list for the style's drawable,
     * and the same anchor added twice is stored twice.
     */
    public void addHighlight(TextAnchor text, DecorDrawableStyle style) {
        if (text != null && !text.isEmpty()) {
            if (this.mHighlights == null) {
                this.mHighlights = new HashMap<>();
            }
            Drawable decorDrawable = getDecorDrawable(style);
            List<TextAnchor> anchors = null;
            if (this.mHighlights.containsKey(decorDrawable)) {
                anchors = this.mHighlights.get(decorDrawable);
            }
            if (anchors == null) {
                anchors = new LinkedList<>();
            }
            anchors.add(text);
            // The put only matters when a new list was just created; for an existing list it
            // stores the same list again.
            this.mHighlights.put(decorDrawable, anchors);
            refreshPages(false);
        }
    }

    /**
     * Looks for the text by reference identity in the list for the style's drawable. It returns
     * right after the first removal, so the for-each iterator is never advanced past a change to
     * its list.
     */
    public void removeHighlight(TextAnchor text, DecorDrawableStyle style) {
        Map<Drawable, List<TextAnchor>> map = this.mHighlights;
        if (map != null && text != null) {
            Drawable decorDrawable = getDecorDrawable(style);
            // A style with no drawable cannot have a highlight list, so there is nothing to
            // remove.
            if (decorDrawable == null) {
                return;
            }
            if (this.mHighlights.containsKey(decorDrawable)) {
                List<TextAnchor> anchors = this.mHighlights.get(decorDrawable);
                if (anchors == null) {
                    return;
                }
                for (TextAnchor anchor : anchors) {
                    if (anchor == text) {
                        anchors.remove(anchor);
                        refreshPages(false);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the live map itself, which is null before any highlight is added.
     */
    public Map<Drawable, List<TextAnchor>> getHighlights() {
        return this.mHighlights;
    }

    /**
     * Does nothing without a current presenter. If the document layout is blocked, it makes each
     * page anchor strong, discards the drawables, and notifies the adapter so getPage builds fresh
     * ones. If render params changed, it pushes the new params to every view. Otherwise it just
     * repaints the existing drawables.
     */
    protected void doRefreshPages(boolean antiFlicker) {
        int i;
        if (getCurrentPagePresenter() != null) {
            View[] views;
            // A current presenter is taken to mean a document is set, since mDocument is used here
            // without a null check.
            if (this.mDocument.isLayoutBlocked()) {
                if (antiFlicker) {
                    ManagedContext.of(getContext()).queryFeature(ReadingFeature.class).requestAntiPageFlickers();
                }
                views = getPageViews();
                for (i = 0; i < views.length; i++) {
                    PageDrawable pageDrawable = ((DocPageView) views[i]).getPageDrawable();
                    if (pageDrawable != null) {
                        this.mDocument.makeAnchorStrong(pageDrawable.getPageAnchor());
                        pageDrawable.discard();
                    }
                }
                getProxyAdapter().getPageAdapter().notifyItemsChanged();
            } else if (((DocPageView) getCurrentPagePresenter().getPageView()).getPageDrawable().getRenderParams() != this.mDocument.getRenderParams()) {
                if (antiFlicker) {
                    ManagedContext.of(getContext()).queryFeature(ReadingFeature.class).requestAntiPageFlickers();
                }
                views = getPageViews();
                for (i = 0; i < views.length; i++) {
                    PageDrawable pageDrawable = ((DocPageView) views[i]).getPageDrawable();
                    ((DocPageView) views[i]).setRenderParams(this.mDocument.getRenderParams());
                    if (pageDrawable != null) {
                        pageDrawable.invalidateSelf();
                    }
                }
            } else {
                views = getPageViews();
                for (i = 0; i < views.length; i++) {
                    PageDrawable drawable = ((DocPageView) views[i]).getPageDrawable();
                    if (drawable != null) {
                        drawable.invalidateSelf();
                    }
                }
            }
        }
    }

    /**
     * Does nothing when indicators are hidden. Each indicator is drawn only when its bounds are
     * non-empty, so a selection whose ends are not on a ready page shows no handle there.
     */
    private void drawSelectionIndicators(Canvas canvas) {
        if (isShowSelectionIndicators()) {
            Rect startIndicatorBounds = getSelectionStartIndicatorBounds();
            Rect endIndicatorBounds = getSelectionEndIndicatorBounds();
            if (!startIndicatorBounds.isEmpty()) {
                UiUtils.drawDrawable(canvas, getDecorDrawable(DecorDrawableStyle.SELECTION_INDICATOR_START), startIndicatorBounds, 17);
            }
            if (!endIndicatorBounds.isEmpty()) {
                UiUtils.drawDrawable(canvas, getDecorDrawable(DecorDrawableStyle.SELECTION_INDICATOR_END), endIndicatorBounds, 17);
            }
        }
    }

    /**
     * gotoPage, the adapter and PageIndicator.move all create indicators here, so an override
     * changes them all together.
     */
    protected PageIndicator newPageIndicator(Anchor anchor) {
        return new PageIndicator(anchor);
    }

    /**
     * Fetches a drawable from the document for the indicator's page anchor each time it is called.
     */
    protected PageDrawable newDocPageDrawable(PageIndicator indicator) {
        return this.mDocument.getPageDrawable(indicator.indicate());
    }

    /**
     * Single-page layout only: the setter ignores its argument and the getter always returns
     * false.
     */
    public void setCouplePageMode(boolean inCouplePageMode) {
    }

    public boolean inCouplePageMode() {
        return false;
    }

    /**
     * Gallery, footnote, comic-frame and media lookups all report that nothing was found.
     */
    public Gallery getGallery(int index) {
        return null;
    }

    public int hitTestGallery(TextAnchor text) {
        return -1;
    }

    public Pair<DocPageView, Integer> hitTestFootnote(Point viewPoint, int rangeSize) {
        return null;
    }

    public Pair<DocPageView, Integer> hitTestComicFrame(Point viewPoint) {
        return null;
    }

    public Pair<DocPageView, Integer> hitTestMedia(Point viewPoint) {
        return null;
    }

    private class PageAdapter extends com.evlerio.reader.ui.general.FixedPagesView.PageAdapter {
        private PageAdapter() {
        }

        /**
         * Zero pages while no document is set; otherwise the document's intrinsic page count.
         */
        public int getPageCount() {
            if (DocFixedPagesView.this.mDocument == null) {
                return 0;
            }
            return DocFixedPagesView.this.mDocument.getIntrinsicPageCount();
        }

        /**
         * Turns an intrinsic page index into the document's single-page anchor, then wraps it in
         * an indicator.
         */
        public PageIndicator getPageIndicator(int intrinsicIndex) {
            return DocFixedPagesView.this.newPageIndicator(DocFixedPagesView.this.mDocument.getSinglePageAnchor(intrinsicIndex));
        }

        public int getIntrinsicPageIndex(PagesView.PageIndicator indicator) {
            return ((PageIndicator) indicator).getIntrinsicPageIndex();
        }

        /**
         * The document decides whether a page is first or last from the presenter's page anchor.
         */
        public boolean isFirstPage(PagesView.PagePresenter page) {
            return DocFixedPagesView.this.mDocument.isFirstPageAnchor(((DocPagePresenter) page).getPageAnchor());
        }

        public boolean isLastPage(PagesView.PagePresenter page) {
            return DocFixedPagesView.this.mDocument.isLastPageAnchor(((DocPagePresenter) page).getPageAnchor());
        }

        /**
         * Creates a DocPageView when no recycled view is given. Its listener goes both into
         * mPageListeners, so setDocument can move it to another document, and onto the current
         * document, which therefore must not be null here.
         */
        protected PagesView.PagePresenter getPage(PagesView.PageIndicator indicator, View pageView, ViewGroup parent) {
            DocPageView docPageView;
            PageIndicator basePageIndicator;
            if (pageView == null) {
                docPageView = new DocPageView(DocFixedPagesView.this.getContext(), DocFixedPagesView.this);
                final DocPageView typesetView = docPageView;
                // Notify the pages view once this view's drawable has been typeset.
                PageListener listener = new PageListener() {
                    public void onPageTypesetted(Document document, PageDrawable pageDrawable) {
                        // Every page view's listener receives each typeset event. The identity
                        // check limits the reaction to the drawable this view currently shows, so
                        // a stale drawable does not mark the page ready.
                        if (pageDrawable == typesetView.getPageDrawable()) {
                            typesetView.onPageTypesetted();
                            DocFixedPagesView.this.onPageReady(typesetView.getPage());
                        }
                    }

                    public void onPageRenderFailed(Document document, PageDrawable pageDrawable) {
                    }
                };
                DocFixedPagesView.this.mPageListeners.add(listener);
                DocFixedPagesView.this.getDocument().addPageListener(listener);
                basePageIndicator = null;
            } else {
                // For a recycled view, the indicator of the page it last showed is kept, so the
                // view can be checked for reuse below.
                docPageView = (DocPageView) pageView;
                if (docPageView.getPage() != null) {
                    basePageIndicator = (PageIndicator) docPageView.getPage().getPageIndicator();
                } else {
                    basePageIndicator = null;
                }
            }
            // The existing presenter is reused only when the drawable exists, is not discarded,
            // shares the document's current layout params by reference, and shows the same
            // intrinsic page. Example: a recycled view showing page 4 but asked for page 5 fails
            // the index check and gets a new drawable and presenter.
            if (docPageView.getPageDrawable() == null || docPageView.getPageDrawable().isDiscarded() || docPageView.getPageDrawable().getLayoutParams() != DocFixedPagesView.this.mDocument.getLayoutParams() || basePageIndicator == null || basePageIndicator.getIntrinsicPageIndex() != ((PageIndicator) indicator).getIntrinsicPageIndex()) {
                PageDrawable pageDrawable = DocFixedPagesView.this.newDocPageDrawable((PageIndicator) indicator);
                PagePresenter page = new PagePresenter((PageIndicator) indicator, pageDrawable, docPageView);
                docPageView.setPage(page);
                return page;
            }
            return docPageView.getPage();
        }
    }

    /**
     * Wraps either a PointAnchor or a PageAnchor; any non-point anchor is treated as a PageAnchor.
     * Creating one makes the anchor strong on the current document.
     */
    public class PageIndicator implements PagesView.PageIndicator {
        protected final Anchor mBaseAnchor;

        public PageIndicator(Anchor baseAnchor) {
            this.mBaseAnchor = baseAnchor;
            DocFixedPagesView.this.mDocument.makeAnchorStrong(this.mBaseAnchor);
        }

        /**
         * Asks the document for the index using whichever overload matches the anchor type, then
         * narrows the result to int.
         */
        public int getIntrinsicPageIndex() {
            if (this.mBaseAnchor instanceof PointAnchor) {
                return (int) DocFixedPagesView.this.mDocument.getIntrinsicPageIndex((PointAnchor) this.mBaseAnchor);
            }
            return (int) DocFixedPagesView.this.mDocument.getIntrinsicPageIndex((PageAnchor) this.mBaseAnchor);
        }

        /**
         * The page this indicator stands for is the page at offset zero from its base anchor.
         */
        public PageAnchor indicate() {
            return newPageAnchor(0);
        }

        /**
         * A zero offset returns this indicator. Otherwise the document finds the page that many
         * pages away, so move(-1) points at the previous page and move(2) two pages ahead.
         */
        public PagesView.PageIndicator move(int offset) {
            if (offset == 0) {
                return this;
            }
            return DocFixedPagesView.this.newPageIndicator(newPageAnchor(offset));
        }

        protected PageAnchor newPageAnchor(int pageOffset) {
            // A point anchor is first resolved to the single page that holds it, and the offset is
            // applied from that page.
            if (this.mBaseAnchor instanceof PointAnchor) {
                return DocFixedPagesView.this.mDocument.getPageAnchor(DocFixedPagesView.this.mDocument.getSinglePageAnchor((PointAnchor) this.mBaseAnchor), pageOffset);
            }
            return DocFixedPagesView.this.mDocument.getPageAnchor((PageAnchor) this.mBaseAnchor, pageOffset);
        }
    }

    /**
     * Binds an indicator, its drawable and a page view. Readiness and discard state come from the
     * view, while coordinate conversion and the page anchor come from the drawable.
     */
    protected class PagePresenter extends com.evlerio.reader.ui.general.FixedPagesView.PagePresenter implements DocPagePresenter {
        private final PageIndicator mPageIndicator;
        private final PageDrawable mPageDrawable;
        private final DocPageView mPageView;

        public PagePresenter(PageIndicator pageIndicator, PageDrawable pageDrawable, DocPageView pageView) {
            this.mPageIndicator = pageIndicator;
            this.mPageDrawable = pageDrawable;
            this.mPageView = pageView;
        }

        public PageIndicator getPageIndicator() {
            return this.mPageIndicator;
        }

        public View getPageView() {
            return this.mPageView;
        }

        public boolean isReady() {
            return this.mPageView.isReady();
        }

        public boolean isDiscarded() {
            return this.mPageView.isDiscarded();
        }

        /**
         * The drawable performs all four conversions between page coordinates and view
         * coordinates.
         */
        public Point page2view(Point point) {
            return this.mPageDrawable.transformPointFromPage(point);
        }

        public Rect page2view(Rect bounds) {
            return this.mPageDrawable.transformRectFromPage(bounds);
        }

        public Point view2page(Point point) {
            return this.mPageDrawable.transformPointToPage(point);
        }

        public Rect view2page(Rect bounds) {
            return this.mPageDrawable.transformRectToPage(bounds);
        }

        public PageAnchor getPageAnchor() {
            return this.mPageDrawable.getPageAnchor();
        }

        public PageDrawable getPageDrawable() {
            return this.mPageDrawable;
        }
    }
}
