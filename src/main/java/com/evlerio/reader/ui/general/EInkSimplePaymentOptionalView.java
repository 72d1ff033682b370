/*
 * A row showing a text label and a check mark, both taken from XML attributes at inflation. The
 * check mark is visible when checked and GONE otherwise, so it takes no space when unchecked.
 * setChecked later updates the same flag and visibility.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.einkreader.R;

public class EInkSimplePaymentOptionalView extends RelativeLayout {
    private final TextView mPaymentType;
    private final View mChecked;
    private boolean isChecked;

    public EInkSimplePaymentOptionalView(Context context) {
        this(context, null);
    }

    public EInkSimplePaymentOptionalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View rootView = layoutInflater.inflate(R.layout.general__payment_optianal_view, this, true);

        mPaymentType = (TextView) rootView.findViewById(R.id.general__payment_optional_title);
        mChecked = rootView.findViewById(R.id.general__payment_optional_checked);

        // Missing attributes give null text and unchecked. The TypedArray is recycled once both
        // values have been read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EInkSimplePaymentOptionalView);
        mPaymentType.setText(typedArray.getString(R.styleable.EInkSimplePaymentOptionalView_eink_text));
        this.isChecked = typedArray.getBoolean(R.styleable.EInkSimplePaymentOptionalView_eink_checked, false);
        mChecked.setVisibility(this.isChecked ? VISIBLE : GONE);

        typedArray.recycle();
    }

    public void setChecked(final boolean checked) {
        // Returns early when the state is unchanged, skipping a redundant visibility update.
        if (this.isChecked == checked) {
            return;
        }

        this.isChecked = checked;
        mChecked.setVisibility(this.isChecked ? VISIBLE : GONE);
    }

    public boolean isChecked() {
        return this.isChecked;
    }
}
