/*
 * A checkable row that shows one payment method's display name, its balance when the method
 * supports a query, and a radio button for its checked state. bindPaymentMethod stores the method
 * and starts an asynchronous balance query whose callbacks update the balance label. The checkable
 * methods drive the radio button through its RadioGroup. getDataObjectId and getDataObject expose
 * the bound method to whatever single-check group holds this view.
 */
package com.evlerio.reader.ui.store;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evlerio.reader.domain.payment.PaymentMethod;
import com.evlerio.reader.ui.general.DkCheckable;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.readercore.R;

public class PaymentMethodItemView extends LinearLayout implements DkCheckable<PaymentMethod> {
    private PaymentMethod mPaymentMethod;
    private RadioGroup mSelectButtonGroup;
    private RadioButton mSelectButton;
    private DkLabelView mDisplayNameView;
    private DkLabelView mBalanceStatusView;
    private OnCheckedChangeListener<PaymentMethod> mListener;

    public PaymentMethodItemView(Context context) {
        super(context);
    }

    public PaymentMethodItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void bindPaymentMethod(final Activity activity, PaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;
        mDisplayNameView.setText(paymentMethod.getMethodDisplayName(getContext()));
        // The label first shows a querying message and stays visible until one of the two
        // callbacks runs.
        if (mPaymentMethod.canQueryBalance()) {
            mBalanceStatusView.setVisibility(VISIBLE);
            mBalanceStatusView.setText(R.string.store__payment_method_item_view__quering_balance);
            mPaymentMethod.queryBalance(activity, new PaymentMethod.QueryBalanceListener() {
                @Override
                public void onQueryBalanceOk(float balance, String balanceText) {
                    // A zero or negative balance hides the label instead of showing it; for
                    // example, 0.0 hides it while 12.5 shows the formatted balanceText.
                    // Float.compare ranks NaN above 0, so NaN would show the text.
                    if (Float.compare(balance, 0) <= 0) {
                        mBalanceStatusView.setVisibility(GONE);
                    } else {
                        mBalanceStatusView.setText(getContext().getString(R.string.store__payment_method_item_view__balance, balanceText));
                    }
                }

                @Override
                public void onQueryBalanceError(String errorMessage) {
                    // A failed query only hides the label; errorMessage is not displayed.
                    mBalanceStatusView.setVisibility(GONE);
                }
            });
        } else {
            mBalanceStatusView.setVisibility(GONE);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Unchecking goes through the group's clearCheck, which clears whichever button in that
        // group is checked.
        if (checked) {
            mSelectButton.setChecked(true);
        } else {
            mSelectButtonGroup.clearCheck();
        }
    }

    @Override
    public boolean isChecked() {
        return mSelectButton.isChecked();
    }

    @Override
    public void toggle() {
        // Toggling mirrors setChecked: an unchecked button gets checked, and a checked one is
        // cleared through its group.
        if (isChecked()) {
            mSelectButtonGroup.clearCheck();
        } else {
            mSelectButton.setChecked(true);
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener<PaymentMethod> listener) {
        mListener = listener;
    }

    @Override
    public String getDataObjectId() {
        // The method name serves as this row's identity. bindPaymentMethod must have run first,
        // otherwise mPaymentMethod is null and this call throws.
        return mPaymentMethod.getMethodName();
    }

    @Override
    public PaymentMethod getDataObject() {
        return mPaymentMethod;
    }
}
