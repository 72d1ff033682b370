/*
 * Builds a small tip dialog with a title, a message, a confirm button and an optional cancel
 * button; an empty title or confirm label falls back to shared string resources. Each button
 * dismisses the dialog first and then runs its hook: onConfirm for confirm and the inherited
 * onCancel for cancel. Subclasses override onConfirm to act when the user accepts.
 */
package com.evlerio.reader.common.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.readerbase.R;

public class TipsDialog extends CancelableDialogBox {

    public TipsDialog(Context context, String msg) {
        this(context, msg, false);
    }

    public TipsDialog(Context context, String msg, boolean hideCancel) {
        this(context, msg, "", "", hideCancel);
    }

    public TipsDialog(Context context, String msg, String titleTxt, String confirmTxt, boolean hideCancel) {
        super(context);
        // Zero dim amount leaves the screen behind the tip undimmed.
        setDimAmount(0.0f);
        setContentView(R.layout.general__tips_view);
        TextView tvTitle = (TextView) findViewById(R.id.general__tips_title);
        // TextUtils.isEmpty treats null and "" alike, so the shorter constructors, which pass "",
        // always get the default tip title and confirm label.
        if (TextUtils.isEmpty(titleTxt)) {
            titleTxt = getContext().getResources().getString(R.string.general__shared__tip);
        }
        tvTitle.setText(titleTxt);
        TextView tvMsg = (TextView) findViewById(R.id.general__tips_message);
        tvMsg.setText(msg);
        View cancel = findViewById(R.id.general__tips_cancel);
        TextView confirm = (TextView) findViewById(R.id.general__tips_confirm);
        if (TextUtils.isEmpty(confirmTxt)) {
            confirmTxt = getContext().getResources().getString(R.string.general__shared__confirm);
        }
        confirm.setText(confirmTxt);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onConfirm();
            }
        });
        if (hideCancel) {
            // When hidden, the cancel view gets no listener, so confirm (or the base dialog's own
            // cancel path) is the only way out.
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    onCancel();
                }
            });
        }

    }


    /**
     * Empty by default and called after dismiss, so an override runs with the dialog already
     * closing.
     */
    protected void onConfirm() {

    }
}
