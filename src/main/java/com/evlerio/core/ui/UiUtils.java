package com.evlerio.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import com.evlerio.core.app.AppUtils;
import com.evlerio.core.sys.AsyncCache;

import java.util.LinkedList;
import java.util.concurrent.Callable;

/**
 * View helpers: unit conversion, animation durations, view animations, soft input, coordinate
 * transforms between views and the screen, drawing helpers and pools of temporary objects.
 */
public class UiUtils {
    private static final int[] DURATIONS = {150, 250, 400, 600, 800};
    private static float sDurationScale = 1.0f;
    private static int sOverScrollLength = -1;

    /**
     * A pool of reusable objects; {@link #acquire()} hands out a reset object.
     */
    public abstract static class ObjectPool<T> {
        private final LinkedList<T> mFree = new LinkedList<T>();

        protected abstract T newObject();

        protected abstract void reset(T object);

        public T acquire() {
            T object;
            synchronized (mFree) {
                object = mFree.poll();
            }
            if (object == null) {
                return newObject();
            }
            reset(object);
            return object;
        }

        public void release(T object) {
            if (object == null) {
                return;
            }
            synchronized (mFree) {
                if (mFree.size() < 32 && !mFree.contains(object)) {
                    mFree.add(object);
                }
            }
        }
    }

    public static final ObjectPool<Rect> tempRects = new ObjectPool<Rect>() {
        protected Rect newObject() {
            return new Rect();
        }

        protected void reset(Rect object) {
            object.setEmpty();
        }
    };
    public static final ObjectPool<RectF> tempRectFs = new ObjectPool<RectF>() {
        protected RectF newObject() {
            return new RectF();
        }

        protected void reset(RectF object) {
            object.setEmpty();
        }
    };
    public static final ObjectPool<Point> tempPoints = new ObjectPool<Point>() {
        protected Point newObject() {
            return new Point();
        }

        protected void reset(Point object) {
            object.set(0, 0);
        }
    };
    public static final ObjectPool<PointF> tempPointFs = new ObjectPool<PointF>() {
        protected PointF newObject() {
            return new PointF();
        }

        protected void reset(PointF object) {
            object.set(0, 0);
        }
    };
    public static final ObjectPool<Paint> tempPaints = new ObjectPool<Paint>() {
        protected Paint newObject() {
            return new Paint();
        }

        protected void reset(Paint object) {
            object.reset();
        }
    };
    public static final ObjectPool<Matrix> tempMatrices = new ObjectPool<Matrix>() {
        protected Matrix newObject() {
            return new Matrix();
        }

        protected void reset(Matrix object) {
            object.reset();
        }
    };
    public static final ObjectPool<Transformation> tempTransformations = new ObjectPool<Transformation>() {
        protected Transformation newObject() {
            return new Transformation();
        }

        protected void reset(Transformation object) {
            object.clear();
        }
    };

    /**
     * A shared cache of decoded data. Its worker thread is made on a daemon thread so that it
     * does not keep the process alive.
     */
    public static final AsyncCache asyncCache = newDaemonCache();

    private static AsyncCache newDaemonCache() {
        final AsyncCache[] cache = new AsyncCache[1];
        Thread maker = new Thread(new Runnable() {
            @Override
            public void run() {
                cache[0] = new AsyncCache();
            }
        });
        maker.setDaemon(true);
        maker.start();
        boolean interrupted = false;
        while (true) {
            try {
                maker.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return cache[0];
    }

    // ---- units ----

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dip2px(Context context, float dip) {
        return Math.round(dip * metrics(context).density);
    }

    public static int dip2pxX(Context context, float dip) {
        return Math.round(dip * metrics(context).xdpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int roundDip2pxY(Context context, float dip) {
        return Math.round(dip * metrics(context).ydpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int sp2px(Context context, float sp) {
        return Math.round(sp * metrics(context).scaledDensity);
    }

    public static int roundPx2dip(Context context, float px) {
        return Math.round(px / metrics(context).density);
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    // ---- durations and system values ----

    /**
     * The duration of an animation of the given level (0 shortest), unscaled.
     */
    public static int getDuration(int level) {
        return DURATIONS[Math.max(0, Math.min(level, DURATIONS.length - 1))];
    }

    /**
     * The duration of the level times the duration scale (0 turns animations off).
     */
    public static int getScaledDuration(int level) {
        return Math.round(getDuration(level) * sDurationScale);
    }

    public static void setDurationScale(float scale) {
        sDurationScale = Math.max(0, scale);
    }

    public static int getScaledTouchSlop(Context context) {
        return ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static int getScaledPagingTouchSlop(Context context) {
        return ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public static int getScaledMinFlingVelocity(Context context) {
        return ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public static int getScaledOverScrollLength(Context context) {
        if (sOverScrollLength >= 0) {
            return sOverScrollLength;
        }
        return dip2px(context, 80);
    }

    /**
     * Sets the over-scroll length for all views (a negative value goes back to the default).
     */
    public static void setScaledOverScrollLength(int length) {
        sOverScrollLength = length;
    }

    public static int getLongPressTimeout() {
        return ViewConfiguration.getLongPressTimeout();
    }

    // ---- layout callbacks ----

    /**
     * Runs the task after the view's next layout.
     */
    public static void runAfterLayout(final View view, final Runnable runnable) {
        if (view == null || runnable == null) {
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                runnable.run();
            }
        });
        view.requestLayout();
    }

    /**
     * Runs the task just before the view is next drawn; the drawing goes on.
     */
    public static void runPreDraw(final View view, final Runnable runnable) {
        if (view == null || runnable == null) {
            return;
        }
        callPreDraw(view, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                runnable.run();
                return true;
            }
        });
    }

    /**
     * Calls the task just before the view is next drawn; its result says whether this drawing
     * goes on (false skips it).
     */
    public static void callPreDraw(final View view, final Callable<Boolean> callable) {
        if (view == null || callable == null) {
            return;
        }
        final ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver current = view.getViewTreeObserver();
                if (current.isAlive()) {
                    current.removeOnPreDrawListener(this);
                }
                if (observer != current && observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                }
                try {
                    Boolean result = callable.call();
                    return result == null || result;
                } catch (Exception e) {
                    return true;
                }
            }
        });
        view.invalidate();
    }

    // ---- view animations ----

    public static void fadeViewIn(View view, Runnable onEnd) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        fadeView(view, 0.0f, 1.0f, getScaledDuration(0), false, onEnd);
    }

    public static void fadeViewOut(View view, Runnable onEnd) {
        fadeView(view, 1.0f, 0.0f, getScaledDuration(0), true, onEnd);
    }

    /**
     * Fades the view between two alphas; fillAfter keeps the last alpha once it ends.
     */
    public static void fadeView(View view, float fromAlpha, float toAlpha, int duration, boolean fillAfter,
                                Runnable onEnd) {
        if (view == null) {
            runLater(null, onEnd);
            return;
        }
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        startAnimation(view, animation, duration, fillAfter, onEnd);
    }

    /**
     * Moves the view between offsets given as parts of its own size; fillAfter keeps it at the
     * end place once it ends.
     */
    public static void flyView(View view, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta,
                               int duration, boolean fillAfter, Runnable onEnd) {
        if (view == null) {
            runLater(null, onEnd);
            return;
        }
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta,
                Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
        startAnimation(view, animation, duration, fillAfter, onEnd);
    }

    public static void flyViewInFromTop(View view, Runnable onEnd) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        flyView(view, 0, 0, -1, 0, getScaledDuration(0), false, onEnd);
    }

    public static void flyViewInFromBottom(View view, Runnable onEnd) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        flyView(view, 0, 0, 1, 0, getScaledDuration(0), false, onEnd);
    }

    public static void flyViewOutOfTop(View view, Runnable onEnd) {
        flyView(view, 0, 0, 0, -1, getScaledDuration(0), true, onEnd);
    }

    public static void flyViewOutOfBottom(View view, Runnable onEnd) {
        flyView(view, 0, 0, 0, 1, getScaledDuration(0), true, onEnd);
    }

    private static void startAnimation(final View view, Animation animation, int duration, boolean fillAfter,
                                       final Runnable onEnd) {
        if (duration <= 0) {
            // Without a duration the end state is shown at once and the task still runs after.
            if (fillAfter) {
                animation.setDuration(0);
                animation.setFillAfter(true);
                animation.setFillEnabled(true);
                view.startAnimation(animation);
            } else {
                view.clearAnimation();
            }
            runLater(view, onEnd);
            return;
        }
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setFillEnabled(fillAfter);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                runLater(view, onEnd);
            }
        });
        view.startAnimation(animation);
    }

    private static void runLater(View view, Runnable runnable) {
        if (runnable == null) {
            return;
        }
        com.evlerio.core.sys.MainThread.runLater(runnable);
    }

    // ---- soft input ----

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private static IBinder windowTokenOf(Context context) {
        Activity activity = AppUtils.getActivity(context);
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            return focus.getWindowToken();
        }
        return activity.getWindow().getDecorView().getWindowToken();
    }

    /**
     * Hides the soft input unless the user opened it explicitly.
     */
    public static void hideSoftInput(Context context) {
        IBinder token = windowTokenOf(context);
        InputMethodManager imm = imm(context);
        if (token != null && imm != null) {
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void hideSoftInputAlways(Context context) {
        IBinder token = windowTokenOf(context);
        InputMethodManager imm = imm(context);
        if (token != null && imm != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    public static void focusAndShowSoftInput(View view) {
        focusAndShowSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Focuses the view and shows the soft input for it (flags as for
     * {@link InputMethodManager#showSoftInput(View, int)}).
     */
    public static void focusAndShowSoftInput(final View view, final int flags) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = imm(view.getContext());
                if (imm != null) {
                    imm.showSoftInput(view, flags);
                }
            }
        });
    }

    // ---- coordinates ----

    /**
     * The matrix taking a point in the view's content coordinates (scroll included) to the
     * screen.
     */
    private static Matrix screenMatrix(View view, Matrix out) {
        out.reset();
        View current = view;
        while (current != null) {
            out.postTranslate(-current.getScrollX(), -current.getScrollY());
            Matrix own = current.getMatrix();
            if (own != null && !own.isIdentity()) {
                out.postConcat(own);
            }
            ViewParent parent = current.getParent();
            if (parent instanceof ViewTransformer) {
                Matrix drawing = ((ViewTransformer) parent).getChildTransformMatrix(current);
                if (drawing != null && !drawing.isIdentity()) {
                    out.postConcat(drawing);
                }
            }
            out.postTranslate(current.getLeft(), current.getTop());
            if (parent instanceof View) {
                current = (View) parent;
            } else {
                int[] location = new int[2];
                current.getLocationOnScreen(location);
                out.postTranslate(location[0] - current.getLeft(), location[1] - current.getTop());
                current = null;
            }
        }
        return out;
    }

    private static Matrix fromToMatrix(View from, View to, Matrix out) {
        if (from == to || (from == null && to == null)) {
            out.reset();
            return out;
        }
        Matrix toScreen = tempMatrices.acquire();
        if (from != null) {
            screenMatrix(from, out);
        } else {
            out.reset();
        }
        if (to != null) {
            screenMatrix(to, toScreen);
            Matrix inverse = tempMatrices.acquire();
            if (toScreen.invert(inverse)) {
                out.postConcat(inverse);
            }
            tempMatrices.release(inverse);
        }
        tempMatrices.release(toScreen);
        return out;
    }

    private static void mapPoint(Matrix m, PointF point) {
        float[] pts = {point.x, point.y};
        m.mapPoints(pts);
        point.set(pts[0], pts[1]);
    }

    private static void mapPoint(Matrix m, Point point) {
        float[] pts = {point.x, point.y};
        m.mapPoints(pts);
        point.set(Math.round(pts[0]), Math.round(pts[1]));
    }

    private static void mapRect(Matrix m, Rect rect) {
        RectF r = new RectF(rect);
        m.mapRect(r);
        rect.set(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /**
     * Moves a point from one view's content coordinates to another's (null stands for the
     * screen).
     */
    public static PointF transformPoint(PointF point, View from, View to) {
        Matrix m = fromToMatrix(from, to, tempMatrices.acquire());
        mapPoint(m, point);
        tempMatrices.release(m);
        return point;
    }

    public static Point transformPoint(Point point, View from, View to) {
        Matrix m = fromToMatrix(from, to, tempMatrices.acquire());
        mapPoint(m, point);
        tempMatrices.release(m);
        return point;
    }

    public static RectF transformRect(RectF rect, View from, View to) {
        Matrix m = fromToMatrix(from, to, tempMatrices.acquire());
        m.mapRect(rect);
        tempMatrices.release(m);
        return rect;
    }

    public static Rect transformRect(Rect rect, View from, View to) {
        Matrix m = fromToMatrix(from, to, tempMatrices.acquire());
        mapRect(m, rect);
        tempMatrices.release(m);
        return rect;
    }

    public static Rect[] transformRects(Rect[] rects, View from, View to) {
        if (rects == null) {
            return null;
        }
        Matrix m = fromToMatrix(from, to, tempMatrices.acquire());
        for (Rect rect : rects) {
            if (rect != null) {
                mapRect(m, rect);
            }
        }
        tempMatrices.release(m);
        return rects;
    }

    public static RectF[] transformRects(RectF[] rects, View from, View to) {
        if (rects == null) {
            return null;
        }
        Matrix m = fromToMatrix(from, to, tempMatrices.acquire());
        for (RectF rect : rects) {
            if (rect != null) {
                m.mapRect(rect);
            }
        }
        tempMatrices.release(m);
        return rects;
    }

    public static PointF transformPointToScreen(PointF point, View view) {
        return transformPoint(point, view, null);
    }

    public static Point transformPointToScreen(Point point, View view) {
        return transformPoint(point, view, null);
    }

    public static PointF transformPointFromScreen(PointF point, View view) {
        return transformPoint(point, null, view);
    }

    public static Point transformPointFromScreen(Point point, View view) {
        return transformPoint(point, null, view);
    }

    public static Rect transformRectToScreen(Rect rect, View view) {
        return transformRect(rect, view, null);
    }

    public static RectF transformRectToScreen(RectF rect, View view) {
        return transformRect(rect, view, null);
    }

    public static Rect transformRectFromScreen(Rect rect, View view) {
        return transformRect(rect, null, view);
    }

    public static RectF transformRectFromScreen(RectF rect, View view) {
        return transformRect(rect, null, view);
    }

    /**
     * Moves a distance (not a place) from the view's coordinates to the screen's.
     */
    public static PointF transformOffsetToScreen(PointF offset, View view) {
        Matrix m = fromToMatrix(view, null, tempMatrices.acquire());
        float[] v = {offset.x, offset.y};
        m.mapVectors(v);
        offset.set(v[0], v[1]);
        tempMatrices.release(m);
        return offset;
    }

    public static Point transformOffsetToScreen(Point offset, View view) {
        Matrix m = fromToMatrix(view, null, tempMatrices.acquire());
        float[] v = {offset.x, offset.y};
        m.mapVectors(v);
        offset.set(Math.round(v[0]), Math.round(v[1]));
        tempMatrices.release(m);
        return offset;
    }

    public static PointF transformOffsetFromScreen(PointF offset, View view) {
        Matrix m = fromToMatrix(null, view, tempMatrices.acquire());
        float[] v = {offset.x, offset.y};
        m.mapVectors(v);
        offset.set(v[0], v[1]);
        tempMatrices.release(m);
        return offset;
    }

    public static Point transformOffsetFromScreen(Point offset, View view) {
        Matrix m = fromToMatrix(null, view, tempMatrices.acquire());
        float[] v = {offset.x, offset.y};
        m.mapVectors(v);
        offset.set(Math.round(v[0]), Math.round(v[1]));
        tempMatrices.release(m);
        return offset;
    }

    /**
     * The view's bounds in another view's coordinates (null: the screen's).
     */
    public static Rect getViewBounds(Rect out, View view, View relativeTo) {
        out.set(view.getScrollX(), view.getScrollY(),
                view.getScrollX() + view.getWidth(), view.getScrollY() + view.getHeight());
        return transformRect(out, view, relativeTo);
    }

    public static RectF getViewBounds(RectF out, View view, View relativeTo) {
        out.set(view.getScrollX(), view.getScrollY(),
                view.getScrollX() + view.getWidth(), view.getScrollY() + view.getHeight());
        return transformRect(out, view, relativeTo);
    }

    /**
     * The part of the view visible on the screen, in screen coordinates; false when none is.
     */
    public static boolean getVisibleBounds(Rect out, View view) {
        if (view == null || !view.isShown()) {
            out.setEmpty();
            return false;
        }
        return view.getGlobalVisibleRect(out);
    }

    public static boolean getVisibleBounds(RectF out, View view) {
        Rect r = tempRects.acquire();
        boolean visible = getVisibleBounds(r, view);
        out.set(r);
        tempRects.release(r);
        return visible;
    }

    /**
     * VISIBLE when the view and all its ancestors are visible, else the first other visibility
     * met on the way up.
     */
    public static int getGlobalVisibility(View view) {
        View current = view;
        while (current != null) {
            if (current.getVisibility() != View.VISIBLE) {
                return current.getVisibility();
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return View.VISIBLE;
    }

    /**
     * A copy of the event moved from one view's coordinates to another's; the caller recycles
     * it.
     */
    public static MotionEvent obtainMotionEvent(MotionEvent event, View from, View to) {
        MotionEvent copy = MotionEvent.obtain(event);
        Matrix m = tempMatrices.acquire();
        if (from != null && to != null && to.getParent() == from && !(from instanceof ViewTransformer)
                && to.getMatrix().isIdentity()) {
            // A direct child: offsets suffice.
            copy.offsetLocation(from.getScrollX() - to.getLeft(), from.getScrollY() - to.getTop());
        } else {
            // Event points are in view coordinates: turn them into content coordinates around the
            // transform.
            m.setTranslate(from == null ? 0 : from.getScrollX(), from == null ? 0 : from.getScrollY());
            Matrix between = fromToMatrix(from, to, tempMatrices.acquire());
            m.postConcat(between);
            tempMatrices.release(between);
            if (to != null) {
                m.postTranslate(-to.getScrollX(), -to.getScrollY());
            }
            copy.transform(m);
        }
        tempMatrices.release(m);
        return copy;
    }

    public static Rect premultiplyRect(Matrix matrix, Rect rect) {
        mapRect(matrix, rect);
        return rect;
    }

    public static RectF premultiplyRect(Matrix matrix, RectF rect) {
        matrix.mapRect(rect);
        return rect;
    }

    public static PointF premultiplyPoint(Matrix matrix, PointF point) {
        mapPoint(matrix, point);
        return point;
    }

    public static Point premultiplyPoint(Matrix matrix, Point point) {
        mapPoint(matrix, point);
        return point;
    }

    // ---- geometry ----

    public static float calcDistance(PointF a, PointF b) {
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }

    public static double calcDistance(Point a, Point b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    /**
     * Brings the angle into [min, max) by whole turns.
     */
    public static float normalizeDegree(float degree, float min, float max) {
        float range = max - min;
        if (range <= 0) {
            return degree;
        }
        float d = degree;
        while (d < min) {
            d += 360;
        }
        while (d >= max) {
            d -= 360;
        }
        return d;
    }

    /**
     * Whether the direction from one point to the other lies between two angles, in degrees
     * clockwise from the x axis (screen y grows downwards).
     */
    public static boolean isLineBetween(PointF from, PointF to, float minDegree, float maxDegree) {
        if (from.equals(to.x, to.y)) {
            return false;
        }
        float degree = (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
        degree = normalizeDegree(degree, minDegree, minDegree + 360);
        return degree <= maxDegree;
    }

    /**
     * An alpha in [0, 1] from a ratio that may lie outside it (or be no number).
     */
    public static float getModifiedAlpha(float ratio) {
        if (Float.isNaN(ratio)) {
            return 0;
        }
        return Math.max(0f, Math.min(1f, ratio));
    }

    // ---- drawing ----

    /**
     * The bounds of the text drawn in one line, no wider than maxWidth.
     */
    public static Rect getTextBounds(Rect out, Paint paint, String text, int maxWidth) {
        if (TextUtils.isEmpty(text)) {
            out.setEmpty();
            return out;
        }
        String shown = ellipsize(paint, text, maxWidth);
        paint.getTextBounds(shown, 0, shown.length(), out);
        out.right = out.left + Math.min(Math.round(paint.measureText(shown)), Math.max(0, maxWidth));
        return out;
    }

    /**
     * Draws the text in one line inside the bounds, cut with an ellipsis when too wide, placed
     * by the gravity.
     */
    public static void drawTextInSingleLine(Canvas canvas, String text, Rect bounds, int gravity, Paint paint) {
        if (TextUtils.isEmpty(text) || bounds == null) {
            return;
        }
        String shown = ellipsize(paint, text, bounds.width());
        float width = paint.measureText(shown);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float height = fm.descent - fm.ascent;
        Rect outRect = tempRects.acquire();
        Gravity.apply(gravity, Math.round(width), Math.round(height), bounds, outRect);
        Paint.Align align = paint.getTextAlign();
        float x;
        if (align == Paint.Align.CENTER) {
            x = outRect.exactCenterX();
        } else if (align == Paint.Align.RIGHT) {
            x = outRect.right;
        } else {
            x = outRect.left;
        }
        canvas.drawText(shown, x, outRect.top - fm.ascent, paint);
        tempRects.release(outRect);
    }

    public static void drawTextInSingleLine(Canvas canvas, String text, RectF bounds, int gravity, Paint paint) {
        if (bounds == null) {
            return;
        }
        Rect rect = tempRects.acquire();
        bounds.round(rect);
        drawTextInSingleLine(canvas, text, rect, gravity, paint);
        tempRects.release(rect);
    }

    private static String ellipsize(Paint paint, String text, int maxWidth) {
        if (maxWidth <= 0 || paint.measureText(text) <= maxWidth) {
            return text;
        }
        final String ellipsis = "\u2026";
        int end = text.length();
        while (end > 0 && paint.measureText(text, 0, end) + paint.measureText(ellipsis) > maxWidth) {
            end--;
        }
        return text.substring(0, end) + ellipsis;
    }

    /**
     * Draws the drawable at its own size inside the bounds, placed by the gravity.
     */
    public static void drawDrawable(Canvas canvas, Drawable drawable, Rect bounds, int gravity) {
        if (drawable == null) {
            return;
        }
        drawDrawable(canvas, drawable, bounds, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), gravity);
    }

    public static void drawDrawable(Canvas canvas, Drawable drawable, Rect bounds, int width, int height, int gravity) {
        if (drawable == null || bounds == null) {
            return;
        }
        int w = width < 0 ? bounds.width() : width;
        int h = height < 0 ? bounds.height() : height;
        Rect outRect = tempRects.acquire();
        Gravity.apply(gravity, w, h, bounds, outRect);
        drawable.setBounds(outRect);
        drawable.draw(canvas);
        tempRects.release(outRect);
    }
}
