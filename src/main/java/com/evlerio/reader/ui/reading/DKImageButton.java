/*
 * Repeats a listener callback for as long as the button is held. A touch-down sets the hold flag
 * and schedules the first handler message; each message calls the listener and reschedules itself
 * while the flag stays set. Release or cancel clears pending messages. Release also fires one last
 * callback if the flag was still set, so a quick tap yields exactly one call.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * 长按持续相应响应的ImageButton
 *
 */
public class DKImageButton extends ImageButton {
	public final int ON_KEEPLONGPRESS_MSG = 0;
	
	/**
	 * True from touch-down until release or cancel; it is the only thing that keeps the message
	 * loop going.
	 */
	private boolean bKeepOnLongPress = false; 
	/**
	 * Interval in milliseconds between repeats once the first delayed message has fired.
	 */
	private long SEND_MSG_DELAYMILLIS = 100;
    private OnKeepLongPressListener mListener;
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ON_KEEPLONGPRESS_MSG) {
                if (mListener != null) {
                	mListener.onKeepLongPress();
                }
            }
            
            // Rescheduling happens after the callback, so holding 800 ms gives calls at about 500,
            // 600 and 700 ms plus the release call.
            if (bKeepOnLongPress) {
                mHandler.sendEmptyMessageDelayed(ON_KEEPLONGPRESS_MSG, SEND_MSG_DELAYMILLIS);
            }
        }
    };
	
	public DKImageButton(Context context) {
		super(context);
	}

	public DKImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DKImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnKeepLongPressListener(OnKeepLongPressListener listener) {
        mListener = listener;
    }

	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Without a listener or when disabled, the button behaves like a plain ImageButton and no
		// messages are queued.
		if (mListener == null || !isEnabled()) {
			return super.onTouchEvent(event);
		}
		
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            bKeepOnLongPress = true;
            if (mHandler != null) {
                // Clears any message left from an earlier press, so two loops never run at once.
                mHandler.removeMessages(ON_KEEPLONGPRESS_MSG);
                // the first repeat waits five times the normal interval
                mHandler.sendEmptyMessageDelayed(ON_KEEPLONGPRESS_MSG, SEND_MSG_DELAYMILLIS * 5);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_POINTER_UP
                || event.getAction() == MotionEvent.ACTION_POINTER_2_UP
                || event.getAction() == MotionEvent.ACTION_POINTER_3_UP) {
            if (mHandler != null) {
                mHandler.removeMessages(ON_KEEPLONGPRESS_MSG);
            }
            // Fires the final callback; cancel, by contrast, stops silently.
            if (bKeepOnLongPress) {
                bKeepOnLongPress = false;
                mListener.onKeepLongPress();
            }
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            bKeepOnLongPress = false;
            if (mHandler != null) {
                mHandler.removeMessages(ON_KEEPLONGPRESS_MSG);
            }
        }
        return super.onTouchEvent(event);
    }
	
	public interface OnKeepLongPressListener {
        public void onKeepLongPress();
    }
}
