/*
 * Shows a coupon-entry screen. The constructor wires up the input field's delete key, the redeem
 * button and the soft keyboard, and detaching hides the keyboard again. Redeeming first looks up
 * the user's account, then opens a web session that calls BookCoinService.redeemCoupon. A zero
 * status code shows the redeemed amount and leaves the scene, any other code shows the server's
 * message, and a session failure shows a network error. The header shows a fixed title, and its
 * back button pops the scene.
 */
package com.evlerio.reader.ui.personal.charge.payment;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.personal.charge.BookCoinService;

public class CouponScene extends Scene<SimpleHeader> {

    public CouponScene(ManagedContextBase base, SceneContext sceneContext) {
        super(base, sceneContext, R.layout.payment__coupon__view);
        EditText editText = (EditText) findViewById(R.id.payment__coupon_view__input);
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 删除键自行处理：去掉最后一个字符并把光标移到末尾
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Only the key-down event edits, so one press removes one character. For
                    // example, "AB12" becomes "AB1" with the cursor placed at position 3. Empty
                    // text is left unchanged.
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        editText.getText().toString().length() != 0) {
                        editText.setText(editText.getText().toString().substring(0,
                                editText.getText().toString().length() - 1));
                        editText.setSelection(editText.getText().toString().length());
                    }
                    // The delete key is consumed for both down and up events, even when the field
                    // is empty, so the default deletion never runs as well.
                    return true;
                }
                // Every other key falls through to the EditText's normal handling.
                return false;
            }
        });
        findViewById(R.id.payment__coupon_view__redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty only rejects zero-length text, so a coupon made only of spaces
                // still reaches redeemCoupon.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    DkToast.makeText(getContext(), R.string.eink_personal__coupon_view__empty_hint, Toast.LENGTH_SHORT).show();
                } else {
                    redeemCoupon(editText.getText().toString());
                }
            }
        });
        // Focus and the keyboard are shown on construction, and onDetachFromStub hides the
        // keyboard again.
        UiUtils.focusAndShowSoftInput(editText);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        UiUtils.hideSoftInputAlways(getContext());
    }

    private void redeemCoupon(final String coupon) {
        // No redeem request is sent unless the account query succeeds, because the service call
        // needs the Account.
        AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new WebSession() {

                    // Starts as an empty result and is replaced by the service's reply in
                    // onSessionTry.
                    WebQueryResult<Integer> result = new WebQueryResult<>();

                    @Override
                    protected void onSessionTry() throws Exception {
                        result = new BookCoinService(this, account).redeemCoupon(coupon);
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        // Status 0 counts as success, and mValue is then formatted into the
                        // success text.
                        if (result.mStatusCode == 0) {
                            DkToast.makeText(CouponScene.this.getContext(), String.format(CouponScene.this.getString(R.string.eink_personal__coupon_view__redeem_success), result.mValue), Toast.LENGTH_SHORT).show();
                            // The back navigation is posted with zero delay instead of being
                            // called directly, so it runs after this callback has returned.
                            MainThread.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    CouponScene.this.requestBack();
                                }
                            }, 0);
                        } else {
                            // For a non-zero status, the toast text comes from the server reply,
                            // not a local string.
                            DkToast.makeText(CouponScene.this.getContext(), result.mStatusMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onSessionFailed() {
                        // A failed session gives a generic network-error toast, and result is not
                        // read on this path.
                        DkToast.makeText(CouponScene.this.getContext(), R.string.general__shared__network_error, Toast.LENGTH_SHORT).show();
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String errorMessage) {
                // The error message passed in is ignored in favour of a fixed no-account hint.
                DkToast.makeText(getContext(), R.string.eink_personal__coupon_view__no_account, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText(getString(R.string.eink_personal__balance_view__coupon));
        header.mSubTitle.setVisibility(View.GONE);
        // The header's back button leaves through pop(), while a successful redeem leaves through
        // requestBack().
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }
}
