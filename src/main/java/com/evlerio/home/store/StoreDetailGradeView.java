/*
 * Draws a five-star rating from a score string on a ten-point scale, with an optional score label
 * beside it.
 */
package com.evlerio.home.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evlerio.home.R;

import java.util.LinkedList;

public class StoreDetailGradeView extends LinearLayout {

    private LinkedList<View> mStarViewList = new LinkedList<>();

    public StoreDetailGradeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        int nId = R.layout.store__store_detail__grade_view;
        View gradeView = LayoutInflater.from(getContext()).inflate(nId, this, false);
        addView(gradeView);
        mStarViewList.add(findViewById(R.id.store__store_detail__star_icon_a));
        mStarViewList.add(findViewById(R.id.store__store_detail__star_icon_b));
        mStarViewList.add(findViewById(R.id.store__store_detail__star_icon_c));
        mStarViewList.add(findViewById(R.id.store__store_detail__star_icon_d));
        mStarViewList.add(findViewById(R.id.store__store_detail__star_icon_e));
    }

    public void setScore(String scoreString, boolean needLabelHint) {
        // reset
        for (View starView : mStarViewList) {
            // Every star starts empty, so stars lit by an earlier score do not remain.
            starView.setBackgroundResource(R.drawable.store__store_detail__star_icon_b);
        }

        float grade = 0.0f;
        try {
            // An unparsable score leaves grade at 0, which shows five empty stars.
            grade = Float.parseFloat(scoreString);
        } catch (Exception ignore) {
        }

        // Only the label is capped at "10"; grade itself keeps the larger value.
        if (grade > 10.0f) {
            scoreString = "10";
        }
        // Each two points make a full star, and an odd integer part adds a half star: 7.6 gives 3
        // full stars and a half star at index 3.
        int star = (int) (grade / 2.0f);
        int halfStar = ((int) grade) % 2;

        // The size check stops the loop at five stars when grade is above 10; 13, for example,
        // gives star 6.
        for (int index = 0; index < star && mStarViewList.size() >= (index + 1); index++) {
            View starView = mStarViewList.get(index);
            starView.setBackgroundResource(R.drawable.store__store_detail__star_icon_a);
        }

        // No half star is drawn once all five stars are full, which also keeps the index within
        // the list.
        if (halfStar == 1 && star < 5) {
            View starView = mStarViewList.get(star);
            starView.setBackgroundResource(R.drawable.store__store_detail__star_icon_c);
        }

        TextView labelHint = findViewById(R.id.store__store_detail__scroe_label);

        if (needLabelHint) {
            labelHint.setVisibility(VISIBLE);
            labelHint.setText(scoreString + "分");
        } else {
            labelHint.setVisibility(GONE);
        }

    }
}
