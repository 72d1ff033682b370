/*
 * Non-cancelable permission dialog built on ConfirmDialogBox. It sets a fixed title and button
 * labels, a width cap, text sizes, colors and margins, and then the caller's prompt. Back and
 * outside touches are disabled, so one of the two buttons has to be pressed. Subclasses change the
 * no-button text by overriding getNoLabelTextRes.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.NonNull;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.readercore.R;

public class CommonPermissionDialogBox extends ConfirmDialogBox {

    /**
     * The sizes below are in dp. The width cap and top margin go through UiUtils.dip2px, and the
     * text sizes are passed with COMPLEX_UNIT_DIP.
     */
    private static final int DIALOG_CONTENT_MAX_WIDTH = 293;

    private static final int DIALOG_CONTENT_MAX_LINES = 13;

    private static final int DIALOG_CONTENT_TITLE_TEXT_SIZE = 16;

    private static final int DIALOG_CONTENT_PROMPT_TEXT_SIZE = 15;

    private static final int DIALOG_CONTENT_PROMPT_MARGIN_TOP = 11;

    private static final String DIALOG_CONTENT_TEXT_COLOR = "#1A1A1A";

    private static final String DIALOG_EXIT_BUTTON_COLOR = "#666666";

    public CommonPermissionDialogBox(Context context, @NonNull CharSequence prompt) {
        super(context);

        setIsPrivacyBox(true);

        setTitle(R.string.welcome__easy_web_access_view__title);

        // This call happens in the constructor, so an override of getNoLabelTextRes runs before
        // the subclass's own fields are initialized and must not depend on them.
        setNoLabel(getNoLabelTextRes(), Color.parseColor(DIALOG_EXIT_BUTTON_COLOR));
        setOkLabel(R.string.welcome__privacy_notify__ok);

        setContentViewMaxWidth(UiUtils.dip2px(getContext(), DIALOG_CONTENT_MAX_WIDTH));

        setPromptViewMaxLines(DIALOG_CONTENT_MAX_LINES);
        setTitleTextSize(TypedValue.COMPLEX_UNIT_DIP, DIALOG_CONTENT_TITLE_TEXT_SIZE);
        setPromptTextSize(TypedValue.COMPLEX_UNIT_DIP, DIALOG_CONTENT_PROMPT_TEXT_SIZE);
        setPromptViewMargin(0, UiUtils.dip2px(getContext(), DIALOG_CONTENT_PROMPT_MARGIN_TOP), 0, 0);

        setPromptTextColor(Color.parseColor(DIALOG_CONTENT_TEXT_COLOR));
        setTitleTextColor(Color.parseColor(DIALOG_CONTENT_TEXT_COLOR));

        setContentViewPadding(0, 0, 0, 0);
        setDividerViewMargin(0, 0, 0, 0);

        setPrompt(prompt);

        setWindowAnimation(true);
        setCancelOnBack(false);
        setCancelOnTouchOutside(false);
        setPromptViewGravity(Gravity.CENTER);
    }

    protected int getNoLabelTextRes() {
        return R.string.welcome__permission_notify__cancel;
    }
}
