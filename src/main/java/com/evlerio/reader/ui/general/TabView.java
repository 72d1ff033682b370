/*
 * A selectable linear layout used as a tab. It gets the default tab drawable unless its attributes
 * already supply a background, and its selection animation is turned off.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.evlerio.core.ui.LinearSelectableView;
import com.evlerio.readercore.R;

public class TabView extends LinearSelectableView {
	
	public TabView(final Context context) {
		this(context, null);
	}

	public TabView(final Context context, final AttributeSet attrs) {

		super(context, attrs);
		
		final TypedArray ta = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.background });
		// Index 0 is android.R.attr.background, the only attribute requested.
		if (!ta.hasValue(0)) {
			setBackgroundResource(R.drawable.general__shared__tab_default);
		}
		ta.recycle();
		
		setSelectAnimateEnable(false);
	}
}
