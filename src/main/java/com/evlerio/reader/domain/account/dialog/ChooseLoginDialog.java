package com.evlerio.reader.domain.account.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.readercore.R;

import java.util.List;

/**
 * Lets the user pick how to sign in (system Mi account, Mi account, WeChat) and starts that login.
 * The result, or a cancel (an error with an empty reason), goes to the listener once.
 */
public class ChooseLoginDialog extends Dialog {

    /**
     * Builds the head of the dialog.
     */
    public interface ViewCreator {
        View createHeadView(Context context);
    }

    public static class NormalViewCreator implements ViewCreator {
        private final String mAuthTip;

        public NormalViewCreator(String authTip) {
            mAuthTip = authTip;
        }

        @Override
        public View createHeadView(Context context) {
            TextView view = new TextView(context);
            view.setText(TextUtils.isEmpty(mAuthTip) ? context.getString(R.string.account__choose_login__title) : mAuthTip);
            return view;
        }
    }

    public static class RewardViewCreator implements ViewCreator {
        private final int mRewardCoinCount;

        public RewardViewCreator(int rewardCoinCount) {
            mRewardCoinCount = rewardCoinCount;
        }

        @Override
        public View createHeadView(Context context) {
            TextView view = new TextView(context);
            view.setText(context.getString(R.string.account__choose_login__reward, mRewardCoinCount));
            return view;
        }
    }

    private final Account.LoginListener mListener;
    private boolean mResultSent = false;

    public ChooseLoginDialog(Context context, ViewCreator viewCreator, List<String> loginMethods, Account.LoginListener listener) {
        super(context);
        mListener = listener;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(viewCreator.createHeadView(context));
        for (final String method : loginMethods) {
            Button button = new Button(context);
            button.setText(labelOf(context, method));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mResultSent = true;
                    dismiss();
                    startLogin(method);
                }
            });
            content.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(content);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mResultSent) {
                    mResultSent = true;
                    mListener.onLoginError(AccountManager.get().getAccount(PersonalAccount.class), "");
                }
            }
        });
    }

    private static String labelOf(Context context, String method) {
        if (AccountManager.MI_SYSTEM_LOGIN.equals(method)) {
            return context.getString(R.string.account__choose_login__mi_system);
        } else if (AccountManager.WX_LOGIN.equals(method)) {
            return context.getString(R.string.account__choose_login__weixin);
        }
        return context.getString(R.string.account__choose_login__mi_local);
    }

    private void startLogin(String method) {
        if (AccountManager.MI_SYSTEM_LOGIN.equals(method)) {
            AccountManager.get().loginSystemMiAccount(mListener);
        } else if (AccountManager.WX_LOGIN.equals(method)) {
            AccountManager.get().loginMiGuestAccount(mListener);
        } else {
            AccountManager.get().loginLocalMiAccount(mListener);
        }
    }
}
