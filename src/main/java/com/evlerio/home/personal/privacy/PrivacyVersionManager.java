/*
 * Asks the server whether a newer privacy policy version exists and records the user's agreement.
 * tryAgreeHeadVersion fetches the latest version using the locally agreed one. It then does one of
 * three things: silently upgrades some users, retries a pending upload, or shows an update dialog.
 * On network failure it reshows a stored refused version if that differs from the agreed one. An
 * agreement is saved locally first and marked as waiting for upload. uploadCurrentPrivacyVersion
 * clears that marker only after the server returns the OK code, so a failed upload is retried on a
 * later check once the versions match.
 */
package com.evlerio.home.personal.privacy;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlerio.home.DkHomeEnv;
import com.evlerio.home.HomePrivacyManager;
import com.evlerio.home.R;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.store.HomeServerUriConfig;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.ui.DkNativeSessionConfig;
import com.evlerio.reader.ui.general.DkToast;
import com.xiaomi.ad.internal.common.SystemProperties;

import org.json.JSONObject;

public class PrivacyVersionManager {
    /**
     * The response code string that counts as success for both the version query and the agreement
     * upload.
     */
    public static final String SC_OK_STR = "0";

    public static void tryAgreeHeadVersion(Context context) {
        // Read once before the request. Every callback compares against this snapshot, not against
        // later changes.
        String currentAgreeVersion = DkHomeEnv.get().getPrivacyProtctionVersion();

        new WebSession(DkNativeSessionConfig.VALUE) {
            PrivacyInfoBean mPrivacyInfoBean;

            @Override
            protected void onSessionTry() throws Exception {
                PrivacyVersionService service = new PrivacyVersionService(this, null);
                mPrivacyInfoBean = service.getPrivacyVersion(
                        HomeServerUriConfig.get().getPrivacyVersionUrl(),
                        currentAgreeVersion);
            }

            @Override
            protected void onSessionSucceeded() {
                // A null bean means the service call returned no usable data, so the check ends
                // with no change.
                if (mPrivacyInfoBean == null) {
                    return;
                }

                PrivacyInfoBean.DataBean dataBean = mPrivacyInfoBean.getData();
                if (dataBean == null || !TextUtils.equals(mPrivacyInfoBean.getCode(), SC_OK_STR) ||
                        TextUtils.isEmpty(dataBean.getVersion())) {
                    return;
                }

                // Covers users with no recorded version, or with one specific legacy version, for
                // whom HomePrivacyManager.isCurrentTimeAgree returns true. They are moved straight
                // to the server version and uploaded without a dialog.
                if ((TextUtils.isEmpty(currentAgreeVersion) ||
                        TextUtils.equals(currentAgreeVersion, "20220112"))
                        && HomePrivacyManager.get().isCurrentTimeAgree()) {
                    // 兼容已经同意旧版本隐私政策的用户，自动升级到新版本隐私政策

                    DkHomeEnv.get().setPrivacyProtctionVersion(dataBean.getVersion());
                    uploadCurrentPrivacyVersion(dataBean.getVersion());
                    return;
                }


                // When the versions are equal there is nothing to show. A version still marked as
                // waiting for upload, left by an earlier failed upload, is sent again.
                if (currentAgreeVersion.equals(dataBean.getVersion())) {
                    String waitVersion = DkHomeEnv.get().getWaitUploadAgreeStatusPrivacyProtctionVersion();
                    if (!TextUtils.isEmpty(waitVersion)) {
                        uploadCurrentPrivacyVersion(waitVersion);
                    }
                } else if (currentAgreeVersion.compareTo(dataBean.getVersion()) < 0) {
                    // Versions are compared as strings, so a server value that sorts after the
                    // local one opens the update dialog; for example, "0002" sorts after "0001". A
                    // server value that sorts earlier does nothing.
                    showProtocolUpateInfoDialog(context,
                            dataBean.getVersion(),
                            dataBean.getContent(),
                            mPrivacyInfoBean.getUiStyle());
                }
            }

            @Override
            protected void onSessionFailed() {
                // On failure, the code falls back to the stored last-refused version. If that is
                // empty or equals the agreed version, the stored refused data is cleared;
                // otherwise its content and style are shown again.
                String lastVersion = DkHomeEnv.get().getLastRefusePrivacyProtctionVersion();
                if (TextUtils.isEmpty(lastVersion) || lastVersion.equals(currentAgreeVersion)) {
                    DkHomeEnv.get().setLastRefusePrivacyProtctionVersion("");
                    DkHomeEnv.get().setLastRefusePrivacyProtctionContent("");
                    DkHomeEnv.get().setLastRefusePrivacyProtctionDisplayStyle("");
                } else {
                    showProtocolUpateInfoDialog(context,
                            DkHomeEnv.get().getLastRefusePrivacyProtctionVersion(),
                            DkHomeEnv.get().getLastRefusePrivacyProtctionContent(),
                            DkHomeEnv.get().getLastRefusePrivacyProtctionDisplayStyle());
                }
            }
        }.open();
    }

    /**
     * Confirm saves the version locally, then dismisses and uploads. Cancel only shows a toast and
     * leaves both the dialog and the agreed version as they were.
     */
    private static void showProtocolUpateInfoDialog(Context context,
                                                    final String version,
                                                    String content,
                                                    String uiStyle) {
        final PrivacyVersionUpdateDialog privacyVersionUpdateDialog = new PrivacyVersionUpdateDialog(context);
        privacyVersionUpdateDialog.open(content, new PrivacyVersionUpdateDialog.PrivacyOperation() {
            @Override
            public void confirm() {
                DkHomeEnv.get().setPrivacyProtctionVersion(version);
                privacyVersionUpdateDialog.dismiss();
                uploadCurrentPrivacyVersion(version);
            }

            @Override
            public void cancel() {
                DkToast.makeText(context, context.getString(R.string.home_privacy_update_dialog__cancel_toast),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private static void uploadCurrentPrivacyVersion(String version) {
        // Marked as pending before the request, so the mark survives a failed or unfinished
        // upload.
        DkHomeEnv.get().setWaitUploadAgreeStatusPrivacyProtctionVersion(version);
        new WebSession(DkNativeSessionConfig.VALUE) {
            AgreeResultBean mAgreeResultBean;

            @Override
            protected void onSessionTry() throws Exception {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("APP_version", DkHomeEnv.get().getVersionName());
                jsonObject.put("MIUI_version", SystemProperties.get("ro.miui.ui.version.name",
                        ""));
                jsonObject.put("device_id", AccountManager.get().getLoginCookie().mDeviceId);
                // The body carries the locally stored agreed version. The version argument is used
                // only for the pending marker.
                jsonObject.put("privacy_version", DkHomeEnv.get().getPrivacyProtctionVersion());
                jsonObject.put("time", String.valueOf(System.currentTimeMillis()));
                mAgreeResultBean = new PrivacyVersionService(this, null).agreesPrivacyVersion(
                        HomeServerUriConfig.get().getAgreePrivacyVersionUrl(),
                        jsonObject.toString());
            }

            @Override
            protected void onSessionSucceeded() {
                // A null result or a non-OK code keeps the pending marker, so a later version
                // check can retry.
                if (mAgreeResultBean == null ||
                        !TextUtils.equals(mAgreeResultBean.getCode(), SC_OK_STR)) {
                    // error, ignore
                    return;
                }
                // Success clears the pending marker and the stored refused version, content and
                // style, so a later failed check has nothing to reshow.
                DkHomeEnv.get().setWaitUploadAgreeStatusPrivacyProtctionVersion("");
                DkHomeEnv.get().setLastRefusePrivacyProtctionContent("");
                DkHomeEnv.get().setLastRefusePrivacyProtctionVersion("");
                DkHomeEnv.get().setLastRefusePrivacyProtctionDisplayStyle("");
            }

            @Override
            protected void onSessionFailed() {
                return;
            }
        }.open();
    }
}
