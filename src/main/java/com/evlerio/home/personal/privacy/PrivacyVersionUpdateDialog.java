/*
 * Shows a prompt that cannot be cancelled, with its text built from a JSON payload. open parses
 * the payload into two sections and turns each section's %s placeholders into linked, colored
 * words. It joins the sections with a line break, then stores the caller's callbacks and shows the
 * dialog. The confirm and cancel buttons only forward to the PrivacyOperation and never dismiss
 * the dialog, so the callback owner decides when it closes.
 */
package com.evlerio.home.personal.privacy;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.home.R;
import com.evlerio.home.utils.SimpleGsonUtil;
import com.evlerio.home.utils.common.NoLineUrlSpan;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

public class PrivacyVersionUpdateDialog extends CancelableDialogBox {

    private PrivacyOperation mPrivacyOperation;
    private TextView mContentTv;
    private TextView mConfirmBt;
    private TextView mCancelBt;

    public PrivacyVersionUpdateDialog(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Back presses and outside touches are disabled, so the two buttons are the only way out.
        setCancelOnBack(false);
        setCancelOnTouchOutside(false);
        setContentView(R.layout.home_privacy__privacy_version_update_view);
        mContentTv = (TextView) findViewById(R.id.privacy__privacy_version_view__content);
        // LinkMovementMethod is what makes the URL spans added later respond to taps; without it
        // the links would render but ignore clicks.
        mContentTv.setMovementMethod(LinkMovementMethod.getInstance());
        mContentTv.setLinkTextColor(mContentTv.getResources().getColor(R.color.general__day_night__ff8400));
        mConfirmBt = (TextView) findViewById(R.id.privacy__privacy_version_confirm_bt);
        mCancelBt = (TextView) findViewById(R.id.privacy__privacy_version_cancel_bt);
        mConfirmBt.setOnClickListener((v) -> {
            // The operation is null until open runs, so clicks before that do nothing.
            if (mPrivacyOperation != null) {
                mPrivacyOperation.confirm();
            }
        });
        mCancelBt.setOnClickListener((v) -> {
            if (mPrivacyOperation != null) {
                mPrivacyOperation.cancel();
            }
        });
    }

    public void open(String versionUpdateInfo, PrivacyOperation operation) {
        parsePromptString(versionUpdateInfo);
        mPrivacyOperation = operation;
        show();
    }

    private void parsePromptString(String info) {
        // An empty payload leaves the content view with whatever text the layout already has.
        if (TextUtils.isEmpty(info)) {
            return;
        }
        PrivacyInfoBean.ContentBean contentBean = SimpleGsonUtil.fromJson(info,
                PrivacyInfoBean.ContentBean.class);
        if (contentBean != null) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            SpannableString firstSection = createPromptString(contentBean.getFirstSection());
            if (firstSection != null) {
                spannableStringBuilder.append(firstSection);
            }
            // The line break is appended even when a section is missing, so a lone second section
            // still starts on a new line.
            spannableStringBuilder.append("\n");
            SpannableString secondSection = createPromptString(contentBean.getSecondSection());
            if (secondSection != null) {
                spannableStringBuilder.append(secondSection);
            }
            mContentTv.setText(spannableStringBuilder);
        }
    }

    /**
     * 借助 String.format 的方法，添加占位符 %s
     */
    private SpannableString createPromptString(PrivacyInfoBean.Section data) {
        // A missing section or empty content yields null, which parsePromptString skips.
        if (data == null || TextUtils.isEmpty(data.getContent())) {
            return null;
        }
        List<PrivacyInfoBean.SectionLinks> links = data.getLinks();
        List<String> text = new ArrayList<>();
        List<String> url = new ArrayList<>();
        if (links == null || links.isEmpty()) {
            return new SpannableString(data.getContent());
        } else {
            for (PrivacyInfoBean.SectionLinks linksBean : links) {
                // Links without text or url are dropped, and text and url are added in pairs so
                // index j refers to the same link in both lists.
                if (linksBean != null && !TextUtils.isEmpty(linksBean.getText()) && !TextUtils.isEmpty(linksBean.getUrl())) {
                    text.add(linksBean.getText());
                    url.add(linksBean.getUrl());
                }
            }
            String content;
            try {
                // Link texts fill the %s placeholders in order, e.g. "Read %s and %s" with texts A
                // and B becomes "Read A and B". If the format is malformed or has more
                // placeholders than valid links, the raw content is shown unformatted.
                content = String.format(data.getContent(), text.toArray());
            } catch (IllegalFormatException e) {
                content = data.getContent();
            }
            SpannableString spannableString = new SpannableString(content);
            for (int j = 0; j < text.size(); j++) {
                String name = text.get(j);
                // Only the first occurrence gets the span: in "Read A and B", A covers 5 to 6. Two
                // links with the same text both land on that first match, and a link text that
                // also appears earlier in the prose is linked there.
                int start = content.indexOf(name);
                // A link text that does not appear, for example after falling back to the
                // unformatted content, is left unlinked.
                if (start < 0) {
                    continue;
                }
                int count = name.toCharArray().length;
                NoLineUrlSpan span = new NoLineUrlSpan(url.get(j));
                spannableString.setSpan(span, start, start + count, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(0xFF0D84FF), start, start + count, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            return spannableString;
        }
    }

    public interface PrivacyOperation {

        void confirm();

        void cancel();
    }
}
