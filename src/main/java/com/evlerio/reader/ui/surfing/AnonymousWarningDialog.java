/*
 * A dialog that lays its warning view over the screen without dimming it, offering an underlined
 * skip link and a login link. The skip link, the login link and the back key each dismiss it. The
 * login link also starts an account query first. mShown records whether the dialog has been
 * displayed at least once.
 */
package com.evlerio.reader.ui.surfing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.ui.DialogBox;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.readercore.R;

public class AnonymousWarningDialog extends DialogBox {
    /**
     * Set in onShow and never cleared, so hasShownOnce stays true after the first display, even
     * after the dialog is dismissed.
     */
    private boolean mShown = false;
    public AnonymousWarningDialog(Context context) {
        super(context);

        setContentView(R.layout.surfing__anonymous_warning_view);
        // A dim amount of zero leaves the content behind the dialog at full brightness.
        setDimAmount(0f);

        final View loginView = findViewById(R.id.surfing__anonymous_warning_view__login);

        TextView skipView = (TextView) findViewById(R.id.surfing__anonymous_warning_view__skip);
        skipView.getPaint().setUnderlineText(true);

        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
                    @Override
                    public void onQueryAccountOk(Account account) {

                    }

                    @Override
                    public void onQueryAccountError(Account account, String fail) {

                    }
                });
                // Runs right after the query is started, so the dialog closes without waiting for
                // either callback.
                dismiss();
            }
        });

        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onShow() {
        super.onShow();
        mShown = true;
    }

    @Override
    protected boolean onBack() {
        dismiss();
        // Returning true marks the back key as handled once the dialog has been dismissed.
        return true;
    }

    public boolean hasShownOnce(){
        return mShown;
    }

}
