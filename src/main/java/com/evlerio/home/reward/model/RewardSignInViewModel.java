/*
 * Drives the sign-in stair. doReloadModel shows a loading dialog, queries the sign-in tasks and
 * passes them to RewardSignInStairView, which tags the sign-in button with the claimable task. A
 * button click reads that tag, shows the button disabled and exchanges that single task ID. On
 * success it reloads and shows the task's value in a toast; on failure it restores the button and
 * shows an error toast. The shared loading dialog also stops reloads from overlapping.
 */
package com.evlerio.home.reward.model;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.home.domain.reward.IRewardLoader;
import com.evlerio.home.domain.reward.RewardTask;
import com.evlerio.home.domain.reward.SignInTasks;
import com.evlerio.home.reward.view.RewardSignInStairView;
import com.evlerio.reader.ui.general.DkToast;

import java.util.LinkedList;
import java.util.List;

public class RewardSignInViewModel {

    /**
     * Set once in the constructor; it is both the click target's parent and the view refreshed
     * after each query.
     */
    final RewardSignInStairView mSignInStairView;

    final IRewardLoader mLoader;
    /**
     * Created on the first reload and reused afterwards; while it is showing, it marks a query as
     * still pending.
     */
    private LoadingDialog mLoadingDialog;

    public RewardSignInViewModel(@NonNull RewardSignInStairView signInStairView, @NonNull IRewardLoader loader) {
        mSignInStairView = signInStairView;
        mLoader = loader;
        TextView rewardButton = (TextView) signInStairView.findViewById(R.id.reward__sign_in_button);
        rewardButton.setOnClickListener(
                new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        // The tag is set by RewardSignInStairView.setupView to the last
                        // CLAIM_REWARD task, or to null when none exists. instanceof already fails
                        // on null, so either case means nothing to claim.
                        if (v.getTag() == null || !(v.getTag() instanceof RewardTask)) {
                            return;
                        }
                        // The button is disabled before the asynchronous exchange so repeated taps
                        // cannot submit the same task twice.
                        v.setEnabled(false);
                        rewardButton.setBackground(signInStairView.getContext().getDrawable(R.drawable.shelf__reward__sign_in_selected_bg));
                        rewardButton.setTextColor(signInStairView.getContext().getColor(R.color.home_general__grey__c4));
                        // The task is captured so the success toast can report its value after the
                        // request finishes.
                        final RewardTask task = (RewardTask) v.getTag();
                        List<String> taskIdList = new LinkedList<>();
                            taskIdList.add(task.taskId);
                            mLoader.exchangeSignInTaskReward(taskIdList,
                                    new IRewardLoader.IRewardResult<Boolean>() {
                                        // The button is not re-enabled here: the reload calls
                                        // setupView, which resets the tag, the enabled state and
                                        // the look from the new task states.
                                        @Override
                                        public void success(Boolean aBoolean) {
                                            //领取成功后，再请求一次服务器刷新 ui 数据
                                            doReloadModel();
                                            //提示领取成功
                                            DkToast.makeText(mSignInStairView.getContext(),
                                                    "签到成功 : 获得书豆 + " + task.getRewardTotalValue(), Toast.LENGTH_LONG).show();
                                        }

                                        @SuppressLint("NewApi")
                                        @Override
                                        public void fail(String msg) {
                                            // Restores the enabled look so the user can retry the
                                            // same tagged task.
                                            v.setEnabled(true);
                                            rewardButton.setBackground(signInStairView.getContext().getDrawable(R.drawable.shelf__reward__sign_in_bg));
                                            rewardButton.setTextColor(signInStairView.getContext().getColor(R.color.home_general__grey__c16));
                                            //提示遇到错误
                                            DkToast.makeText(mSignInStairView.getContext(),
                                                    "签到信息获取失败",Toast.LENGTH_LONG).show();
                                        }
                                    }
                            );
                    }
                }
        );
    }

    /**
     * Public entry point; the success callback calls the private method directly, so both paths
     * share the dialog guard.
     */
    public void reloadModel() {
        doReloadModel();
    }

    private void doReloadModel()
    {
        if(mLoadingDialog == null)
        {
            // The dialog is bound to whichever activity is on top at the first reload, and later
            // reloads reuse it.
            mLoadingDialog = new LoadingDialog(DkHomeApp.get().getTopActivity());
            // Back can cancel the dialog but an outside touch cannot. Once cancelled it is no
            // longer showing, so a new reload may start while the earlier query is still pending.
            mLoadingDialog.setCancelOnBack(true);
            mLoadingDialog.setCancelOnTouchOutside(false);
        }

        // If a reload is already showing the dialog, this call returns without querying, so
        // overlapping calls collapse into one.
        if(mLoadingDialog.isShowing()){
            return;
        }

        mLoadingDialog.show();

        mLoader.querySignInTasksInfo(new IRewardLoader.IRewardResult<SignInTasks>() {
            @Override
            public void success(SignInTasks tasks) {
                // The dialog is dismissed in both branches so the next reload is not blocked by
                // the guard above.
                mLoadingDialog.dismiss();
                mSignInStairView.setupView(tasks);
            }

            @Override
            public void fail(String msg) {
                mLoadingDialog.dismiss();
                DkToast.makeText(mSignInStairView.getContext(),
                        "签到信息获取失败",Toast.LENGTH_LONG).show();
            }
        });
    }
}
