/*
 * Puts a PaymentStateController's view inside the QR payment layout and selects WeChat pay.
 * Selecting it checks the option, resets the state controller, sets the scan tip, installs a
 * WechatPayMethod and starts a QR purchase. The constructor selects it once, so a QR purchase
 * starts as soon as this controller is built. Later clicks repeat the selection only when the
 * option is unchecked.
 */
package com.evlerio.reader.ui.personal.purchase;

import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.R;
import com.evlerio.reader.ui.general.EInkSimplePaymentOptionalView;

public class PaymentMethodController extends Controller {
    private final PaymentStateController mController;
    private final EInkSimplePaymentOptionalView mWechatPay;

    public PaymentMethodController(ManagedContextBase managedContextBase, int i, String str, String str2, String str3) {
        super(managedContextBase, R.layout.payment__pay_method__qr);
        this.mController = new PaymentStateController(managedContextBase, i, str, str2, str3);
        addSubController(this.mController);
        activate(this.mController);
        ((ViewGroup) getContentView()).addView(this.mController.getContentView());
        this.mWechatPay = (EInkSimplePaymentOptionalView) findViewById(R.id.payment__weichat);
        this.mWechatPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the already-checked option does nothing, so it never restarts a
                // running QR purchase.
                if (!PaymentMethodController.this.mWechatPay.isChecked()) {
                    PaymentMethodController.this.setWechatpay();
                }
            }
        });
        setWechatpay();
    }

    private void setAlipay() {
        this.mWechatPay.setChecked(false);
        this.mController.reset();
    }

    private void setWechatpay() {
        this.mWechatPay.setChecked(true);
        // Reset comes before the new method is installed and the purchase is started, so the new
        // flow begins from a cleared state.
        this.mController.reset();
        this.mController.setTipMsg("请用微信扫码完成支付");
        this.mController.setPaymentMethod(new WechatPayMethod());
        this.mController.tryStartQrPurchase();
    }
}
