package com.norlatix.common.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.data.Session;

/**
 * One step of a payment flow, shown as a fragment. The fragment callbacks are forwarded to the
 * do* methods that subclasses override; a step ends with setResult and finish.
 */
public class StepFragment extends Fragment {
    protected Activity mActivity;
    private Session mSession;
    private boolean mCanBack = true;
    private int mResultCode = Activity.RESULT_CANCELED;
    private Bundle mResultData = null;

    public Session getSession() {
        if (mSession == null && getActivity() != null) {
            mSession = new Session(getActivity());
        }
        return mSession;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        doAttach(activity);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        handleArguments(arguments == null ? new Bundle() : arguments);
        doCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return doInflateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        doActivityCreated(savedInstanceState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        doStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
        doResume();
    }

    @Override
    public final void onPause() {
        doPause();
        super.onPause();
    }

    @Override
    public final void onStop() {
        doStop();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        doDestroy();
        super.onDestroy();
    }

    @Override
    public final void onDetach() {
        doDetach();
        super.onDetach();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        doActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        doSaveInstanceState(outState);
    }

    public void doAttach(Activity activity) {
    }

    public void doCreate(Bundle savedInstanceState) {
    }

    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void doActivityCreated(Bundle savedInstanceState) {
    }

    public void doStart() {
    }

    public void doResume() {
    }

    public void doPause() {
    }

    public void doStop() {
    }

    public void doDestroy() {
    }

    public void doDetach() {
    }

    public void doActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void doSaveInstanceState(Bundle outState) {
    }

    /**
     * Reads the step's arguments (never null here).
     */
    protected void handleArguments(Bundle arguments) {
    }

    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    public void setResult(int resultCode, Bundle data) {
        mResultCode = resultCode;
        mResultData = data;
    }

    /**
     * Ends the step: the previous step comes back, or the activity ends with the step's result.
     */
    public void finish() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return;
        }
        Intent data = null;
        if (mResultData != null) {
            data = new Intent();
            data.putExtras(mResultData);
        }
        activity.setResult(mResultCode, data);
        activity.finish();
    }

    /**
     * Whether the back key may leave this step.
     */
    public void setCanBack(boolean canBack) {
        mCanBack = canBack;
    }

    public boolean canBack() {
        return mCanBack;
    }

    public void setTitle(int titleResId) {
        if (getActivity() != null) {
            getActivity().setTitle(titleResId);
        }
    }

    public void setShowActionBar(boolean show) {
        Activity activity = getActivity();
        ActionBar actionBar = activity == null ? null : activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        if (show) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }
}
