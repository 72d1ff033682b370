/*
 * Builds the privacy management page, which has a back control, a permission entry, account-logout
 * and user-info entries that open informational dialogs, and a revoke entry whose flow depends on
 * login state. When a logged-in user revokes, a notice without a cancel button leads to a second
 * dialog with a required checkbox, and confirming that dialog logs the account out. When a
 * logged-out user revokes, a single dialog appears and its confirm clears the local cache. The
 * permission dialog is kept in a field so it can be refreshed each time the activity resumes.
 */
package com.evlerio.home.personal.privacy;

import android.view.View;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.R;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.utils.PrivacyUtil;
import com.evlerio.reader.domain.account.AccountType;

public class PrivacyManagerController extends Controller {
    /**
     * Created lazily on the first permission tap and reused after that. It stays null until then,
     * which onActivityResumed checks before refreshing.
     */
    private PermissionDialog mPermissionDialog;

    public PrivacyManagerController(ManagedContextBase context) {
        super(context);
        setContentView(R.layout.system__privacy_manager_view);

        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach();
            }
        });

        TextView title = findViewById(R.id.general__page_title);
        title.setText(R.string.home_setting__main_view__privacy_manager);

        findViewById(R.id.system__privacy_manager_view__revoke).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        revokePrivacy();
                    }
                });

        findViewById(R.id.system__privacy_manager_view__permission).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reusing one instance keeps its state between taps, and it lets
                        // onActivityResumed reach the same dialog.
                        if (mPermissionDialog == null) {
                            mPermissionDialog = new PermissionDialog(getContext(),
                                    R.string.home_privacy_manager__main_view__permission);
                        }
                        mPermissionDialog.show();
                    }
                });

        View accountLogout = findViewById(R.id.system__privacy_manager_view__account_logout);
        accountLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDialog simpleDialog = new SimpleDialog(getContext(),
                        R.string.home_privacy_manager__main_view__account_logout,
                        R.string.home_privacy_manager__main_view__account_logout_content);
                simpleDialog.show();
            }
        });

        View userInfoManager = findViewById(R.id.system__privacy_manager_view__user_info_manager);
        userInfoManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDialog simpleDialog = new SimpleDialog(getContext(),
                        R.string.home_privacy_manager__main_view__user_info_manager,
                        R.string.home_privacy_manager__main_view__user_info_manager_content);
                simpleDialog.show();
            }
        });
        // The user-info entry is shown only for one guest account type, and the logout entry only
        // while logged in. Both checks run once at construction, so a later login change does not
        // update them while this page is alive.
        if (AccountManager.get().getAccountType() != AccountType.XIAOMI_GUEST) {
            userInfoManager.setVisibility(View.GONE);
        }
        accountLogout.setVisibility(AccountManager.get().isLogin() ? View.VISIBLE : View.GONE);
    }

    /**
     * The flow is chosen from the login state at the moment of the tap, not at construction.
     */
    private void revokePrivacy() {
        if (AccountManager.get().isLogin()) {
            revokePrivacyLogin();
        } else {
            revokePrivacyUnLogin();
        }
    }

    /**
     * Logged-in first step, with no checkbox and no cancel button, so the only ways out are
     * confirm or the dialog's own back control. Confirm opens the account-revoke dialog before
     * dismissing this one.
     */
    private void revokePrivacyLogin() {
        PrivacyRevokeDialog dialog = new PrivacyRevokeDialog(getContext());
        dialog.setTitle(R.string.home_privacy_revoke__main_title);
        dialog.setSummary(R.string.home_privacy_revoke__main_content_login);
        dialog.setCheckBoxVisible(View.GONE);
        dialog.setCancelVisible(View.GONE);
        dialog.open(new PrivacyRevokeDialog.PrivacyOperation() {
            @Override
            public void confirm() {
                revokePrivacyWithAccount();
                dialog.dismiss();
            }

            @Override
            public void cancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Logged-out flow, with cancel left visible. Confirm only clears the local cache; this
     * callback does not dismiss the dialog.
     */
    private void revokePrivacyUnLogin() {
        PrivacyRevokeDialog dialog = new PrivacyRevokeDialog(getContext());
        dialog.setTitle(R.string.home_privacy_revoke__main_title);
        dialog.setSummary(R.string.home_privacy_revoke__main_content);
        dialog.setCheckBoxVisible(View.GONE);
        dialog.open(new PrivacyRevokeDialog.PrivacyOperation() {
            @Override
            public void confirm() {
                PrivacyUtil.clearLocalCache();
            }

            @Override
            public void cancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Second step for logged-in users. The checkbox is visible, so PrivacyRevokeDialog will not
     * call confirm until it is ticked; confirm then logs out with the given reason tag and closes
     * the dialog.
     */
    private void revokePrivacyWithAccount() {
        PrivacyRevokeDialog dialog = new PrivacyRevokeDialog(getContext());
        dialog.setTitle(R.string.home_privacy_revoke_account__main_title);
        dialog.setSummary(R.string.home_privacy_revoke_account__main_content);
        dialog.setCheckBoxVisible(View.VISIBLE);
        dialog.open(new PrivacyRevokeDialog.PrivacyOperation() {
            @Override
            public void confirm() {
                AccountLogoutManager.logout("privacy_withdraw");
                dialog.dismiss();
            }

            @Override
            public void cancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Routes the system back event to the same handler as the on-screen back button, so both
     * detach this page. This is skipped if the layout has no back view.
     */
    @Override
    protected void onActive(boolean fromUser) {
        super.onActive(fromUser);
        View back = findViewById(R.id.general__page_back);
        if (back != null) {
            setOnBackEvent(back::callOnClick);
        }
    }

    /**
     * After the activity returns to the foreground, a permission dialog that has already been
     * created updates its state.
     */
    @Override
    protected void onActivityResumed() {
        super.onActivityResumed();
        if (mPermissionDialog != null) {
            mPermissionDialog.refreshState();
        }
    }
}
