/*
 * A loading dialog whose content appears only after a delay. show() opens the underlying dialog at
 * once but keeps the content invisible until a delayed runnable reveals it, starts the spinner and
 * plays the enter animation. dismiss() either cancels a reveal that has not run yet and closes at
 * once, or hides the content, plays the exit animation and closes when it ends. The two
 * pending-runnable fields record which phase the box is in, and each runnable checks that it is
 * still the current one, so stale callbacks do nothing.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.common.ui.LoadingDialogFeature;
import com.evlerio.core.app.CancelDialog;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.readercore.R;

public class WaitingDialogBox extends CancelableDialogBox implements LoadingDialogFeature {
    private final View mContentView;
    private final TextView mMsgView;
    private Animation mEnterAnimation = null;
    private Animation mExitAnimation = null;

    /**
     * Set from show until the reveal runs. The reveal runnable compares itself with this field, so
     * clearing or replacing the field cancels that reveal.
     */
    private Runnable mPendingEnter = null;
    /**
     * Set while a dismiss waits to close the dialog. The close runnable checks its identity
     * against this field, so clearing it cancels the close.
     */
    private Runnable mPendingDismiss = null;

    public static WaitingDialogBox show(Context context, CharSequence showTitle, CharSequence title) {
        return show(context, showTitle, title, false);
    }

    public static WaitingDialogBox show(Context context, CharSequence showTitle, CharSequence title, boolean cancelOnTouchOutside) {
        return show(context, showTitle, title, cancelOnTouchOutside, false, null);
    }

    public static WaitingDialogBox show(Context context, CharSequence showTitle, CharSequence title, boolean cancelOnTouchOutside, boolean cancelOnBack) {
        return show(context, showTitle, title, cancelOnTouchOutside, cancelOnBack, null);
    }

    /**
     * The message is set before open() because open() calls show(), which schedules the reveal
     * that reads the message.
     */
    public static WaitingDialogBox show(Context context, CharSequence showTitle, CharSequence title, boolean cancelOnTouchOutside, boolean cancelOnBack, CancelDialog.OnCancelListener listener) {
        WaitingDialogBox dialog = new WaitingDialogBox(context);
        dialog.setMessage(title);
        dialog.setCancelOnBack(cancelOnBack);
        dialog.setCancelOnTouchOutside(cancelOnTouchOutside);
        dialog.open(listener);
        return dialog;
    }

    public WaitingDialogBox(Context context) {
        super(context);

        mContentView = LayoutInflater.from(context).inflate(R.layout.general__waiting_dialog_view, null);
        mMsgView = mContentView.findViewById(R.id.general__waiting_dialog_view__text);

        if (ReaderEnv.get().forHd()) {
            // The view is inflated without a parent, so its layout params are set here explicitly.
            mContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setEnterAnimation(android.R.anim.fade_in);
            setExitAnimation(android.R.anim.fade_out);
            setGravity(Gravity.CENTER);
        } else {
            setEnterAnimation(R.anim.general__shared__push_down_in);
            setExitAnimation(R.anim.general__shared__push_down_out);
            setGravity(Gravity.BOTTOM);
        }

        setDimAmount(0.0f);

        // The content starts invisible so that a wait ending before the delay never shows
        // anything; only the reveal runnable makes it visible.
        mContentView.setVisibility(View.INVISIBLE);
        setContentView(mContentView);

        setCancelOnTouchOutside(false);
    }

    public void setMessage(CharSequence title) {
        mMsgView.setText(title);
    }

    public void setIndeterminate(boolean indeterminate) {
    }

    @Override
    public void setShowTitle(String showTitle) {
    }

    public void show(int delay) {
        // Clearing this makes any queued close runnable return early, so a show during an exit
        // keeps the dialog open.
        mPendingDismiss = null;
        // Do nothing if user request to show twice.
        if (mPendingEnter != null) {
            Debugger.get().assertTrue(isShowing());
            return;
        }

        super.show();
        mPendingEnter = new Runnable() {
            @Override
            public void run() {
                // A dismiss or a newer show may have replaced or cleared the field after this
                // runnable was posted.
                if (mPendingEnter != this)
                    return;

                ImageView iv = (ImageView) findViewById(R.id.general__waiting_dialog_view__loading);
                Animatable ad = (Animatable) (iv.getDrawable());
                ad.start();

                // Falls back to the default text when no message was set.
                if (TextUtils.isEmpty(mMsgView.getText())) {
                    setMessage(getContext().getResources().getString(R.string.general__shared__hard_working));
                }

                mContentView.setVisibility(View.VISIBLE);
                if (mEnterAnimation != null) {
                    mContentView.startAnimation(mEnterAnimation);
                }

                mPendingEnter = null;
            }
        };
        MainThread.runLater(mPendingEnter, delay);
    }

    @Override
    public void setEnterAnimation(int id) {
        mEnterAnimation = AnimationUtils.loadAnimation(getContext(), id);
    }

    @Override
    public void setExitAnimation(int id) {
        mExitAnimation = AnimationUtils.loadAnimation(getContext(), id);
        // Keeps the final frame after the animation ends, so the content stays hidden until the
        // dialog actually closes.
        mExitAnimation.setFillAfter(true);
    }

    @Override
    public void open(CancelDialog.OnCancelListener listener) {
        super.open(listener);
        // Routes through the delayed show, so a box opened this way also reveals its content late.
        show();
    }

    @Override
    public void show() {
        show(UiUtils.getScaledDuration(2));
    }

    @Override
    public void dismiss() {
        // Not showing means nothing should be pending, so there is nothing to undo.
        if (!isShowing()) {
            Debugger.get().assertTrue(mPendingEnter == null);
            Debugger.get().assertTrue(mPendingDismiss == null);
            return;
        }

        // An exit is already running, so a repeated dismiss is ignored.
        if (mPendingDismiss != null) {
            Debugger.get().assertTrue(mPendingEnter == null);
            return;
        }

        // The reveal has already run, so the content is animated out before closing.
        if (mPendingEnter == null) {
            Debugger.get().assertTrue(mContentView.getVisibility() == View.VISIBLE);
            mContentView.setVisibility(View.INVISIBLE);
            mPendingDismiss = new Runnable() {
                @Override
                public void run() {
                    if (mPendingDismiss != this)
                        return;
                    WaitingDialogBox.super.dismiss();
                    mPendingDismiss = null;
                }
            };
            if (mExitAnimation != null) {
                mExitAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The close is posted rather than done inside the callback. The runnable
                        // still checks that it is current, so a show in between cancels it.
                        MainThread.runLater(mPendingDismiss);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mContentView.startAnimation(mExitAnimation);
            } else
                MainThread.runLater(mPendingDismiss);
        } else {
            // The reveal never ran and the content was never shown. Clearing the field cancels the
            // queued reveal, and the dialog closes without an exit animation.
            Debugger.get().assertTrue(mContentView.getVisibility() != View.VISIBLE);
            mPendingEnter = null;
            super.dismiss();
        }
    }
}
