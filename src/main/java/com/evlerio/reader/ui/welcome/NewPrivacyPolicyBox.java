/*
 * Single-button privacy policy notice. It replaces the dialog content with its own layout on a
 * rounded 8 dp background, shows the caller's prompt with tappable links, and maps the confirm
 * button to onOk. Back and outside touches do not cancel it, so it stays up until confirm is
 * pressed or code dismisses it.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.RoundDrawable;
import com.evlerio.readercore.R;

public class NewPrivacyPolicyBox extends ConfirmDialogBox {

    public NewPrivacyPolicyBox(Context context, @NonNull CharSequence prompt) {
        super(context);

        setContentView(R.layout.welcome__new_privacy_policy_view);

        int radius = UiUtils.dip2px(getContext(), 8);
        int color = getContext().getResources().getColor(R.color.general__shared__dialog);
        getContentView().setBackgroundDrawable(new RoundDrawable(new ColorDrawable(color), radius));

        final View okButton = findViewById(R.id.welcome__new_privacy_policy_view__confirm);

        final TextView promptView = (TextView) findViewById(R.id.welcome__new_privacy_policy_view__prompt);
        promptView.setText(prompt);
        promptView.setMovementMethod(LinkMovementMethod.getInstance());
        // Without LinkMovementMethod the URLSpans would still show but would not react to taps.
        promptView.setLinkTextColor(getContext().getResources().getColor(R.color.general__shared__c1));

        setWindowAnimation(true);
        setCancelOnBack(false);
        setCancelOnTouchOutside(false);
        setPromptViewGravity(Gravity.CENTER);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                onOk();
            }
        });
    }
}
