/*
 * A first-launch privacy prompt: the constructor picks the main text by device type and builds a
 * summary line with two tappable agreement links. It wires confirm and cancel to a PrivacyCallback
 * that open sets. Back closes the dialog and also finishes the hosting activity.
 */
package com.evlerio.home.personal.privacy;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.common.EInkUtils;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.home.R;
import com.evlerio.home.domain.store.HomeServerUriConfig;
import com.evlerio.reader.common.ui.SimpleWebDialog;

public class WelcomePrivacyDialog extends DialogBox {

	private PrivacyCallback mPrivacyCallback;

	public WelcomePrivacyDialog(Context context) {
		super(context);
		setContentView(R.layout.privacy__main_view);
		// A dim amount of zero leaves the screen behind the dialog undarkened.
		setDimAmount(0.0f);

		findViewById(R.id.privacy__privacy_version_cancel_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPrivacyCallback != null) {
					mPrivacyCallback.cancel();
				}
			}
		});
		findViewById(R.id.privacy__privacy_version_confirm_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPrivacyCallback != null) {
					mPrivacyCallback.confirm();
				}
			}
		});

		TextView tv = (TextView) findViewById(R.id.privacy__privacy_version_view__content);
		// One of two string resources is chosen depending on EInkUtils.is202Devices.
		if (EInkUtils.is202Devices()) {
			tv.setText(getContext().getText(R.string.home_privacy__main_view__content));
		} else {
			tv.setText(getContext().getText(R.string.moan_home_privacy__main_view__content));
		}

		TextView textView = (TextView) findViewById(R.id.privacy__privacy_version_view__tint);
		textView.setText(new TextFactory().getRevokePrivacyText(getContext()));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void open(PrivacyCallback callback) {
		mPrivacyCallback = callback;
		show();
	}

	@Override
	protected boolean onBack() {
		dismiss();
		// Backing out finishes the hosting activity as well, so the user leaves that screen
		// instead of returning to it.
		getActivity().finish();
		return super.onBack();
	}

	private static class LinkUrlSpan extends URLSpan {

		public LinkUrlSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			// Tapping opens the URL in an in-app SimpleWebDialog rather than an external browser.
			openBrowser(widget.getContext(), getURL());
			// the url span may be bound to a check box
			if (widget instanceof CheckBox) {
				CheckBox checkBox = (CheckBox) widget;
				checkBox.toggle();
			}
		}

		@Override
		public void updateDrawState(@NonNull TextPaint ds) {
		}

		private void openBrowser(Context context, String url) {
			new SimpleWebDialog(context, "用户协议与隐私政策", url).show();
		}
	}

	private static class TextFactory {

		public SpannableString getRevokePrivacyText(Context context) {
			String text = context.getString(R.string.home_privacy_welcome_dialog_summary);
			SpannableString spannable = new SpannableString(text);
			int index = text.indexOf('《');
			if (index >= 0) {
				// The offsets are fixed: the first link covers six characters from the first '《',
				// and the second starts seven characters later and covers another six. The summary
				// string must keep exactly that layout.
				spannable.setSpan(new LinkUrlSpan(HomeServerUriConfig.get().getServiceAgreementUrl()), index, index + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				index += 7;
				spannable.setSpan(new LinkUrlSpan(HomeServerUriConfig.get().getPrivacyUrl()), index, index + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			return spannable;
		}
	}

	public interface PrivacyCallback {

		void confirm();

		void cancel();
	}
}
