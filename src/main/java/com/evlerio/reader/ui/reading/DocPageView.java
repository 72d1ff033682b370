package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Bookmark;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.bookshelf.Idea;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.TextAnchor;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Shows one page of a document: the page drawable, the highlights, the selection and the
 * annotations of its presenter drawn over it, a status layer (loading, errors, chapter end) and a
 * top layer (clock and battery).
 */
public class DocPageView extends FrameLayout implements Drawable.Callback {
    protected final DocPresenter mDocPresenter;
    protected DocPagePresenter mDocPage = null;
    protected PageDrawable mPageDrawable = null;
    protected final DocPageStatusView mFirstStatusView;
    protected final DocPageTopLayer mDocPageTopLayer;
    private final SparseArray<Drawable> mMediaDecorDrawables = new SparseArray<Drawable>();
    private int mActiveMedia = -1;
    private boolean mIsHideMarkIcon = false;
    private boolean mTypesetted = false;
    private boolean mZoomEnabled = false;
    private ViewGestureDetector mZoomDetector = null;

    public DocPageView(Context context, DocPresenter docPresenter) {
        super(context);
        mDocPresenter = docPresenter;
        mFirstStatusView = newPageStatusView(context);
        addView(mFirstStatusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ReadingFeature feature = ManagedContext.of(context).queryFeature(ReadingFeature.class);
        mDocPageTopLayer = new DocPageTopLayer(context, feature);
        addView(mDocPageTopLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    /**
     * A page as large as its drawable; where the drawable has no size of its own (fixed layouts),
     * as large as it may be.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        PageDrawable d = mPageDrawable;
        int w = sizeFor(widthMeasureSpec, d == null ? 0 : d.getIntrinsicWidth());
        int h = sizeFor(heightMeasureSpec, d == null ? 0 : d.getIntrinsicHeight());
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    private static int sizeFor(int spec, int intrinsic) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }
        if (intrinsic > 0) {
            return mode == MeasureSpec.AT_MOST ? Math.min(intrinsic, size) : intrinsic;
        }
        return size;
    }

    protected DocPageStatusView newPageStatusView(Context context) {
        return new DocPageStatusView(context);
    }

    public DocPresenter getDocPresenter() {
        return mDocPresenter;
    }

    public DocPagePresenter getPage() {
        return mDocPage;
    }

    /**
     * Shows the page of the presenter; null empties the view.
     */
    public void setPage(DocPagePresenter page) {
        if (mDocPage == page) {
            return;
        }
        PageDrawable oldDrawable = mPageDrawable;
        if (mPageDrawable != null) {
            mPageDrawable.setCallback(null);
        }
        mDocPage = page;
        mPageDrawable = page == null ? null : page.getPageDrawable();
        // The view owns the drawable of its page: one it no longer shows is discarded, so its
        // typesetting request and its hold on the layout it was made for are let go.
        if (oldDrawable != null && oldDrawable != mPageDrawable && !oldDrawable.isDiscarded()) {
            oldDrawable.discard();
        }
        mTypesetted = false;
        mActiveMedia = -1;
        mMediaDecorDrawables.clear();
        if (mPageDrawable != null) {
            mPageDrawable.setCallback(this);
            if (getWidth() > 0 && getHeight() > 0) {
                mPageDrawable.setBounds(0, 0, getWidth(), getHeight());
            }
        }
        mFirstStatusView.updateStatus(mPageDrawable);
        requestLayout();
        invalidate();
        if (mPageDrawable != null && mPageDrawable.isReady()) {
            onPageTypesetted();
        }
    }

    public PageDrawable getPageDrawable() {
        return mPageDrawable;
    }

    public PageAnchor getPageAnchor() {
        return mPageDrawable == null ? null : mPageDrawable.getPageAnchor();
    }

    public boolean isReady() {
        return mPageDrawable != null && !mPageDrawable.isDiscarded() && mPageDrawable.isReady();
    }

    public boolean isDiscarded() {
        return mPageDrawable == null || mPageDrawable.isDiscarded();
    }

    /**
     * Called when the page's typesetting is done: the status layer is brought up to date and the
     * page is announced ready once.
     */
    public void onPageTypesetted() {
        mFirstStatusView.updateStatus(mPageDrawable);
        if (!mTypesetted && isReady()) {
            mTypesetted = true;
            onPageReady(mDocPage);
        }
        invalidate();
    }

    protected void onPageReady(DocPagePresenter page) {
    }

    public void setRenderParams(DocRenderParams renderParams) {
        if (mPageDrawable != null) {
            mPageDrawable.setRenderParams(renderParams);
        }
        mFirstStatusView.updateColors();
        invalidate();
    }

    public void setStatusColor(int color) {
        mDocPageTopLayer.setTimeAndBatteryColor(color);
        mFirstStatusView.updateColors();
    }

    public boolean hasAd() {
        return false;
    }

    public void markAdShown() {
    }

    public void onPageActive() {
        mFirstStatusView.onPageActive();
    }

    public void onPageDeactive() {
    }

    public void setIsHideMarkIcon(boolean hide) {
        mIsHideMarkIcon = hide;
        invalidate();
    }

    public boolean isHideMarkIcon() {
        return mIsHideMarkIcon;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    public boolean isZoomEnabled() {
        return mZoomEnabled;
    }

    public ViewGestureDetector getZoomDetector() {
        return mZoomEnabled ? mZoomDetector : null;
    }

    public void setZoomDetector(ViewGestureDetector detector) {
        mZoomDetector = detector;
    }

    public void setActiveMedia(int index) {
        mActiveMedia = index;
        invalidate();
    }

    public int getActiveMedia() {
        return mActiveMedia;
    }

    public Drawable getMediaDecorDrawable(int index) {
        Drawable drawable = mMediaDecorDrawables.get(index);
        return drawable != null ? drawable : mDocPresenter.getDecorDrawable(DecorDrawableStyle.MEDIA_PLAY);
    }

    public void setMediaDecorDrawable(int index, Drawable drawable) {
        mMediaDecorDrawables.put(index, drawable);
        invalidate();
    }

    private boolean onThisPage(Annotation annotation) {
        if (!isReady() || annotation.getStartAnchor() == null || annotation.getEndAnchor() == null) {
            return false;
        }
        Document doc = mDocPresenter.getDocument();
        if (doc == null) {
            return false;
        }
        TextAnchor text = doc.getTextAnchor((CharAnchor) annotation.getStartAnchor(), (CharAnchor) annotation.getEndAnchor());
        PageAnchor page = mPageDrawable.getPageAnchor();
        if (annotation instanceof Bookmark) {
            return page.contains(annotation.getStartAnchor());
        }
        return page.intersects(text);
    }

    public LinkedList<Bookmark> listBookmarks() {
        LinkedList<Bookmark> list = new LinkedList<Bookmark>();
        Annotation[] annotations = mDocPresenter.getAnnotations();
        if (annotations != null) {
            for (Annotation a : annotations) {
                if (a instanceof Bookmark && onThisPage(a)) {
                    list.add((Bookmark) a);
                }
            }
        }
        return list;
    }

    public LinkedList<Comment> listComments() {
        LinkedList<Comment> list = new LinkedList<Comment>();
        Annotation[] annotations = mDocPresenter.getAnnotations();
        if (annotations != null) {
            for (Annotation a : annotations) {
                if (a instanceof Comment && onThisPage(a)) {
                    list.add((Comment) a);
                }
            }
        }
        return list;
    }

    /**
     * The paragraphs of the page, as text ranges, that readers' ideas can be attached to.
     */
    public LinkedList<TextAnchor> listIdeas() {
        LinkedList<TextAnchor> list = new LinkedList<TextAnchor>();
        if (!isReady()) {
            return list;
        }
        Document doc = mDocPresenter.getDocument();
        CharAnchor[] chars = mPageDrawable.getCharAnchors();
        if (doc == null || chars == null || chars.length == 0) {
            return list;
        }
        CharAnchor first = chars[0];
        for (int i = 1; i <= chars.length; ++i) {
            boolean boundary = i == chars.length || paraOf(chars[i]) != paraOf(first);
            if (boundary) {
                list.add(doc.getTextAnchor(first, chars[i - 1]));
                if (i < chars.length) {
                    first = chars[i];
                }
            }
        }
        return list;
    }

    private static long paraOf(CharAnchor anchor) {
        if (anchor instanceof com.evlerio.reader.domain.document.epub.EpubCharAnchor) {
            com.evlerio.reader.domain.document.epub.EpubCharAnchor a = (com.evlerio.reader.domain.document.epub.EpubCharAnchor) anchor;
            return (a.getChapterIndex() << 32) | a.getParaIndex();
        }
        return 0;
    }

    public Rect getSelectionStartIndicatorBounds() {
        Rect bounds = new Rect();
        TextAnchor selection = mDocPresenter.getSelection();
        if (!isReady() || selection == null || selection.isEmpty()) {
            return bounds;
        }
        Rect[] rects = mPageDrawable.getTextRects(selection);
        if (rects.length == 0 || !mPageDrawable.getPageAnchor().contains(selection.getStartAnchor())) {
            return bounds;
        }
        Drawable d = mDocPresenter.getDecorDrawable(DecorDrawableStyle.SELECTION_INDICATOR_START);
        int w = d == null ? 20 : Math.max(1, d.getIntrinsicWidth());
        int h = d == null ? 20 : Math.max(1, d.getIntrinsicHeight());
        bounds.set(rects[0].left - w / 2, rects[0].top - h, rects[0].left + w / 2, rects[0].top);
        return bounds;
    }

    public Rect getSelectionEndIndicatorBounds() {
        Rect bounds = new Rect();
        TextAnchor selection = mDocPresenter.getSelection();
        if (!isReady() || selection == null || selection.isEmpty()) {
            return bounds;
        }
        Rect[] rects = mPageDrawable.getTextRects(selection);
        PageAnchor page = mPageDrawable.getPageAnchor();
        if (rects.length == 0 || selection.getEndAnchor().isAfter(page)) {
            return bounds;
        }
        Drawable d = mDocPresenter.getDecorDrawable(DecorDrawableStyle.SELECTION_INDICATOR_END);
        int w = d == null ? 20 : Math.max(1, d.getIntrinsicWidth());
        int h = d == null ? 20 : Math.max(1, d.getIntrinsicHeight());
        Rect last = rects[rects.length - 1];
        bounds.set(last.right - w / 2, last.bottom, last.right + w / 2, last.bottom + h);
        return bounds;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mPageDrawable != null) {
            mPageDrawable.setBounds(0, 0, w, h);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawPage(canvas, true);
        super.draw(canvas);
    }

    /**
     * Draws the page, then the highlights, the annotations and the selection over it.
     */
    protected void drawPage(Canvas canvas, boolean decorate) {
        if (mPageDrawable == null) {
            return;
        }
        if (mPageDrawable.getBounds().isEmpty() && getWidth() > 0) {
            mPageDrawable.setBounds(0, 0, getWidth(), getHeight());
        }
        // A fixed layout page renders the part of it in sight (and some around it, up to the
        // screen's size).
        Rect visible = new Rect();
        mPageDrawable.setMaxVisibleWidth(getRootView().getWidth());
        mPageDrawable.setMaxVisibleHeight(getRootView().getHeight());
        if (getLocalVisibleRect(visible)) {
            mPageDrawable.setVisibleBounds(visible);
        }
        mPageDrawable.draw(canvas);
        if (!decorate || !isReady()) {
            return;
        }
        Map<Drawable, List<TextAnchor>> highlights = mDocPresenter.getHighlights();
        if (highlights != null) {
            for (Map.Entry<Drawable, List<TextAnchor>> entry : highlights.entrySet()) {
                for (TextAnchor text : entry.getValue()) {
                    drawTextDecor(canvas, text, entry.getKey());
                }
            }
        }
        Document doc = mDocPresenter.getDocument();
        Annotation[] annotations = mDocPresenter.getAnnotations();
        if (doc != null && annotations != null) {
            Drawable highlight = mDocPresenter.getDecorDrawable(DecorDrawableStyle.SELECTION_HIGHLIGHT_LINE);
            for (Annotation a : annotations) {
                if (a instanceof Comment && a.getStartAnchor() != null && a.getEndAnchor() != null) {
                    drawTextDecor(canvas, doc.getTextAnchor((CharAnchor) a.getStartAnchor(), (CharAnchor) a.getEndAnchor()), highlight);
                }
            }
            if (!mIsHideMarkIcon && !listBookmarks().isEmpty()) {
                Drawable mark = mDocPresenter.getDecorDrawable(DecorDrawableStyle.BOOK_MARK);
                if (mark != null) {
                    int w = mark.getIntrinsicWidth() > 0 ? mark.getIntrinsicWidth() : getWidth() / 12;
                    int h = mark.getIntrinsicHeight() > 0 ? mark.getIntrinsicHeight() : getWidth() / 8;
                    mark.setBounds(getWidth() - w - w / 2, 0, getWidth() - w / 2, h);
                    mark.draw(canvas);
                }
            }
        }
        TextAnchor active = mDocPresenter.getActiveText();
        if (active != null && !active.isEmpty()) {
            drawTextDecor(canvas, active, mDocPresenter.getDecorDrawable(DecorDrawableStyle.AUDIO_TEXT_HIGHLIGHT));
        }
        TextAnchor selection = mDocPresenter.getSelection();
        if (selection != null && !selection.isEmpty()) {
            drawTextDecor(canvas, selection, mDocPresenter.getSelectionDrawable());
        }
    }

    private void drawTextDecor(Canvas canvas, TextAnchor text, Drawable decor) {
        if (decor == null || text == null || text.isEmpty() || !mPageDrawable.getPageAnchor().intersects(text)) {
            return;
        }
        for (Rect rect : mPageDrawable.getTextRects(text)) {
            decor.setBounds(rect);
            decor.draw(canvas);
        }
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        if (who == mPageDrawable) {
            mFirstStatusView.updateStatus(mPageDrawable);
            invalidate();
        } else {
            super.invalidateDrawable(who);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        postDelayed(what, Math.max(0, when - android.os.SystemClock.uptimeMillis()));
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        removeCallbacks(what);
    }
}
