package com.evlerio.core.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.evlerio.core.app.AppUtils;
import com.evlerio.core.sys.MainThread;

/**
 * A box shown over the activity: its content view sits in a window covering the activity, placed
 * by the gravity, with the activity dimmed behind it. Back and touches outside the content may
 * close it.
 */
public class DialogBox extends TopWindow {

    public interface OnShowListener {
        void onShow(DialogBox dialog);
    }

    public interface OnDismissListener {
        void onDismiss(DialogBox dialog);
    }

    private final Context mContext;
    private final HostDialog mHost;
    private final RootView mRootView;
    private View mContentView = null;
    private int mGravity = Gravity.CENTER;
    private float mDimAmount = 0.5f;
    private Animation mEnterAnimation = null;
    private Animation mExitAnimation = null;
    private boolean mCancelOnBack = true;
    private boolean mCancelOnTouchOutside = true;
    private boolean mShowing = false;
    private boolean mDismissing = false;
    private OnShowListener mOnShowListener = null;
    private OnDismissListener mOnDismissListener = null;

    public DialogBox(Context context) {
        mContext = context;
        mHost = new HostDialog(context);
        mRootView = new RootView(context);
        mHost.setContentView(mRootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = mHost.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        applyDim();
    }

    // ---- context ----

    public Context getContext() {
        return mContext;
    }

    public Activity getActivity() {
        return AppUtils.getActivity(mContext);
    }

    /**
     * The view holding the content view over the whole window.
     */
    public View getDecorView() {
        return mRootView;
    }

    public Window getWindow() {
        return mHost.getWindow();
    }

    // ---- content ----

    public View getContentView() {
        return mContentView;
    }

    public void setContentView(int layoutResId) {
        setContentView(LayoutInflater.from(mContext).inflate(layoutResId, mRootView, false));
    }

    public void setContentView(View view) {
        ViewGroup.LayoutParams params = view == null ? null : view.getLayoutParams();
        setContentView(view, params);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (mContentView != null) {
            mRootView.removeView(mContentView);
        }
        mContentView = view;
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        FrameLayout.LayoutParams lp;
        if (params instanceof FrameLayout.LayoutParams) {
            lp = (FrameLayout.LayoutParams) params;
        } else if (params instanceof ViewGroup.MarginLayoutParams) {
            lp = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
        } else if (params != null) {
            lp = new FrameLayout.LayoutParams(params);
        } else {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.gravity = mGravity;
        mRootView.addView(view, lp);
    }

    public <T extends View> T findViewById(int id) {
        return mRootView.findViewById(id);
    }

    /**
     * Shows the balloon as the content, next to the anchor (below it when there is room, else
     * above), its indicator pointing at the anchor.
     */
    public void showBalloon(BalloonView balloon, View anchor, ViewGroup.MarginLayoutParams params) {
        Rect bounds = new Rect();
        UiUtils.getViewBounds(bounds, anchor, null);
        showBalloon(balloon, bounds, params);
    }

    public void showBalloon(final BalloonView balloon, final Rect anchor, ViewGroup.MarginLayoutParams params) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(params);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        setGravity(Gravity.LEFT | Gravity.TOP);
        setContentView(balloon, lp);
        final Rect anchorBounds = new Rect(anchor);
        UiUtils.runAfterLayout(mRootView, new Runnable() {
            @Override
            public void run() {
                Rect root = new Rect();
                UiUtils.getViewBounds(root, mRootView, null);
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) balloon.getLayoutParams();
                int width = balloon.getWidth();
                int height = balloon.getHeight();
                int left = anchorBounds.centerX() - root.left - width / 2;
                left = Math.max(p.leftMargin, Math.min(left, root.width() - p.rightMargin - width));
                boolean below = anchorBounds.bottom - root.top + height <= root.height() || anchorBounds.top - root.top < height;
                int top = below ? anchorBounds.bottom - root.top : anchorBounds.top - root.top - height;
                balloon.setGravity(below ? Gravity.TOP : Gravity.BOTTOM);
                balloon.setIndicatorOffset(anchorBounds.centerX() - root.left - left);
                balloon.setX(left);
                balloon.setY(top);
            }
        });
    }

    // ---- settings ----

    public int getGravity() {
        return mGravity;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        if (mContentView != null && mContentView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) mContentView.getLayoutParams()).gravity = gravity;
            mContentView.requestLayout();
        }
    }

    public float getDimAmount() {
        return mDimAmount;
    }

    public void setDimAmount(float amount) {
        mDimAmount = Math.max(0f, Math.min(1f, amount));
        applyDim();
    }

    private void applyDim() {
        mRootView.setBackgroundColor(Color.argb(Math.round(mDimAmount * 255), 0, 0, 0));
    }

    public void setEnterAnimation(int animResId) {
        mEnterAnimation = animResId == 0 ? null : AnimationUtils.loadAnimation(mContext, animResId);
    }

    public void setExitAnimation(int animResId) {
        mExitAnimation = animResId == 0 ? null : AnimationUtils.loadAnimation(mContext, animResId);
        if (mExitAnimation != null) {
            mExitAnimation.setFillAfter(true);
        }
    }

    public boolean getCancelOnBack() {
        return mCancelOnBack;
    }

    public void setCancelOnBack(boolean cancel) {
        mCancelOnBack = cancel;
    }

    public boolean getCancelOnTouchOutside() {
        return mCancelOnTouchOutside;
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        mCancelOnTouchOutside = cancel;
    }

    /**
     * Lets the window shrink above the soft input while it shows.
     */
    public void setResizeForSoftInput(boolean resize) {
        Window window = mHost.getWindow();
        if (window != null) {
            window.setSoftInputMode(resize ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
        }
    }

    public void setOnShowListener(OnShowListener listener) {
        mOnShowListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    // ---- showing ----

    @Override
    public boolean isShowing() {
        if (mShowing) {
            Activity activity = getActivity();
            if (activity != null && activity.isDestroyed()) {
                // The activity went away under the box: it is gone with it.
                mShowing = false;
                mDismissing = false;
            }
        }
        return mShowing;
    }

    public boolean isOpened() {
        return isShowing();
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        mShowing = true;
        mDismissing = false;
        addShowingWindow(this);
        mHost.show();
        if (mContentView != null) {
            mContentView.clearAnimation();
            if (mEnterAnimation != null && UiUtils.getScaledDuration(1) > 0) {
                mContentView.startAnimation(mEnterAnimation);
            }
        }
        onShow();
        if (mOnShowListener != null) {
            mOnShowListener.onShow(this);
        }
    }

    public void dismiss() {
        if (!mShowing || mDismissing) {
            return;
        }
        mDismissing = true;
        if (mContentView != null && mExitAnimation != null && UiUtils.getScaledDuration(1) > 0) {
            mExitAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    MainThread.runLater(new Runnable() {
                        @Override
                        public void run() {
                            finishDismiss();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mContentView.startAnimation(mExitAnimation);
        } else {
            finishDismiss();
        }
    }

    private void finishDismiss() {
        if (!mShowing) {
            return;
        }
        mShowing = false;
        mDismissing = false;
        removeShowingWindow(this);
        try {
            mHost.dismiss();
        } catch (RuntimeException e) {
            // The activity's window is gone already.
        }
        if (mContentView != null) {
            mContentView.clearAnimation();
        }
        onDismiss();
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(this);
        }
    }

    // ---- hooks ----

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    /**
     * Back while showing: closes the box when set to; true when back is taken.
     */
    protected boolean onBack() {
        if (mCancelOnBack) {
            onCancelByUser();
            return true;
        }
        return false;
    }

    /**
     * A touch outside the content: closes the box when set to; true when taken.
     */
    protected boolean onTouchOutside() {
        if (mCancelOnTouchOutside) {
            onCancelByUser();
            return true;
        }
        return false;
    }

    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The user closes the box (back or outside); a plain box is dismissed.
     */
    void onCancelByUser() {
        dismiss();
    }

    // ---- window ----

    private final class HostDialog extends android.app.Dialog {
        HostDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public void onBackPressed() {
            if (mShowing && !mDismissing) {
                onBack();
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (mShowing && DialogBox.this.onKeyDown(keyCode, event)) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (mShowing && DialogBox.this.onKeyUp(keyCode, event)) {
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }
    }

    private final class RootView extends FrameLayout {
        RootView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mShowing && !mDismissing) {
                View content = mContentView;
                boolean inside = false;
                if (content != null && content.getVisibility() == View.VISIBLE) {
                    Rect r = new Rect();
                    content.getHitRect(r);
                    inside = r.contains((int) event.getX(), (int) event.getY());
                }
                if (!inside) {
                    onTouchOutside();
                }
            }
            // The activity below never gets the touches of a box.
            return true;
        }
    }
}
