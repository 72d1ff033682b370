/*
 * QR-code payment contract: getPaymentQrCode reports through QrCallback either a failure code and
 * message or an account, string, bitmap and long. getPaymentResult returns a Future of the payment
 * state.
 */
package com.evlerio.reader.ui.personal.purchase;

import android.graphics.Bitmap;
import android.os.Handler;

import com.evlerio.reader.domain.account.Account;

import java.util.concurrent.Future;

public interface IPaymentMethod {

    public interface QrCallback {
        void onFail(int i, String str);

        void onGetQrCode(Account account, String str, Bitmap bitmap, long j);
    }

    void getPaymentQrCode(int i, String str, String str2, String str3, Handler handler, QrCallback qrCallback);

    Future<PaymentService.PaymentState> getPaymentResult(Account account, String str);

    void verifyOrderPayment(String str);
}
