package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
 * Shows a flowing document page after page: the current page between its neighbours, laid out
 * left to right, right to left or top to bottom. Turning a page moves the current page by one and
 * lays the neighbours out again around it.
 */
public class DocFlowPagesView extends PagesView implements DocPresenter {
    /** How many pages on each side of the current one are kept ready. */
    private static final int MAX_PAGE_OFFSET = 1;

    private final Rect mViewableBounds = new Rect();
    private Document mDocument = null;
    private TextAnchor mSelection = null;
    private TextAnchor mActiveColorText = null;
    private Annotation[] mAnnotations = null;
    private Drawable mSelectionDrawable = null;
    private boolean mShowSelectionIndicators = true;
    private final Drawable[] mDecorDrawables;
    private Map<Drawable, List<TextAnchor>> mHighlights;
    private boolean mCouplePageMode = false;
    private boolean mDrawChild = true;
    private PagesView.PageIndicator[] mItemIndicators = new PagesView.PageIndicator[2 * MAX_PAGE_OFFSET + 1];
    /** The typeset listeners of the page views, kept on the document shown. */
    private final List<PageListener> mPageListeners = new LinkedList<>();

    public DocFlowPagesView(Context context) {
        super(context);
        setAdapter(new PageAdapter());
        this.mDecorDrawables = new Drawable[DecorDrawableStyle.values().length];
        this.mDecorDrawables[DecorDrawableStyle.BOOK_MARK.ordinal()] = getResources().getDrawable(R.drawable.reading__shared__bookmark_highlight);
        this.mDecorDrawables[DecorDrawableStyle.SELECTION_INDICATOR_START.ordinal()] = getResources().getDrawable(R.drawable.reading__shared__selection_indicator_start);
        this.mDecorDrawables[DecorDrawableStyle.SELECTION_INDICATOR_END.ordinal()] = getResources().getDrawable(R.drawable.reading__shared__selection_indicator_end);
        RectDrawable highlight = new RectDrawable();
        highlight.setColor(Color.argb(64, 204, 51, 0));
        this.mDecorDrawables[DecorDrawableStyle.SELECTION_HIGHLIGHT_RECT.ordinal()] = highlight;
        LineDrawable line = new LineDrawable();
        line.setColor(Color.argb(64, 204, 51, 0));
        this.mDecorDrawables[DecorDrawableStyle.SELECTION_HIGHLIGHT_LINE.ordinal()] = line;
        this.mDecorDrawables[DecorDrawableStyle.MEDIA_PLAY.ordinal()] = context.getResources().getDrawable(R.drawable.reading__shared__media_play);
        RectDrawable audioHighlight = new RectDrawable();
        audioHighlight.setColor(Color.argb(64, 51, 51, 204));
        this.mDecorDrawables[DecorDrawableStyle.AUDIO_TEXT_HIGHLIGHT.ordinal()] = audioHighlight;
        this.mSelectionDrawable = highlight;
        setWillNotDraw(false);
    }

    public void draw(Canvas canvas) {
        // The indicators are drawn after the pages so they stay on top.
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
     * Page views are scanned in order and the first ready page with a non-empty indicator wins.
     * Its bounds are converted from page view to this view's coordinates. An empty Rect means no
     * indicator is visible.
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
     * Also invalidates this view because the indicators are drawn here, not by the pages.
     */
    public void setSelection(TextAnchor selection) {
        this.mSelection = selection;
        refreshPages(false);
        invalidate();
    }

    public TextAnchor getActiveText() {
        return this.mActiveColorText;
    }

    public void setActiveColorText(TextAnchor text) {
        this.mActiveColorText = text;
        refreshPages(false);
    }

    /**
     * With a document, the selection is reset to its empty anchor before navigating. Annotations
     * and highlights are kept. With null, every view drops its page and the adapter reports zero
     * pages.
     */
    public void setDocument(Document document, Anchor anchor) {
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
            this.mSelection = this.mDocument.getEmptyTextAnchor();
            gotoPage(anchor);
            return;
        }
        View[] views = getPageViews();
        for (int i = 0; i < views.length; i++) {
            ((DocPageView) views[i]).setPage(null);
        }
        setCurrentPageIndicator(null);
        setCurrentPagePresenter(null);
        getProxyAdapter().notifyItemsChanged();
    }

    public void setAnnotations(Annotation[] annotations) {
        this.mAnnotations = annotations;
        refreshPages(false);
    }

    public Annotation[] getAnnotations() {
        return this.mAnnotations;
    }

    public void gotoPage(Anchor anchor) {
        gotoPage(newPageIndicator(anchor));
    }

    public boolean isPageScrolling() {
        return getCellsView().getScrollState() != Scrollable.ScrollState.IDLE;
    }

    /**
     * Returns one shared Rect that is overwritten on every call, so callers must copy it to keep
     * it. For example, a 1080x1920 view with 40px padding on every side gives (40, 40, 1040,
     * 1880).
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
     * Assumes a document is set. Gives the empty anchor when no page is under the point or the
     * page is not ready yet.
     */
    public TextAnchor hitTestText(int x, int y) {
        DocPageView view = (DocPageView) hitTestPageView(x, y);
        if (view == null) {
            return this.mDocument.getEmptyTextAnchor();
        }
        Point view2documentPoint = new Point(x, y);
        UiUtils.transformPoint(view2documentPoint, this, view);
        if (view.isReady()) {
            return view.getPageDrawable().hitTestText(view2documentPoint);
        }
        return this.mDocument.getEmptyTextAnchor();
    }

    /**
     * The normalized rectangle only selects pages. Each drawable still gets the original start and
     * end points, so the drag direction is kept. The loop stops at the first page that is not
     * ready and returns the union built so far.
     */
    public TextAnchor hitTestText(int startX, int startY, int endX, int endY) {
        View[] pageViews = hitTestPageViews(Math.min(startX, endX), Math.min(startY, endY), Math.max(startX, endX), Math.max(startY, endY));
        TextAnchor text = this.mDocument.getEmptyTextAnchor();
        for (int i = 0; i < pageViews.length; i++) {
            DocPageView view = (DocPageView) pageViews[i];
            if (!view.isReady()) {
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

    public TextAnchor hitTestViewableText() {
        Rect rect = getViewableBounds();
        return hitTestText(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Only ready pages contribute. Each page's rects are converted in place into this view's
     * coordinates.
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
     * Returns an empty Rect when the text has no rects on ready pages.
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
     * A null selection drawable falls back to the rect highlight style.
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
     * True inside a 50dp band at the top, about 100px at density 2. x is ignored.
     */
    public boolean nearPrevVisiableText(int x, int y) {
        return y < UiUtils.dip2px(getContext(), 50.0f);
    }

    public boolean nearNextVisiableText(int x, int y) {
        return y > getHeight() - UiUtils.dip2px(getContext(), 50.0f);
    }

    /**
     * Does nothing for a null or empty anchor. If the text is already laid out on a visible page,
     * it scrolls there at once.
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
            runOnAllPagesReady(new Runnable() {
                public void run() {
                    Rect bounds = new Rect();
                    Rect[] textRects2View = DocFlowPagesView.this.getTextRects2View(anchor);
                    for (Rect r : textRects2View) {
                        bounds.union(r);
                    }
                    DocFlowPagesView.this.bringContentSmoothlyInto(DocFlowPagesView.this.view2content(bounds), DocFlowPagesView.this.getViewableBounds(), UiUtils.getScaledDuration(0), null, null);
                }
            });
        }
    }

    /**
     * Entries are keyed by the style's drawable instance, so styles sharing a drawable share one
     * list. The map is created lazily, so getHighlights may return null. The same anchor can be
     * added twice.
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
            this.mHighlights.put(decorDrawable, anchors);
            refreshPages(false);
        }
    }

    /**
     * Matches by identity and removes only the first occurrence. Returning right after the removal
     * keeps the for-each iterator from being used on the changed list.
     */
    public void removeHighlight(TextAnchor text, DecorDrawableStyle style) {
        Map<Drawable, List<TextAnchor>> map = this.mHighlights;
        if (map != null && text != null) {
            Drawable decorDrawable = getDecorDrawable(style);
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

    public Map<Drawable, List<TextAnchor>> getHighlights() {
        return this.mHighlights;
    }

    /**
     * Three cases. If layout is blocked, the drawables are dropped and rebuilt. If the render
     * params changed, the new params are pushed to every view. Otherwise pages are only redrawn.
     * mDocument is dereferenced without a check, so this relies on the presenter being cleared
     * whenever the document is null, as setDocument does.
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

    protected PageIndicator newPageIndicator(Anchor anchor) {
        return new PageIndicator(anchor);
    }

    protected PageDrawable newDocPageDrawable(PageIndicator indicator) {
        return this.mDocument.getPageDrawable(indicator.indicate());
    }

    public void setCouplePageMode(boolean inCouplePageMode) {
        this.mCouplePageMode = inCouplePageMode;
    }

    public boolean inCouplePageMode() {
        return this.mCouplePageMode;
    }

    /**
     * Whether the page views are drawn (a page-curl view may draw in their place).
     */
    public void drawChild(boolean draw) {
        if (this.mDrawChild != draw) {
            this.mDrawChild = draw;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (this.mDrawChild) {
            super.dispatchDraw(canvas);
        }
    }

    public int getMaxPageOffset() {
        return MAX_PAGE_OFFSET;
    }

    public int getItemIndex(int pageOffset) {
        return MAX_PAGE_OFFSET + pageOffset;
    }

    public int getPageOffset(int itemIndex) {
        return itemIndex - MAX_PAGE_OFFSET;
    }

    private DocPageView pageViewAt(int pageOffset) {
        View view = getCellsView().getItemView(getItemIndex(pageOffset));
        return view instanceof DocPageView ? (DocPageView) view : null;
    }

    public Gallery getGallery(int index) {
        DocPageView view = pageViewAt(0);
        if (view == null || !view.isReady() || index < 0 || index >= view.getPageDrawable().getGalleryCount()) {
            return null;
        }
        return view.getPageDrawable().getGallery(index);
    }

    public int hitTestGallery(TextAnchor text) {
        DocPageView view = pageViewAt(0);
        if (view == null || !view.isReady()) {
            return -1;
        }
        return view.getPageDrawable().hitTestGallery(text);
    }

    private Pair<DocPageView, Point> pagePoint(Point viewPoint) {
        DocPageView view = (DocPageView) hitTestPageView(viewPoint.x, viewPoint.y);
        if (view == null || !view.isReady()) {
            return null;
        }
        Point p = new Point(viewPoint);
        UiUtils.transformPoint(p, this, view);
        return new Pair<DocPageView, Point>(view, p);
    }

    public Pair<DocPageView, Integer> hitTestFootnote(Point viewPoint, int rangeSize) {
        Pair<DocPageView, Point> hit = pagePoint(viewPoint);
        if (hit == null) {
            return null;
        }
        int index = hit.first.getPageDrawable().hitTestFootnote(hit.second, rangeSize);
        return index < 0 ? null : new Pair<DocPageView, Integer>(hit.first, index);
    }

    public Pair<DocPageView, Integer> hitTestComicFrame(Point viewPoint) {
        Pair<DocPageView, Point> hit = pagePoint(viewPoint);
        if (hit == null) {
            return null;
        }
        int index = hit.first.getPageDrawable().hitTestComicFrame(hit.second);
        return index < 0 ? null : new Pair<DocPageView, Integer>(hit.first, index);
    }

    public Pair<DocPageView, Integer> hitTestMedia(Point viewPoint) {
        Pair<DocPageView, Point> hit = pagePoint(viewPoint);
        if (hit == null) {
            return null;
        }
        int index = hit.first.getPageDrawable().hitTestMedia(hit.second);
        return index < 0 ? null : new Pair<DocPageView, Integer>(hit.first, index);
    }

    // ---- paging

    private void resetItems() {
        for (int i = 0; i < this.mItemIndicators.length; ++i) {
            this.mItemIndicators[i] = null;
        }
        mCenterPending = true;
        getProxyAdapter().notifyItemsChanged();
        post(new Runnable() {
            @Override
            public void run() {
                centerCurrentPage();
            }
        });
    }

    /** Set while the current page waits to be brought into sight. */
    private boolean mCenterPending = false;

    private void centerCurrentPage() {
        ((FlowCellsView) getCellsView()).visualizeNow();
        Rect bounds = getCellsView().getItemBounds(MAX_PAGE_OFFSET);
        if (!bounds.isEmpty()) {
            getCellsView().forceScrollTo(bounds.left, bounds.top);
            mCenterPending = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        centerCurrentPage();
    }

    @Override
    protected void doGotoPage(PagesView.PageIndicator indicator) {
        setCurrentPageIndicator(indicator);
        setCurrentPagePresenter(null);
        resetItems();
    }

    private PageAdapter docPageAdapter() {
        return (PageAdapter) getAdapter();
    }

    private void turn(int direction, Runnable onFinish, Runnable onCancel) {
        PagesView.PagePresenter current = getCurrentPagePresenter();
        if (this.mDocument == null || getCurrentPageIndicator() == null) {
            if (onCancel != null) {
                onCancel.run();
            }
            return;
        }
        boolean reachable = direction > 0 ? nextPageReachable() : previousPageReachable();
        boolean atEnd = current != null && current.isReady()
                && (direction > 0 ? docPageAdapter().isLastPage(current) : docPageAdapter().isFirstPage(current));
        if (!reachable || atEnd) {
            if (atEnd) {
                if (direction > 0) {
                    notifyReachLastPage();
                } else {
                    notifyReachFirstPage();
                }
            }
            if (onCancel != null) {
                onCancel.run();
            }
            return;
        }
        PagesView.PageIndicator next = this.mItemIndicators[getItemIndex(direction)];
        if (next == null) {
            next = getCurrentPageIndicator().move(direction);
        }
        setCurrentPageIndicator(next);
        setCurrentPagePresenter(null);
        resetItems();
        if (onFinish != null) {
            onFinish.run();
        }
    }

    @Override
    protected void doPageUp(boolean isSmooth, Runnable onFinish, Runnable onCancel) {
        turn(-1, onFinish, onCancel);
    }

    @Override
    protected void doPageDown(boolean isSmooth, Runnable onFinish, Runnable onCancel) {
        turn(1, onFinish, onCancel);
    }

    @Override
    protected void doReloadPages() {
        View[] views = getPageViews();
        for (View v : views) {
            PageDrawable drawable = ((DocPageView) v).getPageDrawable();
            if (drawable != null && this.mDocument != null) {
                this.mDocument.makeAnchorStrong(drawable.getPageAnchor());
                drawable.discard();
            }
        }
        if (getCurrentPageIndicator() != null) {
            resetItems();
        }
    }

    /**
     * Three cases, as for fixed pages: a blocked layout drops the drawables and rebuilds them; new
     * render params are pushed to every page; otherwise the pages are only redrawn.
     */
    protected void doRefreshPages(boolean antiFlicker) {
        if (getCurrentPagePresenter() == null || this.mDocument == null) {
            return;
        }
        View[] views = getPageViews();
        if (this.mDocument.isLayoutBlocked()) {
            if (antiFlicker) {
                ReadingFeature feature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);
                if (feature != null) {
                    feature.requestAntiPageFlickers();
                }
            }
            doReloadPages();
            return;
        }
        for (View v : views) {
            DocPageView view = (DocPageView) v;
            PageDrawable drawable = view.getPageDrawable();
            if (drawable != null && drawable.getRenderParams() != this.mDocument.getRenderParams()) {
                view.setRenderParams(this.mDocument.getRenderParams());
            }
            if (drawable != null) {
                drawable.invalidateSelf();
            }
            view.invalidate();
        }
    }

    /**
     * The strip of page cells: one cell a page, side by side in the reading direction.
     */
    private class FlowCellsView extends PagesView.PageCellsView {
        FlowCellsView(Context context) {
            super(context);
        }

        void visualizeNow() {
            superVisualize();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // The cells exist only once laid out: the current page is brought into sight then
            // if it could not be before.
            if (mCenterPending) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCenterPending) {
                            centerCurrentPage();
                        }
                    }
                });
            }
        }

        @Override
        protected void onArrangeCells(int width, int height, Rect[] cells, Rect contentBounds) {
            int count = cells.length;
            boolean vertical = inVerticalLayout();
            boolean rtl = inRtlLayout();
            for (int i = 0; i < count; ++i) {
                int slot = rtl ? count - 1 - i : i;
                if (vertical) {
                    cells[i].set(0, slot * height, width, (slot + 1) * height);
                } else {
                    cells[i].set(slot * width, 0, (slot + 1) * width, height);
                }
            }
            if (vertical) {
                contentBounds.set(0, 0, width, count * height);
            } else {
                contentBounds.set(0, 0, count * width, height);
            }
        }
    }

    @Override
    protected PagesView.PageCellsView newCellsView() {
        return new FlowCellsView(getContext());
    }

    @Override
    protected PagesView.ProxyAdapter newProxyAdapter() {
        return new PagesView.ProxyAdapter() {
            @Override
            public int getItemCount() {
                if (getPageAdapter() == null || getCurrentPageIndicator() == null || mDocument == null) {
                    return 0;
                }
                return 2 * MAX_PAGE_OFFSET + 1;
            }

            @Override
            public Object getItem(int index) {
                return null;
            }

            @Override
            public View getItemView(int index, View convertView, ViewGroup parent) {
                if (mItemIndicators[index] == null) {
                    mItemIndicators[index] = index == MAX_PAGE_OFFSET ? getCurrentPageIndicator()
                            : getCurrentPageIndicator().move(index - MAX_PAGE_OFFSET);
                }
                PagesView.PagePresenter page = ((PageAdapter) getPageAdapter()).getPage(mItemIndicators[index], convertView, parent);
                if (index == MAX_PAGE_OFFSET) {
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

    public class PageAdapter extends PagesView.PageAdapter {
        protected PageAdapter() {
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            return null;
        }

        protected DocPageView newPageView() {
            return new DocPageView(DocFlowPagesView.this.getContext(), DocFlowPagesView.this);
        }

        @Override
        public boolean isFirstPage(PagesView.PagePresenter page) {
            return DocFlowPagesView.this.mDocument.isFirstPageAnchor(((DocPagePresenter) page).getPageAnchor());
        }

        @Override
        public boolean isLastPage(PagesView.PagePresenter page) {
            return DocFlowPagesView.this.mDocument.isLastPageAnchor(((DocPagePresenter) page).getPageAnchor());
        }

        @Override
        protected PagesView.PagePresenter getPage(PagesView.PageIndicator indicator, View pageView, ViewGroup parent) {
            final DocPageView docPageView;
            if (pageView instanceof DocPageView) {
                docPageView = (DocPageView) pageView;
            } else {
                docPageView = newPageView();
                // a flow page fills the whole cell it is shown in
                docPageView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                PageListener listener = new PageListener() {
                    public void onPageTypesetted(Document document, PageDrawable pageDrawable) {
                        if (pageDrawable == docPageView.getPageDrawable()) {
                            docPageView.onPageTypesetted();
                            DocFlowPagesView.this.onPageReady(docPageView.getPage());
                        }
                    }

                    public void onPageRenderFailed(Document document, PageDrawable pageDrawable) {
                    }
                };
                DocFlowPagesView.this.mPageListeners.add(listener);
                DocFlowPagesView.this.getDocument().addPageListener(listener);
            }
            PagePresenter old = (PagePresenter) docPageView.getPage();
            if (old != null && old.mPageIndicator == indicator && old.getPageDrawable() != null
                    && !old.getPageDrawable().isDiscarded()
                    && old.getPageDrawable().getLayoutParams() == DocFlowPagesView.this.mDocument.getLayoutParams()) {
                return old;
            }
            PageDrawable pageDrawable = DocFlowPagesView.this.newDocPageDrawable((PageIndicator) indicator);
            PagePresenter page = new PagePresenter(indicator, pageDrawable, docPageView);
            docPageView.setPage(page);
            return page;
        }
    }

    public class PageIndicator implements PagesView.PageIndicator {
        protected final Anchor mBaseAnchor;

        public PageIndicator(Anchor baseAnchor) {
            this.mBaseAnchor = baseAnchor;
            DocFlowPagesView.this.mDocument.makeAnchorStrong(this.mBaseAnchor);
        }

        public PageAnchor indicate() {
            return newPageAnchor(0);
        }

        public PagesView.PageIndicator move(int offset) {
            if (offset == 0) {
                return this;
            }
            return DocFlowPagesView.this.newPageIndicator(newPageAnchor(offset));
        }

        protected PageAnchor newPageAnchor(int pageOffset) {
            Document doc = DocFlowPagesView.this.mDocument;
            PageAnchor base = this.mBaseAnchor instanceof PointAnchor
                    ? doc.getSinglePageAnchor((PointAnchor) this.mBaseAnchor)
                    : (this.mBaseAnchor instanceof PageAnchor ? (PageAnchor) this.mBaseAnchor : doc.getSinglePageAnchor(this.mBaseAnchor));
            if (DocFlowPagesView.this.mCouplePageMode) {
                base = doc.getCouplePageAnchor(base);
            }
            return pageOffset == 0 ? base : doc.getPageAnchor(base, pageOffset);
        }
    }

    protected class PagePresenter implements DocPagePresenter {
        private final PagesView.PageIndicator mPageIndicator;
        private final PageDrawable mPageDrawable;
        private final DocPageView mPageView;

        public PagePresenter(PagesView.PageIndicator pageIndicator, PageDrawable pageDrawable, DocPageView pageView) {
            this.mPageIndicator = pageIndicator;
            this.mPageDrawable = pageDrawable;
            this.mPageView = pageView;
        }

        public PagesView.PageIndicator getPageIndicator() {
            return this.mPageIndicator;
        }

        public View getPageView() {
            return this.mPageView;
        }

        public Rect getViewableBounds() {
            return new Rect(0, 0, this.mPageView.getWidth(), this.mPageView.getHeight());
        }

        public void requestToTop(Rect pageBounds) {
        }

        public void requestToFront() {
            this.mPageView.bringToFront();
        }

        public boolean isReady() {
            return this.mPageView.isReady();
        }

        public boolean isDiscarded() {
            return this.mPageView.isDiscarded();
        }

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
