package com.norlatix.common.component;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that counts down a number of seconds once started, telling its listener each second.
 */
public class AutoCountDownButton extends Button {

    public interface CountDownListener {
        void onCountDownStart();

        void onCountDownProgress(int countDown);

        void onCountDownEnd();
    }

    private int mTickNum = 0;
    private CountDownListener mListener;
    private CountDownTimer mTimer;

    public AutoCountDownButton(Context context) {
        super(context);
    }

    public AutoCountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCountDownButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTickNum(int tickNum) {
        mTickNum = tickNum;
    }

    public void setCountDownListener(CountDownListener listener) {
        mListener = listener;
    }

    public void startTick() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mListener != null) {
            mListener.onCountDownStart();
        }
        mTimer = new CountDownTimer(mTickNum * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mListener != null) {
                    mListener.onCountDownProgress((int) Math.ceil(millisUntilFinished / 1000.0));
                }
            }

            @Override
            public void onFinish() {
                mTimer = null;
                if (mListener != null) {
                    mListener.onCountDownEnd();
                }
            }
        }.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDetachedFromWindow();
    }
}
