package com.evlerio.reader.ui.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.MiSdkUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.webservice.MiPassportService;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.norlatix.common.account.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.passport.utils.AccountHelper;

public class MiAccountChangePasswordController extends Controller {
    private final EditText mOldPasswordView;
    private final EditText mNewPasswordView;
    private final EditText mCaptchaView;
    private final View mCaptchaContainer;
    private final ImageView mCaptchaImageView;

    private WaitingDialogBox mSavingProgressDialog;

    public MiAccountChangePasswordController(ManagedContextBase context) {
        super(context);

        setContentView(R.layout.personal__miaccount_change_password_view);

        HeaderView header = (HeaderView) findViewById(R.id.personal__miaccount_change_password_view__header);
        header.setLeftTitle(R.string.personal__miaccount_change_password_view__title);
        header.setHasBackButton(true);

        View save = findViewById(R.id.personal__miaccount_change_password_view__save);
        if (ReaderEnv.get().forHd()) {
            save.setVisibility(View.VISIBLE);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePassword();
                }
            });
        } else {
            save.setVisibility(View.GONE);
            header.addRightButtonView(getContext().getString(R.string.general__shared__confirm)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePassword();
                }
            });
        }

        mOldPasswordView = (EditText) findViewById(R.id.personal__miaccount_change_password_view__old_password);
        mNewPasswordView = (EditText) findViewById(R.id.personal__miaccount_change_password_view__new_password);
        mCaptchaView = (EditText) findViewById(R.id.personal__miaccount_change_password_view__captcha);
        mCaptchaContainer = findViewById(R.id.personal__miaccount_change_password_view__captcha_container);
        mCaptchaImageView = (ImageView) findViewById(R.id.personal__miaccount_change_password_view__captcha_img);


        mNewPasswordView.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                final CharSequence inputChars = source.subSequence(start, end);
                boolean inputCorrect = true;
                for (int i = 0; i < inputChars.length(); ++i) {
                    inputCorrect &= isValidPasswordChar(inputChars.charAt(i));
                    if (!inputCorrect) {
                        break;
                    }
                }

                if (inputCorrect) {
                    return null;
                }

                mNewPasswordView.post(new Runnable() {
                    @Override
                    public void run() {
                        DkToast.makeText(getContext(), getContext().getString(
                                R.string.personal__miaccount_change_password_view__new_password_invalid_chars, inputChars),
                                Toast.LENGTH_LONG).show();
                    }
                });
                return "";
            }

        }});

        CheckBox showPassword = (CheckBox) findViewById(R.id.personal__miaccount_change_password_view__show_password);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Point oldPasswordPoint = new Point(mOldPasswordView.getSelectionStart(), mOldPasswordView.getSelectionEnd());
                Point newPasswordPoint = new Point(mNewPasswordView.getSelectionStart(), mNewPasswordView.getSelectionEnd());
                if (isChecked) {
                    mOldPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mNewPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mOldPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mNewPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                mOldPasswordView.setSelection(oldPasswordPoint.x, oldPasswordPoint.y);
                mNewPasswordView.setSelection(newPasswordPoint.x, newPasswordPoint.y);
            }
        });
        showPassword.setChecked(true);

        mOldPasswordView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReaderUi.requestVirtualKeyboard(getContext(), mOldPasswordView);
            }
        }, 400);
    }

    @Override
    protected void onDetachFromStub() {
        ReaderUi.hideVirtualKeyboard(getContext(), mOldPasswordView);
        ReaderUi.hideVirtualKeyboard(getContext(), mNewPasswordView);
        super.onDetachFromStub();
    }

    private void savePassword() {
        final String oldPassword = mOldPasswordView.getEditableText().toString();
        final String newPassword = mNewPasswordView.getEditableText().toString().trim();
        final String captcha = mCaptchaView.getEditableText().toString();
        final String captchaIck = (String) mCaptchaImageView.getTag();

        if (TextUtils.isEmpty(oldPassword)) {
            DkToast.makeText(getContext(), R.string.personal__miaccount_change_password_view__old_password_hint,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(newPassword)) {
            DkToast.makeText(getContext(), R.string.personal__miaccount_change_password_view__new_password_hint,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (newPassword.length() < 6) {
            DkToast.makeText(getContext(), getContext().getString(R.string.personal__miaccount_change_password_view__new_password_too_short, 6),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        showSavingProgressDialog();


        final MiSdkManager xmsf = MiSdkUtils.getMiSdkManager(DkApp.get().getApplicationContext());
        xmsf.getXiaomiAccount(new MiSdkManager.OnAccountGet() {
            @Override
            public void onAccountGet(Account account) {
                if (account == null) {
                    dismissSavingProgressDialog();
                    return;
                }

                    xmsf.getAuthToken(account, "passportapi", null, DkApp.get().getTopActivity(), new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {

                            try {
                                String authToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                                savePassword(authToken, oldPassword, newPassword, captcha, captchaIck);
                            } catch (Exception e) {
                                e.printStackTrace();
                                String toastMsg = "";

                                if (! NetworkMonitor.get().isNetworkConnected()) {
                                    toastMsg = DkApp.get().getApplicationContext().getResources().getString(R.string.general__shared__network_error);
                                }
                                dismissSavingProgressDialog();
                                if ( ! TextUtils.isEmpty(toastMsg) ) {
                                    DkToast.makeText(getContext(), toastMsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
            }
        });
    }

    private void savePassword(final String authToken, final String oldPassword, final String newPassword, final String captcha, final String captcha_ick) {
        // save new password
        final MiSdkManager xmsf = MiSdkUtils.getMiSdkManager(DkApp.get().getApplicationContext());
        new WebSession(DkSessionConfig.VALUE) {

            private WebQueryResult<Pair<Bitmap, String>> mWebResult = null;
            private boolean mIsAuthTokenInvalid = false;
            private Account miAccount;
            private AccountInfo mNewAccountInfo;

            @Override
            protected void onSessionTry() throws Exception {
                MiPassportService passportService = new MiPassportService(this);
                ExtendedAuthToken.parse(authToken);


                miAccount = xmsf.blockingGetXiaomiAccount();

                if (miAccount == null) {
                    return ;
                }
                    try {
                        mWebResult = passportService.changePassword(oldPassword, newPassword, captcha, captcha_ick);
                        if (mWebResult.mStatusCode == 0 && ! xmsf.isUseSystemAccount()) {
                            try {
                                mNewAccountInfo = AccountHelper.getServiceTokenByPassword(miAccount.name, newPassword,
                                        "", "", null, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (AuthenticationFailureException exception) {
                        mIsAuthTokenInvalid = true;
                        throw exception;
                    }

            }

            @Override
            protected void onSessionSucceeded() {
                if (miAccount == null) {
                    dismissSavingProgressDialog();
                    return ;
                }

                dismissSavingProgressDialog();
                if (mWebResult.mStatusCode == 0) {
                    requestBack();
                    if (mNewAccountInfo != null) {
                        MiSdkManager xmsf = MiSdkUtils.getMiSdkManager(getContext(), true);
                        ExtendedAuthToken extendedAuthToken = ExtendedAuthToken.build(mNewAccountInfo.getPassToken(), mNewAccountInfo.getPsecurity());
                        xmsf.setPassword(miAccount, extendedAuthToken.toPlain());
                    }
                    DkToast.makeText(getContext(), R.string.personal__miaccount_change_password_view__succeed_to_change_password,
                            Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(mWebResult.mStatusMessage)) {
                    DkToast.makeText(getContext(), mWebResult.mStatusMessage,
                            Toast.LENGTH_SHORT).show();
                    if(mWebResult.mValue != null && mWebResult.mValue.first != null
                            && !TextUtils.isEmpty(mWebResult.mValue.second)) {
                        mCaptchaImageView.setImageBitmap(mWebResult.mValue.first);
                        mCaptchaImageView.setTag(mWebResult.mValue.second);
                        mCaptchaContainer.setVisibility(View.VISIBLE);
                        mCaptchaImageView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
                if (mIsAuthTokenInvalid) {
                    xmsf.invalidateAuthToken("com.xiaomi", authToken);
                    // try again
                    savePassword();
                } else {
                    dismissSavingProgressDialog();
                    DkToast.makeText(getContext(), R.string.general__shared__network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }.open();
    }

    private void showSavingProgressDialog() {
        if (mSavingProgressDialog == null) {
            mSavingProgressDialog = new WaitingDialogBox(getContext());
            mSavingProgressDialog.setCancelOnBack(false);
            mSavingProgressDialog.setCancelOnTouchOutside(false);
            mSavingProgressDialog.setMessage(getContext().getString(R.string.general__shared__saving_changes));
            mSavingProgressDialog.show();
        }
    }

    private void dismissSavingProgressDialog() {
        if (mSavingProgressDialog != null) {
            mSavingProgressDialog.dismiss();
            mSavingProgressDialog = null;
        }
    }

    private boolean isValidPasswordChar(char c) {
        return c >= '\u0000' && c <= '\u007F';
    }
}
