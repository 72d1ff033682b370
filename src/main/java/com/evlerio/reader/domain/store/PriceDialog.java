/*
 * Dialog that shows a price, a message or a list, and continue and cancel buttons, inside a common
 * dialog frame. The constructor inflates the extra content layout and looks up its views, and
 * callers then fill them through the setters. Each button dismisses the dialog first and then
 * calls an overridable hook, onContinue or onCancel. Both hooks are empty here and do something
 * only when overridden.
 */
package com.evlerio.reader.domain.store;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.ui.ItemsAdapter;
import com.evlerio.reader.ui.general.CommonDialogBox;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.DkListView;
import com.evlerio.readercore.R;

public class PriceDialog extends CommonDialogBox {
    private TextView mTitleView;

    private DkLabelView mPriceView;
    private TextView mMessageView;
    private DkListView mListView;

    private View mContinueView;
    private TextView mCancelView;

    public PriceDialog(Context context) {
        super(context);

        // Must run before the findViewById calls below, because the views they look up come from
        // this layout.
        setExtraContentResource(R.layout.store__price_changed_view);

        mTitleView = (TextView) findViewById(R.id.store__price_changed_view__title1);

        mPriceView = (DkLabelView) findViewById(R.id.store__price_changed_view__price);

        mContinueView = findViewById(R.id.store__price_changed_view__continue_purchase);
        mContinueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already dismissed when onContinue runs.
                dismiss();

                onContinue();
            }
        });

        mCancelView = (TextView) findViewById(R.id.store__price_changed_view__cancel_purchase);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                onCancel();
            }
        });

        mListView = (DkListView) findViewById(R.id.store__price_changed_view__list);

        mMessageView = (TextView) findViewById(R.id.store__price_changed_view__single_message);
        // Stays hidden until setMessage is called.
        mMessageView.setVisibility(View.GONE);
    }

    @Override
    public void cancel() {
        // Any path that calls cancel() also reaches onCancel, after the base class has cancelled.
        super.cancel();

        onCancel();
    }

    public void onContinue() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void setTitle(int titleId) {
        mTitleView.setText(titleId);
    }

    public void setNewPrice(float price) {
        mPriceView.setContentMode(DkLabelView.ContentMode.NUM);
        // Formats with two decimals in the default locale, so 12.5 becomes the currency string
        // followed by 12.50.
        mPriceView.setText(getContext().getString(R.string.store__shared__yuan) + String.format
                ("%.2f", price));
    }

    public void setContinueEnable(boolean enable) {
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        mContinueView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setCancelLabel(int cancelId) {
        setCancelLable(getContext().getString(cancelId));
    }

    public void setCancelLable(String cancelLabel) {
        mCancelView.setText(cancelLabel);
    }

    public void setAdapter(ItemsAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
        mMessageView.setVisibility(View.VISIBLE);
    }
}
