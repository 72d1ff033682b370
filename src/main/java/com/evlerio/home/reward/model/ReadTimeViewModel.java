/*
 * Drives the weekly reading panel. reloadModel sends two independent queries: one for seconds
 * read, which RewardReadTimeInfoView shows as hours and minutes (0 on failure), and one for the
 * reward task list, which is cached and rendered. The claim button collects every task in
 * CLAIM_REWARD state, shows itself disabled, and asks the loader to exchange those tasks. On
 * success it reloads both queries and shows the summed value in a toast; on failure it restores
 * the button and shows an error toast. Clicks do nothing until the first task query has succeeded.
 */
package com.evlerio.home.reward.model;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.home.R;
import com.evlerio.home.domain.reward.IRewardLoader;
import com.evlerio.home.domain.reward.RewardState;
import com.evlerio.home.domain.reward.RewardTask;
import com.evlerio.home.domain.reward.WeaklyReadReward;
import com.evlerio.home.reward.view.RewardReadTimeInfoView;
import com.evlerio.reader.ui.general.DkToast;

import java.util.LinkedList;

public class ReadTimeViewModel {

    private IRewardLoader mLoader;
    private RewardReadTimeInfoView mReadTimeInfoView;
    /**
     * Holds the last successfully loaded task list. It is null until the first success, and a
     * later failed query leaves the older list in place.
     */
    private WeaklyReadReward mWeaklyReadReward;

    public ReadTimeViewModel(RewardReadTimeInfoView readTimeInfoView, IRewardLoader loader) {
        mLoader = loader;
        mReadTimeInfoView = readTimeInfoView;
        TextView rewardButton = mReadTimeInfoView.findViewById(R.id.reward__read_time_reward_buttom);
        rewardButton.setOnClickListener(
                new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        // Without a loaded task list there is nothing to claim, so the click is
                        // ignored.
                        if (mWeaklyReadReward == null) {
                            return;
                        }
                        // Collects the IDs and values of claimable tasks. Example: tasks AWARDED
                        // 10, CLAIM_REWARD 20 and CLAIM_REWARD 30 give the last two IDs and
                        // totalValue 50.
                        LinkedList<String> taskIdList = new LinkedList<String>();
                        int totalValue = 0;
                        for (RewardTask task : mWeaklyReadReward.tasks) {
                            if (task.getRewardState() == RewardState.CLAIM_REWARD) {
                                taskIdList.add(task.taskId);
                                totalValue = totalValue + task.getRewardTotalValue();
                            }
                        }
                        // The button is disabled and given the disabled look before the request
                        // starts, so it cannot send a second exchange while one is pending.
                        v.setEnabled(false);
                        rewardButton.setBackground(readTimeInfoView.getContext().getDrawable(R.drawable.shelf__reward__sign_in_selected_bg));
                        rewardButton.setTextColor(readTimeInfoView.getContext().getColor(R.color.home_general__grey__c4));
                        // A final copy is needed because totalValue is reassigned in the loop and
                        // the callback must capture a fixed value.
                        final int finalTotalValue = totalValue;
                        //2.执行领取
                         mLoader.exchangeReadingTaskReward(taskIdList, new IRewardLoader.IRewardResult<Boolean>() {
                            // The button is not re-enabled here. The reload calls
                            // setupRewardTaskInfo, which sets the enabled state and look from the
                            // fresh task states.
                            @Override
                            public void success(Boolean aBoolean) {
                                //2.1领取成功后,刷新数据
                                reloadModel();
                                //2.2提示领取成功
                                DkToast.makeText(mReadTimeInfoView.getContext(),
                                        "兑换成功！获得书豆 + " + finalTotalValue,
                                        Toast.LENGTH_LONG).show();
                            }

                            @SuppressLint("NewApi")
                            @Override
                            public void fail(String msg) {
                                // On failure the enabled state and look are restored by hand,
                                // matching what RewardReadTimeInfoView uses when a reward is
                                // claimable.
                                v.setEnabled(true);
                                rewardButton.setBackground(readTimeInfoView.getContext().getDrawable(R.drawable.shelf__reward__sign_in_bg));
                                rewardButton.setTextColor(readTimeInfoView.getContext().getColor(R.color.home_general__grey__c16));
                                DkToast.makeText(mReadTimeInfoView.getContext(),
                                        "领取失败，请尝试重新登陆",Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                }
        );
    }

    /**
     * The two queries run independently and no order between their callbacks is assumed; each one
     * updates only its own part of the view.
     */
    public void reloadModel() {
        IRewardLoader.IRewardResult<Integer> secondResult = new IRewardLoader.IRewardResult<Integer>() {
            @Override
            public void success(Integer integer) {
                mReadTimeInfoView.setupReadSecond(integer);
            }

            @Override
            public void fail(String msg) {
                // A failed time query shows 0 hours 0 minutes instead of keeping the old figures.
                mReadTimeInfoView.setupReadSecond(0);
            }
        };
        mLoader.queryWeeklyReadTime(secondResult);
        IRewardLoader.IRewardResult<WeaklyReadReward> rewardResult = new IRewardLoader.IRewardResult<WeaklyReadReward>() {
            @Override
            public void success(WeaklyReadReward weaklyReadReward) {
                // The list is cached before rendering, so a click acts on the same tasks that are
                // shown.
                mWeaklyReadReward = weaklyReadReward;
                mReadTimeInfoView.setupRewardTaskInfo(weaklyReadReward);
            }

            @Override
            public void fail(String msg) {
                // On failure both the cached list and the panel keep their previous contents.
                DkToast.makeText(mReadTimeInfoView.getContext(),
                        "获取任务信息失败",Toast.LENGTH_LONG).show();
            }
        };
        mLoader.queryWeaklyReadReward(rewardResult);
    }


}
