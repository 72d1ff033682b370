/*
 * Gson-bound stair of a reward task, held in the "stairs" arrays of SignInTasks and
 * WeaklyReadReward. It sums the values of its rewards and maps the numeric button_status onto a
 * RewardState.
 */
package com.evlerio.home.domain.reward;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RewardTask {
    @SerializedName("stair_id")
    public String taskId = "";
    /**
     * Keeps its default 0, mapped to UNKNOWN, when the reply has no button_status.
     */
    @SerializedName("button_status")
    int status = 0;
    @SerializedName("rewards")
    List<RewardInfo> rewards;

    /**
     *
     * @return 返回奖励总值
     */
    public int getRewardTotalValue() {
        // A reply without rewards yields 0; for example, rewards with values 10 and 5 give 15.
        if (rewards == null) {
            return 0;
        }
        int totalValue = 0;
        for (RewardInfo info : rewards) {
            totalValue += info.value;
        }
        return totalValue;
    }

    /**
     * 根据返回的状态码映射对应的七个状态
     *
     * @return 映射的奖励任务类型
     */
    public RewardState getRewardState() {
        RewardState state = RewardState.UNKNOWN;
        // Codes 0 to 6 map in order onto the enum constants. Any other code, such as 9, falls to
        // default and stays UNKNOWN.
        switch (status) {
            case 0:
                state = RewardState.UNKNOWN;
                break;
            case 1:
                state = RewardState.GO_TO_DO;
                break;
            case 2:
                state = RewardState.PROGRESS;
                break;
            case 3:
                state = RewardState.CLAIM_REWARD;
                break;
            case 4:
                state = RewardState.AWARDED;
                break;
            case 5:
                state = RewardState.WAITEING;
                break;
            case 6:
                state = RewardState.CLOSING;
                break;
            default:break;
        }
        return state;
    }

}
