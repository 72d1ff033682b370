/*
 * Sends an account cancellation or privacy-withdrawal request inside a WebSession and handles the
 * reply. onSessionTry picks the Xiaomi-account service or the WeChat service by account type and
 * stores the JSON reply in mResult. onSessionSucceeded reads that reply: result 0 clears local
 * cache, 1907 shows the server's own message, and any other non-zero value shows a generic error.
 * A failed session shows the same generic error.
 */
package com.evlerio.home.personal.privacy;

import android.widget.Toast;

import com.evlerio.home.DkHomeEnv;
import com.evlerio.home.R;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.utils.PrivacyUtil;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountType;
import com.evlerio.reader.domain.store.DefaultSessionConfig;
import com.evlerio.reader.ui.general.DkToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLogoutManager {
    /**
     * These two values are the only type strings defined here; logout sends whichever one it gets
     * as operate_type.
     */
    public static final String TYPE_ACCOUNT_CANCEL = "account_cancellation";
    public static final String TYPE_REVOKE_PRIVACY = "privacy_withdraw";

    public static void logout(final String type) {
        new WebSession(DefaultSessionConfig.VALUE) {

            // Written in onSessionTry and read in onSessionSucceeded; it stays null if the service
            // returned no body.
            private JSONObject mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                // Any account type other than XIAO_MI, including guest, goes through the WeChat
                // service.
                if (AccountManager.get().getAccountType() == AccountType.XIAO_MI) {
                    mResult = onMiAccountLogout(this, type);
                } else {
                    mResult = onWeChatAccountLogout(this, type);
                }
            }

            @Override
            protected void onSessionFailed() {
                DkToast.makeText(DkApp.get(), R.string.home_personal__miaccount_profile_settings_view__logout_error, Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onSessionSucceeded() {
                // A null reply ends the session with no toast and no cache change.
                if (mResult == null) {
                    return;
                }
                // If "result" is missing, getInt throws before the assignment, so result stays 0
                // and the reply is treated as success below. If only "msg" is missing, result
                // keeps its parsed value and text stays null.
                int result = 0;
                String text = null;
                try {
                    result = mResult.getInt("result");
                    text = mResult.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result != 0) {
                    // For code 1907 the server's msg text is shown as it was sent; every other
                    // non-zero code gets the generic error string.
                    if (result == 1907) {
                        DkToast.makeText(DkApp.get(), text, Toast.LENGTH_LONG).show();
                    } else {
                        DkToast.makeText(DkApp.get(), R.string.home_personal__miaccount_profile_settings_view__logout_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Map<String, String> attributes = new HashMap<>();
                    attributes.put("operate_type", type);
                    attributes.put("privacy_version", DkHomeEnv.get().getPrivacyProtctionVersion());
                    // Local cache is cleared only when result is 0.
                    PrivacyUtil.clearLocalCache();
                }
            }

            @Override
            protected void onSessionClosed() {
            }

        }.open();
    }

    /**
     * Both helpers build their service with the current account info and return its parsed JSON
     * reply, passing any exception on to onSessionTry.
     */
    public static JSONObject onMiAccountLogout(WebSession session, String type) throws Exception {
        return new MiAccountLogoutService(session, AccountManager.get().getAccountInfo()).logout(type);
    }

    public static JSONObject onWeChatAccountLogout(WebSession session, String type) throws Exception {
        return new WeChatAccountLogoutService(session, AccountManager.get().getAccountInfo()).logout(type);
    }
}
