/*
 * Hosts the login flow as a stack of scenes. The intent's "channel" extra picks the home scene.
 * While active, the controller registers itself as the local AccountFeature. Scenes report a
 * successful login through queryFeature, and the controller keeps that account until exit, when it
 * passes it to the exitWithAccount hook. The inner scene switches between QR-code login and
 * username/password login. It holds at most one pending QR request, retries expired codes up to a
 * limit, and asks for a new code when the network returns.
 */
package com.evlerio.reader.ui.personal.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.CancelDialog;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.R;
import com.evlerio.einkreader.SceneStackImpl;
import com.evlerio.login.QrLoginCallback;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.ScenePagesController;
import com.evlerio.reader.common.ui.SceneStack;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.ui.FrameFeature;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.web.StorePageController;

import java.util.concurrent.Future;

public class AccountController extends SceneContext implements AccountFeature {
    /**
     * Last account reported through onAccountLogin; stays null when the user leaves without
     * logging in.
     */
    private Account mAccount;
    /**
     * Null when built with the single-argument constructor, in which case the home scene falls
     * back to the default channel.
     */
    private Intent mIntent = null;

    public AccountController(ManagedContextBase context) {
        super(context);
        setHeader(new SimpleHeader());
    }

    public AccountController(ManagedContextBase context, Intent intent) {
        super(context);
        setHeader(new SimpleHeader());
        mIntent = intent;
    }

    @Override
    protected SceneStack onCreateSceneStack(ScenePagesController pages) {
        return new SceneStackImpl(pages);
    }

    @Override
    public Scene<SimpleHeader> getHomeScene(SceneContext context) {
        // Example: no intent, or an empty extra, becomes "mi_channel" and gives
        // ChooseLoginTypeScene; only the exact value "wechat_channel" gives WechatQrScene.
        String accountChannel = "";
        if (mIntent != null) {
            accountChannel = mIntent.getStringExtra("channel");
        }
        if (TextUtils.isEmpty(accountChannel)) {
            accountChannel = "mi_channel";
        }
        if (TextUtils.equals(accountChannel, "wechat_channel")) {
            return new WechatQrScene(getContext(), context);
        } else {
            return new ChooseLoginTypeScene(getContext(), context);
        }
    }

    @Override
    protected void onActive(boolean resume) {
        super.onActive(resume);
        // Scenes can reach this controller through queryFeature(AccountFeature.class) only between
        // onActive and onDeactive.
        getContext().registerLocalFeature(this);
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        getContext().unregisterLocalFeature(this);
    }

    @Override
    public void onExit() {
        // Hands over whatever was stored last, which is null if no login happened.
        exitWithAccount(mAccount);
    }

    @Override
    public void onAccountLogin(Account account) {
        mAccount = account;
    }

    /**
     * Empty hook; subclasses override it to receive the account, and it can be called with null.
     */
    protected void exitWithAccount(Account account) {

    }

    /**
     * Login screen with two panes that share one area: a QR code pane and a username/password
     * pane. Only the QR pane holds a background request.
     */
    private class ChooseLoginTypeScene extends Scene<SimpleHeader> implements NetworkMonitor.OnConnectivityChangedListener {
        /**
         * Limit on QR requests made in a row without a code arriving, compared against
         * mQRRequestNum on timeout.
         */
        private static final int MAX_REQUEST_QR_NUM = 3;
        private final ImageView mQRImage = (ImageView) findViewById(R.id.account__login_view__qr_code);
        private View mQRImageContent = findViewById(R.id.account__login_view__qr_code_content);
        private final View mQRBackground = findViewById(R.id.account__login_view__qr_code_container);
        private View mRefreshView;
        /**
         * The pending QR login request; while it is non-null, getQrCode does nothing.
         */
        private Future<Account> mFuture;
        /**
         * Incremented by each getQrCode request and reset to 0 when a code image arrives.
         */
        private int mQRRequestNum = 0;
        private View mPasswordInputContent = findViewById(R.id.account__mi_login_view__password_content);
        private final EditText mUser = (EditText) findViewById(R.id.account__mi_login_view__name);
        private final EditText mPwd = (EditText) findViewById(R.id.account__mi_login_view__password);

        public ChooseLoginTypeScene(ManagedContextBase context, SceneContext sceneContext) {
            super(context, sceneContext, R.layout.account__login_view__choose);
            // Delete is handled here: with no selection it removes the character before the caret,
            // and with a selection it removes the selected text. Example: "abcd" with the caret at
            // 2 becomes "acd" with the caret at 1. Every delete event, down or up, is consumed so
            // the default handler cannot delete again.
            mUser.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (mUser.getText().toString().length() != 0) {
                                int start=mUser.getSelectionStart();
                                int end=mUser.getSelectionEnd();
                                if (start == end) {
                                    if (start > 0) {
                                        mUser.setText(mUser.getText().toString().substring(0, start-1) + mUser.getText().toString().substring(start, mUser.length()));
                                        mUser.setSelection(start-1);
                                    }
                                } else {
                                    mUser.setText(mUser.getText().toString().substring(0, start) + mUser.getText().toString().substring(end, mUser.length()));
                                    mUser.setSelection(start);
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Same manual delete as the user field; Enter is also consumed and only hides the soft
            // keyboard.
            mPwd.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (mPwd.getText().toString().length() != 0) {
                                int start = mPwd.getSelectionStart();
                                int end = mPwd.getSelectionEnd();
                                if (start == end) {
                                    if (start > 0) {
                                        mPwd.setText(mPwd.getText().toString().substring(0, start-1) + mPwd.getText().toString().substring(start, mPwd.length()));
                                        mPwd.setSelection(start-1);
                                    }
                                } else {
                                    mPwd.setText(mPwd.getText().toString().substring(0, start) + mPwd.getText().toString().substring(end, mPwd.length()));
                                    mPwd.setSelection(start);
                                }
                            }
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        UiUtils.hideSoftInput(getActivity());
                        return true;
                    }
                    return false;
                }
            });

            mRefreshView = findViewById(R.id.account__login_view__qr_code_refresh_container);
            // The current request is cancelled first because getQrCode returns early while mFuture
            // is set.
            mRefreshView.findViewById(R.id.account__login_view__qr_code_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelTask();
                    getQrCode();
                }
            });

            // Toggles panes. Leaving the QR pane cancels its request, and entering it requests a
            // code. The label inside the clicked view names the method the next tap will switch
            // to.
            findViewById(R.id.account__account_main_view__mi_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tv = (TextView) v.findViewById(R.id.account__account_main_view__switch_login_method);
                    if (mQRImageContent.getVisibility() == View.VISIBLE) {
                        mQRImageContent.setVisibility(View.GONE);
                        mPasswordInputContent.setVisibility(View.VISIBLE);
                        cancelTask();
                        tv.setText(getContext().getString(R.string.eink_account__login__qr_image_input));
                    } else {
                        getQrCode();
                        mQRImageContent.setVisibility(View.VISIBLE);
                        mPasswordInputContent.setVisibility(View.GONE);
                        tv.setText(getContext().getString(R.string.eink_account__login__password_input));
                    }
                }
            });

            findViewById(R.id.account__mi_login_view__login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login(mUser.getText().toString(), mPwd.getText().toString());
                }
            });

            findViewById(R.id.account__mi_login_view__phone_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    push(new EnterPhoneNumberScene(getContext(), getSceneContext()));
                }
            });

            findViewById(R.id.account__mi_login_view__forgot_pwd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushWebPage("https://cn.account.xiaomi.com/pass/forgetPassword");
                }
            });

            // The scene opens on the QR pane.
            mQRImageContent.setVisibility(View.VISIBLE);
            mPasswordInputContent.setVisibility(View.GONE);
        }

        @Override
        protected void onActive(boolean resume) {
            super.onActive(resume);
            // Each activation requests a code; the network listener lets a reconnect retry later.
            getQrCode();
            NetworkMonitor.get().addNetworkListener(this);
        }

        @Override
        protected void onDeactive() {
            // Deactivation cancels the pending QR request and stops listening for network changes.
            cancelTask();
            NetworkMonitor.get().removeNetworkListener(this);
            super.onDeactive();
        }

        @Override
        public void updateHeader(SimpleHeader header) {
            header.mTitle.setText("账号");
            header.mSubTitle.setVisibility(View.GONE);
            header.mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back cancels the pending QR request before leaving the scene.
                    cancelTask();
                    pop();
                }
            });
        }

        /**
         * Opens the URL in a store page shown as a popup, with its title kept on the right.
         */
        private void pushWebPage(String url) {
            StorePageController page = new StorePageController(getContext()) {

                @Override
                public void setPageTitleLeft(boolean iconLeft) {
                    super.setPageTitleLeft(false);
                }

                @Override
                protected boolean onBack() {
                    // If the page cannot handle back itself, the popup detaches; returning true
                    // always stops the back event here.
                    if (!super.onBack()) {
                        requestDetach();
                    }
                    return true;
                }
            };
            page.loadUrl(url);
            getContext().queryFeature(FrameFeature.class).showPopup(page);
        }

        private void getQrCode() {
            // Only one request at a time. cancelTask and a failed request clear mFuture.
            if (mFuture != null) {
                return;
            }
            // Offline: the error goes to the QR area and a toast is shown, with no request made
            // and the counter left unchanged.
            if (!NetworkMonitor.get().isNetworkConnected()) {
                showErrorMessage(getString(R.string.account__error_network));
                DkToast.makeText(getContext(),getString(R.string.report_no_network_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // Counted before the request so onQRCodeTimeout sees how many requests have been made
            // since the last code arrived.
            mQRRequestNum++;
            // Loading state: image and refresh button hidden, background shown, until
            // onReceiveQRCode or an error replaces it.
            mQRImage.setVisibility(View.GONE);
            mRefreshView.setVisibility(View.GONE);
            mQRBackground.setVisibility(View.VISIBLE);
            mQRImage.setImageBitmap(null);
            mFuture = EinkLoginUtility.startMiQRLogin(new QrLoginCallback() {
                @Override
                public void onReceiveQRCode(Bitmap qr) {
                    mQRImage.setVisibility(View.VISIBLE);
                    mQRImage.setImageBitmap(qr);
                    mQRBackground.setVisibility(View.GONE);
                    // A delivered code restarts the retry count.
                    mQRRequestNum = 0;
                }

                @Override
                public void onReceiveQRCodeError(final String message) {
                    // Clearing the request lets refresh or a reconnect start a new one.
                    cancelTask();
                    showErrorMessage(message);
                }

                @Override
                public void onQRCodeScanned() {
                    Log.v("LoginDebug", "qr code scanned");
                    // A scanned code keeps this request open so it can deliver the account.
                }

                @Override
                public void onQRCodeTimeout() {
                    // Because a delivered code resets the count to 0, only timeouts with no code
                    // in between add up. Example: requests 1 and 2 time out without a code and are
                    // retried; the timeout of request 3 shows the expired message instead.
                    if (mQRRequestNum < MAX_REQUEST_QR_NUM) {
                        cancelTask();
                        getQrCode();
                    } else {
                        showErrorMessage("二维码已过期");
                    }
                }
            }, new FinishCallback<Account>() {
                @Override
                public void run(Future<Account> account) {
                    // get() throws when the request failed or was cancelled, which sends control
                    // to the catch below.
                    try {
                        Account user = account.get();
                        // A null or empty account leaves the scene without reporting a login.
                        if (user != null && !user.isEmpty()) {
                            Log.v("LoginDebug", "login success");
                            getContext().queryFeature(AccountFeature.class).onAccountLogin(user);
                            exit();
                        } else {
                            pop();
                        }
                    } catch (Throwable tr) {
                        // Only the future that failed is cleared, so a newer request started in
                        // the meantime is kept.
                        if (mFuture == account) {
                            mFuture = null;
                        }
                        // Only a QrAuthException cause with a non-empty message is shown to the
                        // user; other failures, including cancellation, are only cleared.
                        Throwable cause = tr.getCause();
                        if (cause instanceof QrAuthException) {
                            Log.v("LoginDebug", "login failure", tr);
                            final String message = cause.getMessage();
                            if (!TextUtils.isEmpty(message)) {
                                DkToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }

        private void login(String username, String pwd) {
            // Either field empty shows a toast and sends no request.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)) {
                DkToast.makeText(getContext(), "输入为空，请重新输入", Toast.LENGTH_SHORT).show();
                return;
            }
            // The loading dialog cannot be closed by touching outside it. Cancelling it only
            // closes the dialog; the login request started below is not stopped here.
            final LoadingDialog loadingDialog = new LoadingDialog(getContext());
            loadingDialog.setCancelOnTouchOutside(false);
            loadingDialog.open(new CancelDialog.OnCancelListener() {
                @Override
                public void onCancel(CancelDialog dialog) {
                    dialog.close();
                }
            });
            EinkLoginUtility.startMiLoginByPassword(getContext(), username, pwd, new Account.LoginListener() {
                @Override
                public void onLoginOk(final Account account) {
                    // Closing is posted to the main thread because the dialog is a view.
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.close();
                            }
                        }
                    });
                    Log.v("LoginDebug", "login success");
                    // Reports the account to the active AccountFeature, which keeps it for
                    // exitWithAccount.
                    getContext().queryFeature(AccountFeature.class).onAccountLogin(account);
                    exit();
                }

                @Override
                public void onLoginError(final Account account, final String message) {
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.close();
                            }
                        }
                    });
                    Log.v("LoginDebug", "login failure");
                    // A login error with an empty message closes the dialog without a toast.
                    if (!TextUtils.isEmpty(message)) {
                        DkToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        private void cancelTask() {
            // Any held request is cancelled if unfinished, and cleared.
            if (mFuture != null) {
                if (!mFuture.isDone()) {
                    mFuture.cancel(true);
                }
                mFuture = null;
            }
        }

        /**
         * Error state: the refresh button and message are shown, and the image and loading
         * background are hidden.
         */
        private void showErrorMessage(String message) {
            mRefreshView.setVisibility(View.VISIBLE);
            mQRImage.setVisibility(View.GONE);
            mQRBackground.setVisibility(View.GONE);
            final TextView help = (TextView) findViewById(R.id.account__login_view__qr_code_error_label);
            help.setText(message);
        }

        @Override
        public void onConnectivityChanged(NetworkMonitor monitor) {
            // Retries only while the QR pane is showing and the network is up; getQrCode itself
            // ignores the call while a request is pending.
            if (mQRImageContent.getVisibility() == View.VISIBLE && monitor.isNetworkConnected()) {
                getQrCode();
            }
        }
    }
}
