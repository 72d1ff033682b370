/*
 * Measures its first two children side by side so the second keeps its full measured width and the
 * first gets only the width left over. The layout takes the whole width it is offered and the
 * height of the taller child.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RightAlignedLinearLayout extends LinearLayout {

    public RightAlignedLinearLayout(Context context) {
        super(context);
    }

    public RightAlignedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor sets the orientation explicitly; the one-argument one keeps
        // LinearLayout's default.
        this.setOrientation(HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Expects at least two children; getChildAt returns null for a missing index.
        View leftChild = this.getChildAt(0);
        View rightChild = this.getChildAt(1);

        // The right child is measured first so that its width plus margins can be passed as used
        // width when the left child is measured, shrinking the left child to the rest.
        measureChildWithMargins(rightChild, widthMeasureSpec, 0, heightMeasureSpec, 0);
        LayoutParams rightParams = (LayoutParams) rightChild.getLayoutParams();
        measureChildWithMargins(leftChild,
                widthMeasureSpec,
                rightParams.leftMargin + rightChild.getMeasuredWidth() + rightParams.rightMargin,
                heightMeasureSpec, 0);

        int height = rightChild.getMeasuredHeight() > leftChild.getMeasuredHeight() ? rightChild.getMeasuredHeight() : leftChild.getMeasuredHeight();
        // The width is the spec size whatever the mode, so the layout fills all the width offered.
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }
}
