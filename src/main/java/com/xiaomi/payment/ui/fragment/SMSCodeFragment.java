/*
 * Base screen for entering an SMS verification code for the process whose id arrives in the
 * "processId" argument. Subclasses supply two task adapters. The re-send adapter posts the process
 * id and, on success, starts a QUERY_INTERVAL countdown that keeps the re-send button disabled.
 * The check adapter posts the id plus the typed code and, on success, returns RESULT_OK and
 * finishes. Both adapters run their button's progress state and show server errors in the error
 * text view. They and the countdown rely on handleArguments having set the process id and the task
 * manager.
 */
package com.xiaomi.payment.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.base.BasePaymentTask;
import com.norlatix.common.base.BasePaymentTaskAdapter;
import com.norlatix.common.base.TaskAdapter;
import com.norlatix.common.base.TaskManager;
import com.norlatix.common.component.ProgressButton;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.CountDownTask;

public abstract class SMSCodeFragment extends BaseFragment {
    /**
     * Number of countdown ticks started after each successful re-send request.
     */
    protected static final int QUERY_INTERVAL = 60;

    /**
     * Read from the arguments in handleArguments and sent as "processId" with both the re-send and
     * the check requests.
     */
    protected String mProcessId;

    /**
     * Set in handleArguments; startCountDown builds its adapter from it, so it must be set before
     * any countdown starts.
     */
    protected TaskManager mTaskManager;

    protected TextView mTitleText;
    private EditText mSmsCodeEdit;
    private TextView mSmsCodeErrorInfo;
    protected TextView mSmsCodeSummaryText;
    protected ProgressButton mRegetSmsCodeButton;
    protected ProgressButton mConfirmButton;

    /**
     * Created on the first startCountDown call and reused for every later countdown.
     */
    private CountDownTaskAdapter mCountDownTaskAdapter;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mibi_payment_verify_sms_code, null);
        // The title lives in the layout's own action bar, which is why doActivityCreated hides the
        // standard one.
        mTitleText = (TextView) root.findViewById(R.id.layout_action_bar).findViewById(R.id.action_bar_title);

        mRegetSmsCodeButton = (ProgressButton) root.findViewById(R.id.button_reget_sms_code);
        mRegetSmsCodeButton.setOnClickListener(mRegetSmsCodeClickListener);
        mConfirmButton = (ProgressButton) root.findViewById(R.id.button_confirm);
        mConfirmButton.setOnClickListener(mConfirmClickListener);

        mSmsCodeEdit = (EditText)root.findViewById(R.id.edit_sms_code);

        mSmsCodeErrorInfo = (TextView)root.findViewById(R.id.sms_code_error_info);
        mSmsCodeSummaryText=(TextView)root.findViewById(R.id.sms_code_summary);
        return root;
    }

    @Override
    protected void handleArguments(Bundle arguments) {
        super.handleArguments(arguments);

        // Bundle.getString yields null when no "processId" was passed, and that value then goes
        // into both requests' parameters.
        mProcessId = arguments.getString("processId");
        mTaskManager = getTaskManager();
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        mTitleText.setText(R.string.mibi_title_sms_code);
        setShowActionBar(false);
    }

    private View.OnClickListener mConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String smsCode = mSmsCodeEdit.getText().toString();
            // An empty code never reaches a task: the error shows locally and the click ends here.
            if (TextUtils.isEmpty(smsCode)) {
                mSmsCodeErrorInfo.setVisibility(View.VISIBLE);
                mSmsCodeErrorInfo.setText(getString(R.string.mibi_sms_code_empty));
                return;
            }
            // Clears any earlier error before the check request starts.
            mSmsCodeErrorInfo.setVisibility(View.GONE);
            startCheckSMSCode(smsCode);
        }
    };

    private View.OnClickListener mRegetSmsCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startRegetSMSCode();
            // Re-enables confirm, which a failed check disables, and disables re-send; the
            // countdown adapter enables re-send again when its countdown completes or is
            // cancelled.
            mConfirmButton.setEnabled(true);
            mRegetSmsCodeButton.setEnabled(false);
        }
    };

    protected void startRegetSMSCode() {
        // The subclass decides which task and adapter perform the re-send.
        getRegetSmsCodeTaskAdapter().start();
    }

    protected void startCheckSMSCode(String smsCode) {
        getCheckSMSCodeTaskAdapter().start(smsCode);
    }

    /**
     * Runs a CountDownTask with the tick count as its "count" parameter. The re-send button turns
     * grey and disabled at the start and shows the remaining count on each progress update.
     * Completion and cancellation both restore its normal label, colour and enabled state.
     */
    private class CountDownTaskAdapter extends TaskAdapter<CountDownTask, Integer, Void> {
        private int mCount;

        public CountDownTaskAdapter(TaskManager taskManager) {
            super(taskManager, new CountDownTask(true));
        }

        public void start(int count) {
            // Stored before start so that onPrepareParameters, which reads mCount, sends this
            // count.
            mCount = count;
            start();
        }

        @Override
        protected SortedParameter onPrepareParameters() {
            final SortedParameter sortedParameter = new SortedParameter();
            sortedParameter.add("count", mCount);

            return sortedParameter;
        }

        @Override
        public void onProgressUpdate(Integer progress) {
            mRegetSmsCodeButton.setText(getString(R.string.mibi_button_count_down_reget, progress));
        }

        @Override
        public void onTaskStart() {
            // Shows the full count, for example 60 after a re-send, before the first progress
            // update arrives.
            mRegetSmsCodeButton.setText(getString(R.string.mibi_button_count_down_reget, mCount));
            mRegetSmsCodeButton.setTextColor(Color.GRAY);
            mRegetSmsCodeButton.setEnabled(false);
        }

        @Override
        public void onTaskComplete(Void result) {
            mRegetSmsCodeButton.setText(R.string.mibi_button_reget);
            mRegetSmsCodeButton.setTextColor(getResources().getColor(R.color.mibi_text_color_payment_get_sms_code));
            mRegetSmsCodeButton.setEnabled(true);
        }

        @Override
        public void onTaskCancelled(Void result) {
            // Restores the same state as completion, so a cancelled countdown does not leave
            // re-send disabled.
            mRegetSmsCodeButton.setText(R.string.mibi_button_reget);
            mRegetSmsCodeButton.setTextColor(getResources().getColor(R.color.mibi_text_color_payment_get_sms_code));
            mRegetSmsCodeButton.setEnabled(true);
        }
    }

    protected void startCountDown(int count){
        if (mCountDownTaskAdapter == null) {
            mCountDownTaskAdapter = new CountDownTaskAdapter(mTaskManager);
        }

        mCountDownTaskAdapter.start(count);
    }

    /**
     * Subclasses return the adapter whose task re-sends the code; startRegetSMSCode calls start on
     * it each time re-send is tapped.
     */
    protected abstract RegetSmsCodeTaskAdapter getRegetSmsCodeTaskAdapter();

    /**
     * Generic over the concrete payment task and its progress and result types; subclasses supply
     * the task, and this class fixes parameters, button progress and error display.
     */
    public abstract class RegetSmsCodeTaskAdapter<TaskType extends BasePaymentTask<Progress, TaskResult>, Progress, TaskResult extends BasePaymentTask.Result> extends
            BasePaymentTaskAdapter<TaskType, Progress, TaskResult> {

        public RegetSmsCodeTaskAdapter(Context context, TaskManager taskManager, TaskType task) {
            super(context, taskManager, task);
        }

        @Override
        protected void onPreConnection() {
            // Spins the re-send button and hides any old error while the request is in flight.
            mRegetSmsCodeButton.startProgress();
            mSmsCodeErrorInfo.setVisibility(View.GONE);
        }

        @Override
        protected boolean onPostConnection() {
            mRegetSmsCodeButton.stopProgress();
            return true;
        }

        @Override
        protected SortedParameter onPrepareParameters() {
            SortedParameter params = new SortedParameter();
            params.add("processId", mProcessId);

            return params;
        }

        @Override
        protected void handleSuccess(TaskResult result) {
            // A successful re-send starts the countdown, which keeps the re-send button disabled
            // until it ends.
            startCountDown(QUERY_INTERVAL);
        }

        @Override
        protected void handleError(String errorMsg, int errorCode, TaskResult result) {
            // Shows the server's message; neither button's enabled state is changed here.
            mSmsCodeErrorInfo.setVisibility(View.VISIBLE);
            mSmsCodeErrorInfo.setText(errorMsg);
        }
    }


    /**
     * Subclasses return the adapter whose task checks the code; startCheckSMSCode passes the typed
     * code to it.
     */
    protected abstract CheckSMSCodeTaskAdapter getCheckSMSCodeTaskAdapter();

    public abstract class CheckSMSCodeTaskAdapter<TaskType extends BasePaymentTask<Progress, TaskResult>, Progress, TaskResult extends BasePaymentTask.Result> extends
            BasePaymentTaskAdapter<TaskType, Progress, TaskResult> {
        protected String mSmsCode;

        public CheckSMSCodeTaskAdapter(Context context, TaskManager taskManager, TaskType task) {
            super(context, taskManager, task);
        }

        public void start(String smsCode) {
            // Kept in a field because onPrepareParameters reads the code from here when start
            // runs.
            mSmsCode = smsCode;
            start();
        }

        @Override
        protected SortedParameter onPrepareParameters() {
            SortedParameter params = new SortedParameter();
            params.add("processId", mProcessId);
            // The parameter is added only for a non-empty code; the confirm listener already
            // blocks empty input.
            if (!TextUtils.isEmpty(mSmsCode)) {
                params.add("smsCode", mSmsCode);
            }

            return params;
        }

        @Override
        protected void onPreConnection() {
             mSmsCodeErrorInfo.setVisibility(View.GONE);
             mConfirmButton.startProgress();
        }

        @Override
        protected boolean onPostConnection() {
            mConfirmButton.stopProgress();
            return true;
        }

        @Override
        protected void handleSuccess(TaskResult result) {
            // Returns RESULT_OK with no data to the caller and closes the screen.
            setResult(Activity.RESULT_OK, null);
            finish();
        }

        /*
         * 以网络错误显示
         */
        @Override
        protected void handleNetworkError(int errorCode,int targetCode,TaskResult result) {
            super.handleNetworkError(errorCode,targetCode,result);
            // After the base network-error handling, confirm stays enabled so the same code can be
            // submitted again.
            mConfirmButton.setEnabled(true);
        }

        @Override
        protected void handleError(String errorMsg, int errorCode, TaskResult result) {
            mSmsCodeErrorInfo.setVisibility(View.VISIBLE);
            mSmsCodeErrorInfo.setText(errorMsg);
            // A rejected code disables confirm until re-send is tapped, which enables it again.
            mConfirmButton.setEnabled(false);
        }
    }

    @Override
    public void doDestroy() {
        super.doDestroy();
        // Hides the soft keyboard tied to the code field as the screen is destroyed.
        Utils.showSoftInputMethod(getActivity(), mSmsCodeEdit, false);
    }

}
