/*
 * Builds a login dialog that offers two login choices behind a privacy-consent checkbox. The
 * checkbox is an ImageView whose image toggles together with mCheckButtonSelected. Each login
 * button calls its LoginDialogInterface method and dismisses only when that flag is set, and
 * otherwise shows a toast. The hint text comes from sCombineRevokePrivacyText and holds four
 * clickable names, each opening a SimpleWebDialog for its URL. Closing by the top button or by
 * back calls closeDialog.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.einkreader.R;
import com.evlerio.reader.PrivacyConstants;
import com.evlerio.reader.common.ui.SimpleWebDialog;

public class LoginDialogEink extends CancelableDialogBox {

    /**
     * The constructor's context, kept for the toasts and for building the hint text.
     */
    protected Context myCntx = null;

    private ImageView ivCheckButton = null;

    /**
     * Consent flag, false for every new dialog, so the login buttons only show a toast until the
     * checkbox is tapped.
     */
    private boolean mCheckButtonSelected = false;

    private TextView tvPrivacyHint = null;

    private TextView tvTitle = null;

    private LoginDialogInterface mLoginDialogInterface;

    public interface LoginDialogInterface {
        public void closeDialog();

        public void choseMiLogin();

        public void choseWeChatLogin();
    }

    /**
     * Flips the flag and swaps the icon between its selected and unselected images in the same
     * step, keeping the image in line with the flag.
     */
    private View.OnClickListener mCheckButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (true == mCheckButtonSelected) {
                mCheckButtonSelected = false;
                ivCheckButton.setImageResource(R.drawable.privacy_logout_dialog_agree_unselected);
            } else {
                mCheckButtonSelected = true;
                ivCheckButton.setImageResource(R.drawable.privacy_logout_dialog_agree_selected);
            }
        }
    };

    public LoginDialogEink(Context context, LoginDialogInterface loginDialogInterface, String title) {
        super(context);
        myCntx = context;
        mLoginDialogInterface = loginDialogInterface;
        // No dimming; a touch outside does not cancel the dialog, but back does, passing through
        // onBack.
        setDimAmount(0.0f);
        setContentView(R.layout.login__tip__dialog_eink);
        setCancelOnTouchOutside(false);
        setCancelOnBack(true);

        ivCheckButton = (ImageView) findViewById(R.id.login_dialog__privacy_revoke_view_checkbox_icon);
        ivCheckButton.setOnClickListener(mCheckButtonListener);

        tvPrivacyHint = (TextView) findViewById(R.id.login_dialog__privacy_revoke_view_checkbox_text);

        tvPrivacyHint.setText(sCombineRevokePrivacyText(myCntx));

        // LinkMovementMethod lets taps on the hint reach its URL spans.
        tvPrivacyHint.setMovementMethod(LinkMovementMethod.getInstance());

        tvTitle = (TextView) findViewById(R.id.login__dialog_title_textview);
        // A null title keeps the title text from the layout.
        if (title != null) {
            tvTitle.setText(title);
        }

        findViewById(R.id.login__top__close_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // closeDialog is called before dismiss; it is skipped when no interface was given.
                if (mLoginDialogInterface != null) {
                    mLoginDialogInterface.closeDialog();
                }
                LoginDialogEink.this.dismiss();
            }
        });

        findViewById(R.id.login_tip__mi_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without consent the dialog stays open and shows the hint toast; with consent,
                // choseMiLogin runs and then the dialog is dismissed.
                if(mCheckButtonSelected) {
                    if (mLoginDialogInterface != null) {
                        mLoginDialogInterface.choseMiLogin();
                    }
                    LoginDialogEink.this.dismiss();
                } else {
                    DkToast.makeText(myCntx, myCntx.getString(R.string.eink_login_privacy_toast_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.login_tip__wechat_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same consent check gates choseWeChatLogin.
                if(mCheckButtonSelected) {
                    if (mLoginDialogInterface != null) {
                        mLoginDialogInterface.choseWeChatLogin();
                    }
                    LoginDialogEink.this.dismiss();
                } else {
                    DkToast.makeText(myCntx, myCntx.getString(R.string.eink_login_privacy_toast_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public LoginDialogEink(Context context, LoginDialogInterface loginDialogInterface) {
        this(context, loginDialogInterface, null);
    }

    @Override
    protected boolean onBack() {
        // Back notifies closeDialog in the same way as the close button, then uses the base
        // handling.
        if (mLoginDialogInterface != null) {
            mLoginDialogInterface.closeDialog();
        }
        return super.onBack();
    }

    /**
     * A URLSpan that opens its link in a SimpleWebDialog titled with the linked name.
     */
    private static class LinkUrlSpan extends URLSpan {
        public String mWebViewTitle = null;

        public LinkUrlSpan(String url, String title) {
            super(url);
            mWebViewTitle = title;
        }

        @Override
        public void onClick(View widget) {
            Log.v("LinkUrlSpanEink", "onClick title = " + mWebViewTitle);
            openBrowser(widget.getContext(), getURL());

            // When the span sits in a CheckBox, the tap also toggles it.
            if (widget instanceof CheckBox) {
                ((CheckBox) widget).toggle();
            }
        }

        private void openBrowser(Context context, String url) {
            // A span without a title falls back to a fixed default title.
            if (mWebViewTitle == null) {
                new SimpleWebDialog(context, "用户协议与隐私政策" , url).show();
            } else {
                new SimpleWebDialog(context, mWebViewTitle, url).show();
            }
        }
    }

    /**
     * The format string takes the four names in this order: choseMi service, choseMi privacy,
     * Evlerio service, Evlerio privacy. Each name is then linked at its first occurrence found by
     * indexOf, so the names must appear as written and not inside earlier text.
     */
    public static SpannableString sCombineRevokePrivacyText(Context context) {
        String sz_evlerio_privacy_context_name = context.getString(R.string.eink_evlerio_privacy_context_name);
        String sz_mi_privacy_context_name = context.getString(R.string.eink_mi_privacy_context_name);
        String sz_evlerio_service_agreement_context_name = context.getString(R.string.eink_evlerio_service_agreement_context_name);
        String sz_mi_service_agreement_context_name = context.getString(R.string.eink_mi_service_agreement_context_name);

        String szTotalHint = String.format(context.getString(R.string.eink_login_privacy_checkbox_hint), sz_mi_service_agreement_context_name, sz_mi_privacy_context_name, sz_evlerio_service_agreement_context_name, sz_evlerio_privacy_context_name);
        SpannableString ss_privacy = new SpannableString(szTotalHint);

        // indexOf finds the first occurrence; each name must occur in the formatted text, because
        // a missing name gives -1 and setSpan rejects the negative start with an exception.
        int index = szTotalHint.indexOf(sz_mi_privacy_context_name);
        // The span covers start inclusive, end exclusive: a 4-character name at index 10 spans 10
        // to 14. INCLUSIVE_EXCLUSIVE makes text inserted at the start join the link, and text
        // inserted at the end stay outside it.
        ss_privacy.setSpan(new LinkUrlSpan(PrivacyConstants.getMiPrivacyUrl(), sz_mi_privacy_context_name), index,
                index + sz_mi_privacy_context_name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index + " end = " + (index + sz_mi_privacy_context_name.length()) );
        
        index = szTotalHint.indexOf(sz_evlerio_privacy_context_name);
        // Spans are set in a different order from the format arguments; only the positions found
        // by indexOf matter.
        ss_privacy.setSpan(new LinkUrlSpan(PrivacyConstants.getDKPrivacyUrl(), sz_evlerio_privacy_context_name), index,
                index + sz_evlerio_privacy_context_name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index + " end = " + (index + sz_evlerio_privacy_context_name.length()) );

        index = szTotalHint.indexOf(sz_evlerio_service_agreement_context_name);
        ss_privacy.setSpan(new LinkUrlSpan(PrivacyConstants.getDKServiceAgreementUrl(), sz_evlerio_service_agreement_context_name), index,
                index + sz_evlerio_service_agreement_context_name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index + " end = " + (index + sz_evlerio_service_agreement_context_name.length()) );

        // The last span links the name passed first to the format string, to its own
        // service-agreement URL.
        index = szTotalHint.indexOf(sz_mi_service_agreement_context_name);
        ss_privacy.setSpan(new LinkUrlSpan(PrivacyConstants.getMiServiceAgreementUrl(), sz_mi_service_agreement_context_name), index,
                index + sz_mi_service_agreement_context_name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index + " end = " + (index + sz_mi_service_agreement_context_name.length()) );

        return ss_privacy;
    }

    protected void onConfirm() {

    }
}
