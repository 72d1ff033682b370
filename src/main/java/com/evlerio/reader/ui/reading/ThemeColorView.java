/*
 * Colour swatch for a theme picker. It stacks two 32dp swatches built from the same drawable: one
 * with a small mask and a selected border, the other with a plain mask. setSelected shows exactly
 * one of them. Until setSelected is first called, both are visible.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.MaskView;
import com.evlerio.readercore.R;

class ThemeColorView extends FrameLayout {
    private final FrameLayout selectedView;
    private final FrameLayout unSelectedView;

    public ThemeColorView(Context context, int color) {
        this(context, new ColorDrawable(color));
    }

    /**
     * Both child swatches use the one drawable instance passed in.
     */
    public ThemeColorView(Context context, Drawable drawable) {
        super(context);
        selectedView = new FrameLayout(context);
        MaskView itemView = createColorBackgroundView(drawable, R.drawable.reading__color_view__mask_small);
        selectedView.addView(itemView, new FrameLayout.LayoutParams(UiUtils.dip2px(getContext(), 32), UiUtils.dip2px(getContext(), 32), Gravity.CENTER));
        selectedView.setForeground(getResources().getDrawable(R.drawable.reading__reading_options_view__icon_border_selected));
        selectedView.setForegroundGravity(Gravity.CENTER);
        addView(selectedView);

        unSelectedView = new FrameLayout(context);
        itemView = createColorBackgroundView(drawable, R.drawable.reading__color_view__mask);
        unSelectedView.addView(itemView, new FrameLayout.LayoutParams(UiUtils.dip2px(getContext(), 32), UiUtils.dip2px(getContext(), 32), Gravity.CENTER));
        addView(unSelectedView);
    }

    /**
     * The drawable is the background and the mask resource sits on top as the foreground.
     */
    private MaskView createColorBackgroundView(Drawable drawable, int maskResourceId) {
        MaskView itemView = new MaskView(getContext());
        itemView.setBackgroundDrawable(drawable);
        itemView.setForeground(getResources().getDrawable(maskResourceId));
        return itemView;
    }

    /**
     * INVISIBLE rather than GONE keeps both children in layout, so switching state does not change
     * the view's size.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        selectedView.setVisibility(selected ? VISIBLE : INVISIBLE);
        unSelectedView.setVisibility(selected ? INVISIBLE : VISIBLE);
    }
}
