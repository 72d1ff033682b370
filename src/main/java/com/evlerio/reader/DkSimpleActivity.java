/*
 * Launch activity that asks for the indispensable permission at once and closes if it is refused.
 * On success it logs the start, queues a report of the intent for when the app is ready, and then
 * continues either directly or after a web-access confirm dialog. Each path that continues ends in
 * doCreate, which is empty in this class.
 */
package com.evlerio.reader;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evlerio.common.permission.IndispensablePermission;
import com.evlerio.common.permission.PermissionRequestResult;
import com.evlerio.core.app.OkDialog;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.reader.domain.account.UserTypeUtils;
import com.evlerio.reader.domain.ad.SplashAd;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.ui.welcome.ConfirmPromptFactory;
import com.evlerio.reader.ui.welcome.CtaPromptFactory;
import com.evlerio.reader.ui.welcome.WebAccessDialogBox;

public class DkSimpleActivity extends DkActivity implements PermissionRequestResult {
    @TargetApi(19)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result arrives through onSuccess or onFail.
        IndispensablePermission.get().request(this, this);

    }

    @Override
    public void onSuccess() {
        DkReporter.get().logColdStartStage("app", 1);
        final Intent intent = getIntent();
        if (!TextUtils.equals(intent.getAction(), Intent.ACTION_MAIN)) {
            Debugger.get().printLine(LogLevel.EVENT, "nav", "got an intent(action=%s, data=%s)",
                    intent.getAction(), intent.getData());
        }
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                DkReporter.get().logIntent(intent);
            }
        });

        if (DkApp.get().isWebAccessEnabled()) {
            // The splash ad is shown only for a plain launcher start by a user who is not a
            // newbie.
            if (TextUtils.equals(getIntent().getAction(), Intent.ACTION_MAIN)
                    && !UserTypeUtils.isNewbie()) {
                SplashAd.show(DkSimpleActivity.this);
            }
            doCreate(intent);
        } else {
            ConfirmPromptFactory promptFactory = new CtaPromptFactory(this);
            final WebAccessDialogBox confirmDialog =
                    new WebAccessDialogBox(this, promptFactory.promptString());
            confirmDialog.open(new OkDialog.OnOkListener() {
                @Override
                public void onOk(final OkDialog dlg) {
                    // doCreate runs from the dismiss listener, which is attached only after OK is
                    // pressed, so closing the dialog any other way does not continue.
                    confirmDialog.setOnDismissListener(new DialogBox.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogBox dlg) {
                            DkReporter.get().logColdStartStage("app", 1);
                            DkReporter.get().logAppForeground();
                            doCreate(intent);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onFail() {
        // Refusal ends the activity with no further prompt.
        finish();
    }

    protected void doCreate(final Intent intent) {
    }
}
