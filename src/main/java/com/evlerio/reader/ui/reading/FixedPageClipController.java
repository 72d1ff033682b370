package com.evlerio.reader.ui.reading;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.readercore.R;

/**
 * Hosts the fixed-page clip view and routes drag gestures on it to its clip indicators.
 */
public class FixedPageClipController extends Controller {
    /**
     * The handle being dragged; UNKNOW when none is.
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
                // Each clip callback closes this controller first; rollback and clip then notify
                // the listener.
                FixedPageClipController.this.requestBack();
            }

            @Override
            public void onClipRollBack() {
                FixedPageClipController.this.requestBack();
                clipListener.onClipRollBack();
            }

            @Override
            public void onClip(RectF rectF, boolean z) {
                FixedPageClipController.this.requestBack();
                RectF[] rectFArr = new RectF[2];
                rectFArr[0] = rectF;
                // z is true when 奇偶对称 is off: one set of margins for every page; on, the other
                // parity's pages get the frame mirrored and the current page keeps it as drawn.
                if (!z) {
                    if (FixedPageClipController.this.getContext().queryFeature(ReadingFeature.class).getCurrentPageIndex() % 2 == 0) {
                        rectFArr[1] = new RectF(rectF.right, rectF.top, rectF.left, rectF.bottom);
                    } else {
                        rectFArr[0] = new RectF(rectF.right, rectF.top, rectF.left, rectF.bottom);
                        rectFArr[1] = rectF;
                    }
                } else {
                    rectFArr[1] = rectF;
                }
                clipListener.onFixedClipInfoChanged(rectFArr);
            }
        });
        ((FrameLayout) findViewById(R.id.reading__pdf_clip_view__content)).addView(this.mFixedPageClipView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The detector is attached to the clip view, so translate gestures on it reach the
        // listener below.
        this.mGestureDetector = new ViewGestureDetector();
        this.mTranslateGesture = new TranslateGesture();
        this.mGestureDetector.pushGesture(this.mTranslateGesture);
        this.mGestureDetector.attach(this.mFixedPageClipView);
        this.mGestureDetector.setGestureListener(new TranslateGesture.GestureListener() {

            @Override
            public void onTouchDown(View view, PointF pointF) {
                // Keeps parent views from taking over the drag while a handle is moved.
                FixedPageClipController.this.mFixedPageClipView.requestDisallowInterceptTouchEvent(true);
                FixedPageClipController fixedPageClipController = FixedPageClipController.this;
                // The hit test runs once per touch down, so the same indicator receives the whole
                // drag.
                fixedPageClipController.mActivedIndicator = fixedPageClipController.mFixedPageClipView.hitTestClipIndicator(pointF);
                FixedPageClipController.this.mFixedPageClipView.onClipIndicatorTouchEvent(FixedPageClipController.this.mActivedIndicator, pointF, 1);
            }

            @Override
            public void onTranslate(ViewGesture viewGesture, View view, PointF pointF, PointF pointF2) {
                // Down and up events send 1; translations send 2 with the current point.
                FixedPageClipController.this.mFixedPageClipView.onClipIndicatorTouchEvent(FixedPageClipController.this.mActivedIndicator, pointF2, 2);
            }

            @Override
            public void onTouchUp(View view, PointF pointF) {
                // Reset before the up event is sent, so that event carries no handle.
                FixedPageClipController.this.mActivedIndicator = FixedPageClipView.ClipIndicator.UNKNOW;
                FixedPageClipController.this.mFixedPageClipView.onClipIndicatorTouchEvent(FixedPageClipController.this.mActivedIndicator, pointF, 1);
            }

            // Cancel leaves the indicator unchanged; the next touch down overwrites it.
            @Override
            public void onTouchCancel(View view, PointF pointF) {
            }
        });
    }
}
