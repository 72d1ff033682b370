/*
 * Wraps a DkStoreOrderInfo together with client-side prices and optional special events. One
 * constructor builds an already-paid, zero-price order for a single book; the other wraps order
 * info and prices supplied by the caller. Most getters read straight through to the info, while
 * getTotalPrice sums the client prices and isAssociatedWith compares the server price lists of two
 * orders.
 */
package com.evlerio.reader.domain.store;

import android.text.TextUtils;

import com.evlerio.reader.domain.payment.PaymentOrder;

import java.util.LinkedList;

public class DkStoreOrder extends PaymentOrder {
    protected final DkStoreOrderInfo mOrderInfo;
    protected final DkStoreBookPrice[] mClientPrice;
    protected LinkedList<DkStoreSpecialEvent> mClientSpecialEvent;

    /**
     * Every payment string is set to empty text rather than null, and the single client price is
     * zero, so getTotalPrice returns 0.
     */
    public DkStoreOrder(String bookUuid) {
        this.mOrderInfo = new DkStoreOrderInfo();
        this.mOrderInfo.mPaymentMothodName = "dummy";
        this.mOrderInfo.mOrderUuid = "";
        this.mOrderInfo.mBookUuid = bookUuid;
        this.mOrderInfo.mOrderStatus = DkStoreOrderStatus.PAID;
        this.mOrderInfo.mPrice = 0;
        this.mOrderInfo.mPaymentEnvelop = "";
        this.mOrderInfo.mPaymentId = "";
        this.mOrderInfo.mPaymentSenderSign = "";
        DkStoreBookPrice price = new DkStoreBookPrice();
        price.mNewPrice = 0;
        price.mPrice = 0;
        this.mClientPrice = new DkStoreBookPrice[]{price};
    }

    /**
     * With no prices passed, the varargs array is empty and getTotalPrice returns 0.
     */
    public DkStoreOrder(DkStoreOrderInfo orderInfo, DkStoreBookPrice... clientPrice) {
        this.mOrderInfo = orderInfo;
        this.mClientPrice = clientPrice;
    }

    public DkStoreOrderInfo getStoreOrderInfo() {
        return this.mOrderInfo;
    }

    public String getOrderUuid() {
        return this.mOrderInfo.mOrderUuid;
    }

    public DkStoreOrderStatus getOrderStatus() {
        return this.mOrderInfo.mOrderStatus;
    }

    public int getPrice() {
        return this.mOrderInfo.mPrice;
    }

    /**
     * Sums mNewPrice, not mPrice; e.g. client new prices 300 and 150 give 450.
     */
    public int getTotalPrice() {
        int total = 0;
        DkStoreBookPrice[] prices = this.mClientPrice;
        int count = prices.length;

        for (int index = 0; index < count; ++index) {
            DkStoreBookPrice price = prices[index];
            total += price.mNewPrice;
        }

        return total;
    }

    /**
     * An order with a null or empty book uuid counts as a cart order.
     */
    public boolean isCartOrder() {
        return TextUtils.isEmpty(this.mOrderInfo.mBookUuid);
    }

    public String[] getPaidBookUuid() {
        return this.mOrderInfo.mPaidBookUuids;
    }

    public String[] getIllegalBookUuid() {
        return this.mOrderInfo.mIllegalBookUuids;
    }

    public String[] getFreeBookUuid() {
        return this.mOrderInfo.mFreeBookUuids;
    }

    public DkStoreBookPrice[] getServerPrice() {
        return this.mOrderInfo.mTransBooks;
    }

    public DkStoreBookPrice[] getClientPrice() {
        return this.mClientPrice;
    }

    /**
     * The discount name and value arrays are read at the same index, so getDiscountName and
     * getDiscountValue take an index below this size.
     */
    public int getDiscountSize() {
        return this.mOrderInfo.mDiscountName.length;
    }

    public String getDiscountName(int index) {
        return this.mOrderInfo.mDiscountName[index];
    }

    public float getDiscountValue(int index) {
        return this.mOrderInfo.mDiscountValue[index];
    }

    public void setSpecialEvent(LinkedList<DkStoreSpecialEvent> specialEvents) {
        this.mClientSpecialEvent = specialEvents;
    }

    public LinkedList<DkStoreSpecialEvent> getSpecialEvent() {
        return this.mClientSpecialEvent;
    }

    /**
     * True when any server price of this order equals any server price of the other, using
     * DkStoreBookPrice.equals; a null other gives false.
     */
    public boolean isAssociatedWith(DkStoreOrder other) {
        if (other == null) {
            return false;
        } else {
            DkStoreBookPrice[] prices = this.getServerPrice();
            DkStoreBookPrice[] otherPrices = other.getServerPrice();

            for (DkStoreBookPrice price : prices) {
                for (DkStoreBookPrice otherPrice : otherPrices) {
                    if (price.equals(otherPrice)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public String getPaymentId() {
        return this.mOrderInfo.mPaymentId;
    }

    public String getPaymentEnvelop() {
        return this.mOrderInfo.mPaymentEnvelop;
    }

    public String getPaymentSenderSign() {
        return this.mOrderInfo.mPaymentSenderSign;
    }

    public String getPaymentMethodName() {
        return this.mOrderInfo.mPaymentMothodName;
    }
}
