package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import com.evlerio.core.ui.GridItemsView;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.UiUtils;

/**
 * The look the app's item lists share: row dividers, spacing, the column count for a width and
 * the group title background.
 */
public class ItemsViewAssistant {
    private static final int MIN_COLUMN_WIDTH_DIP = 360;

    /**
     * Gives the list the shared dividers and spacing.
     */
    public static void setItemsViewBaseAttribute(GridItemsView view) {
        final Context context = view.getContext();
        final int inset = UiUtils.dip2px(context, 15);
        view.setRowDivider(new InsetDrawable(new HorzLineDrawable(Color.rgb(0xcc, 0xcc, 0xcc)), inset, 0, inset, 0));
        view.setColumnSpacing(UiUtils.dip2px(context, 10));
        view.setRowSpacing(0);
    }

    /**
     * One column per 360 dp of width (at least one).
     */
    public static int guessItemsViewColumns(Context context, int width) {
        return Math.max(1, width / Math.max(1, UiUtils.dip2px(context, MIN_COLUMN_WIDTH_DIP)));
    }

    /**
     * The background of a group's title row: a light band.
     */
    public static Drawable getGroupTitleBackground(Context context, HatGridView view, int groupIndex) {
        return new ColorDrawable(Color.rgb(0xf5, 0xf5, 0xf5));
    }
}
