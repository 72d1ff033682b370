/*
 * Draws a speech-bubble text box with a pin image at its corner: a padded, backgrounded TextView
 * sits offset from the content origin by a vertex point, and an ImageView pin sits at the origin
 * itself. The constructor reads standard text attributes into the bubble and adds the bubble
 * first, then the pin. onMeasure and onLayout both use the vertex offset, so the bubble is
 * measured and placed shifted while the pin is not. The setters forward to the bubble or the pin;
 * setPinVertex replaces the shared offset.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.readercore.R;

public class EinkPinView extends FrameLayout {
	
	private TextView mTextView;
	/**
	 * Offset of the bubble's top-left corner from the content origin. onMeasure and onLayout read
	 * it on every pass, and setPinVertex swaps it.
	 */
	private Point mTextVertex;
	private final ImageView mPinView;

	public EinkPinView(Context context) {
		this(context, null);
	}
	
	public EinkPinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0);
		setAddStatesFromChildren(true);
		mTextView = new TextView(context);
       
		// The indices 0 to 5 used below follow the order of this array, so the array and every
		// lookup must change together.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
				android.R.attr.textSize, android.R.attr.textColor, android.R.attr.ellipsize,
				android.R.attr.gravity, android.R.attr.text, android.R.attr.maxLines });
		// The attribute is read in pixels; a missing one keeps 20sp.
		if (a.hasValue(0)) {
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 20));
		} else {
			mTextView.setTextSize(20);
		}
		mTextView.setTextColor(a.getColor(1, 0xff000000));
		
		// With no attribute the default is 2 (middle). Only 1, 2 and 3 map to a TruncateAt value;
		// any other value leaves the TextView's own ellipsize setting alone.
		int ellipsize = a.getInt(2, 2);
		switch (ellipsize) {
        case 1:
        	mTextView.setEllipsize(TextUtils.TruncateAt.START); 
            break;
        case 2:
        	mTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE); 
            break;
        case 3:
        	mTextView.setEllipsize(TextUtils.TruncateAt.END); 
            break;
        }
		
		// This gravity holds only when the attribute is present; the check further down replaces
		// the LEFT fallback with FILL.
		mTextView.setGravity(a.getInteger(3, Gravity.LEFT));
		
		mTextView.setText(a.hasValue(4) ? a.getString(4) : "");
		
		// With no attribute the line count is unbounded.
		mTextView.setMaxLines(a.hasValue(5) ? 
				a.getInt(5, Integer.MAX_VALUE) : Integer.MAX_VALUE);
		
		mTextView.setBackgroundResource(R.drawable.general__shared__pin_view_bg);
		if (!a.hasValue(3)) {
			mTextView.setGravity(Gravity.FILL);
		}
		a.recycle();
		// The bubble gets 15dp of inner padding on every side, set after its background so that
		// this padding is the one kept.
		mTextView.setPadding(
			ReaderUi.dip2px(context, 15), 
			ReaderUi.dip2px(context, 15), 
			ReaderUi.dip2px(context, 15), 
			ReaderUi.dip2px(context, 15));
		
		// The default vertex is 4dp right and 7.5dp down from the origin, which leaves the pin's
		// corner visible outside the bubble.
		mTextVertex = new Point(
			ReaderUi.dip2px(context, 4), 
			ReaderUi.dip2px(context, 7.5f));
		
		FrameLayout.LayoutParams textLp = 
                new FrameLayout.LayoutParams(
                		FrameLayout.LayoutParams.FILL_PARENT, 
                		FrameLayout.LayoutParams.WRAP_CONTENT);
		// The margins equal the vertex, so measureChildWithMargins takes them out of the width and
		// height the bubble is offered.
		textLp.leftMargin = mTextVertex.x;
		textLp.topMargin = mTextVertex.y;
		textLp.gravity = Gravity.LEFT|Gravity.TOP;
		mTextView.setLayoutParams(textLp);
		addView(mTextView);
		
		mPinView = new ImageView(context);
		mPinView.setScaleType(ImageView.ScaleType.CENTER);
		mPinView.setImageResource(R.drawable.general__shared__pin);
		FrameLayout.LayoutParams pinLp = 
                new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.WRAP_CONTENT, 
        		FrameLayout.LayoutParams.WRAP_CONTENT);
		// The pin is added after the bubble, so FrameLayout draws it on top.
		addView(mPinView, pinLp);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Finds the largest child extent. For the bubble, the vertex is added back, so a 200x80
        // bubble with a (8,15) vertex counts as 208x95 and wins over a 30x40 pin. Padding, the
        // minimum size and the foreground's minimum size are applied next.
        int maxWidth = 0;
        int maxHeight = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                if (child == mTextView) {
        			width += mTextVertex.x;
        			height += mTextVertex.y;
        		}

                maxWidth = Math.max(maxWidth, width);
                maxHeight = Math.max(maxHeight, height);
            }
        }

        // Account for padding too
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        Drawable drawable = getForeground();
        if (drawable != null) {
            maxHeight = Math.max(maxHeight, drawable.getMinimumHeight());
            maxWidth = Math.max(maxWidth, drawable.getMinimumWidth());
        }

        // resolveSize keeps the wanted size within what the parent's measure specs allow.
        setMeasuredDimension(
            resolveSize(maxWidth,  widthMeasureSpec), 
            resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The l, t, r and b arguments are not used. Each child is placed relative to this view's
		// padding, and GONE children are skipped.
		final int count = getChildCount();

        final int parentTop = getPaddingTop();
        final int parentLeft = getPaddingLeft();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            
            final int childLeft;
            final int childTop;
            
            // Only the bubble is shifted by the vertex; the pin's top-left always lands on the
            // padding origin.
            childLeft = child == mTextView ? mTextVertex.x + parentLeft : parentLeft;
            childTop = child == mTextView ? mTextVertex.y + parentTop : parentTop;
            if (child.getVisibility() != GONE) {
                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();
                
                child.layout(childLeft, childTop, childLeft + width, childTop + height);
            }
        }
	}
	
	public void setText(String text) {
		mTextView.setText(text);
	}
	
	public void setText(int resid) {
		mTextView.setText(getResources().getString(resid));
	}
	
	public void setTextColor(int color) {
		mTextView.setTextColor(color);
	}
	
	public void setMaxLines(int maxlines) {
		mTextView.setMaxLines(maxlines);
	}
	
	/**
	 * The single-argument TextView overload reads the value in scaled pixels.
	 */
	public void setTextSize(int textSize) {
		mTextView.setTextSize(textSize);
	}
	
	public void setEllipsize(TextUtils.TruncateAt ellipsize) {
		mTextView.setEllipsize(ellipsize);
	}
	
	public  void setPinResource(int resid) {
		mPinView.setImageResource(resid);
	}
	
	/**
	 * Keeps the new point for the next measure and layout, and rebuilds the bubble's margins so
	 * that the width it is measured against matches the new offset.
	 */
	public void setPinVertex(Point vertex) {
		mTextVertex = vertex;
		FrameLayout.LayoutParams textLp = 
                new FrameLayout.LayoutParams(
                		FrameLayout.LayoutParams.FILL_PARENT, 
                		FrameLayout.LayoutParams.WRAP_CONTENT);
		textLp.leftMargin = mTextVertex.x;
		textLp.topMargin = mTextVertex.y;
		textLp.gravity = Gravity.LEFT|Gravity.TOP;
		mTextView.setLayoutParams(textLp);
	}
	
	/**
	 * Sets the inner padding of the bubble text, not of the pin image.
	 */
	public void setPinPadding(int left, int top, int right, int bottom) {
		mTextView.setPadding(left, top, right, bottom);
	}
	
	/**
	 * Replaces the bubble's background; the padding it had before is not restored here.
	 */
	public void setPinBackground(int resid) {
		mTextView.setBackgroundResource(resid);
	}
}
