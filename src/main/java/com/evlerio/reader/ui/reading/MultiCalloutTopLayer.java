/*
 * An overlay holding one anchor view per callout, numbered from 1, positioned at draw time by
 * static child transformations that ask the presenter where each callout sits in this layer's
 * coordinates. The layer fades in and out with alpha animations, and mHiding marks a fade-out in
 * progress so a show can cut it short. invalidate also invalidates every child, so the anchors are
 * repositioned when the image moves.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.document.MultiCallout;
import com.evlerio.reader.ui.general.drag.AnimationHelper;

public class MultiCalloutTopLayer extends FrameLayout implements MultiCalloutTopLayerAssistant {
    private MultiCalloutPresenter mPresenter;
    /**
     * True only from the start of hideTopLayer until its end runnable runs or showTopLayer
     * interrupts it.
     */
    private boolean mHiding;

    public MultiCalloutTopLayer(Context context, MultiCallout mc, MultiCalloutPresenter presenter) {
        super(context);
        setWillNotDraw(false);
        // Clipping is off so anchors translated past their laid-out bounds still draw; static
        // transformations make getChildStaticTransformation run for each child.
        setClipChildren(false);
        setStaticTransformationsEnabled(true);

        mPresenter = presenter;

        for (int i = 0; i < mc.getCalloutCount(); i++) {
            // Child index equals callout index, and the label number is that index plus one.
            addView(new CalloutAnchorView(getContext(), mc.getCallout(i), i + 1),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    @Override
    public void showTopLayer() {
        // Returns early only when fully shown; a fade-out in progress is replaced by a fresh
        // fade-in.
        if (getVisibility() == View.VISIBLE && !mHiding) {
            return;
        }

        clearAnimation();
        mHiding = false;
        setVisibility(View.VISIBLE);
        AnimationHelper.AlphaView(this, 0, 1, UiUtils.getScaledDuration(1), false, null);
    }

    @Override
    public void hideTopLayer() {
        if (getVisibility() == View.INVISIBLE) {
            return;
        }

        clearAnimation();
        mHiding = true;
        Runnable hideRun = new Runnable() {
            @Override
            public void run() {
                // If showTopLayer ran after this fade began, mHiding is false and the layer stays
                // visible.
                if (mHiding) {
                    mHiding = false;
                    setVisibility(View.INVISIBLE);
                }
            }
        };
        AnimationHelper.AlphaView(this, 1, 0, UiUtils.getScaledDuration(1), false, hideRun);
    }

    @Override
    public void forceHideTopLayer() {
        clearAnimation();
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void showActiveCalloutAnchor(int pos) {
        // pos is a 0-based callout index; -1 turns off every anchor's label.
        for (int i = 0; i < getChildCount(); i++) {
            ((CalloutAnchorView) getChildAt(i)).setShowTextView(i == pos);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // Centres the anchor horizontally on the point with its top edge on it: a point (200,150)
        // and a child 40 wide give a translation of (180,150).
        PointF point = mPresenter.locationOfAnchorView(this, indexOfChild(child));

        float tX = point.x - child.getWidth() / 2;
        float tY = point.y;

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        t.getMatrix().setTranslate(tX, tY);
        return true;
    }
}
