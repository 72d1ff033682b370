/*
 * A Toast whose content is the inflated general__dktoast_view layout, with text written to its
 * inner TextView instead of the standard toast text. Placement is fixed once in the constructor
 * from the screen height and a gravity code. The static makeText overloads mirror Toast's,
 * resolving resource ids through the context before building.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.common.EInkUtils;
import com.evlerio.core.ui.BoxView;
import com.evlerio.readerbase.R;

public class DkToast extends Toast {
	private final Context mContext;
	private final TextView mTextView;
    public static final int CENTER = 0;
    public static final int BOTTOM = 1;

    public DkToast(Context context) {
    	this(context, CENTER);
    }
    
	/**
	 * A gravity of 0 (CENTER) shifts the toast a sixth of the screen height below center, and any
	 * other value, not only BOTTOM, shifts it a third. For a height of 1920 that is 960 - 640 =
	 * 320 px versus 640 px.
	 */
	public DkToast(Context context, int gravity) {
		super(context);
		mContext = context;
		
		BoxView view;
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = (BoxView) inflate.inflate(
				R.layout.general__dktoast_view, null);
		mTextView = (TextView) view.findViewById(R.id.general__dktoast_view__textview);

		setView(view);
		
		int height = getScreenHeight(context);
		// When is202Devices() is true no gravity is set, so the toast keeps Toast's default
		// placement.
		if (!EInkUtils.is202Devices()) {
			setGravity(Gravity.CENTER, 0, gravity == 0 ? (height / 2 - height / 3)
					: (height / 3));
		}
	}

    @Override
    public void setText(CharSequence text) {
        mTextView.setText(text);
    }
    
	public void setText(int text) {
		setText(mContext.getString(text));
	}
	
	/**
	 * This overload and the int one below use the CENTER constructor.
	 */
	public static Toast makeText(Context context, CharSequence text, int duration) {
		DkToast result = new DkToast(context);
		result.setText(text);
        result.setDuration(duration);
        return result;
	}
	
	public static Toast makeText(Context context, int text, int duration) {
		return makeText(context, context.getString(text), duration);
	}

    public static Toast makeText(Context context, CharSequence text, int duration, int gravity) {
        DkToast result = new DkToast(context, gravity);
        result.setText(text);
        result.setDuration(duration);
        return result;
    }

    public static Toast makeText(Context context, int text, int duration, int gravity) {
        return makeText(context, context.getString(text), duration, gravity);
    }
	
	private int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}
}
