/*
 * Provides a reusable confirmation dialog for the privacy-revoke steps. Callers set the title, the
 * summary and which optional parts are visible, then call open with a PrivacyOperation that
 * receives confirm and cancel. An optional agreement checkbox, hidden by default, gates the OK
 * button. Its label carries a tappable link that opens the revoke statement page in a web dialog.
 * The OK and cancel buttons never dismiss the dialog themselves and leave that to the callback,
 * while the back control dismisses it directly.
 */
package com.evlerio.home.personal.privacy;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.home.domain.store.HomeServerUriConfig;
import com.evlerio.reader.common.ui.SimpleWebDialog;
import com.evlerio.reader.ui.general.DkToast;

public class PrivacyRevokeDialog extends CancelableDialogBox {
    private final ViewGroup mCheckContainer;
    private final ImageView mCheckBoxIcon;
    private final TextView mCheckBoxText;
    private final TextView mTitle;
    private final TextView mSummary;
    private final Button mOkButton;
    private final Button mCancelButton;
    /**
     * Set by open. The OK and cancel buttons do nothing while it is null.
     */
    private PrivacyOperation mPrivacyOperation;
    /**
     * Toggle state of the custom icon checkbox. It starts unchecked and is not reset if the same
     * instance is opened again.
     */
    private boolean isChecked = false;

    public PrivacyRevokeDialog(Context context) {
        super(context);
        setContentView(R.layout.settings__privacy_revoke_view);

        TextView titleTextView = findViewById(R.id.general__simple_view__title);
        titleTextView.setText(R.string.home_privacy_manager__main_view__revoke);

        findViewById(R.id.general__simple_view__back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mTitle = findViewById(R.id.setting__privacy_revoke_view_title);
        mSummary = findViewById(R.id.setting__privacy_revoke_view_summary);
        mOkButton = findViewById(R.id.setting__privacy_revoke_agree);
        mCancelButton = findViewById(R.id.setting__privacy_revoke_cancel);
        mCheckContainer = (ViewGroup) findViewById(R.id.setting__privacy_revoke_view_checkbox_container);
        mCheckBoxIcon = findViewById(R.id.setting__privacy_revoke_view_checkbox_icon);
        mCheckBoxText = findViewById(R.id.setting__privacy_revoke_view_checkbox_text);

        // Returning false leaves the long press unconsumed.
        mCheckBoxIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        mCheckBoxIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isChecked = !isChecked;
                refreshIcon();
            }
        });

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPrivacyOperation == null) {
                    return;
                }
                // The tick is required only when the checkbox container is visible. With
                // setCheckBoxVisible(View.GONE), confirm runs at once; with VISIBLE and no tick, a
                // long toast is shown and confirm is not called.
                if (mCheckContainer.getVisibility() == View.VISIBLE && !isChecked) {
                    DkToast.makeText(DkHomeApp.get(),
                            R.string.home_privacy_revoke_account__main_unagree_content,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    mPrivacyOperation.confirm();
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPrivacyOperation != null) {
                    mPrivacyOperation.cancel();
                }
            }
        });

        // LinkMovementMethod is needed so the URL span inside the label receives taps.
        mCheckBoxText.setMovementMethod(LinkMovementMethod.getInstance());
        mCheckBoxText.setText(new TextFactory().getRevokePrivacyText(getContext()));

        // hide checkbox as default.
        mCheckContainer.setVisibility(View.GONE);
        // Draws the unselected icon to match the initial false state.
        refreshIcon();
    }

    private void refreshIcon() {
        if (isChecked) {
            mCheckBoxIcon.setImageResource(R.drawable.privacy_logout_dialog_agree_selected);
        } else {
            mCheckBoxIcon.setImageResource(R.drawable.privacy_logout_dialog_agree_unselected);
        }
    }

    public void setSummary(int resId) {
        mSummary.setText(resId);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE. Setting it before the
     * user taps OK decides whether confirm needs the tick.
     */
    public void setCheckBoxVisible(int visible) {
        if (mCheckContainer != null) {
            mCheckContainer.setVisibility(visible);
        }
    }

    /**
     * Hiding the cancel button leaves only OK and the back control as ways out.
     */
    public void setCancelVisible(int visible) {
        if (mCancelButton != null) {
            mCancelButton.setVisibility(visible);
        }
    }

    /**
     * Replaces the label with plain resource text, which drops the coloured link spans built in
     * the constructor.
     */
    public void setCheckBoxText(int resId) {
        if (mCheckBoxText != null) {
            mCheckBoxText.setText(resId);
        }
    }

    /**
     * Stores the callbacks and shows the dialog. A later call replaces the previous operation.
     */
    public void open(PrivacyOperation privacyOperation) {
        mPrivacyOperation = privacyOperation;
        show();
    }

    /**
     * Builds the checkbox label. Text before the first opening bracket is grey, and a run starting
     * at that bracket is blue and clickable.
     */
    private static class TextFactory {
        public SpannableString getRevokePrivacyText(Context context) {
            String rawText = context.getString(R.string.home_privacy_revoke_account__main_agree_content);
            String rawText2 = "《撤回同意隐私政策声明》";
            SpannableString mutableSpannableString = new SpannableString(rawText);

            int rawText2Start = rawText.indexOf('《');
            // If the resource text has no bracket, the text is returned with no spans at all.
            if (rawText2Start >= 0) {
                // The end index is the bracket position plus the length of the fixed literal. For
                // example, with the bracket at index 5, the link covers index 5 up to 5 plus the
                // literal length, end exclusive.
                int rawText2End = rawText2Start + rawText2.length();

                mutableSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,
                                R.color.general__day_night__737373)), 0, rawText2Start,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                LinkUrlSpan span = new LinkUrlSpan(
                        HomeServerUriConfig.get().getRevokePrivacyPageUrl());
                mutableSpannableString.setSpan(span, rawText2Start, rawText2End,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                mutableSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,
                                R.color.general__day_night__ff0d84ff)), rawText2Start, rawText2End,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            return mutableSpannableString;
        }
    }


    /**
     * A URL span whose tap opens the link in an in-app web dialog instead of the default handler.
     * Because updateDrawState is empty, it draws with no underline and no link colour, so the blue
     * comes from the separate ForegroundColorSpan.
     */
    private static class LinkUrlSpan extends URLSpan {

        public LinkUrlSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(@NonNull View widget) {
            openBrowser(widget.getContext(), getURL());
            // The toggle applies only when the span sits inside a CheckBox widget.
            if (widget instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) widget;
                checkBox.toggle();
            }
        }

        private void openBrowser(Context context, String url) {
            SimpleWebDialog simpleWebDialog = new SimpleWebDialog(
                    context, "撤回同意隐私政策声明", url);
            simpleWebDialog.show();

        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // 移除对super.updateDrawState(ds)的调用 去下划线
        }
    }

    /**
     * Callbacks for the OK and cancel buttons. Each implementation decides whether to dismiss.
     */
    public interface PrivacyOperation {
        void confirm();

        void cancel();
    }
}
