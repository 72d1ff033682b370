/*
 * Five-star rating control. It inflates a layout holding five star views and keeps them in
 * left-to-right order. setGrade stores the grade and paints the first grade stars with one
 * drawable and the rest with another. Each touch maps its x position to a grade from 1 to 5 and
 * paints the stars through setGrade.
 */
package com.evlerio.home.grade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evlerio.home.R;

import java.util.LinkedList;

public class GradeStarView extends LinearLayout {

    private View mContentView;

    private LinkedList<View> mStarView = new LinkedList<View>();

    private int mGradeNum = 0;

    public GradeStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContentView = LayoutInflater.from(getContext()).inflate(R.layout.grade__stars__view, this, false);
        addView(mContentView);
        mStarView.add(findViewById(R.id.store__store_detail__star_icon_a));
        mStarView.add(findViewById(R.id.store__store_detail__star_icon_b));
        mStarView.add(findViewById(R.id.store__store_detail__star_icon_c));
        mStarView.add(findViewById(R.id.store__store_detail__star_icon_d));
        mStarView.add(findViewById(R.id.store__store_detail__star_icon_e));
    }

    /**
     * The grade is stored as given, with no range check. A value of 0 or below lights no star, and
     * anything above 5 lights all five. For example, grade 3 gives indexes 0 to 2 the filled
     * drawable.
     */
    public void setGrade(int grade) {
        mGradeNum = grade;
        for (int i = 0; i < mStarView.size(); i++) {
            View view = mStarView.get(i);
            if (i <= mGradeNum - 1) {
                view.setBackgroundResource(R.drawable.store__store_detail__star_icon_a);
            } else {
                view.setBackgroundResource(R.drawable.store__store_detail__star_icon_b);
            }
        }
    }

    public int getGradeNum() {
        return mGradeNum;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps the touch x to the star under it. On a 500 px wide view, x=0 to 99 gives 1, x=350
        // (the middle of the 4th star) gives 4, and x=500 gives 6, which is capped to 5.
        int num = (int) (5 * event.getX() / getWidth()) + 1;
        num = Math.min(5, num);
        setGrade(num);
        // This runs for every touch action, including down, move and up, so dragging keeps
        // updating the grade. The parent's result is returned unchanged.
        return super.onTouchEvent(event);
    }
}
