/*
 * Renders the weekly reading panel from data pushed by ReadTimeViewModel. setupRewardTaskInfo sums
 * task values into an expected-exchange total and an already-awarded total, and sets the claim
 * button's enabled state and look. setupReadSecond splits a count of seconds into whole hours and
 * remaining minutes. Child views are looked up by ID on each call, so the layout must already be
 * inflated.
 */
package com.evlerio.home.reward.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.evlerio.home.R;
import com.evlerio.home.domain.reward.RewardState;
import com.evlerio.home.domain.reward.RewardTask;
import com.evlerio.home.domain.reward.WeaklyReadReward;

public class RewardReadTimeInfoView extends LinearLayout {

    public RewardReadTimeInfoView(Context context) {
        super(context);
    }

    public RewardReadTimeInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Marked for API level M because Context.getColor(int), used below, needs it.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void setupRewardTaskInfo(WeaklyReadReward rewardTasks) {
        TextView coinLabel = findViewById(R.id.reward__read_time_coin_label);
        TextView rewardButton = findViewById(R.id.reward__read_time_reward_buttom);
        TextView exchangeLabel = findViewById(R.id.reward__expect_exchange_label);

        // Only AWARDED and CLAIM_REWARD tasks count; other states are ignored. Example: AWARDED
        // 10, CLAIM_REWARD 20, CLAIM_REWARD 30 and one other task of 5 give totalValue 60,
        // awardedValue 10 and hasReward true.
        int totalValue = 0;
        int awardedValue = 0;
        boolean hasReward = false;
        for (RewardTask task : rewardTasks.tasks) {
            if (task.getRewardState() == RewardState.AWARDED) {
                awardedValue += task.getRewardTotalValue();
                totalValue += task.getRewardTotalValue();
            }
            if (task.getRewardState() == RewardState.CLAIM_REWARD) {
                //计算预计兑换的豆豆数量
                totalValue += task.getRewardTotalValue();
                hasReward = true;
            }

        }


        // The expected figure includes both awarded and claimable values, not only what the next
        // claim would add.
        exchangeLabel.setText(String.valueOf(
                totalValue
        ));

        //2.设置已兑换豆豆
        coinLabel.setText(getContext().getString(R.string.home_reward__reward_read_icon, awardedValue));

        //3.设置兑换按钮状态
        rewardButton.setEnabled(hasReward);
        // The same two looks are applied by ReadTimeViewModel around a claim, so the button's
        // appearance stays consistent with its enabled state.
        if (!hasReward) {
            rewardButton.setBackground(getContext().getDrawable(R.drawable.shelf__reward__sign_in_selected_bg));
            rewardButton.setTextColor(getContext().getColor(R.color.home_general__grey__c4));
        } else {
            rewardButton.setBackground(getContext().getDrawable(R.drawable.shelf__reward__sign_in_bg));
            rewardButton.setTextColor(getContext().getColor(R.color.home_general__grey__c16));
        }
    }

    public void setupReadSecond(Integer second) {
        //1.获取控件
        TextView hourView = findViewById(R.id.reward__read_time_hour_number);
        TextView minView = findViewById(R.id.reward__read_time_minute_number);

        //2.将秒换算为小时和分钟并显示
        Integer minutes = second / 60;
        // Integer division truncates and leftover seconds are dropped. Example: 7384 seconds gives
        // 123 minutes, then 2 hours and 3 minutes.
        Integer hours = minutes / 60;
        Integer minutesNum = minutes % 60;
        hourView.setText(hours.toString());
        minView.setText(minutesNum.toString());
    }
}
