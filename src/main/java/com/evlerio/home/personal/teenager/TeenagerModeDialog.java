/*
 * Lets the user switch teenager mode on or off by verifying a phone number with a code. Whether
 * the dialog enables or disables the mode is fixed at construction from ShareStorage. Sending a
 * code stores the returned token and the number it went to, and confirm checks the entered number
 * against that before calling the enter or exit service. On success the mode is saved, pushed to
 * the shelf feature and reported to the listener. A one-second main-thread countdown blocks
 * resending, and the home key listener lives from show to dismiss.
 */
package com.evlerio.home.personal.teenager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.HomeKeyEventManager;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.R;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.ui.general.DkToast;

import java.util.regex.Pattern;

public class TeenagerModeDialog extends CancelableDialogBox {

    /**
     * Matches exactly eleven digits: a 1, then a digit from 3 to 9, then nine more digits.
     */
    private static final String PHONE_NUMBER_REG = "^(1[3-9])\\d{9}$";

    private final TeenagerModeService mService = new TeenagerModeService();
    private final EditText mPhoneNum;
    private final EditText mVerify;
    private final TextView mSendCodeView;
    private final TextView mVerifyBtn;
    private TeenagerModeExplainController.TeenagerModeChangedListener mStateChangedListener;
    /**
     * mToken and postPhoneNum stay null until a code has been sent successfully.
     */
    private String mToken;
    private String postPhoneNum;
    private Context mContext;
    /**
     * The same instance is added in onShow and removed in dismiss, so this reference must not be
     * replaced.
     */
    private final HomeKeyEventManager.HomeKeyEventListener mHomeKeyListener = () -> dismiss();

    public TeenagerModeDialog(Context context, TeenagerModeExplainController.TeenagerModeChangedListener stateChangedListener) {
        super(context);
        mContext = context;
        mStateChangedListener = stateChangedListener;
        setContentView(R.layout.settings__teenager_mode_view);
        View back = findViewById(R.id.general__page_back);
        mPhoneNum = (EditText) findViewById(R.id.settings__teenager_mode_view__phone_num);
        mVerify = (EditText) findViewById(R.id.settings__teenager_mode_view__phone_verify_num);
        mSendCodeView = (TextView) findViewById(R.id.settings__teenager_mode_view__send_verify);
        mVerifyBtn = (TextView) findViewById(R.id.settings__teenager_mode_view__enter);
        View shared__simple_header_bottom_line = findViewById(R.id.general__shared__simple_header_bottom_line);
        shared__simple_header_bottom_line.setVisibility(View.GONE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Read once; both click listeners capture this value, so the dialog keeps its enable or
        // disable role even if storage changes while it is open.
        final boolean inTeenagerMode = ShareStorage.get(getContext()).getTeenagerMode();
        if (inTeenagerMode) {
            mPhoneNum.setText(ShareStorage.get(getContext()).getBindTeenagerPhoneNum());
            // In teenager mode the bound number is shown locked, which is why the format checks
            // below are skipped in that case.
            mPhoneNum.setEnabled(false);
        }
        mSendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phoneNum = mPhoneNum.getText().toString();
                if (!isPhoneNumber(phoneNum) && !inTeenagerMode) {
                    DkToast.makeText(getContext(), getContext().getString(R.string.home_teenager_mode__send_ticket__phone_num_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!NetworkMonitor.get().isNetworkConnected()) {
                    DkToast.makeText(getContext(), getContext().getString(R.string.home_general__network_not_available),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The ticket action follows the mode: unbindMobile while in teenager mode,
                // bindMobile otherwise.
                TeenagerModeHttpService.RequestTicketAction action = inTeenagerMode ? TeenagerModeHttpService.RequestTicketAction.unbindMobile : TeenagerModeHttpService.RequestTicketAction.bindMobile;
                mService.sendTicket(phoneNum,
                        action,
                        new TeenagerModeService.SendTicketHandler() {
                            @Override
                            public void onSendTicketOk(TeenagerTicketRespond respond) {
                                mToken = respond.authToken;
                                // Remembering the number the code went to lets the confirm step
                                // reject a number edited after sending.
                                postPhoneNum = phoneNum;
                                DkToast.makeText(getContext(), getContext().getString(
                                        R.string.home_teenager_mode__send_ticket__success),
                                        Toast.LENGTH_SHORT)
                                        .show();
                                initSec();
                                // Focus moves to the code field so the user can type the received
                                // code straight away.
                                mPhoneNum.clearFocus();
                                mVerify.requestFocus();
                            }

                            @Override
                            public void onSendTicketError(String error) {
                                DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        setupVerifyBtn();
        mVerifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phoneNum = mPhoneNum.getText().toString();
                if (!isPhoneNumber(phoneNum) && !inTeenagerMode) {
                    DkToast.makeText(getContext(), getContext().getString(R.string.home_teenager_mode__send_ticket__phone_num_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(mVerify.getText().toString())) {
                    DkToast.makeText(getContext(), getContext().getString(R.string.home_teenager_mode__send_ticket__check_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // This also fails when no code has been sent yet, since postPhoneNum is then null
                // and the entered text never is.
                if (!TextUtils.equals(phoneNum, postPhoneNum)) {
                    DkToast.makeText(getContext(), getContext().getString(R.string.home_teenager_mode__send_ticket__check_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (inTeenagerMode) {
                    mService.exitYoungModel(mToken, phoneNum, mVerify.getText().toString(), new TeenagerModeService.ExitTeenagerModeHandler() {
                        @Override
                        public void onExitTeenagerModeOk() {
                            // Exiting leaves the stored bound phone number in place; only entering
                            // overwrites it.
                            ShareStorage.get(getContext()).setTeenagerMode(false);
                            DkToast.makeText(getContext(), getContext().getString(R.string.home_teenager_mode__close_teenager_mode),
                                    Toast.LENGTH_SHORT).show();
                            // The cast requires the dialog's context to be a ManagedContext; any
                            // other context type throws ClassCastException here.
                            ShelfFeature shelfFeature = ((ManagedContext) mContext).queryFeature(ShelfFeature.class);
                            if (shelfFeature != null) {
                                shelfFeature.setTeenagerMode(false);
                            }
                            if (mStateChangedListener != null) {
                                mStateChangedListener.changed();
                            }
                            dismiss();
                        }

                        @Override
                        public void onExitTeenagerModeError(String error) {
                            DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    mService.enterYoungModel(mToken, phoneNum, mVerify.getText().toString(), new TeenagerModeService.EnterTeenagerModeHandler() {
                        @Override
                        public void onEnterTeenagerModeOk() {
                            ShareStorage.get(getContext()).setTeenagerMode(true);
                            DkToast.makeText(getContext(), getContext().getString(R.string.home_teenager_mode__open_teenager_mode),
                                    Toast.LENGTH_SHORT).show();
                            ShelfFeature shelfFeature = ((ManagedContext) mContext).queryFeature(ShelfFeature.class);
                            if (shelfFeature != null) {
                                shelfFeature.setTeenagerMode(true);
                            }
                            if (mStateChangedListener != null) {
                                mStateChangedListener.changed();
                            }
                            // The number is saved after the listener runs, so a listener reading
                            // it during changed() still sees the previous value.
                            ShareStorage.get(getContext()).setBindTeenagerPhoneNum(phoneNum);
                            dismiss();
                        }

                        @Override
                        public void onEnterTeenagerModeError(String error) {
                            DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // The phone field gets focus and the keyboard at construction, before the dialog is shown.
        UiUtils.focusAndShowSoftInput(mPhoneNum);
    }

    @Override
    public void dismiss() {
        // Hides the keyboard raised at construction and detaches the home listener before the base
        // dismissal.
        UiUtils.hideSoftInputAlways(getContext());
        HomeKeyEventManager.get().removeHomeLeyListener(mHomeKeyListener);
        super.dismiss();
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Home key events dismiss the dialog while it shows.
        HomeKeyEventManager.get().addHomeLeyListener(mHomeKeyListener);
    }

    private void setupVerifyBtn() {
        // Reads storage again rather than the captured flag, so the label and the click handlers
        // agree only while storage is unchanged since construction.
        if (ShareStorage.get(this.getContext()).getTeenagerMode()) {
            mVerifyBtn.setText(getContext().getString(R.string.home_settings__teenager_mode_view__enter_close));
        } else {
            mVerifyBtn.setText(getContext().getString(R.string.home_settings__teenager_mode_view__enter_open));
        }
    }

    private boolean isPhoneNumber(String phoneNum) {
        // An empty string fails the match, so an untouched phone field is rejected.
        Pattern compile = Pattern.compile(PHONE_NUMBER_REG);
        return compile.matcher(phoneNum).matches();
    }

    private long mSec;

    private void initSec() {
        // Resending stays disabled until the countdown reaches zero.
        mSendCodeView.setEnabled(false);
        mSec = 60;
        updateSec();
    }

    private void updateSec() {
        // Each tick schedules the next one, so a countdown has only one pending runnable at a
        // time.
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                // mSec is decremented before formatting, so starting from 60 the first tick, one
                // second later, shows 59 and the sixtieth tick shows 0.
                String info = String.format(getContext().getString(R.string.home_teenager_mode__send_verify_later), --mSec);
                mSendCodeView.setText(info);
                // At zero the countdown text is replaced at once by the resend label and the
                // button is re-enabled; otherwise the next tick is scheduled, about 60 seconds in
                // all.
                if (mSec == 0) {
                    resetTimer();
                } else {
                    updateSec();
                }
            }
        }, 1000);
    }

    private void resetTimer() {
        mSec = 0;
        mSendCodeView.setText(getContext().getString(R.string.home_teenager_mode__send_verify_again));
        mSendCodeView.setEnabled(true);
    }
}
