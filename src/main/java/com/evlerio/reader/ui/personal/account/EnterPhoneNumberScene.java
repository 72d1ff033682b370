/*
 * Runs a two-step SMS login screen: the user enters a phone number to request a code, then enters
 * the code to sign in. The get-code button checks three things in order: the policy checkbox, the
 * number format and the network. It then calls sendTicket. On success the number panel is swapped
 * for the code panel and a 60-second resend countdown starts. The isSend flag and mSec are shared
 * state, and both gate every send. The confirm button passes the number and code to
 * queryPhoneUserInfo, which shows a loading dialog and may continue into login. A successful login
 * reports the account to AccountFeature and leaves the scene.
 */
package com.evlerio.reader.ui.personal.account;

import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.CancelDialog;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.ui.general.DkToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  输入手机号码的页面
 *  1. 用户输入手机号码，并获取验证码
 *  2. 用户输入收到的验证码
 */
public class EnterPhoneNumberScene extends Scene<SimpleHeader> {

    /**
     * Requires exactly 11 digits: a leading 1, then a digit from 3 to 9, then nine more.
     * "13812345678" matches; "12812345678" fails on its second digit; a 10-digit string fails on
     * length.
     */
    private final String PHONE_NUMBER_REG = "^(1[3-9])\\d{9}$";

    /**
     * Only the number panel shows at first; showTicketView hides it and shows the code panel
     * below.
     */
    private final View mInputNumberContent;
    private final View mTicketContent;
    private final View mConfirmView;
    private final EditText mTicket;
    private final EditText mPhoneNum;
    private final TextView mSendAgain;
    private final TextView mAcquireVerification;

    private final CheckBox mPolicyCheckBox;

    /**
     * Seconds left in the resend countdown. A value of 0 means no countdown is running, and
     * isSendAvailable requires 0.
     */
    private long mSec;
    /**
     * True while a code request is in flight. Each sendTicket callback clears it, so a second tap
     * meanwhile is ignored.
     */
    private boolean isSend;

    /**
     * Created per query and set back to null by tryCloseLoading.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * Mirrors the checkbox through its change listener and blocks the get-code button while false.
     */
    private boolean isAgreePolicy;

    public EnterPhoneNumberScene(ManagedContext context, SceneContext sceneContext) {
        super(context, sceneContext, R.layout.account__mi_login_view__phone_number_scene);
        mInputNumberContent = findViewById(R.id.account__mi_login__input_content);
        mTicketContent = findViewById(R.id.account__mi_login__ticket_content);
        mSendAgain = findViewById(R.id.account__mi_login_view__send_again);
        mSendAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends with no captcha. sendTicket itself drops the click while the countdown
                // runs or a request is pending.
                sendTicket(null, null);
            }
        });

        mConfirmView = findViewById(R.id.account__mi_login_view__next);
        // Stays disabled until the code field has text; see the watcher below.
        mConfirmView.setEnabled(false);
        mConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ticket = mTicket.getText().toString();
                // The phone field is hidden by now but still holds the number that was sent.
                queryPhoneUserInfo(mPhoneNum.getText().toString(), ticket);
            }
        });

        mTicket = findViewById(R.id.account__mi_login_view__ticket);
        mTicket.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the code, as the invalid-ticket login path does, disables confirm
                // again.
                boolean enable = mTicket.getText().toString().length() > 0;
                mConfirmView.setEnabled(enable);
            }
        });
        // Handles the delete key by hand and consumes every delete event, so the default deletion
        // never runs.
        mTicket.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // 只处理EditText有文字的时候的删除
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (mTicket.getText().toString().length() != 0)) {
                        int selectionStart = mTicket.getSelectionStart();
                        int selectionEnd = mTicket.getSelectionEnd();
                        // With no selection, removes the character before the cursor: "1234" with
                        // the cursor at 2 becomes "134" with the cursor at 1. A cursor at 0 does
                        // nothing.
                        if (selectionStart == selectionEnd) {
                                if (selectionStart > 0) {
                                    mTicket
                                            .setText(mTicket.getText().toString()
                                                    .substring(0, selectionStart - 1)
                                                    + mTicket.getText().toString()
                                                    .substring(selectionStart, mTicket.length()));
                                    mTicket.setSelection(selectionStart - 1);
                                }

                        } else {
                            // 删除选中的字符
                            mTicket
                                    .setText(mTicket.getText().toString()
                                            .substring(0, selectionStart)
                                            + mTicket.getText().toString()
                                            .substring(selectionEnd, mTicket.length()));
                            mTicket.setSelection(selectionStart);
                        }
                    }
                    // Returned for key-up and for an empty field too, so those delete events are
                    // swallowed as well.
                    return true;
                }

                return false;
            }
        });

        mPhoneNum = findViewById(R.id.account__mi_login_view__phone_num);
        // Same manual delete handling as the code field, applied to the number.
        mPhoneNum.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // 只处理EditText有文字的时候的删除
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (mPhoneNum.getText().toString().length() != 0)) {
                        int selectionStart = mPhoneNum.getSelectionStart();
                        int selectionEnd = mPhoneNum.getSelectionEnd();
                        if (selectionStart == selectionEnd) {
                            if (selectionStart > 0) {
                                mPhoneNum
                                        .setText(mPhoneNum.getText().toString()
                                                .substring(0, selectionStart - 1)
                                                + mPhoneNum.getText().toString()
                                                .substring(selectionStart, mPhoneNum.length()));
                                mPhoneNum.setSelection(selectionStart - 1);
                            }

                        } else {
                            // 删除选中的字符
                            mPhoneNum
                                    .setText(mPhoneNum.getText().toString()
                                            .substring(0, selectionStart)
                                            + mPhoneNum.getText().toString()
                                            .substring(selectionEnd, mPhoneNum.length()));
                            mPhoneNum.setSelection(selectionStart);
                        }
                    }
                    return true;
                }

                return false;
            }
        });

        mAcquireVerification = findViewById(R.id.account__mi_login_view__confirm);
        mAcquireVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first check that fails and shows a toast for it, so no request is
                // sent.
                if(!isAgreePolicy){
                    DkToast.makeText(getContext(), "请勾选同意小米账号的用户协议和隐私政策", Toast.LENGTH_SHORT).show();
                    return;
                }
                String phoneNumStr = mPhoneNum.getText().toString();
                if (!isPhoneNumber(phoneNumStr)) {
                    DkToast.makeText(getContext(), "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!NetworkMonitor.get().isNetworkConnected()) {
                    DkToast.makeText(getContext(), getContext().getString(R.string.report_no_network_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                sendTicket(null, null);
            }
        });

        mPolicyCheckBox = findViewById(R.id.account__mi_login_view__policy_check_box);
        mPolicyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAgreePolicy = isChecked;
            }
        });
        // Starts checked, so agreement is the default.
        mPolicyCheckBox.setChecked(true);
    }

    private void showTicketView(String phone){
        mInputNumberContent.setVisibility(View.GONE);
        mTicketContent.setVisibility(View.VISIBLE);
        TextView desc = findViewById(R.id.account__mi_login_view__desc);
        // Shows the number the code was sent to.
        desc.setText(String.format("已发送短信验证码至 %s",phone));
    }

    /**
     * matches() tests the whole string against the anchored pattern, which is compiled on every
     * call.
     */
    private boolean isPhoneNumber(String num) {
        Pattern p = null;
        Matcher m = null;
        p = Pattern.compile(PHONE_NUMBER_REG);
        m = p.matcher(num);
        return m.matches();
    }

    private void resetTimer() {
        // Setting mSec back to 0 makes sending available again.
        mSec = 0L;
        mSendAgain.setText("重新发送");
        mSendAgain.setEnabled(true);
    }

    private void initTimer(long sec) {
        // Negative values are ignored. Otherwise the resend link is disabled until resetTimer
        // runs.
        if (sec < 0)
            return;
        mSendAgain.setEnabled(false);
        mSec = sec;

        updateSec();
    }

    /**
     * Each tick schedules the next one. The label is only updated while the scene is active.
     */
    private void updateSec() {
        // mSec is decremented before formatting, so one second after initTimer(60) the label reads
        // 59. The tick that reaches 0 calls resetTimer, which restores the plain label and
        // re-enables the link. The counter keeps running even while the scene is inactive.
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                String format = String.format("重新发送(%d)", --mSec);
                if (isActive())
                    mSendAgain.setText(format);
                if (mSec <= 0) {
                    resetTimer();
                    return;
                }
                updateSec();
            }
        }, 1000L);
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText("手机验证码登录");
        header.mSubTitle.setVisibility(View.GONE);
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow leaves this scene.
                pop();
            }
        });
    }

    private void sendTicket(String captCode,String captIck) {
        // captCode and captIck are null on a first attempt and set only when retrying after a
        // captcha.
        if (!isSendAvailable())
            return;

        // Set before the request so repeated taps cannot send twice.
        isSend = true;
        EinkLoginUtility.sendPhoneTicket(
                mPhoneNum.getText().toString(),
                captCode,
                captIck,
                new SendPhoneTicketCallback2() {
                    @Override
                    public void onActivatorTokenExpired() {
                        isSend = false;
                        DkToast.makeText(getContext(), "验证码已过期", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess() {
                        isSend = false;
                        showTicketView(mPhoneNum.getText().toString());
                        // The countdown starts only after a successful send, so failures allow an
                        // immediate retry.
                        initTimer(60L);

                    }

                    @Override
                    public void onFailure(int errCode, String err) {
                        isSend = false;
                        DkToast.makeText(getContext(), "获取验证码失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNeedCaptchaCode(final Bitmap bitmap,final String captIck) {
                        isSend = false;
                        // Builds and shows the captcha dialog through MainThread.run.
                        MainThread.run(new Runnable() {
                            @Override
                            public void run() {
                                new CatpchaValidateDialog(getContext(),bitmap){
                                    @Override
                                    void onEnterCaptCode(String code) {
                                        // Retries with the typed code and the captIck from this
                                        // callback. isSend was already cleared and mSec is still
                                        // 0, so the guard lets it through.
                                        sendTicket(code,captIck);
                                    }
                                }.show();
                            }
                        });


                    }

                    @Override
                    public void onSMSReachLimit() {
                        isSend = false;
                        DkToast.makeText(getContext(), "短信发送次数过多，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    private boolean isSendAvailable() {
        // Both conditions are required: no request in flight and no countdown running.
        return !isSend && mSec == 0L;
    }

    private void queryPhoneUserInfo(String phoneNum, String ticket) {
        mLoadingDialog = new LoadingDialog(getContext());
        mLoadingDialog.setCancelOnTouchOutside(false);
        // Canceling only closes the dialog; the query itself is not stopped.
        mLoadingDialog.open(new CancelDialog.OnCancelListener() {
            @Override
            public void onCancel(CancelDialog dialog) {
                dialog.close();
            }
        });
        // The direct-login and choose outcomes both go on to login. The register outcome only
        // closes the loading dialog. Error outcomes show a toast.
        EinkLoginUtility.queryPhoneUserInfo(phoneNum, ticket, new QueryPhoneUserInfoCallback2() {
            @Override
            public void onFailure(int errCode, String err) {
                DkToast.makeText(getContext(), "注册异常", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                tryCloseLoading();
            }

            @Override
            public void onPhoneNumInvalid() {
                DkToast.makeText(getContext(), "账号不存在或正在注销中", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTicketOrTokenInvalid() {
                DkToast.makeText(getContext(), "验证码输入错误或已过期", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoginDirectly(String phoneNum, String ticket) {
                // The loading dialog stays open here; each login callback closes it.
                login(phoneNum,ticket);

            }

            @Override
            public void onRegister(String phoneNum, String ticket) {
                tryCloseLoading();

            }

            @Override
            public void onChooseLoginOrRegister(String phoneNum, String ticket) {
                login(phoneNum,ticket);
            }
        });

    }

    private void login(String phoneNum,String ticket) {
        // Every result closes the loading dialog first. Success hands the account to
        // AccountFeature and exits. An invalid number also exits. An invalid ticket clears the
        // code field, which disables confirm through the watcher.
        EinkLoginUtility.startMiLoginByPhoneTicket(phoneNum,ticket, new PhoneTicketLoginCallback2() {
            @Override
            public void onSuccess(Account account) {
                Log.v("PhoneLogin","login success");
                tryCloseLoading();
                getContext().queryFeature(AccountFeature.class).onAccountLogin(account);
                exit();

            }

            @Override
            public void onFailure(int errCode, String err) {
                tryCloseLoading();
                DkToast.makeText(getContext(), "登录失败请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNeedNotification(final String url, String desc) {
                tryCloseLoading();
                DkToast.makeText(getContext(), "风控账号", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPhoneNumInvalid() {
                tryCloseLoading();
                DkToast.makeText(getContext(), "电话号码不合法,请检查后重新输入", Toast.LENGTH_SHORT).show();
                exit();

            }

            @Override
            public void onTicketOrTokenInvalid() {
                tryCloseLoading();
                DkToast.makeText(getContext(), "验证码已过期,请重新获取", Toast.LENGTH_SHORT).show();
                mTicket.setText("");

            }
        });
    }

    private void tryCloseLoading(){
        // The null and showing checks let this be called from several callbacks; after the first
        // close, later calls do nothing.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.close();
            mLoadingDialog = null;
        }
    }
}
