/*
 * Shows a notice screen whose only button stays disabled through a countdown of WAIT_TIME ticks.
 * needShowPrompt reads a stored flag that defaults to true. Clicking the enabled button stores
 * false, sets RESULT_OK and finishes, so the notice appears until it is first confirmed. The
 * countdown listener rewrites the button label on each tick and enables the button at the end. It
 * is attached in doActivityCreated and cleared in doDetach.
 */
package com.xiaomi.payment.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.component.AutoCountDownButton;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.platform.R;

public class PromptFragment extends BaseFragment {
    /**
     * Preference key shared by the write in the click listener and the read in needShowPrompt, so
     * both must use this same key.
     */
    private static final String PREF_KEY_NEED_PROMPT = "promptFragment";

    /**
     * Number of countdown ticks, and also the number shown in the first button label.
     */
    private static final int WAIT_TIME = 3;

    private AutoCountDownButton mAutoCountDownButton;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mibi_prompt, null);
        TextView contentText = (TextView)root.findViewById(R.id.promt_message);
        // The string resource holds HTML markup, which Html.fromHtml turns into styled text.
        contentText.setText(Html.fromHtml(getResources().getString(R.string.mibi_prompt_info_for_first_use)));
        mAutoCountDownButton = (AutoCountDownButton)root.findViewById(R.id.button_count);
        mAutoCountDownButton.setOnClickListener(mClickListener);

        return root;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setCanBack(false);
        setShowActionBar(false);
        mAutoCountDownButton.setText(getString(R.string.mibi_prompt_info_button_hint, WAIT_TIME));
        mAutoCountDownButton.setTickNum(WAIT_TIME);
        // Stays disabled until onCountDownEnd enables it, so taps during the wait do nothing.
        mAutoCountDownButton.setEnabled(false);
        mAutoCountDownButton.startTick();
        mAutoCountDownButton.setCountDownListener(mButtonCountListener);
    }

    @Override
    public void doDetach() {
        // Removes the listener before the base detach, so later ticks no longer call getString or
        // getResources on this fragment.
        mAutoCountDownButton.setCountDownListener(null);
        super.doDetach();
    }

    private AutoCountDownButton.CountDownListener mButtonCountListener = new AutoCountDownButton.CountDownListener() {

        @Override
        public void onCountDownStart() {
            mAutoCountDownButton.setText(getString(R.string.mibi_prompt_info_button_hint, WAIT_TIME));
        }

        @Override
        public void onCountDownProgress(int countDown) {
            mAutoCountDownButton.setText(getString(R.string.mibi_prompt_info_button_hint, countDown));
        }

        @Override
        public void onCountDownEnd() {
            String buttonText = getString(R.string.mibi_prompt_info_button_text);
            mAutoCountDownButton.setText(buttonText);
            mAutoCountDownButton.setTextColor(getResources().getColor(R.color.mibi_text_color_prompt_button));

            mAutoCountDownButton.setEnabled(true);
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Utils.setBooleanPref(mActivity, PREF_KEY_NEED_PROMPT, false);
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    public static boolean needShowPrompt(Context context) {
        // The default of true means the notice shows whenever no value has been stored yet.
        return Utils.getBooleanPref(context, PREF_KEY_NEED_PROMPT, true);
    }
}
