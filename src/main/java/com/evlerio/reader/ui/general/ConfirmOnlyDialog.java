/*
 * Shows a one-button tip dialog built from the general tips layout, with the cancel button hidden
 * and the message and confirm button stretched to full width. The title falls back to a shared tip
 * string when it is empty. Clicking confirm dismisses the dialog and then calls onConfirm, which
 * subclasses override.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.ui.DialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

public class ConfirmOnlyDialog extends DialogBox {
    /**
     * Side margin in dp, converted to pixels below for both the message and the confirm button.
     */
    private static int HD_LAYOUT_MARGIN_WIDTH = 22;

    public ConfirmOnlyDialog(Context context, String title, String message) {
        super(context);

        // Nothing behind the dialog is dimmed.
        setDimAmount(0.0f);

        setContentView(R.layout.general__tips_view);

        TextView titleView = (TextView) findViewById(R.id.general__tips_title);
        // A null or empty title shows the shared tip string instead.
        titleView.setText(TextUtils.isEmpty(title) ? context.getResources().getString(R.string.general__shared__tip) : title);

        TextView messageView = (TextView) findViewById(R.id.general__tips_message);
        messageView.setText(message);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        messageView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        messageView.setGravity(Gravity.LEFT);

        LinearLayout.LayoutParams  lp1 =(LinearLayout.LayoutParams) messageView.getLayoutParams();
        lp1.width = LinearLayout.LayoutParams.MATCH_PARENT;
        int dp_22 = UiUtils.dip2px(context, HD_LAYOUT_MARGIN_WIDTH);
        // The layout's top and bottom margins are halved with integer division, so 15px becomes
        // 7px, and both sides become 22dp.
        lp1.setMargins(dp_22, lp1.topMargin /2, dp_22, lp1.bottomMargin /2);
        messageView.setLayoutParams(lp1);

        View buttonView = findViewById(R.id.general__tips_button);
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) buttonView.getLayoutParams();
        lp2.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // Only the button row's top margin is halved; its other margins stay as in the layout.
        lp2.setMargins(lp2.leftMargin, lp2.topMargin / 2, lp2.rightMargin, lp2.bottomMargin);
        buttonView.setLayoutParams(lp2);

        // With cancel gone, confirm is the only action.
        findViewById(R.id.general__tips_cancel).setVisibility(View.GONE);

        TextView confirmView = (TextView) findViewById(R.id.general__tips_confirm);
        LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) confirmView.getLayoutParams();
        lp3.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp3.setMargins(dp_22, 0, dp_22, 0);
        confirmView.setLayoutParams(lp3);

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so onConfirm runs after the dialog has closed.
                dismiss();
                onConfirm();
            }
        });
    }

    protected void onConfirm() {
    }
}
