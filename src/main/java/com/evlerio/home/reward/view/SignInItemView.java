/*
 * Renders one day cell of the sign-in stair. setTitle writes the day label. setupView marks
 * AWARDED cells selected with empty state text, and marks other cells unselected with "+value"
 * text. Once setFinalFlag has been called, the state text is left untouched. Every branch leaves
 * the cell disabled.
 */
package com.evlerio.home.reward.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evlerio.home.R;
import com.evlerio.home.domain.reward.RewardState;
import com.evlerio.home.domain.reward.RewardTask;

public class SignInItemView extends LinearLayout {

    public SignInItemView(Context context) {
        super(context);
    }

    public SignInItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        TextView titleText = findViewById(R.id.reward__sign_in_item_title);
        titleText.setText(title);
    }

    public void setupView(RewardTask task) {
        // Selection alone tells apart awarded and unawarded cells, because both branches disable
        // the cell.
        if (task.getRewardState() == RewardState.AWARDED) { /**< 已领取 */
            setSelected(true);
            setEnabled(false);
            TextView stateView = findViewById(R.id.reward__sign_in_item_state_view);
            if (!mFinalFlag) {
                stateView.setText("");
            }
        } else {
            setSelected(false);
            setEnabled(false);
            TextView stateView = findViewById(R.id.reward__sign_in_item_state_view);
            if (!mFinalFlag) {
                // A task value of 5 shows "+5" here.
                stateView.setText("+" + task.getRewardTotalValue());
            }
            if (task.getRewardState() == RewardState.CLAIM_REWARD) {
                setEnabled(false);
            }
        }
    }

    public void setFinalFlag() {
        mFinalFlag = true;
    }

    /**
     * Set by RewardSignInStairView only for the seventh cell, so that cell keeps its own state
     * text.
     */
    private boolean mFinalFlag = false;
}
