/*
 * Builds the multi-callout image page from a MultiCalloutWatchingView created through
 * newWatchingView, an anchor overlay, and a panel with the captions above the indicator bar. The
 * watching view is the presenter for both the overlay and the indicator. Its showCallout override
 * also shows the matching caption when the page is expanded, and it notifies listeners such as the
 * indicator. Reset and rotation return the captions and listeners to -1. Scrolling invalidates the
 * overlay so the anchors follow the image.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evlerio.core.ui.Scrollable;
import com.evlerio.reader.domain.document.MultiCallout;
import com.evlerio.reader.domain.document.Picture;

import java.util.LinkedList;

/** 用于显示多热区图片的ViewGroup. */
public class MultiCalloutView extends DocImageView {
    /**
     * Set inside newWatchingView, whose null check makes every call return the same instance.
     */
    private MultiCalloutWatchingView mImageWatchingView;
    private final MultiCalloutTopLayer mTopLayer;
    private final MultiCalloutCaptionView mCalloutCaptionView;

    public MultiCalloutView(Context context, DocPagePresenter presenter, MultiCallout multiCallout,
                            Rect rect) {
        super(context, presenter, rect, multiCallout);

        setWillNotDraw(false);

        // newWatchingView only ever creates a MultiCalloutWatchingView, so the cast matches.
        mImageWatchingView = (MultiCalloutWatchingView) newWatchingView(multiCallout);
        // The watching view is the overlay's presenter, and it gets the overlay back as its
        // assistant.
        mTopLayer = new MultiCalloutTopLayer(context, multiCallout, mImageWatchingView);
        addView(mTopLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mImageWatchingView.setTopLayerAssistant(mTopLayer);

        MultiCalloutIndicatorView indicatorView = new MultiCalloutIndicatorView(context,
                multiCallout.getCalloutCount(), mImageWatchingView);
        // On this page the indicator always uses the full-screen style.
        indicatorView.setShowInFullScreen(true);

        mCalloutCaptionView = new MultiCalloutCaptionView(context);
        mCalloutCaptionView.setMultiCallout(multiCallout);

        LinearLayout multiCalloutPanel = new LinearLayout(getContext());
        multiCalloutPanel.setOrientation(LinearLayout.VERTICAL);
        multiCalloutPanel.addView(mCalloutCaptionView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        multiCalloutPanel.addView(indicatorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setExtraView(multiCalloutPanel, null);

        // Registered so each selection change updates the highlighted button.
        addListener(indicatorView);

        // Every scroll or scroll-state change redraws the overlay, which recomputes each anchor's
        // translation.
        mImageWatchingView.setOnScrollListener(new Scrollable.OnScrollListener() {
            @Override
            public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState oldState,
                    Scrollable.ScrollState newState) {
                mTopLayer.invalidate();
            }

            @Override
            public void onScroll(Scrollable view, boolean dueToUser) {
                mTopLayer.invalidate();
            }
        });
    }

    public interface Listener {
        public void onShowingCalloutChanged(int index);
    }

    /**
     * Listeners are notified in the order they were added, and one added twice is notified twice.
     */
    private final LinkedList<Listener> mListeners = new LinkedList<Listener>();

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public MultiCalloutPresenter getPresenter() {
        return mImageWatchingView;
    }

    @Override
    public void reset(Runnable runnable) {
        mImageWatchingView.reset(runnable);
        notifyShowingCalloutChanged(-1);
        mCalloutCaptionView.showCalloutCaption(-1);
    }

    @Override
    public float getZoomFactor() {
        // Zoom relative to the minimum: a zoom of 3 with a minimum of 1.5 reports 2.
        return mImageWatchingView.getZoomFactor() / mImageWatchingView.getMinZoomFactor();
    }

    @Override
    public DocImageWatchingView newWatchingView(Picture picture) {
        // The anonymous subclass wraps the four-argument showCallout, so each such call also
        // updates captions and listeners after the zoom request.
        if (mImageWatchingView == null) {
            mImageWatchingView = new MultiCalloutWatchingView(getContext(),
                    (MultiCallout) picture) {
                @Override
                public void showCallout(int index, float requestScale, float centerX, float centerY) {
                    super.showCallout(index, requestScale, centerX, centerY);
                    // Captions change only while expanded; listeners are notified either way.
                    if (MultiCalloutView.this.isExpand()) {
                        mCalloutCaptionView.showCalloutCaption(index);
                    }
                    notifyShowingCalloutChanged(index);
                }
            };
        }
        return mImageWatchingView;
    }

    @Override
    public void onRotationChanged(int rotation, boolean animation) {
        // After rotation the selection shown in captions and the indicator goes back to none.
        super.onRotationChanged(rotation, animation);
        notifyShowingCalloutChanged(-1);
        mCalloutCaptionView.showCalloutCaption(-1);
    }

    private void notifyShowingCalloutChanged(int index) {
        for (Listener listener : mListeners) {
            listener.onShowingCalloutChanged(index);
        }
    }
}
