/*
 * Singleton privacy manager that sends privacy events through ReportPrivacyService inside a web
 * session. startup stores the instance in the base class's shared field, and get casts that field
 * back. startup must therefore run before get.
 */
package com.evlerio.home;

import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.personal.privacy.ReportPrivacyService;
import com.evlerio.reader.BasePrivacyManager;
import com.evlerio.reader.DkBase;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;
import com.evlerio.reader.domain.account.LoginAccountInfo;

public class HomePrivacyManager extends BasePrivacyManager {
    protected HomePrivacyManager(DkBase dkBase) {
        super(dkBase);
    }
    public static HomePrivacyManager get() {
        return (HomePrivacyManager) mSingleton;
    }

    public static void startup(DkBase dkBase) {
        mSingleton = new HomePrivacyManager(dkBase);
    }

    /**
     * Fire-and-forget: both outcome handlers are empty, so the caller never learns whether the
     * report went through.
     */
    public void reportPrivacyEvent(final String type, final String from) {
       final WebSession session = new PrivacySession() {
            @Override
            protected void onSessionTry() throws Exception {
                LoginAccountInfo info = new LoginAccountInfo(AccountManager.get().getAccount());
                new ReportPrivacyService(this,null).report(type, from);
            }

            @Override
            protected void onSessionSucceeded() {
            }

            @Override
            protected void onSessionFailed() {
            }
        };
        session.open();
    }
    private static abstract class PrivacySession extends WebSession {
        /**
         * Built once and shared, so every privacy session uses the same queue, named after this
         * class.
         */
        private static final WebSessionConfig VALUE = new WebSessionConfig.Builder().queueName(PrivacySession.class.getName()).build();

        PrivacySession() {
            super(VALUE);
        }
    }
}
