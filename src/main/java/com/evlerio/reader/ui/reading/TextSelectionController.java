package com.evlerio.reader.ui.reading;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.LongPressGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.bookshelf.CommentColorManager;
import com.evlerio.reader.domain.document.TextAnchor;

/**
 * Text selection on the pages: a long press selects the word under the finger and brings up the
 * selection bar, whose commands (copy, highlight in a colour, note, search, share, correction) go
 * to the reading screen's selection listener.
 */
public class TextSelectionController extends PopupsController {
    private final ReadingFeature mReadingFeature;
    private final ReadingView mReadingView;
    private final TextSelectionListener mListener;
    private SelectionBarController mSelectionBar = null;
    private TextAnchor mSelection = null;

    public TextSelectionController(ManagedContextBase context, ReadingFeature feature, ReadingView readingView,
                                   TextSelectionListener listener) {
        super(context);
        mReadingFeature = feature;
        mReadingView = readingView;
        mListener = listener;
        mReadingView.pushReadingGesture(new SelectionGesture());
    }

    public TextAnchor getSelection() {
        return mSelection;
    }

    public boolean isSelecting() {
        return mSelection != null && !mSelection.isEmpty();
    }

    /**
     * Selects the text between the two points (view coordinates) and shows the selection bar for it.
     */
    public boolean selectText(Point start, Point end) {
        TextAnchor text = start.equals(end) ? mReadingFeature.hitTestText(start.x, start.y)
                : mReadingFeature.hitTestText(start.x, start.y, end.x, end.y);
        if (text == null || text.isEmpty()) {
            return false;
        }
        mSelection = text;
        mReadingFeature.setSelection(text);
        showSelectionBar();
        return true;
    }

    private String selectedText() {
        if (mSelection == null || mReadingFeature.getDocument() == null) {
            return "";
        }
        String text = mReadingFeature.getDocument().getTextContent(mSelection);
        return text == null ? "" : text;
    }

    private void showSelectionBar() {
        dismissSelectionBar();
        mSelectionBar = mReadingFeature.queryInstanceCreator().createSelectionBarController(getContext(), new Commands());
        addSubController(mSelectionBar);
        if (mSelectionBar.getContentView() != null && mSelectionBar.getContentView().getParent() == null) {
            mReadingView.addView(mSelectionBar.getContentView());
        }
        activate(mSelectionBar);
        final Rect[] rects = mReadingFeature.getTextRects2View(mSelection);
        final SelectionBarController bar = mSelectionBar;
        mSelectionBar.refresh(selectedText(), false, new TranslationController.ShowOutsideCallback() {
            @Override
            public void showFixed() {
                if (mSelectionBar != null && mSelectionBar == bar) {
                    mSelectionBar.showOutsideWithFixedHeight(rects);
                }
            }

            @Override
            public void showDynamic() {
                if (mSelectionBar != null && mSelectionBar == bar) {
                    mSelectionBar.showOutside(rects);
                }
            }
        });
        mSelectionBar.showOutside(rects);
    }

    private void dismissSelectionBar() {
        if (mSelectionBar != null) {
            SelectionBarController bar = mSelectionBar;
            mSelectionBar = null;
            bar.hide();
            deactivate(bar);
            if (bar.getContentView() != null && bar.getContentView().getParent() == mReadingView) {
                mReadingView.removeView(bar.getContentView());
            }
            removeSubController(bar);
        }
    }

    /**
     * Drops the selection and the bar.
     */
    public void clearSelection() {
        dismissSelectionBar();
        mSelection = null;
        if (mReadingFeature.getDocument() != null) {
            mReadingFeature.setSelection(mReadingFeature.getDocument().getEmptyTextAnchor());
        }
    }

    @Override
    protected boolean onBack() {
        if (isSelecting()) {
            clearSelection();
            return true;
        }
        return super.onBack();
    }

    @Override
    protected boolean onRequestDetach(Controller controller) {
        if (controller != null && controller == mSelectionBar) {
            clearSelection();
            return true;
        }
        return super.onRequestDetach(controller);
    }

    private void highlight(int colorIndex) {
        if (!isSelecting()) {
            return;
        }
        CommentColorManager.get().setCurrentColorIndex(colorIndex);
        mListener.addComment(mSelection, selectedText(), "", false);
        clearSelection();
    }

    private class Commands implements SelectionBarController.OnCommandListener {
        @Override
        public void onCorrect() {
            if (isSelecting()) {
                mListener.correctError(mSelection.getStartAnchor(), selectedText());
            }
            clearSelection();
        }

        @Override
        public void onExcerpt() {
            if (isSelecting()) {
                mListener.addComment(mSelection, selectedText(), "", false);
            }
            clearSelection();
        }

        @Override
        public void onShare() {
            if (isSelecting()) {
                mListener.onShareText(mSelection, "");
            }
            clearSelection();
        }

        @Override
        public void onCopy() {
            if (isSelecting()) {
                mListener.onCopyText(selectedText());
            }
            clearSelection();
        }

        @Override
        public void onAddComment() {
            if (isSelecting()) {
                mListener.addComment(mSelection, selectedText(), "", true);
            }
            clearSelection();
        }

        @Override
        public void onEditComment() {
            onAddComment();
        }

        @Override
        public void onColor1() {
            highlight(0);
        }

        @Override
        public void onColor2() {
            highlight(1);
        }

        @Override
        public void onColor3() {
            highlight(2);
        }

        @Override
        public void onColor4() {
            highlight(3);
        }

        @Override
        public void onSearch() {
            if (isSelecting()) {
                mListener.onSearchText(selectedText());
            }
            clearSelection();
        }

        @Override
        public void onDismiss() {
            clearSelection();
        }

        @Override
        public void onErase() {
            clearSelection();
        }
    }

    /**
     * A long press on text selects the word under it.
     */
    private class SelectionGesture extends ViewGesture {
        private final LongPressGesture mLongPress = new LongPressGesture();

        @Override
        protected void doRestart(View view, boolean forceStop) {
            mLongPress.restart(view, forceStop);
        }

        @Override
        protected void doDetect(View view, MotionEvent event, boolean handled, ViewGesture.GestureListener listener) {
            if (mReadingFeature.isInteractionLocked() || mReadingFeature.getCurrentPage() == null
                    || !mReadingFeature.getCurrentPage().isReady()) {
                return;
            }
            mLongPress.detect(view, event, handled, new LongPressGesture.GestureListener() {
                @Override
                public void onTouchCancel(View v, PointF point) {
                }

                @Override
                public void onTouchDown(View v, PointF point) {
                }

                @Override
                public void onTouchUp(View v, PointF point) {
                }

                @Override
                public void onLongPress(View v, PointF point) {
                    Point p = new Point((int) point.x, (int) point.y);
                    if (selectText(p, p)) {
                        holdDetecting(true);
                    }
                }
            });
        }
    }
}
