/*
 * Shows a full-screen page explaining teenager mode. The page has a back button, summary and
 * checkbox text whose bracketed title becomes a tappable link, and an entry button that opens a
 * TeenagerModeDialog. The controller follows that dialog across activation. onDeactive dismisses a
 * showing dialog and sets a flag, and onActive shows it again and relabels the entry button from
 * the stored teenager-mode setting. When the dialog reports a change through the listener, the
 * hosting activity is finished.
 */
package com.evlerio.home.personal.teenager;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.home.domain.store.HomeServerUriConfig;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.common.ui.SimpleWebDialog;

public class TeenagerModeExplainController extends PopupsController {
    /**
     * Flipped by each tap on the checkbox icon and read only by refreshIcon to choose the selected
     * or unselected drawable.
     */
    private boolean isChecked = false;
    private final TextView mEntryView;
    private final TeenagerModeChangedListener mListener;
    private TextView mSummaryView;
    private ImageView mCheckBoxIcon;
    private TextView mCheckBoxTextView;
    /**
     * The last dialog the entry button created. It is kept after onDeactive dismisses it so that
     * onActive can show the same instance again.
     */
    private TeenagerModeDialog mTeenagerModeDialog;
    private View mCheckBoxContainer;
    /**
     * Set only when onDeactive dismisses a dialog that was showing. onActive therefore re-shows a
     * dialog hidden by deactivation, not one the user closed.
     */
    private boolean mDialogHiddenOnDeactive = false;

    public TeenagerModeExplainController(ManagedContextBase ctx) {
        super(ctx);

        setContentView(R.layout.system__teenager_model_explain_view);

        // back
        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach();
            }
        });
        TextView centerTitleView = ((TextView) findViewById(R.id.general__page_title));
        centerTitleView.setText(R.string.home_setting__young_model_setting);

        mCheckBoxContainer = findViewById(R.id.teenager_mode_view_checkbox);

        mEntryView = (TextView) findViewById(R.id.teenager_mode_view_ok);
        // Finishing the whole activity, rather than only detaching this popup, closes the page
        // once the dialog reports that the mode changed.
        mListener = new TeenagerModeChangedListener() {
            @Override
            public void changed() {
                getActivity().finish();
            }
        };
        mEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built only when none exists or the previous one is no longer
                // showing, so repeated taps never stack dialogs.
                if (mTeenagerModeDialog == null || !mTeenagerModeDialog.isShowing()) {
                    mTeenagerModeDialog = null;
                    mTeenagerModeDialog = new TeenagerModeDialog(getContext(), mListener);
                    mTeenagerModeDialog.show();
                }
            }
        });

        mSummaryView = (TextView) findViewById(R.id.teenager_mode_view_summary);
        mCheckBoxTextView = (TextView) findViewById(R.id.teenager_mode_view_checkbox_text);
        // LinkMovementMethod is what delivers taps to the LinkUrlSpan that TextFactory sets;
        // without it the text renders but the link does not respond.
        mSummaryView.setMovementMethod(LinkMovementMethod.getInstance());
        mSummaryView.setText(new TextFactory().getTeenagerLinkText(getString(R.string.home_teenager_dialog_content)));
        mCheckBoxTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mCheckBoxTextView.setText(new TextFactory().getTeenagerLinkText(getString(R.string.home_teenager_dialog_checkbox_content)));


        mCheckBoxIcon = (ImageView) findViewById(R.id.teenager_mode_view_checkbox_icon);
        mCheckBoxIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isChecked = !isChecked;
                refreshIcon();
            }
        });

        // setup navigationPadding
        if (EInkUtils.supportNavigationBar()) {
            ViewUtils.initNavigationBar(getContentView());
        }
    }

    private void refreshIcon() {
        if (isChecked) {
            mCheckBoxIcon.setImageResource(R.drawable.privacy_logout_dialog_agree_selected);
        } else {
            mCheckBoxIcon.setImageResource(R.drawable.privacy_logout_dialog_agree_unselected);
        }
    }

    /**
     * Clears the flag before showing the dialog, so only one later activation restores it. Then
     * relabels the entry button from the persisted mode.
     */
    @Override
    protected void onActive(boolean newActive) {
        super.onActive(newActive);
        if (mDialogHiddenOnDeactive && mTeenagerModeDialog != null) {
            mDialogHiddenOnDeactive = false;
            mTeenagerModeDialog.show();
        }
        setupEntryView();
    }

    @Override
    protected void onDeactive() {
        // Dismisses before the superclass deactivates, recording that the dialog should come back
        // on the next onActive.
        if (mTeenagerModeDialog != null && mTeenagerModeDialog.isShowing()) {
            mTeenagerModeDialog.dismiss();
            mDialogHiddenOnDeactive = true;
        }
        super.onDeactive();
    }

    /**
     * A stored flag that is on makes the button offer closing the mode; otherwise it offers
     * opening it. The checkbox container is set to GONE in both branches.
     */
    private void setupEntryView() {
        if (ShareStorage.get(getContext()).getTeenagerMode()) {
            mEntryView.setText(getString(R.string.home_settings__teenager_mode_explain_view__close));
            mCheckBoxContainer.setVisibility(View.GONE);
        } else {
            mEntryView.setText(getString(R.string.home_settings__teenager_mode_explain_view__open));
            mCheckBoxContainer.setVisibility(View.GONE);
        }
    }

    interface TeenagerModeChangedListener {

        void changed();
    }

    /**
     * Link span that opens its URL in an in-app SimpleWebDialog titled with the given title. The
     * inherited URLSpan click handling is not called.
     */
    private static class LinkUrlSpan extends URLSpan {
        private final String title;

        public LinkUrlSpan(String url, String title) {
            super(url);
            this.title = title;
        }

        @Override
        public void onClick(View widget) {
            openBrowser(widget.getContext(), getURL());
            // A CheckBox widget is toggled as well, so tapping link text inside a checkbox label
            // also flips its state.
            if (widget instanceof CheckBox) {
                ((CheckBox) widget).toggle();
            }
        }

        private void openBrowser(Context ctx, String pageUrl) {
            SimpleWebDialog dialog = new SimpleWebDialog(ctx, title, pageUrl);
            dialog.show();
        }

        /**
         * Empty so the link keeps the surrounding text's colour and gets no underline, unlike a
         * default URLSpan.
         */
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
        }
    }

    private static class TextFactory {
        public SpannableString getTeenagerLinkText(String text) {
            SpannableString span = new SpannableString(text);
            // Only the first '《' counts; text without one is returned with no span at all.
            int spanStart = text.indexOf('《');
            if (spanStart >= 0) {
                final String url = HomeServerUriConfig.get().getTeenagerModePageUrl();
                String title = DkHomeApp.get().getString(R.string.home_teenager_dialog_checkbox_content_title);
                LinkUrlSpan sp = new LinkUrlSpan(url, title);
                // The link covers a fixed ten characters from the bracket. For a bracket at index
                // 4 it spans indices 4 to 13, with 14 as the exclusive end.
                int spanEnd = spanStart + 10;
                span.setSpan(sp, spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            return span;
        }
    }
}
