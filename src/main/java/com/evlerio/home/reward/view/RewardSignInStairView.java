/*
 * Holds up to seven SignInItemView children. loadView collects them once, after the first layout,
 * in day order, titles them and marks the seventh as final. setupView pairs task i with item i,
 * tags and renders that item, and tags the shared sign-in button with the last claimable task; the
 * button is enabled only if such a task exists. RewardSignInViewModel reads that tag when the
 * button is clicked. Only the attribute constructor schedules loadView, so a view created with
 * just a Context updates the button but no items.
 */
package com.evlerio.home.reward.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.R;
import com.evlerio.home.domain.reward.RewardState;
import com.evlerio.home.domain.reward.RewardTask;
import com.evlerio.home.domain.reward.SignInTasks;

import java.util.LinkedList;
import java.util.List;

public class RewardSignInStairView extends LinearLayout {

    public RewardSignInStairView(Context context) {
        super(context);

    }

    public RewardSignInStairView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Deferred so the child item views exist when loadView looks them up by ID.
        UiUtils.runAfterLayout(this, new Runnable() {
            @Override
            public void run() {
                loadView();
            }
        });
    }

    @SuppressLint("NewApi")
    public void setupView(SignInTasks tasks) {

        // A null or empty task list returns early, leaving the items, the button's tag and its
        // enabled state as they were.
        if (tasks == null || tasks.tasks.size() == 0) {
            return;
        }
        RewardTask nextTask = null;
        boolean hasDueTask = false;

        for (int index = 0; index < tasks.tasks.size(); index++) {
            RewardTask task = tasks.tasks.get(index);
            // Extra tasks beyond the collected items are not drawn but still count when choosing
            // the button's task; with fewer tasks, trailing items keep their old state.
            if (signInItemViews.size() > index) {
                SignInItemView itemView = signInItemViews.get(index);
                itemView.setTag(task);
                itemView.setupView(task);
            }
            // The last CLAIM_REWARD task wins. Example: states AWARDED, CLAIM_REWARD, CLAIM_REWARD
            // tag the button with the third task.
            if (task.getRewardState() == RewardState.CLAIM_REWARD) {
                nextTask = task;
                hasDueTask = true;
            }
        }
        //2.设置签到按钮
        TextView signInButton = findViewById(R.id.reward__sign_in_button);
        // The tag stays null when nothing is claimable, and the click handler treats null as
        // nothing to claim.
        signInButton.setTag(nextTask);
        signInButton.setEnabled(hasDueTask);
        if (!hasDueTask) {
            signInButton.setBackground(getContext().getDrawable(R.drawable.shelf__reward__sign_in_selected_bg));
            signInButton.setTextColor(getContext().getColor(R.color.home_general__grey__c4));
        } else {
            signInButton.setBackground(getContext().getDrawable(R.drawable.shelf__reward__sign_in_bg));
            signInButton.setTextColor(getContext().getColor(R.color.home_general__grey__c16));
        }
    }

    /**
     * A missing ID is skipped, so later items shift down one place. If the view for day two is
     * absent, task index 1 is drawn in the day-three view.
     */
    private void loadView() {
        SignInItemView itemOne = (SignInItemView) findViewById(R.id.reward__sign_in_time_view_1);
        if (itemOne != null) {
            itemOne.setTitle(getContext().getString(R.string.home_reward__sign_in_one_day));
            signInItemViews.add(itemOne);
        }
        SignInItemView itemTwo = findViewById(R.id.reward__sign_in_time_view_2);
        if (itemTwo != null) {
            itemTwo.setTitle(getContext().getString(R.string.home_reward__sign_in_two_day));
            signInItemViews.add(itemTwo);
        }
        SignInItemView itemThree = findViewById(R.id.reward__sign_in_time_view_3);
        if (itemThree != null) {
            itemThree.setTitle(getContext().getString(R.string.home_reward__sign_in_three_day));
            signInItemViews.add(itemThree);
        }
        SignInItemView itemFour = findViewById(R.id.reward__sign_in_time_view_4);
        if (itemFour != null) {
            itemFour.setTitle(getContext().getString(R.string.home_reward__sign_in_four_day));
            signInItemViews.add(itemFour);
        }
        SignInItemView itemFive = findViewById(R.id.reward__sign_in_time_view_5);
        if (itemFive != null) {
            itemFive.setTitle(getContext().getString(R.string.home_reward__sign_in_five_day));
            signInItemViews.add(itemFive);
        }
        SignInItemView itemSix = findViewById(R.id.reward__sign_in_time_view_6);
        if (itemSix != null) {
            itemSix.setTitle(getContext().getString(R.string.home_reward__sign_in_six_day));
            signInItemViews.add(itemSix);
        }
        SignInItemView itemSeven = findViewById(R.id.reward__sign_in_time_view_7);
        if (itemSeven != null) {
            itemSeven.setTitle(getContext().getString(R.string.home_reward__sign_in_seven_day));
            // The seventh cell gets its own state background and the final flag, which stops
            // SignInItemView.setupView from overwriting its state text.
            TextView textView = itemSeven.findViewById(R.id.reward__sign_in_item_state_view);
            textView.setBackground(getContext().getDrawable(R.drawable.reward__sign_in_item_final_bg));
            itemSeven.setFinalFlag();
            signInItemViews.add(itemSeven);
        }

    }

    /**
     * Indices in this list are the task indices that setupView pairs with each item.
     */
    private List<SignInItemView> signInItemViews = new LinkedList<>();
}
