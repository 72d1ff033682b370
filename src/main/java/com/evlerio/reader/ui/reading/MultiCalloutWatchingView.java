/*
 * Shows a zoomable page image that holds several callouts and lets the user step or tap between
 * them. Callout navigation and hit tests go to the owned MultiCalloutImageView; it calls back into
 * the four-argument showCallout, which zooms and centres this view on the chosen callout. Zoom
 * events and the activation, expand and collapse callbacks decide when the top layer assistant
 * shows or hides its layer. setTopLayerAssistant must be called before any zoom event, reset,
 * activation or callout zoom, because those paths use the assistant without a null check.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ZoomView;
import com.evlerio.reader.domain.document.MultiCallout;

public class MultiCalloutWatchingView extends DocImageWatchingView implements MultiCalloutPresenter {

    /**
     * Created once in the constructor and set as this view's content, so every callout call lands
     * on the same image view.
     */
    private final MultiCalloutImageView mCalloutImageView;
    /**
     * True from runWhenActived until runAfterExpand or runAfterCollapsed; while true, zoom state
     * changes do not bring the top layer back.
     */
    private boolean mActiving = false;
    private MultiCalloutTopLayerAssistant mAssistant;
    /**
     * Listener handed in from outside; the listener that the constructor installs on the
     * superclass calls it first and then applies its own top-layer rules.
     */
    private OnZoomListener mProxyZoomListener;

    public MultiCalloutWatchingView(Context context, MultiCallout callout) {
        super(context);
        mCalloutImageView = new MultiCalloutImageView(context, callout, this);
        setContentView(mCalloutImageView, null);
        // Installs the internal listener on the superclass directly, because the overridden
        // setOnZoomListener below only stores a proxy and so can never replace it.
        super.setOnZoomListener(new OnZoomListener() {
            @Override
            public void onZoomStateChanged(ZoomView view, ZoomState oldState, ZoomState newState) {
                if (mProxyZoomListener != null) {
                    mProxyZoomListener.onZoomStateChanged(view, oldState, newState);
                }

                // Only a pinch that starts from idle hides the layer; any other transition shows
                // it again unless an activation is running.
                if (newState == ZoomView.ZoomState.PINCH && oldState == ZoomView.ZoomState.IDLE) {
                    mAssistant.hideTopLayer();
                } else if (!mActiving) {
                    mAssistant.showTopLayer();
                }
            }

            @Override
            public void onZoom(ZoomView view) {
                if (mProxyZoomListener != null) {
                    mProxyZoomListener.onZoom(view);
                }
            }
        });
    }

    public void setTopLayerAssistant(MultiCalloutTopLayerAssistant topLayerAssistant) {
        mAssistant = topLayerAssistant;
    }

    @Override
    public void setOnZoomListener(OnZoomListener onZoomListener) {
        // Stores the listener instead of passing it to the superclass, so outside code cannot
        // remove the internal zoom listener.
        mProxyZoomListener = onZoomListener;
    }

    @Override
    public void reset(Runnable runWhenReset) {
        super.reset(runWhenReset);
        mCalloutImageView.reset();
        // Passes -1 as the anchor index after the base and image view resets.
        mAssistant.showActiveCalloutAnchor(-1);
    }

    @Override
    public void rest2FitScreen() {
        // Passes -1 to the image view's showCallout instead of resetting the zoom here.
        mCalloutImageView.showCallout(-1);
    }

    @Override
    public void runWhenActived() {
        super.runWhenActived();
        mActiving = true;
        // Hides the layer through forceHideTopLayer and raises mActiving, so zoom changes during
        // the transition cannot show it again.
        mAssistant.forceHideTopLayer();
    }

    @Override
    public void runWhenExpand() {
        super.runWhenExpand();
        mCalloutImageView.setShowClearImage(true);
    }

    @Override
    public void runWhenCollapsed() {
        super.runWhenCollapsed();
        mCalloutImageView.setShowClearImage(false);
    }

    @Override
    public void runAfterCollapsed() {
        super.runAfterCollapsed();
        mActiving = false;
        mAssistant.showTopLayer();
    }

    @Override
    public void runAfterExpand() {
        super.runAfterExpand();
        mActiving = false;
        mAssistant.showTopLayer();
    }

    @Override
    public void onRotationChanged(int orientation, boolean transposed) {
        // The image view is reset before the superclass handles the new orientation.
        mCalloutImageView.reset();
        super.onRotationChanged(orientation, transposed);
    }

    @Override
    protected boolean onWatchingViewClicked(PointF p) {
        // Adds the scroll offsets to turn the tap into content coordinates, then maps it into the
        // image view's coordinate space for the hit test.
        PointF cp = UiUtils.transformPoint(new PointF(p.x + getScrollX(), p.y + getScrollY()),
                this, mCalloutImageView);
        // A hit on a callout consumes the click; otherwise the default click handling runs.
        if (mCalloutImageView.hitTestAndShowCallout(cp)) {
            return true;
        }
        return super.onWatchingViewClicked(p);
    }

    @Override
    public void showNextCallout() {
        mCalloutImageView.showNextCallout();
    }

    @Override
    public void showPrevCallout() {
        mCalloutImageView.showPrevCallout();
    }

    @Override
    public void showCallout(int index) {
        mCalloutImageView.showCallout(index);
    }

    @Override
    public PointF locationOfAnchorView(View anchorView, int calloutIndex) {
        return mCalloutImageView.locationOfCalloutAnchor(anchorView, calloutIndex);
    }

    @Override
    public void showCallout(final int index, float scale, float cx, float cy) {
        mAssistant.showActiveCalloutAnchor(index);
        // The scale is relative to the fit-screen scale: with a fit scale of 0.5 and a scale of 2,
        // the view zooms to 1.0 around (cx, cy).
        zoomAndCenterChildSmoothlyTo(cx, cy, clacFitScreenScale() * scale, null, null);
    }
}
