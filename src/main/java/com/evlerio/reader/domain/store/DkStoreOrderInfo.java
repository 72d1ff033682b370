package com.evlerio.reader.domain.store;

/**
 * A store order as the web API gives it. Prices are in cents.
 */
public class DkStoreOrderInfo {
    public String mOrderUuid = "";
    public String mBookUuid = "";
    public String mPaymentMothodName = "";
    public DkStoreOrderStatus mOrderStatus = DkStoreOrderStatus.UNPAID;
    public int mPrice = 0;
    public String mPaymentId = "";
    public String mPaymentEnvelop = "";
    public String mPaymentSenderSign = "";
    public String[] mPaidBookUuids = new String[0];
    public String[] mIllegalBookUuids = new String[0];
    public String[] mFreeBookUuids = new String[0];
    public DkStoreBookPrice[] mTransBooks = new DkStoreBookPrice[0];
    public String[] mDiscountName = new String[0];
    public float[] mDiscountValue = new float[0];

    public DkStoreOrderInfo() {
    }
}
