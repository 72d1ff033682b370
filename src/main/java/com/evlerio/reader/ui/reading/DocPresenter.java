package com.evlerio.reader.ui.reading;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.Gallery;
import com.evlerio.reader.domain.document.TextAnchor;

import java.util.List;
import java.util.Map;

/**
 * A view that shows the pages of a document: what it shows, the selection and highlights on it,
 * and hit tests from its own coordinates into the text.
 */
public interface DocPresenter {
    Document getDocument();

    void setDocument(Document document, Anchor anchor);

    void gotoPage(Anchor anchor);

    void pageDown();

    void pageUp();

    void pageUpSmoothly(Runnable onFinish, Runnable onCancel);

    void pageUpSmoothly(PointF tapPoint, Runnable onFinish, Runnable onCancel);

    void pageDownSmoothly(Runnable onFinish, Runnable onCancel);

    void pageDownSmoothly(PointF tapPoint, Runnable onFinish, Runnable onCancel);

    boolean isPageScrolling();

    TextAnchor getSelection();

    void setSelection(TextAnchor selection);

    Rect getSelectionStartIndicatorBounds();

    Rect getSelectionEndIndicatorBounds();

    TextAnchor getActiveText();

    void setActiveColorText(TextAnchor text);

    void setAnnotations(Annotation[] annotations);

    Annotation[] getAnnotations();

    Rect getViewableBounds();

    TextAnchor hitTestText(int x, int y);

    TextAnchor hitTestText(int startX, int startY, int endX, int endY);

    TextAnchor hitTestViewableText();

    Rect[] getTextRects2View(TextAnchor anchor);

    Rect getTextBounds2View(TextAnchor anchor);

    Drawable getDecorDrawable(DecorDrawableStyle style);

    Drawable getSelectionDrawable();

    void setSelectionDrawable(Drawable selectionDrawable);

    void setShowSelectionIndicators(boolean show);

    boolean isShowSelectionIndicators();

    boolean nearPrevVisiableText(int x, int y);

    boolean nearNextVisiableText(int x, int y);

    void requestTextViewableSmoothly(TextAnchor anchor);

    void addHighlight(TextAnchor text, DecorDrawableStyle style);

    void removeHighlight(TextAnchor text, DecorDrawableStyle style);

    Map<Drawable, List<TextAnchor>> getHighlights();

    void setCouplePageMode(boolean inCouplePageMode);

    boolean inCouplePageMode();

    Gallery getGallery(int index);

    int hitTestGallery(TextAnchor text);

    Pair<DocPageView, Integer> hitTestFootnote(Point viewPoint, int rangeSize);

    Pair<DocPageView, Integer> hitTestComicFrame(Point viewPoint);

    Pair<DocPageView, Integer> hitTestMedia(Point viewPoint);
}
