package com.evlerio.home.domain.reward;

import java.util.List;

/**
 * 任务奖励
 */
public interface IRewardLoader {

    /**
     * Callback pair used by every loader call. T is the payload type; a failure passes only a
     * message string, never the status code, so callers cannot tell error kinds apart.
     */
    interface IRewardResult<T> {
        /**
         * 成功后的回调
         *
         * @param object 返回的结果
         */
        void success(T object);

        /**
         * 失败时的回调
         *
         * @param msg 错误msg
         */
        void fail(String msg);
    }

    /**
     * 获取连续签到任务信息
     *
     * @param listener 回调接口，在回调中返回结果
     */
    void querySignInTasksInfo(IRewardResult<SignInTasks> listener);

    /**
     * 领取连续签到任务奖励
     *
     * @param taskIds 签到任务的ID
     * @param listener 回调接口，在回调中返回结果
     */
    void exchangeSignInTaskReward(List<String> taskIds, IRewardResult<Boolean> listener);

    /**
     * 获取读书时长任务信息
     *
     * @param listener 回调接口，在回调中返回结果
     */
    void queryWeaklyReadReward(IRewardResult<WeaklyReadReward> listener);

    /**
     * 领取阅读时长任务奖励
     *
     * @param taskIds 阅读时长任务的ID
     * @param listener 回调接口，在回调中返回结果
     */
    void exchangeReadingTaskReward(List<String> taskIds, IRewardResult<Boolean> listener);

    /**
     * 获取读书时长信息
     *
     * @param listener 回调接口，在回调中返回结果
     */
    void queryWeeklyReadTime(IRewardResult<Integer> listener);
}
