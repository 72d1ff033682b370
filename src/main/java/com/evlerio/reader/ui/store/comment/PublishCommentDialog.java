/*
 * Shows a centered dialog for writing a book comment with an optional score, an optional title and
 * a body. It reports the entered values through an AsyncOperationCallback. The header's publish
 * button validates the input, marks the dialog as published, hands a BookCommentInput to the
 * callback and then dismisses. A TextWatcher on the body keeps a remaining-count label in sync and
 * cuts the text when a positive word limit is given. dismiss() also reports the current input when
 * publish never ran, so the callback receives both published and abandoned drafts, told apart by
 * the mPublish flag in the input.
 */
package com.evlerio.reader.ui.store.comment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.BoxView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.general.CenterDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class PublishCommentDialog extends CenterDialogBox {
    private final DkCommentScoreView mScore;
    private final EditText mTitle;
    private final EditText mContent;
    private final TextView mTextLengthReminder;
    private final AsyncOperationCallback<BookCommentInput> mCallback;
    /**
     * Set only after the publish checks pass. It stops dismiss() from sending a second input, and
     * obtainCurrentInput copies it into the reported input.
     */
    private boolean mPublish = false;

    public PublishCommentDialog(Context context, int score, String title, String title_hint,
                                String content, String content_hint,
                                boolean showTitle, boolean showScore, String publishTxt, String cancelTxt,
                                String publishHint, final int wordCount, final String wordCountErrorMsg,
                                AsyncOperationCallback<BookCommentInput> callback) {
        super(context);
        mCallback = callback;
        setContentView(R.layout.store_comment__publish_comment_view);
        setContentBackgroundColor(getContext().getResources().getColor(R.color.general__shared__ffffff));

        final PageHeaderView header = (PageHeaderView) findViewById(R.id.store_comment__publish_comment_view__header);
        header.setPublishStyle(publishTxt, publishHint, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: a zero score when the score
                // row is shown, an empty or whitespace-only body when the title row is shown, then
                // a body longer than wordCount code points when a limit is given.
                if (showScore && mScore.getScore() == 0) {
                    DkToast.makeText(getActivity(), R.string.store_comment__publish_comment_view__rating_null, Toast.LENGTH_LONG).show();
                } else if (showTitle && TextUtils.isEmpty(mContent.getEditableText().toString().trim())) {
                    DkToast.makeText(getActivity(), R.string.store_comment__publish_comment_view__content_null, Toast.LENGTH_LONG).show();
                } else if (wordCount > 0 && Character.codePointCount(mContent.getEditableText(), 0, mContent.getEditableText().length()) > wordCount) {
                    DkToast.makeText(getActivity(), wordCountErrorMsg, Toast.LENGTH_LONG).show();
                } else {
                    hideVirtualKeyboard();
                    // Set before obtainCurrentInput so the reported input carries mPublish true,
                    // and before dismiss so dismiss() does not call the callback again.
                    mPublish = true;
                    // Scores above 3 record the current time as the advanced action time in
                    // ReaderEnv.
                    if (mScore.getScore() > 3) {
                        ReaderEnv.get().setAdvancedActionTime(System.currentTimeMillis());
                    }
                    mCallback.onSucceeded(obtainCurrentInput());
                    dismiss();
                }
            }
        }, cancelTxt, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // On HD the header background is cleared to fully transparent.
        if (DkApp.get().forHd()) {
            header.setBackgroundColor(Color.TRANSPARENT);
        }

        {
            mScore = (DkCommentScoreView) findViewById(R.id.store_comment__publish_comment_view__rating);
            mTitle = (EditText) findViewById(R.id.store_comment__publish_comment_view__title);
            mContent = (EditText) findViewById(R.id.store_comment__publish_comment_view__content);
            mTextLengthReminder = (TextView) findViewById(R.id.store_comment__publish_comment_view__length_reminder);

            // Horizontal padding stays 0 except in landscape on a notch device with a
            // ThemeFeature. There it becomes the theme's page header top padding plus 10dp,
            // applied on both left and right.
            int padding = 0;
            final View contentView = getContentView();

            Configuration config = getContext().getResources().getConfiguration();
            ThemeFeature feature = ManagedContext.of(getContext()).queryFeature(ThemeFeature.class);
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (ReaderEnv.get().isNotchDevice()) {
                    if (feature == null) {
                        padding = 0;
                    } else {
                        padding = feature.getTheme().getPageHeaderPaddingTop() + UiUtils.dip2px(getContext(), 10);
                    }
                }
            }
            contentView.setPadding(padding, 0, padding, 0);

            mContent.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // With no positive limit the watcher does nothing and the label stays hidden.
                    if (wordCount > 0) {
                        String currentTxt = mContent.getText().toString();
                        try {
                            byte[] bytes = currentTxt.getBytes("UTF-32");
                            // len is the UTF-32 byte count divided by four, less one. The label
                            // shows wordCount minus len, floored at 0.
                            int len = bytes.length / 4 - 1;
                            mTextLengthReminder.setText(String.format(getContext().getString(R.string.store_comment__publish_comment_view__content_word_count_left), Math.max(wordCount - len, 0)));
                            // When over the limit, the first wordCount * 4 + 4 bytes are decoded
                            // back; for example, wordCount 100 keeps 404 bytes. Each UTF-32 unit
                            // is four bytes, so the cut never splits a character. setText fires
                            // this watcher again, and that pass finds len no greater than
                            // wordCount, so the cut happens once.
                            if (len > wordCount) {
                                byte[] result = new byte[wordCount * 4 + 4];
                                System.arraycopy(bytes, 0, result, 0, result.length);
                                String truncated = new String(result, "UTF-32");
                                mContent.setText(truncated);
                                mContent.setSelection(truncated.length());
                            }
                        } catch (Throwable t) {
                            mTextLengthReminder.setText(String.format(getContext().getString(R.string.store_comment__publish_comment_view__content_word_count_left), Math.max(wordCount - currentTxt.length(), 0)));
                            if (currentTxt.length() > wordCount) {
                                String truncated = currentTxt.substring(0, wordCount);
                                mContent.setText(truncated);
                                mContent.setSelection(wordCount);
                            }
                        }
                    }
                }
            });

            // Initial text wins over the hint, and the hint is applied only when no text is given.
            // Setting the text already runs the watcher above, which is why the label is set below
            // only when content is empty.
            if (!TextUtils.isEmpty(content)) {
                mContent.setText(content);
            } else if (!TextUtils.isEmpty(content_hint)) {
                mContent.setHint(content_hint);
            }
            if (wordCount > 0) {
                mTextLengthReminder.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(content)) {
                    mTextLengthReminder.setText(String.format(getContext().getString(R.string.store_comment__publish_comment_view__content_word_count_left), wordCount));
                }
            }

            if (showTitle) {
                if (!TextUtils.isEmpty(title)) {
                    mTitle.setText(title);
                } else if (!TextUtils.isEmpty(title_hint)) {
                    mTitle.setHint(title_hint);
                }
            } else {
                // Hiding the container leaves mTitle in place, so obtainCurrentInput still reads
                // its text.
                findViewById(R.id.store_comment__publish_comment_view__title_container).setVisibility(View.GONE);
            }
            if (showScore) {
                mScore.setScore(score);
            } else {
                // With the row hidden, the score keeps the view's initial value and the publish
                // check for a zero score is skipped.
                findViewById(R.id.store_comment__publish_comment_view__rating_container).setVisibility(View.GONE);
            }

            mContent.requestFocus();
        }

        ((BoxView) findViewById(R.id.store_comment__publish_comment_view__content_box)).setResizeLayoutForSoftInput(true);
    }

    @Override
    protected void initHdContent(FrameLayout frameLayout, FrameLayout.LayoutParams params) {
        // Sizes the HD dialog from the shorter display side less 30dp: the width is four fifths of
        // that and the height all of it, centered. For example, a 1200x1920 display where 30dp is
        // 60px gives 1140, so the dialog is 912 wide and 1140 tall.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int minWidth = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
        minWidth = minWidth - UiUtils.dip2px(getActivity(), 30.f);
        params.width = minWidth * 4 / 5;
        params.height = minWidth;
        params.gravity = Gravity.CENTER;
    }

    @Override
    public void dismiss() {
        hideVirtualKeyboard();
        // 未发布就关闭时，也回传当前输入
        if (!mPublish) {
            mCallback.onSucceeded(obtainCurrentInput());
        }
        super.dismiss();
    }

    /**
     * Snapshots the widgets into a new BookCommentInput. The score is cast to int, and both texts
     * are read even when their rows are hidden.
     */
    private BookCommentInput obtainCurrentInput() {
        BookCommentInput r = new BookCommentInput();
        r.mScore = (int) mScore.getScore();
        r.mTitle = mTitle.getEditableText().toString();
        r.mContent = mContent.getEditableText().toString();
        r.mPublish = mPublish;
        return r;
    }

    /**
     * Hides the soft keyboard for both editable fields, whichever one holds focus.
     */
    private void hideVirtualKeyboard() {
        ReaderUi.hideVirtualKeyboard(getContext(), mTitle);
        ReaderUi.hideVirtualKeyboard(getContext(), mContent);
    }

    /**
     * Plain value holder passed to the callback; mPublish is false for drafts reported by
     * dismiss().
     */
    public static class BookCommentInput {
        public int mScore;
        public String mTitle;
        public String mContent;
        public boolean mPublish;
    }
}
