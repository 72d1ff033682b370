/*
 * Builds one caption view for each callout, stacks them at the bottom of a frame, and shows at
 * most one at a time by sliding it up from below. Index -1 slides any visible caption back down
 * and hides it. setMultiCallout must run before showCalloutCaption, because the captions are
 * created there.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.document.MultiCallout;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.drag.AnimationHelper;

public class MultiCalloutCaptionView extends FrameLayout {
    public MultiCalloutCaptionView(Context context) {
        super(context);
    }

    /** 设置多热区图片智能注释视图 */
    public void setMultiCallout(MultiCallout mc) {
        // Children are added in callout order, so child i is the caption for callout i; calling
        // this again would append a second set of captions.
        for (int i = 0; i < mc.getCalloutCount(); i++) {
            RichLabelView rlv = new RichLabelView(getContext(), mc.getCallout(i).getCaptionBlock());
            int padding10 = ReaderUi.dip2px(getContext(), 10);
            rlv.setPadding(padding10, padding10, padding10, padding10);
            rlv.setTextSize(UiUtils.dip2px(getContext(), 18));
            // Each caption starts hidden until showCalloutCaption picks it.
            rlv.setVisibility(View.INVISIBLE);
            addView(rlv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    /** 设置多热区图片智能注释视图显示可见性 */
    public void showCalloutCaption(final int index) {
        // -1 means nothing is selected: each visible caption slides down by its own height and is
        // made invisible only when its animation ends.
        if (index == -1) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).getVisibility() == View.VISIBLE) {
                    final View child = getChildAt(i);
                    AnimationHelper.translateView(child, 0, 0.0f, 0.0f,
                            child.getHeight(), UiUtils.getScaledDuration(1), false, new Runnable() {
                                @Override
                                public void run() {
                                    child.setVisibility(View.INVISIBLE);
                                }
                            });
                }
            }
        } else {
            // Any other visible caption is hidden at once, with no animation, before the chosen
            // one slides up from an offset equal to its height back to zero.
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).getVisibility() == View.VISIBLE) {
                    getChildAt(i).setVisibility(INVISIBLE);
                }
            }

            // An index other than -1 that is out of range only hides every caption.
            if (index >= 0 && index < getChildCount()) {
                getChildAt(index).setVisibility(View.VISIBLE);
                AnimationHelper.translateView(getChildAt(index), 0, 0.0f,
                        getChildAt(index).getHeight(), 0, UiUtils.getScaledDuration(1), false,
                        null);
            }
        }
    }
}
