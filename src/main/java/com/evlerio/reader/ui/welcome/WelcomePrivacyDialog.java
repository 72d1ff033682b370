/*
 * Undimmed privacy prompt with clickable links and agree and decline buttons; its outcome goes to
 * a WelcomePrivacyGuideListener set by open. In CTA mode, declining finishes the activity and Back
 * is ignored. Otherwise, declining and Back both call onNo and dismiss. Agreeing calls onOk and
 * dismisses in both modes.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.core.ui.DialogBox;
import com.evlerio.readercore.R;

public class WelcomePrivacyDialog extends DialogBox {
    /**
     * Kept in a field so onBack can use the mode given to the constructor.
     */
    private boolean mInCtaMode;

    private WelcomePrivacyGuideListener mPrivacyGuideListener;

    public interface WelcomePrivacyGuideListener {
        public void onOk();

        public void onNo();
    }

    public WelcomePrivacyDialog(Context context, @NonNull CharSequence prompt, boolean ctaMode) {
        super(context);
        mInCtaMode = ctaMode;
        setContentView(R.layout.welcome__welcome_privacy_guide_view);
        setDimAmount(0.0f);

        final TextView info =
                (TextView) findViewById(R.id.welcome__welcome_privacy_guide_view__prompt);
        final View ok = findViewById(R.id.welcome__welcome_privacy_guide_view__agree);
        final TextView no = (TextView) findViewById(R.id.welcome__welcome_privacy_guide_view__read_only);

        info.setText(prompt);
        // LinkMovementMethod makes the URLSpans in the prompt respond to taps.
        info.setMovementMethod(LinkMovementMethod.getInstance());
        info.setLinkTextColor(Color.parseColor("#FF8400"));

        no.setText(ctaMode
                ? context.getResources().getString(R.string.welcome__easy_web_access_view__cancel)
                : context.getResources().getString(R.string.welcome__privacy_notify__cancel));

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In CTA mode the listener is not called and the dialog is not dismissed; only the
                // activity is finished.
                if (ctaMode) {
                    getActivity().finish();
                } else {
                    mPrivacyGuideListener.onNo();

                    dismiss();
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mPrivacyGuideListener.onOk();

                dismiss();
            }
        });
    }

    @Override
    protected boolean onBack() {
        // Returning true consumes Back in both modes, so in CTA mode the press does nothing.
        if (!mInCtaMode) {
            mPrivacyGuideListener.onNo();

            dismiss();

        }
        return true;
    }

    /**
     * The listener is read on button clicks and on Back, so the dialog must be shown through open
     * rather than show.
     */
    public void open(WelcomePrivacyGuideListener privacyGuideListener) {
        mPrivacyGuideListener = privacyGuideListener;
        show();
    }
}
