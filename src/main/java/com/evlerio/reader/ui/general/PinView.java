/*
 * Lays out a text bubble with a pin image at its top-left corner. The text view is added first and
 * the pin second, so the pin draws on top. The text is offset by mTextVertex, 4dp by 7.5dp by
 * default, and measure and layout both add that offset, while the pin sits at the padding origin.
 * The measured size is the largest child extent plus padding, limited by the parent's spec.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.evlerio.readercore.R;

public class PinView extends FrameLayout {
    private DkTextView mTextView;
    private Point mTextVertex;
    private final ImageView mPinView;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);
        setAddStatesFromChildren(true);

        mTextView = new DkTextView(context);
        // Indexes 0 to 5 in the reads below follow the order of this array.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.textSize, android.R.attr.textColor, android.R.attr.ellipsize, android.R.attr.gravity, android.R.attr.text,
                android.R.attr.maxLines
        });
        // When no size is given, both calls fall back to 20 pixels.
        mTextView.setTextSize(a.getDimensionPixelSize(0, 20));
        mTextView.setTextPixelSize(a.getDimensionPixelSize(0, 20));
        mTextView.setTextColor(a.getColor(1, Color.BLACK));
        // Ellipsize values 1, 2 and 3 map to start, middle and end, and a missing value counts as
        // 2, giving MIDDLE; any other value leaves the text view's own setting.
        switch (a.getInt(2, 2)) {
            case 1:
                mTextView.setEllipsize(TruncateAt.START);
                break;
            case 2:
                mTextView.setEllipsize(TruncateAt.MIDDLE);
                break;
            case 3:
                mTextView.setEllipsize(TruncateAt.END);
                break;
        }
        mTextView.setGravity(a.getInteger(3, Gravity.LEFT));
        mTextView.setText(a.hasValue(4) ? a.getString(4) : "");
        mTextView.setMaxLines(a.hasValue(5) ? a.getInt(5, Integer.MAX_VALUE) : Integer.MAX_VALUE);
        mTextView.setBackgroundResource(R.drawable.general__shared__pin_view_bg);
        // Without a gravity attribute, FILL replaces the LEFT default applied above.
        if (!a.hasValue(3)) {
            mTextView.setGravity(Gravity.FILL);
        }
        a.recycle();
        mTextView.setLineGap(1.3f);
        mTextView.setPadding(ReaderUi.dip2px(context, 15), ReaderUi.dip2px(context, 15),
                ReaderUi.dip2px(context, 15), ReaderUi.dip2px(context, 15));
        // The bubble starts 4dp right of and 7.5dp below the pin's corner.
        mTextVertex = new Point(ReaderUi.dip2px(context, 4), ReaderUi.dip2px(context, 7.5f));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Margins mirror the vertex, so measureChildWithMargins subtracts the offset from the
        // width available to the text.
        layoutParams.leftMargin = mTextVertex.x;
        layoutParams.topMargin = mTextVertex.y;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mTextView.setLayoutParams(layoutParams);
        addView(mTextView);

        mPinView = new ImageView(context);
        mPinView.setScaleType(ScaleType.CENTER);
        mPinView.setImageResource(R.drawable.general__shared__pin);
        // Added after the text so it is drawn above the bubble's corner.
        addView(mPinView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Works like FrameLayout's measure, except that the text child's extent includes the vertex
     * offset. With text measured at 200x80, a vertex of (4,7) and a 20x20 pin, the content size is
     * 204x87 before padding is added.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

                final int childRight = child == mTextView ? child.getMeasuredWidth() + mTextVertex.x
                        : child.getMeasuredWidth();
                final int childBottom = child == mTextView ? child.getMeasuredHeight() + mTextVertex.y
                        : child.getMeasuredHeight();

                maxWidth = Math.max(maxWidth, childRight);
                maxHeight = Math.max(maxHeight, childBottom);
            }
        }

        // Account for padding too
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Check against minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        Drawable drawable = getForeground();
        if (drawable != null) {
            maxHeight = Math.max(maxHeight, drawable.getMinimumHeight());
            maxWidth = Math.max(maxWidth, drawable.getMinimumWidth());
        }

        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        final int parentTop = getPaddingTop();
        final int parentLeft = getPaddingLeft();

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            int childLeft = parentLeft;
            int childTop = parentTop;

            if (child == mTextView) {
                childLeft = parentLeft + mTextVertex.x;
                childTop = parentTop + mTextVertex.y;
            }
            if (child.getVisibility() != GONE) {
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }

        }
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setText(int textId) {
        mTextView.setText(getResources().getString(textId));
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setMaxLines(int maxLines) {
        mTextView.setMaxLines(maxLines);
    }

    public void setTextSize(int size) {
        mTextView.setTextSize(size);
    }

    public void setEllipsize(TruncateAt whence) {
        mTextView.setEllipsize(whence);
    }

    public void setPinResource(int resId) {
        mPinView.setImageResource(resId);
    }

    public void setPinVertex(Point point) {
        // The point is stored as given, not copied, and the new params keep the margins in step
        // with the offset used by onMeasure and onLayout.
        mTextVertex = point;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = mTextVertex.x;
        layoutParams.topMargin = mTextVertex.y;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mTextView.setLayoutParams(layoutParams);
    }

    public void setPinPadding(int left, int top, int right, int buttom) {
        // Sets the padding inside the text bubble, not around the pin.
        mTextView.setPadding(left, top, right, buttom);
    }

    public void setPinBackground(int drawableId) {
        mTextView.setBackgroundResource(drawableId);
    }
}
