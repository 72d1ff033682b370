package com.evlerio.testing;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * A finger's walk over a window: where each shown view lies, and the controls and texts a user cannot use there
 * (0 px, off the window, or under another view that takes the touch).
 */
public final class ScreenWalk {
    private ScreenWalk() {
    }

    /** Where the view lies on the screen. */
    public static Rect place(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Each shown view's class, id, text and place, one a line, indented by depth. */
    public static String dump(View root) {
        StringBuilder out = new StringBuilder();
        dump(root, 0, out);
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName()).append(' ').append(name(view)).append(' ').append(place(view).toShortString());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.isClickable()) {
            out.append(" [clickable]");
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    static String name(View view) {
        try {
            return view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(view.getId());
        }
    }

    /**
     * Adds to faults each shown text and control in root that is 0 px, lies off the window (beyond a scrolling
     * parent's reach too), or whose middle a touch does not reach.
     */
    public static void faults(View root, List<String> faults) {
        Rect window = place(root.getRootView());
        check(root, root, window, false, faults);
    }

    private static void check(View root, View view, Rect window, boolean scrolled, List<String> faults) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean used = view.isClickable() || view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        if (used) {
            Rect at = place(view);
            String what = view.getClass().getSimpleName() + " " + name(view)
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "") + " at " + at.toShortString();
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                faults.add(what + ": 0 px");
            } else if (!scrolled && !window.contains(at) && !(at.width() > window.width() || at.height() > window.height())) {
                faults.add(what + ": off the window " + window.toShortString());
            } else if (view.isClickable() && window.contains(at.centerX(), at.centerY())) {
                View hit = hit(root.getRootView(), at.centerX(), at.centerY());
                if (hit != null && hit != view && !isAncestor(view, hit) && !isAncestor(hit, view)) {
                    faults.add(what + ": a touch there reaches " + hit.getClass().getSimpleName() + " " + name(hit));
                }
            }
        }
        if (view instanceof ViewGroup) {
            boolean scrolls = scrolled || scrolls(view);
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!underPage(group, i)) {
                    check(root, group.getChildAt(i), window, scrolls, faults);
                }
            }
        }
    }

    /** A child that a later sibling's background lies over whole, as a page opened over another. */
    private static boolean underPage(ViewGroup group, int index) {
        Rect at = place(group.getChildAt(index));
        for (int i = index + 1; i < group.getChildCount(); i++) {
            if (covers(group.getChildAt(i), at)) {
                return true;
            }
        }
        return false;
    }

    private static boolean covers(View view, Rect at) {
        if (view.getVisibility() != View.VISIBLE || !place(view).contains(at)) {
            return false;
        }
        if (view.getBackground() != null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (covers(group.getChildAt(i), at)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isAncestor(View ancestor, View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** The front-most view under a point that takes a touch, as a touch finds it. */
    static View hit(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE || !place(view).contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = hit(group.getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        return view.isClickable() || view.isLongClickable() || scrolls(view) ? view : null;
    }

    /** A view that takes a finger's moves itself (a list, a pager, a scroller). */
    private static boolean scrolls(View view) {
        return view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView
                || view.getClass().getName().contains("RecyclerView") || view.getClass().getName().contains("ViewPager")
                || view.getClass().getName().contains("Scroll");
    }

    /**
     * A finger put down in the view's middle and lifted, dispatched to its window as the system does; fails where the
     * touch reaches another view.
     */
    public static void tap(View view) {
        Rect at = place(view);
        Rect window = place(view.getRootView());
        if (at.width() == 0 || at.height() == 0 || !window.contains(at.centerX(), at.centerY())) {
            throw new AssertionError(name(view) + " cannot be touched at " + at.toShortString() + " in " + window.toShortString());
        }
        View hit = hit(view.getRootView(), at.centerX(), at.centerY());
        if (hit != null && hit != view && !isAncestor(view, hit) && !isAncestor(hit, view)) {
            throw new AssertionError("a touch on " + name(view) + " reaches " + hit.getClass().getSimpleName() + " " + name(hit));
        }
        int[] rootAt = new int[2];
        view.getRootView().getLocationOnScreen(rootAt);
        float x = at.centerX() - rootAt[0], y = at.centerY() - rootAt[1];
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.getRootView().dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0);
        view.getRootView().dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
