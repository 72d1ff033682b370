/*
 * A login dialog that holds its two login choices behind a privacy-consent toggle. The constructor
 * loads the layout and wires the close button, the consent icon and both login buttons. It fills
 * the hint text with agreement links made by the static builder. The icon listener flips
 * mCheckButtonSelected and swaps its image. Each login button reads that flag: it either reports
 * the choice to the callback and dismisses, or shows a toast asking for consent. Tapping a link
 * opens a SimpleWebDialog titled with the link's own text.
 */
package com.evlerio.reader.common.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.readerbase.R;

public class LoginDialogBase extends CancelableDialogBox {
    protected Context myCntx = null;
    /**
     * Callbacks to the owner. closeDialog fires only from the top close view, and the two login
     * choices fire only after consent is given. Each call happens before the dialog dismisses
     * itself.
     */
    public interface LoginDialogInterface {
        void choseMiLogin();
        void choseWeChatLogin();
        void closeDialog();
    }


    private ImageView ivCheckButton = null;
    /**
     * Starts false, so both login buttons refuse until the user taps the icon once. The value
     * lives only in this instance, so each new dialog asks again.
     */
    private boolean mCheckButtonSelected = false;
    private TextView tvPrivacyHint = null;
    private TextView tvTitle = null;
    private LoginDialogInterface mLoginDialogInterface;

    public LoginDialogBase(Context context, LoginDialogInterface loginDialogInterface , final String title) {
        super(context);

        myCntx = context;

        this.mLoginDialogInterface = loginDialogInterface;
        setDimAmount(0.0F);
        setContentView(R.layout.login__tip__dialog_base);
        // Touching outside the dialog does not cancel it, but the back key does.
        setCancelOnTouchOutside(false);
        setCancelOnBack(true);

        //勾选
        ivCheckButton = (ImageView) findViewById(R.id.login_dialog__privacy_revoke_view_checkbox_icon);
        // mCheckButtonListener is a field initializer, so it has already run after super() and is
        // non-null here, even though it is declared further down.
        ivCheckButton.setOnClickListener(mCheckButtonListener);
        tvPrivacyHint = (TextView) findViewById(R.id.login_dialog__privacy_revoke_view_checkbox_text);
        tvPrivacyHint.setText(sCombineRevokePrivacyText(myCntx));
        // Without LinkMovementMethod, taps on the URL spans never reach LinkUrlSpan.onClick and
        // the links stay inert.
        tvPrivacyHint.setMovementMethod(LinkMovementMethod.getInstance());

        tvTitle = (TextView)findViewById(R.id.login__dialog_title_textview);
        // A null title, which the two-argument constructor passes, keeps the text set in the
        // layout.
        if(title != null){
            tvTitle.setText(title);
        }

        findViewById(R.id.login__top__close_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLoginDialogInterface != null) {
                    mLoginDialogInterface.closeDialog();
                }
                dismiss();
            }
        });

        findViewById(R.id.login_tip__mi_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCheckButtonSelected)
                {
                    if (mLoginDialogInterface != null) {
                        mLoginDialogInterface.choseMiLogin();
                    }
                    dismiss();
                }
                else
                {
                    // Without consent the dialog stays open and no callback runs.
                    DkToast.makeText(myCntx, myCntx.getString(R.string.general_login_privacy_toast_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.login_tip__wechat_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCheckButtonSelected)
                {
                    if (mLoginDialogInterface != null) {
                        mLoginDialogInterface.choseWeChatLogin();
                    }
                    dismiss();
                }
                else
                {
                    DkToast.makeText(myCntx, myCntx.getString(R.string.general_login_privacy_toast_hint), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public LoginDialogBase(Context context, LoginDialogInterface loginDialogInterface) {
        this(context, loginDialogInterface, null);
    }

    protected void onConfirm() {
    }

    private View.OnClickListener mCheckButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each tap inverts the flag and shows the matching checked or unchecked image, so the
            // flag and the icon stay in step.
            if (true == mCheckButtonSelected) {
                mCheckButtonSelected = false;
                ivCheckButton.setImageResource(R.drawable.privacy_logout_dialog_agree_unselected);
            } else {
                mCheckButtonSelected = true;
                ivCheckButton.setImageResource(R.drawable.privacy_logout_dialog_agree_selected);
            }
        }
    };

    /**
     * Formats the hint with the four names in the order mi_service, mi_privacy, dk_service,
     * dk_privacy. It then finds each name's first occurrence and links that range to its URL. Each
     * name must appear in the formatted text; otherwise indexOf gives -1 and setSpan rejects the
     * range. For example, a name of five characters found at index 6 gets a span over 6 to 11,
     * with the end exclusive.
     */
    public static SpannableString sCombineRevokePrivacyText(Context context) {
        String dk_privacy = context.getString(R.string.general_evlerio_privacy_context_name);
        String mi_privacy = context.getString(R.string.general_mi_privacy_context_name);
        String dk_service = context.getString(R.string.general_evlerio_service_agreement_context_name);
        String mi_service = context.getString(R.string.general_mi_service_agreement_context_name);

        String completePrivacyHint = String.format(context.getString(R.string.general_login_privacy_checkbox_hint), mi_service, mi_privacy, dk_service, dk_privacy);
        SpannableString spannableStringBuilder = new SpannableString(completePrivacyHint);
        // indexOf matches the first occurrence, so a name that also appears earlier inside other
        // text would be linked at that earlier spot.
        int index = completePrivacyHint.indexOf(mi_privacy);
        int end = index + mi_privacy.length();
        spannableStringBuilder.setSpan(new LinkUrlSpan(PrivacyConst.getMiPrivacyUrl(), mi_privacy), index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index +  " end = " + end);

        index = completePrivacyHint.indexOf(dk_privacy);
        end = index + dk_privacy.length();
        spannableStringBuilder.setSpan(new LinkUrlSpan(PrivacyConst.getDKPrivacyUrl(), dk_privacy), index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index +  " end = " + end);

        index = completePrivacyHint.indexOf(dk_service);
        end = index + dk_service.length();
        spannableStringBuilder.setSpan(new LinkUrlSpan(PrivacyConst.getDKServiceAgreementUrl(), dk_service), index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index +  " end = " + end);

        index = completePrivacyHint.indexOf(mi_service);
        end = index + mi_service.length();
        spannableStringBuilder.setSpan(new LinkUrlSpan(PrivacyConst.getMiServiceAgreementUrl(), mi_service), index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index +  " end = " + end);
        return spannableStringBuilder;
    }

    /**
     * A link that opens an in-app web dialog and carries a title for it.
     */
    private static class LinkUrlSpan extends URLSpan {
        public LinkUrlSpan(String url, String webViewTitle) {
            super(url);
            mWebViewTitle = webViewTitle;
        }

        @Override
        public void onClick(View widget) {
            Log.v("LinkUrlSpanEink", "onClick title = " + mWebViewTitle);
            // widget is the view holding the clicked text, so its context is used to build the
            // dialog.
            openBrowser(widget.getContext(), getURL());
            // If the span sits in a CheckBox's label, the box is toggled here as well.
            if (widget instanceof CheckBox) {
                ((CheckBox) widget).toggle();
            }
        }

        private void openBrowser(final Context context, final String url) {
            // A null title falls back to a fixed heading. The spans built above always pass a
            // string from getString, so they use their own names.
            if (mWebViewTitle == null) {
                new SimpleWebDialog(context, "用户协议与隐私政策", url).show();
            } else {
                new SimpleWebDialog(context, mWebViewTitle, url).show();
            }
        }

        /**
         * Set once by the constructor and read by openBrowser and the click log.
         */
        public String mWebViewTitle = null;
    }
}
