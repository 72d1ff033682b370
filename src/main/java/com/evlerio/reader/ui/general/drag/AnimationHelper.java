/*
 * Static helpers that build Android view animations (width expand/collapse, translate, rotate,
 * scale, alpha), set their duration, fill-after flag and listener, then start them on the given
 * view. Overloads that take a Runnable wrap it with genAnimationListener, so it is handed to
 * MainThread.run when the animation ends; overloads that take an AnimationListener pass it through
 * unchanged. The width animations measure once when called, then rewrite the view's layout width
 * on every frame. The dialog scale helpers use fixed 0.4 and 1.0 factors and half of
 * UiUtils.getScaledDuration(1). Scale and alpha helpers return the started animation to the
 * caller.
 */
package com.evlerio.reader.ui.general.drag;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;

public class AnimationHelper {


    /**
     * 慢慢展开View
     */
    public static void expandViewHorizontal(final View view,
                                            long time, final Runnable finishRunnable) {
        // The view must already have a View parent: a non-View parent fails this cast, and a null
        // parent throws at the parent measure call.
        View parentView = (View) view.getParent();
        view.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parentView.measure(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // The start width comes from this measure pass, and the end width is the parent's current
        // laid-out width, so the view grows until it fills its parent.
        final int originWidth = view.getMeasuredWidth();
        final int targetWidth = parentView.getWidth() ; // 目标View的宽度

        // 动画效果
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                final LayoutParams layoutParams = view.getLayoutParams();
                // Each frame interpolates linearly on the decelerated time. For example, with
                // origin 100, target 300 and time 0.5, the width is 100 + 200 * 0.5 = 200. At
                // exactly 1.0 the exact target is used, which avoids leaving a width truncated by
                // the int cast.
                layoutParams.width = interpolatedTime == 1.0f
                        ? targetWidth
                        : (int)(originWidth + (targetWidth-originWidth) * interpolatedTime);
                // Without this, the changed LayoutParams width would not be re-laid out until some
                // later layout pass.
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(time);
        animation.setInterpolator(new DecelerateInterpolator());
        // The finish runnable runs only through the end callback, after the final frame has set
        // targetWidth.
        animation.setAnimationListener(genAnimationListener(view, finishRunnable));
        view.startAnimation(animation);
    }

    /**
     * 慢慢合起View
     */
    public static void collapseViewHorizontal(final View view,
                                              long time, final Runnable finishRunnable) {


        View parentView = (View) view.getParent() ;
        parentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) ;
        view.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // This is the reverse of expand: it shrinks from the parent's laid-out width down to the
        // view's own measured width.
        final int originWidth = parentView.getWidth();
        final int targetWidth = view.getMeasuredWidth() ; // 目标View的宽度


        // 动画效果
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                final LayoutParams layoutParams = view.getLayoutParams();
                // With origin 300, target 100 and accelerated time 0.25, the width is 300 + (-200)
                // * 0.25 = 250.
                layoutParams.width = interpolatedTime == 1.0f
                        ? targetWidth
                        : (int)(originWidth + (targetWidth-originWidth) * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(time);
        // Accelerating makes the collapse start slowly and speed up, the mirror of expand's
        // deceleration.
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(genAnimationListener(view, finishRunnable));
        view.startAnimation(animation);
    }

    /**
     * 平移view
     */
    public static void translateView(final View view, float fromX, float toX, float fromY, float toY,
                                     long duration, Boolean fillAfter, Runnable finishRunnable) {
        TranslateAnimation ta = new TranslateAnimation(fromX, toX, fromY, toY);
        ta.setDuration(duration);
        // fillAfter is a Boolean unboxed here, so passing null throws NullPointerException.
        ta.setFillAfter(fillAfter);
        ta.setAnimationListener(genAnimationListener(view,finishRunnable));
        view.startAnimation(ta);
    }

    /**
     * 平移view
     *
     * @param type   参考Animation.RELATIVE_TO_SELF
     * @param listener 监听器
     */
    public static void translateView(final View view, int type, float fromX, float toX, float fromY, float toY,
                                     long duration, Boolean fillAfter, AnimationListener listener) {
        // The same coordinate type applies to all four values. For example, with RELATIVE_TO_SELF
        // and toX 1.0, the view moves right by one full view width.
        TranslateAnimation ta = new TranslateAnimation(type, fromX, type, toX, type, fromY, type, toY);
        ta.setDuration(duration);
        ta.setFillAfter(fillAfter);

        // The listener is attached directly, so its callbacks are not routed through
        // MainThread.run.
        ta.setAnimationListener(listener);
        view.startAnimation(ta);
    }

    /**
     * 平移view
     */
    public static void translateView(final View view,
                                     int fromXType, float fromXValue, int toXType, float toXValue,
                                     int fromYType, float fromYValue, int toYType, float toYValue,
                                     final long duration, final Boolean fillAfter, Runnable finishRunnable) {

        TranslateAnimation ta = new TranslateAnimation(
                fromXType, fromXValue,
                toXType, toXValue,
                fromYType, fromYValue,
                toYType, toYValue);
        ta.setDuration(duration);
        ta.setFillAfter(fillAfter);
        ta.setAnimationListener(genAnimationListener(view,finishRunnable));
        view.startAnimation(ta);
    }

    /**
     * 旋转view
     */
    public static void rotateView(final View view, float fromDegrees, float toDegrees,
                                  int pivotXType, float pivotXValue, int pivotYType, float pivotYValue, long duration,
                                  boolean fillAfter, AnimationListener listener) {
        // Each pivot type decides how its pivot value is read, for example RELATIVE_TO_SELF with
        // 0.5 for the view's center.
        RotateAnimation animation = new RotateAnimation(fromDegrees,toDegrees,pivotXType,pivotXValue,pivotYType,pivotYValue);

        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }


    /**
     * 缩放
     */
    public static Animation scaleView(final View view, float fromX, float toX, float fromY, float toY,
                                      long duration, Boolean fillAfter, Runnable finishRunnable) {
        // Wraps the runnable into an end listener, then delegates to the listener overload below.
        return scaleView(view, fromX, toX, fromY, toY, duration, fillAfter,genAnimationListener(view, finishRunnable));
    }

    /**
     * 缩放
     */
    public static Animation scaleView(final View view, float fromX, float toX, float fromY, float toY,
                                      long duration, Boolean fillAfter, AnimationListener listener) {
        // 0.5 代表相对于view 的中心 0.5  
        ScaleAnimation scaleAnimation = new ScaleAnimation(fromX, toX, fromY, toY,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The scale pivot is fixed at the view's center on both axes.
        scaleAnimation.setDuration(duration);
        scaleAnimation.setFillAfter(fillAfter);
        scaleAnimation.setAnimationListener(listener);
        view.startAnimation(scaleAnimation);
        return scaleAnimation;
    }

    /**
     * 已中心为中心放大
     */
    public static Animation scaleUpViewFromCenterForShowDialog(
            final View view, Runnable finishRunnable) {
        return scaleUpViewFromCenterForShowDialog(view,
                genAnimationListener(view, finishRunnable));
    }

    /**
     * 已中心为中心放大
     */
    public static Animation scaleUpViewFromCenterForShowDialog(
        final View view, AnimationListener listener) {
        // Grows from 40% to full size over half of getScaledDuration(1), since >> 1 halves it.
        // Fill-after keeps the view at full scale once the animation ends.
        return scaleView(view, 0.4f, 1.0f, 0.4f, 1.0f, (UiUtils.getScaledDuration(1) >> 1),
            true, listener);
    }

    /**
     * 以中心为中心缩小
     */
    public static Animation scaleDownViewToCenterForCloseDialog(final View view, Runnable finishRunnable) {
        // Shrinks to 40% with fill-after set, so the view stays drawn small after the end unless
        // the caller hides or clears it.
        return scaleView(view, 1.0f, 0.4f, 1.0f, 0.4f, (UiUtils.getScaledDuration(1) >> 1),
                true, finishRunnable);
    }

    /**
     * 以中心为中心缩小
     */
    public static Animation scaleDownViewToCenterForCloseDialog(final View view, AnimationListener listener) {
        return scaleView(view, 1.0f, 0.4f, 1.0f, 0.4f, (UiUtils.getScaledDuration(1) >> 1),
                true, listener);
    }
    /**
     * 透明度变化
     */
    public static Animation AlphaView(final View view, float fromAlpha, float toAlpha,
                                      long duration, Boolean fillAfter, Runnable finishRunnable) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(fillAfter);
        // As with the other Runnable overloads, finishRunnable runs only after the animation ends.
        alphaAnimation.setAnimationListener(genAnimationListener(view, finishRunnable));
        view.startAnimation(alphaAnimation);
        return alphaAnimation ;
    }

    /**
     * Animation  事件监听器
     */
    public static AnimationListener genAnimationListener(final View view, final Runnable finishRunnable) {
        // The start and repeat callbacks do nothing, so only the end of the animation triggers
        // work.
        return new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end callback does not call finishRunnable directly but hands it to
                // MainThread.run.
                MainThread.run(finishRunnable);
            }
        };
    }
}
