/*
 * Holds the books being bought and their discounted total, and hands a payment method to a
 * listener. The constructor sums each book's new price and subtracts the discount that
 * DkStoreSpecialEvent computes for that sum. choosePaymentMethod immediately reports the payment
 * manager's default method through onChoosed.
 */
package com.evlerio.reader.ui.store;

import android.app.Activity;
import android.content.Context;

import com.evlerio.reader.domain.payment.PaymentManager;
import com.evlerio.reader.domain.payment.PaymentMethod;
import com.evlerio.reader.domain.store.DkStoreBookPrice;
import com.evlerio.reader.domain.store.DkStoreSpecialEvent;
import com.evlerio.reader.ui.general.DkSingleCheckGroup;

import java.util.List;

public class PaymentMethodChooser {
    private static final String PREF_PREVIOUS_CHOOSED_PAYMENT_METHOD = "pref_previous_choosed_payment_method";

    private DkStoreBookPrice[] mBooks;
    private String[] mChapterIds;
    private boolean mIsSerial;
    private boolean mIsEntire;
    private int mTotalPrice = 0;
    private final DkSingleCheckGroup<PaymentMethod> mRadioGroup = new DkSingleCheckGroup<>();

    public PaymentMethodChooser(Context context, List<DkStoreSpecialEvent> specialEvents, DkStoreBookPrice... books) {
        mBooks = books;
        mIsSerial = false;
        mIsEntire = false;
        mChapterIds = null;
        for (DkStoreBookPrice price : books) {
            mTotalPrice += price.mNewPrice;
        }
        // The difference is cast to int, which drops any fractional part toward zero; for example,
        // 849.5 becomes 849.
        mTotalPrice = (int) (mTotalPrice - DkStoreSpecialEvent.calculateDiscount(context, specialEvents, mTotalPrice));
    }

    public interface PaymentMethodChooseListener {
        void onChoosed(PaymentMethod method);

        void onCancel();
    }

    /**
     * The listener is called synchronously, before this method returns, and only onChoosed is
     * reached.
     */
    public void choosePaymentMethod(Activity activity, PaymentMethodChooseListener listener) {
        listener.onChoosed(PaymentManager.get().getDefaultPaymentMethod());
    }

}
