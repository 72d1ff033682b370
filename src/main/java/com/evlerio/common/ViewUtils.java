/*
 * Small view helpers that tolerate a null view, plus parsing of gravity names and bottom padding
 * for the navigation bar. Each visibility setter returns false when the view was null and nothing
 * changed.
 */
package com.evlerio.common;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.evlerio.reader.MMKVUtils;

public class ViewUtils {
    public static boolean setOptOnClickListener(View v, View.OnClickListener l) {
        if (v == null) {
            return false;
        }
        v.setOnClickListener(l);
        return true;
    }

    public static void setOptViewVisibleOrGone(View v, boolean visible) {
        if (v == null) {
            return;
        }
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static boolean visible(View v) {
        if (v == null) {
            return false;
        }
        return v.getVisibility() == View.VISIBLE;
    }

    public static boolean setVisible(View v) {
        if (v == null) {
            return false;
        }
        v.setVisibility(View.VISIBLE);
        return true;
    }

    public static boolean setInvisible(View v) {
        if (v == null) {
            return false;
        }
        v.setVisibility(View.INVISIBLE);
        return true;
    }

    public static boolean setGone(View v) {
        if (v == null) {
            return false;
        }
        v.setVisibility(View.GONE);
        return true;
    }

    /**
     * Matches whole names case-insensitively, so "center" gives Gravity.CENTER. Combined names
     * like "TOP|LEFT", empty text and unknown names all return def.
     */
    public static int gravityFrom(String s, int def) {
        if (TextUtils.isEmpty(s)) {
            return def;
        }
        if (s.equalsIgnoreCase("TOP")) {
            return Gravity.TOP;
        }
        if (s.equalsIgnoreCase("BOTTOM")) {
            return Gravity.BOTTOM;
        }
        if (s.equalsIgnoreCase("LEFT")) {
            return Gravity.LEFT;
        }
        if (s.equalsIgnoreCase("RIGHT")) {
            return Gravity.RIGHT;
        }
        if (s.equalsIgnoreCase("CENTER_VERTICAL")) {
            return Gravity.CENTER_VERTICAL;
        }
        if (s.equalsIgnoreCase("CENTER_HORIZONTAL")) {
            return Gravity.CENTER_HORIZONTAL;
        }
        if (s.equalsIgnoreCase("CENTER")) {
            return Gravity.CENTER;
        }
        return def;
    }

    public static void initNavigationBar(View rootView) {
        if (rootView == null)
            return;

        // Prefers the height stored through MMKVUtils and falls back to the system dimension when
        // that is zero or negative.
        int navigationBarHeight = MMKVUtils.get(rootView.getContext()).getNavigationBarHeight();
        if (navigationBarHeight <= 0) {
            navigationBarHeight = getNavigationBarHeight();
        }
        navigationBarHeight += 0;
        Log.i("cf111", navigationBarHeight + "");
        // The height is added to the existing bottom padding, so calling this twice on the same
        // view pads it twice.
        rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(),
                rootView.getPaddingRight(), rootView.getPaddingBottom()
                        + navigationBarHeight);
    }

    public static int getNavigationBarHeight() {
        Resources resources = Resources.getSystem();
        // Looks up the framework's navigation_bar_height dimension from system resources. If the
        // platform defines no such dimension, getIdentifier gives 0 and the size lookup throws
        // Resources.NotFoundException.
        return resources.getDimensionPixelSize(resources.getIdentifier(
                "navigation_bar_height", "dimen", "android")); // 获取NavigationBar的高度
    }
}
