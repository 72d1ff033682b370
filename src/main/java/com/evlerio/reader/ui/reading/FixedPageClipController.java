/*
 * Hosts the fixed-page clip editor: it shows a FixedPageClipView inside its content layout and
 * turns drags on it into clip indicator events. A touch down picks the indicator under the finger,
 * translations move it by the offset, and touch up resets the choice to UNKNOW. mActivedIndicator
 * carries that choice between these callbacks. When the view reports a finished clip, the
 * controller closes itself and gives the listener two margin rectangles, one mirrored left to
 * right when evenOddMargin is false.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.readercore.R;

public class FixedPageClipController extends Controller {
    /**
     * Indicator being dragged; UNKNOW when no drag is in progress.
     */
    private FixedPageClipView.ClipIndicator mActivedIndicator = FixedPageClipView.ClipIndicator.UNKNOW;
    private final FixedPageClipView mFixedPageClipView;
    private final ViewGestureDetector mGestureDetector;
    private final TranslateGesture mTranslateGesture;

    public FixedPageClipController(ManagedContextBase managedContextBase, ReadingFeature readingFeature, final PdfMenu.ClipListener clipListener) {
        super(managedContextBase);
        setContentView(R.layout.reading__pdf_clip_view);
        this.mFixedPageClipView = new FixedPageClipView(getContext(), readingFeature, new FixedPageClipView.FixedPageClipListener() {

            @Override
            public void onDismiss() {
                // Dismissing only closes the controller; the clip listener is not told.
                FixedPageClipController.this.requestBack();
            }

            @Override
            public void onClipRollBack() {
                // The controller is closed before the listener hears of the roll back.
                FixedPageClipController.this.requestBack();
                clipListener.onClipRollBack();
            }

            @Override
            public void onClip(RectF clipInfo, boolean evenOddMargin) {
                FixedPageClipController.this.requestBack();
                // Slot 0 matches even page indexes and slot 1 odd ones, since the slot for the
                // current page's parity always keeps clipInfo as drawn.
                RectF[] margins = new RectF[2];
                margins[0] = clipInfo;
                // evenOddMargin is true when 奇偶对称 is off: one set of margins for every page; on,
                // the other parity's pages get the frame mirrored and the current page keeps it as
                // drawn.
                if (!evenOddMargin) {
                    if (FixedPageClipController.this.getContext().queryFeature(ReadingFeature.class).getCurrentPageIndex() % 2 == 0) {
                        // Mirroring swaps left and right: a frame with left 10 and right 30
                        // becomes left 30 and right 10, for pages of the other parity.
                        margins[1] = new RectF(clipInfo.right, clipInfo.top, clipInfo.left, clipInfo.bottom);
                    } else {
                        margins[0] = new RectF(clipInfo.right, clipInfo.top, clipInfo.left, clipInfo.bottom);
                        margins[1] = clipInfo;
                    }
                } else {
                    // With evenOddMargin true, both slots hold the same rectangle instance.
                    margins[1] = clipInfo;
                }
                clipListener.onFixedClipInfoChanged(margins);
            }
        });
        ((FrameLayout) findViewById(R.id.reading__pdf_clip_view__content)).addView(this.mFixedPageClipView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.mGestureDetector = new ViewGestureDetector();
        this.mTranslateGesture = new TranslateGesture();
        // The translate gesture is the only one pushed, and attaching binds the detector to the
        // clip view's touches.
        this.mGestureDetector.pushGesture(this.mTranslateGesture);
        this.mGestureDetector.attach(this.mFixedPageClipView);
        this.mGestureDetector.setGestureListener(new TranslateGesture.GestureListener() {

            @Override
            public void onTouchDown(View view, PointF point) {
                // Stops parent views from taking over the touch stream during the drag.
                FixedPageClipController.this.mFixedPageClipView.requestDisallowInterceptTouchEvent(true);
                FixedPageClipController fixedPageClipController = FixedPageClipController.this;
                // The indicator under the finger is kept for the move events that follow.
                fixedPageClipController.mActivedIndicator = fixedPageClipController.mFixedPageClipView.hitTestClipIndicator(point);
                FixedPageClipController.this.mFixedPageClipView.onClipIndicatorTouchEvent(FixedPageClipController.this.mActivedIndicator, point, MotionEvent.ACTION_UP);
            }

            @Override
            public void onTranslate(ViewGesture gesture, View view, PointF point, PointF offset) {
                // Down and up events send ACTION_UP; translations send ACTION_MOVE with the offset.
                FixedPageClipController.this.mFixedPageClipView.onClipIndicatorTouchEvent(FixedPageClipController.this.mActivedIndicator, offset, MotionEvent.ACTION_MOVE);
            }

            @Override
            public void onTouchUp(View view, PointF point) {
                // Reset before the event, so the clip view receives UNKNOW along with the final
                // point.
                FixedPageClipController.this.mActivedIndicator = FixedPageClipView.ClipIndicator.UNKNOW;
                FixedPageClipController.this.mFixedPageClipView.onClipIndicatorTouchEvent(FixedPageClipController.this.mActivedIndicator, point, MotionEvent.ACTION_UP);
            }

            @Override
            public void onTouchCancel(View view, PointF point) {
            }
        });
    }
}
