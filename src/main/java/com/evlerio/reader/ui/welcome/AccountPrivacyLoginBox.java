/*
 * Privacy consent dialog with its own layout. It shows a caller-supplied prompt with clickable
 * links and routes the agree and read-only buttons to the base class onOk and onNo, which record
 * the choice with PrivacyManager and notify the proxy.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.readercore.R;

public class AccountPrivacyLoginBox extends BasePrivacyDialogBox {

    public AccountPrivacyLoginBox(Context context, @NonNull CharSequence prompt
            , String from, ProxyPrivacyDialog proxyPrivacyDialog) {
        super(context, proxyPrivacyDialog, from);
        setContentView(R.layout.account__privacy_login_view);

        final TextView promptView = (TextView) findViewById(R.id.account__privacy_login_view__prompt);
        final View okButton = findViewById(R.id.account__privacy_login_view__agree);
        final View noButton = findViewById(R.id.account__privacy_login_view__read_only);

        promptView.setText(prompt);
        // LinkMovementMethod makes any URLSpan in the prompt respond to taps; without it the links
        // render but do not open.
        promptView.setMovementMethod(LinkMovementMethod.getInstance());
        promptView.setLinkTextColor(getContext().getResources().getColor(R.color.general__shared__c1));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                onOk();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                // Choosing read-only counts as declining, because onNo records a decline.
                onNo();
            }
        });
    }
}
