/*
 * Implements IRewardLoader by running each RewardHttpService call inside an anonymous WebSession
 * that is opened at once. onSessionTry performs the blocking request and stores its WebQueryResult
 * in a field of the session, and onSessionSucceeded reads that field to notify the listener.
 * onSessionFailed gives the listener a fixed network-error text. A non-zero server status still
 * arrives in onSessionSucceeded, and every method except queryWeeklyReadTime then turns it into
 * listener.fail with the service's mStatusMessage.
 */
package com.evlerio.home.domain.reward;

import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import java.util.List;

public class RewardLoader implements IRewardLoader {

    @Override
    public void queryWeeklyReadTime(final IRewardResult<Integer> result) {
        // Read when the method is called, before open(), whereas the other methods read the
        // account inside onSessionTry.
        final LoginAccountInfo loginAccountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            // Written by onSessionTry and read by onSessionSucceeded, carrying the service result
            // between the two callbacks.
            WebQueryResult<Integer> webResult;

            @Override
            protected void onSessionTry() throws Exception {
                RewardHttpService service = new RewardHttpService(this, loginAccountInfo);
                webResult = service.queryWeeklyReadTime();
            }

            @Override
            protected void onSessionSucceeded() {
                if (result != null) {
                    // Passes mValue without checking mStatusCode, so a server error reaches
                    // success as -1 rather than going to fail.
                    result.success(webResult.mValue);
                }
            }

            @Override
            protected void onSessionFailed() {
                if (result != null) {
                    result.fail("网络错误");
                }
            }
        }.open();
    }

    /**
     * 获取连续签到任务信息
     *
     * @param listener 回调接口，在回调中返回结果
     */
    @Override
    public void querySignInTasksInfo(final IRewardResult<SignInTasks> listener) {
        new WebSession() {
            WebQueryResult<SignInTasks> webResult;

            @Override
            protected void onSessionTry() throws Exception {
                LoginAccountInfo loginAccountInfo = AccountManager.get().getAccountInfo();
                RewardHttpService service = new RewardHttpService(this, loginAccountInfo);
                webResult = service.querySignInTasksInfo();
            }

            @Override
            protected void onSessionSucceeded() {
                // The listener must be non-null here, as it is used without a check. A non-zero
                // status forwards mStatusMessage, which querySignInTasksInfo does not set.
                if (webResult.mStatusCode == 0) {
                    listener.success(webResult.mValue);
                } else {
                    listener.fail(webResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                if (listener != null) {
                    listener.fail("网络错误");
                }
            }
        }.open();
    }

    /**
     * 获取读书时长任务信息
     *
     * @param listener 回调接口，在回调中返回结果
     */
    @Override
    public void queryWeaklyReadReward(final IRewardResult<WeaklyReadReward> listener) {
        new WebSession() {
            WebQueryResult<WeaklyReadReward> webResult;

            @Override
            protected void onSessionTry() throws Exception {
                LoginAccountInfo loginAccountInfo = AccountManager.get().getAccountInfo();
                RewardHttpService service = new RewardHttpService(this, loginAccountInfo);
                webResult = service.queryReadTasksInfo();
            }

            @Override
            protected void onSessionSucceeded() {
                // Status 0 delivers the parsed reading tasks; any other status delivers the
                // failure message set by queryReadTasksInfo.
                if (listener != null && webResult.mStatusCode == 0) {
                    listener.success(webResult.mValue);
                } else if (listener != null) {
                    listener.fail(webResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                if (listener != null) {
                    listener.fail("网络错误");
                }
            }
        }.open();
    }

    /**
     * 领取阅读时长任务奖励
     *
     * @param listener 回调接口
     */
    @Override
    public void exchangeReadingTaskReward(final List<String> taskIds, final IRewardResult<Boolean> listener) {
        new WebSession() {
            WebQueryResult<Boolean> webResult;

            @Override
            protected void onSessionTry() throws Exception {
                LoginAccountInfo loginAccountInfo = AccountManager.get().getAccountInfo();
                RewardHttpService service = new RewardHttpService(this, loginAccountInfo);
                // The reading task id comes from RewardHttpConfig, and taskIds become the
                // comma-joined stair_id value; an empty list sends no stair_id.
                webResult = service.receiveReward(RewardHttpConfig.readTaskId(), taskIds);
            }

            @Override
            protected void onSessionSucceeded() {
                if (listener == null) {
                    return;
                }
                if (webResult.mStatusCode == 0) {
                    // Reports the literal true rather than webResult.mValue; both are true
                    // whenever the status is 0.
                    listener.success(true);
                } else {
                    listener.fail(webResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                if (listener != null) {
                    listener.fail("网路错误");
                }
            }
        }.open();
    }

    /**
     * 领取连续签到任务奖励
     *
     * @param taskIds 签到任务的ID
     * @param listener 回调接口
     */
    @Override
    public void exchangeSignInTaskReward(final List<String> taskIds, final IRewardResult<Boolean> listener) {
        new WebSession() {
            WebQueryResult<Boolean> webResult;

            @Override
            protected void onSessionTry() throws Exception {
                LoginAccountInfo loginAccountInfo = AccountManager.get().getAccountInfo();
                RewardHttpService service = new RewardHttpService(this, loginAccountInfo);
                // Same flow as exchangeReadingTaskReward, differing only in using the sign-in task
                // id.
                webResult = service.receiveReward(RewardHttpConfig.signInTaskId(), taskIds);
            }

            @Override
            protected void onSessionSucceeded() {
                if (listener == null) {
                    return;
                }
                if (webResult.mStatusCode == 0) {
                    listener.success(true);
                } else {
                    listener.fail(webResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                if (listener != null) {
                    listener.fail("网路错误");
                }
            }
        }.open();
    }
}
