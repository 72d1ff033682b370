/*
 * Shows a modal login prompt that only lets the user sign in after ticking a consent box beside a
 * hint text carrying four tappable agreement links. The static showDialog methods create and show
 * one dialog at a time, guarded by the shared sIsShown flag, which onDismiss clears again. The
 * constructor wires the checkbox touch area to mCheckButtonListener, which flips
 * mCheckButtonSelected. The two login buttons read that flag and either route to the login screen
 * with a channel string and dismiss, or show a toast. sCombineRevokePrivacyText builds the hint
 * text, and each LinkUrlSpan opens its URL in a SimpleWebDialog when tapped.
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

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.home.R;
import com.evlerio.home.domain.store.HomeServerUriConfig;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.ui.general.DkToast;

public class LoginDialog extends CancelableDialogBox{
    private View ivCheckButtonTouchArea = null;
    private ImageView ivCheckButton = null;
    private boolean mCheckButtonSelected = false;
    private TextView tvPrivacyHint = null;
    private TextView tvTitle = null;
    private static LoginDialog mLoginDialog; //临界资源
    private static boolean sIsShown = false; //临界资源
    protected Context myCntx = null;


    public LoginDialog(Context context){
        this(context, null);
    }

    public LoginDialog(Context context, String textViewTitle){
        super(context);
        myCntx = context;

        // A zero dim amount leaves the screen behind the dialog unshaded.
        setDimAmount(0.0f);
        setContentView(R.layout.login__tip__dialog);
        // Outside taps are ignored, so the dialog closes only through back, the close view or a
        // successful login button.
        setCancelOnTouchOutside(false);
        setCancelOnBack(true);


        ivCheckButtonTouchArea = findViewById(R.id.login_dialog__privacy_revoke_view_checkbox_touch_area);
        ivCheckButton = (ImageView) findViewById(R.id.login_dialog__privacy_revoke_view_checkbox_icon);
        // Taps on the touch-area view, not on the icon itself, toggle the consent state.
        ivCheckButtonTouchArea.setOnClickListener(mCheckButtonListener);

        tvPrivacyHint = (TextView) findViewById(R.id.login_dialog__privacy_revoke_view_checkbox_text);
        tvPrivacyHint.setText(sCombineRevokePrivacyText(myCntx));
        // Without LinkMovementMethod the spans would render as links but taps would never reach
        // LinkUrlSpan.onClick.
        tvPrivacyHint.setMovementMethod(LinkMovementMethod.getInstance());
        tvTitle = (TextView) findViewById(R.id.login__dialog_title_textview);
        // A null title keeps whatever title text the layout defines.
        if (textViewTitle != null) {
            tvTitle.setText(textViewTitle);
        }

        findViewById(R.id.login__top__close_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
        findViewById(R.id.login_tip__mi_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing needs consent first; without it the dialog stays open and only the hint
                // toast appears.
                if(mCheckButtonSelected){
                    //显示登录页面
                    RouteUtils.routeToLogin((ManagedActivity)getActivity(), "mi_channel");
                    // Dismissing after routing runs onDismiss, which resets sIsShown so the prompt
                    // can be shown again later.
                    LoginDialog.this.dismiss();
                } else {
                    DkToast.makeText(myCntx, myCntx.getString(R.string.home_login_privacy_toast_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.login_tip__wechat_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCheckButtonSelected){
                    //显示登录页面
                    RouteUtils.routeToLogin((ManagedActivity)getActivity(), "wechat_channel");
                    LoginDialog.this.dismiss();
                } else {
                    DkToast.makeText(myCntx, myCntx.getString(R.string.home_login_privacy_toast_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });
    };

    // Toggles the privacy agreement checkbox state and icon
    private View.OnClickListener mCheckButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag and the icon are changed together so the picture always matches the state;
            // the flag starts false, so the first tap selects.
            if (mCheckButtonSelected) {
                mCheckButtonSelected = false;
                ivCheckButton.setImageResource(R.drawable.privacy_logout_dialog_agree_unselected);
            } else {
                mCheckButtonSelected = true;
                ivCheckButton.setImageResource(R.drawable.privacy_logout_dialog_agree_selected);
            }
        }
    };


    @Override
    protected void onDismiss(){
        super.onDismiss();
        // Clearing the static flag here is what lets a later showDialog call build a fresh dialog.
        sIsShown = false;
    }

    public static void showDialog(Context context){
        // While a dialog is showing, further calls are ignored, even with a different context or
        // title.
        if(!sIsShown) {
            mLoginDialog = new LoginDialog(context);
            mLoginDialog.show();
            sIsShown = true;
        }
    }

    public static void showDialog(Context context, String textViewTitle){
        if(!sIsShown) {
            mLoginDialog = new LoginDialog(context, textViewTitle);
            mLoginDialog.show();
            sIsShown = true;
        }
    }

    /**
     * Left empty, so confirming does nothing beyond what the base class does.
     */
    protected void onConfirm(){

    }
    public static SpannableString sCombineRevokePrivacyText(Context context) {
        String evlerioPrivacyContextName = context.getString(R.string.home_evlerio_privacy_context_name);
        String miPrivacyContextName = context.getString(R.string.home_mi_privacy_context_name);
        String evlerioServiceContextName = context.getString(R.string.home_evlerio_service_agreement_context_name);
        String miServiceContextName = context.getString(R.string.home_mi_service_agreement_context_name);
        // The format string's placeholders receive, in order, the Mi service, Mi privacy, Evlerio
        // service and Evlerio privacy names.
        String privacyTextResource = String.format(context.getString(R.string.home_login_privacy_checkbox_hint), miServiceContextName, miPrivacyContextName, evlerioServiceContextName, evlerioPrivacyContextName);
        SpannableString spannableString = new SpannableString(privacyTextResource);

        // indexOf finds the first occurrence, so a name that also appears earlier in the text gets
        // its link there. For a hint "Agree to A and B", the span for B covers from B's index to
        // that index plus B's length. With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the start
        // would join the span but text inserted at the end would not.
        int index = privacyTextResource.indexOf(miPrivacyContextName);
        LinkUrlSpan urlSpanMiPrivacy = new LinkUrlSpan(HomeServerUriConfig.get().getMiPrivacyUrl(), miPrivacyContextName);
        spannableString.setSpan(urlSpanMiPrivacy, index, index + miPrivacyContextName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index + " end = " + (index + miPrivacyContextName.length()));

        index = privacyTextResource.indexOf(evlerioPrivacyContextName);
        LinkUrlSpan urlSpanDkPrivacy = new LinkUrlSpan(HomeServerUriConfig.get().getDKPrivacyUrl(), evlerioPrivacyContextName);
        spannableString.setSpan(urlSpanDkPrivacy, index, index + evlerioPrivacyContextName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index + " end = " + (index + evlerioPrivacyContextName.length()));

        index = privacyTextResource.indexOf(evlerioServiceContextName);
        LinkUrlSpan urlSpanDKServiceAgreement = new LinkUrlSpan(HomeServerUriConfig.get().getDKServiceAgreementUrl(), evlerioServiceContextName);
        spannableString.setSpan(urlSpanDKServiceAgreement, index, index + evlerioServiceContextName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index + " end = " + (index + evlerioServiceContextName.length()));

        index = privacyTextResource.indexOf(miServiceContextName);
        LinkUrlSpan urlSpanMiServiceUrl = new LinkUrlSpan(HomeServerUriConfig.get().getMiServiceAgreementUrl(), miServiceContextName);
        spannableString.setSpan(urlSpanMiServiceUrl, index, index + miServiceContextName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Log.v("LinkUrlSpanEink", "index = " + index + " end = " + (index + miServiceContextName.length()));

        return spannableString;
    }

    /**
     * Keeps a display title next to the URL so the web dialog can show a heading for the agreement
     * it opens.
     */
    private static class LinkUrlSpan extends URLSpan {

        public String mWebViewTitle = null;
        public LinkUrlSpan(String url, String webViewTitle) {
            super(url);
            mWebViewTitle = webViewTitle;
        }

        @Override
        public void onClick(View widget) {
            Log.v("LinkUrlSpanEink", "onClick title = " + mWebViewTitle);
            String url = getURL();
            // super.onClick is not called, so the URL opens in the in-app web dialog instead of
            // through the system's view intent.
            openBrowser(widget.getContext(), url);

            // When the span's host view is a CheckBox, its checked state is flipped after the web
            // dialog opens.
            if (widget instanceof CheckBox) {
                ((CheckBox) widget).toggle();
            }
        }

        private void openBrowser(Context context, String url) {
            // A null title falls back to a fixed heading; otherwise the agreement name tapped
            // becomes the dialog title.
            if (mWebViewTitle == null) {
                new SimpleWebDialog(context, "用户协议与隐私政策", url).show();
            } else {
                new SimpleWebDialog(context, mWebViewTitle, url).show();
            }
        }
    }
}
