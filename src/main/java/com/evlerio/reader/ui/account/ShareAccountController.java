/*
 * Manages the third-party account bindings for Weibo and the shared Yinxiang/Evernote slot on one
 * settings page, along with two Evernote sync toggles. A click on an account row goes to unbind()
 * when a token is bound and to changeAccount() when it is not; changeAccount() runs the OAuth
 * login. refreshAccountView() reads TokenStore to label the rows, and refreshView() reflects the
 * sync preferences as selected states. The active OAuth helper is kept in mOauth so that it can be
 * deactivated before a new login and on detach.
 */
package com.evlerio.reader.ui.account;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.oauth.ThirdOAuth;
import com.evlerio.reader.domain.account.oauth.ThirdYinxiang;
import com.evlerio.reader.domain.account.oauth.TokenStore;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.reader.ui.personal.CmReadController;
import com.evlerio.readercore.R;

public class ShareAccountController extends Controller {

    /**
     * Singleton fetched once in the constructor; every binding check, unbind and user-name lookup
     * here goes through it.
     */
    private final TokenStore tokenStore;

    /**
     * Helper from the latest login attempt; stays null until changeAccount() passes its network
     * check, and is replaced on each later attempt.
     */
    private ThirdOAuth mOauth;
    private LinearLayout sinaLinearLayout;
    private LinearLayout yingxiangLinearLayout;
    private TextView sina;
    private TextView yingxiang;

    /**
     * Maps the clicked row's id to a provider key, then unbinds if that key holds a token,
     * otherwise starts a login for it.
     */
    private class AccountListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String account = new String();
            int id = v.getId();
            if (id == R.id.account_sina_ll) {
                account = "weibo";
            } else if (id == R.id.account_yingxiang_ll) {
                account = "yinxiang";
            }
            // The Yinxiang row covers two keys: "yinxiang" is checked before "evernote", so
            // whichever is bound is offered for unbinding; a new login always starts under
            // "yinxiang".
            if (TextUtils.equals("yinxiang", account)) {
                if (tokenStore.isBindAccessToken(getContext(), "yinxiang")) {
                    unbind("yinxiang");
                } else if (tokenStore.isBindAccessToken(getContext(), "evernote")) {
                    unbind("evernote");
                } else {
                    changeAccount("yinxiang");
                }
            } else {
                if (tokenStore.isBindAccessToken(getContext(), account)) {
                    unbind(account);
                } else {
                    changeAccount(account);
                }
            }
        }
    }

    /**
     * Inflates the layout, wires all click handlers and sets the initial toggle states; the
     * account labels are filled later by onActive().
     */
    public ShareAccountController(ManagedContextBase context) {
        super(context);
        setContentView(R.layout.account__share_account_view);

        tokenStore = TokenStore.getInstance();

        HeaderView headerView = (HeaderView) findViewById(R.id.account__share_account_view__header);
        headerView.setLeftTitle(R.string.account__account_view__third_part_accounts);

        sinaLinearLayout = (LinearLayout) findViewById(R.id.account_sina_ll);
        yingxiangLinearLayout = (LinearLayout) findViewById(R.id.account_yingxiang_ll);
        sina = (TextView) findViewById(R.id.personal__personal_settings_view__account_sina_text);
        yingxiang = (TextView) findViewById(R.id.account_yingxiang);
        sinaLinearLayout.setOnClickListener(new AccountListener());
        yingxiangLinearLayout.setOnClickListener(new AccountListener());

        findViewById(R.id.personal__personal_settings_view__sync_evernote).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Turning sync off needs nothing else, and turning it on needs an Evernote login;
                // without one, an "evernote" helper queries the account and sync is enabled only
                // if that query succeeds.
                if (PersonalPrefs.get().getSyncEvernoteEnabled()) {
                    PersonalPrefs.get().setSyncEvernoteEnabled(false);
                    refreshView();
                } else {
                    if (TokenStore.getInstance().hasLoginEvernote(getContext())) {
                        PersonalPrefs.get().setSyncEvernoteEnabled(true);
                        refreshView();
                    } else {
                        // The cast relies on produceThird returning a ThirdYinxiang for the
                        // "evernote" key.
                        ThirdYinxiang third = (ThirdYinxiang) ThirdOAuth.produceThird(getActivity(), "evernote");
                        third.queryAccount(new ThirdOAuth.QueryAccountListener() {
                            @Override
                            public void onQueryAccountOk(String... account) {
                                PersonalPrefs.get().setSyncEvernoteEnabled(true);
                                refreshAccountView();
                                refreshView();
                            }

                            @Override
                            public void onQueryAccountError() {
                                // On error the preference is left off, so redrawing the toggles
                                // shows it unselected.
                                refreshView();
                            }
                        });
                    }
                }
            }
        });

        findViewById(R.id.personal__personal_settings_view__wifi_sync_evernote).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the Wi-Fi-only flag in place, and the redraw then shows its new value.
                ReaderEnv.get().setIsOnlyWifiSyncEvernote(!ReaderEnv.get().getIsOnlyWifiSyncEvernote());
                refreshView();
            }
        });

        findViewById(R.id.personal__account_cmreader_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The half page is pushed through the ReaderFeature found in this controller's
                // managed context.
                ReaderFeature feature = ManagedContext.of(getContext()).queryFeature(ReaderFeature.class);
                feature.pushHalfPage(new CmReadController(getContext()));
            }
        });

        refreshView();
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        refreshAccountView();
    }

    @Override
    protected void onDetachFromStub() {
        if (mOauth != null) {
            mOauth.onDeactive();
        }
    }

    /**
     * Updates only the two sync toggles, reading the current preference values; account labels are
     * handled separately by refreshAccountView().
     */
    private void refreshView() {
        findViewById(R.id.personal__personal_settings_view__sync_evernote).setSelected(PersonalPrefs.get().getSyncEvernoteEnabled());
        findViewById(R.id.personal__personal_settings_view__wifi_sync_evernote).setSelected(ReaderEnv.get().getIsOnlyWifiSyncEvernote());
    }

    /**
     * Item 0 is always "unbind". The "change account" item is added only when the token cannot
     * sync to the cloud, so any other position means switching accounts through changeAccount().
     */
    private void unbind(final String name) {
        SpirtDialogBox dialog = new SpirtDialogBox(getContext());
        dialog.addItem(R.string.share_no_bind);

        if (!tokenStore.canAccessTokenSyncToCloud(name)) {
            dialog.addItem(R.string.share_change_account);
        }

        dialog.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    // A progress dialog is only shown when the unbind has to be synced to the cloud.
                    boolean waiting = tokenStore.canAccessTokenSyncToCloud(name)
                            && AccountManager.get().hasUserAccount();
                    // Stays null when no progress dialog is needed; the final copy lets both
                    // callbacks test and dismiss it.
                    WaitingDialogBox unbindProgress = null;
                    if (waiting) {
                        unbindProgress = new WaitingDialogBox(getContext());
                        unbindProgress.setCancelOnBack(false);
                        unbindProgress.setCancelOnTouchOutside(false);
                        unbindProgress.setMessage(getContext().getString(R.string.account__shared__unbinding_sns));
                        unbindProgress.show();
                    }

                    final WaitingDialogBox finalUnbindProgress = unbindProgress;
                    tokenStore.unbindAccessToken(getContext(), name, new TokenStore.OnAccessTokenUnbindListener() {
                        @Override
                        public void onOk() {
                            // The isShowing check skips dismissing a dialog that has already
                            // closed.
                            if (finalUnbindProgress != null && finalUnbindProgress.isShowing()) {
                                finalUnbindProgress.dismiss();
                            }
                            // Only a successful unbind relabels the rows; a failure leaves them as
                            // they were.
                            refreshAccountView();
                        }

                        @Override
                        public void onFailed(String msg) {
                            if (finalUnbindProgress != null && finalUnbindProgress.isShowing()) {
                                finalUnbindProgress.dismiss();
                            }

                            // A message from the unbind call is shown as is; an empty or null
                            // message falls back to the generic failure text.
                            if (!TextUtils.isEmpty(msg)) {
                                DkToast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            } else {
                                DkToast.makeText(getContext(), R.string.account__shared__failed_to_unbind_sns, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    changeAccount(name);
                }
            }
        });
        dialog.show();
    }

    /**
     * Needs a network connection first, so with none it only shows a toast and leaves mOauth
     * unchanged.
     */
    private void changeAccount(String account) {
        if (!PublicFunc.checkWirelessEnable(getContext())) {
            DkToast.makeText(getContext(), getContext().getString(R.string.report_no_network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Deactivates the previous helper before it is replaced, so at most one helper held here
        // is active.
        if (mOauth != null) {
            mOauth.onDeactive();
        }

        mOauth = ThirdOAuth.produceThird(getActivity(), account);
        mOauth.onActive();

        // Evernote and Yinxiang share one slot, so both bindings are cleared before a new login.
        if (TextUtils.equals("yinxiang", account) || TextUtils.equals("evernote", account)) {
            // No listener is passed, so the results are not awaited; the labels are refreshed
            // right away from whatever TokenStore now reports.
            tokenStore.unbindAccessToken(getContext(), "evernote", null);
            tokenStore.unbindAccessToken(getContext(), "yinxiang", null);
            refreshAccountView();
        }

        // Only success relabels the rows. A failure shows the given error, or a default text when
        // it is empty, and a failed user-name fetch shows a longer toast.
        mOauth.oauth(new ThirdOAuth.OAuthCallback() {
            @Override
            public void onOauthSuccess() {
                refreshAccountView();
                DkToast.makeText(getContext(), getContext().getString(R.string.account_success), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onOauthFailed(String error) {
                DkToast.makeText(
                        getContext(),
                        TextUtils.isEmpty(error) ? getContext().getString(R.string.account_failed) : error,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGetUserNameFailed() {
                DkToast.makeText(getContext(), getContext().getString(R.string.account_get_name_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The Weibo row shows the bound user name or a bind prompt. The Yinxiang row prefers the
     * "yinxiang" name, then the "evernote" name, then a prompt, which is the same order the click
     * handler uses.
     */
    private void refreshAccountView() {
        if (tokenStore.isBindAccessToken(getContext(), "weibo")) {
            sina.setText(tokenStore.getUserName(getContext(), "weibo"));
        } else {
            sina.setText(getContext().getString(R.string.account_bind_sina));
        }

        if (tokenStore.isBindAccessToken(getContext(), "yinxiang")) {
            yingxiang.setText(tokenStore.getUserName(getContext(), "yinxiang"));
        } else {
            if (tokenStore.isBindAccessToken(getContext(), "evernote")) {
                yingxiang.setText(tokenStore.getUserName(getContext(), "evernote"));
            } else {
                yingxiang.setText(getContext().getString(R.string.account_bind_yingxiang));
            }
        }
    }
}
