/*
 * Plain holder for payment QR data: coin amount, transaction id, and a nested envelope with
 * timing, trade number and QR URL.
 */
package com.evlerio.reader.ui.personal.charge.pojo;

public class PaymentQrInfoPojo {
    public Envelop mEnvelop;
    public int mBookCoin;
    public String mTransId;

    public static class Envelop {
        public long mTimestamp;
        public int mTimeoutSec;
        public String mTradeNo;
        public String QrCodeUrl;
    }

}
