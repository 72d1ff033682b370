/*
 * Shows a one-button tip dialog with no background dimming. An empty or null title falls back to
 * the shared tip string. The message is shown at 17dp, left-aligned, stretched to full width with
 * equal side margins. The cancel button is hidden, and the confirm button is stretched to full
 * width. Confirm dismisses the dialog first and then calls onConfirm, which subclasses override to
 * act on the tap.
 */
package com.evlerio.home.personal;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.ui.DialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.R;

public class VipTipsDialog extends DialogBox {

    /**
     * The margin in dp is turned into pixels with dip2px; the same value is used for the message
     * and the confirm button.
     */
    private static final int HD_LAYOUT_MARGIN_WIDTH = 22;

    public VipTipsDialog(Context context, String title, String message) {
        super(context);
        setDimAmount(0f);
        setContentView(R.layout.general__tips_view);

        TextView titleView = (TextView) findViewById(R.id.general__tips_title);
        // TextUtils.isEmpty is true for both null and "", so either one gets the default title.
        if (TextUtils.isEmpty(title)) {
            title = context.getResources().getString(R.string.general__shared__tip);
        }
        titleView.setText(title);
        TextView contentView = (TextView) findViewById(R.id.general__tips_message);
        contentView.setText(message);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        contentView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        contentView.setGravity(Gravity.LEFT);
        // The cast requires the message's parent in the layout to be a LinearLayout; any other
        // parent throws ClassCastException here.
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams)contentView.getLayoutParams();
        contentParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        int margin = UiUtils.dip2px(context, HD_LAYOUT_MARGIN_WIDTH);
        // Only the left and right margins are replaced; the top and bottom margins from the layout
        // are kept.
        contentParams.setMargins(margin, contentParams.topMargin, margin, contentParams.bottomMargin);
        contentView.setLayoutParams(contentParams);

        View buttonContent = findViewById(R.id.general__tips_button);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)buttonContent.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        buttonContent.setLayoutParams(layoutParams);

        View cancelButton = findViewById(R.id.general__tips_cancel);
        cancelButton.setVisibility(View.GONE);

        TextView confirmButton = (TextView)findViewById(R.id.general__tips_confirm);
        LinearLayout.LayoutParams confirmButtonParams = (LinearLayout.LayoutParams)confirmButton.getLayoutParams();
        confirmButtonParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        confirmButtonParams.setMargins(margin, 0, margin, 0);
        confirmButton.setLayoutParams(confirmButtonParams);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because dismiss runs first, an onConfirm override runs after the dialog has
                // closed.
                dismiss();
                onConfirm();
            }
        });
    }

    /**
     * Hook that does nothing by default; subclasses override it to react to confirm.
     */
    protected void onConfirm() { }
}
