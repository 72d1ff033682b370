/*
 * A centered dialog for writing a comment, with an optional title, an optional star rating and a
 * body whose length can be capped. The constructor inflates the layout, fills in values or hints,
 * hides the title and rating sections when they are not wanted, and routes the publish button
 * through validation. Both outcomes hand over the same JSON snapshot from obtainCurrentInput. A
 * valid publish calls onSuccess, and any dismiss not preceded by a publish calls onCancel.
 * mPublish is the flag that separates the two paths.
 */
package com.evlerio.reader.ui.store.comment;

import android.content.Context;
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

import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.BoxView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ui.general.CenterDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCommentDialog extends CenterDialogBox {

    private final DkCommentScoreView mScore;
    private final EditText mTitle;
    private final EditText mContent;

    private final TextView mTextLengthReminder;

    private final ParamRunnable<JSONObject> mOnSuccess;
    private final ParamRunnable<JSONObject> mOnCancel;

    /**
     * Set to true once publish passes validation and never reset, so after a publish, dismiss no
     * longer reports a cancel.
     */
    private boolean mPublish = false;

    /**
     * 参数为JSON数据包, 格式为{@code {
     * operation: (boolean)是否点击发表按钮,
     * score: (integer)评分,
     * title: (string)评论标题,
     * content: (string)评论内容
     * }}
     */
    public EditCommentDialog(Context context, int score, String titleValue, String titleHint,
                             String contentValue, String contentHint, final boolean hasTitle, final boolean hasScore,
                             String leftText, final String cancelBtnText, final String publishBtnText, final int wordCount,
                             final String errorMessage,
                             boolean autoDismiss,
                             ParamRunnable<JSONObject> onSuccess, ParamRunnable<JSONObject> onCancel) {
        super(context);
        mOnSuccess = onSuccess;
        mOnCancel = onCancel;

        setContentView(R.layout.store_comment__publish_comment_view);
        setContentBackgroundColor(getContext().getResources()
                .getColor(R.color.general__shared__ffffff));

        final PageHeaderView header = (PageHeaderView) findViewById(R.id.store_comment__publish_comment_view__header);
        // The listeners run only on click, after the constructor has assigned mScore and mContent
        // below.
        header.setPublishStyle(leftText, publishBtnText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: missing score, empty content (checked only when
                // hasTitle is set), then over-length content. This length check counts code
                // points, as the text watcher does.
                if (hasScore && 0 == mScore.getScore()) {
                    DkToast.makeText(getActivity(), R.string.store_comment__publish_comment_view__rating_null,
                            Toast.LENGTH_LONG).show();
                } else if (hasTitle && TextUtils.isEmpty(mContent.getEditableText().toString().trim())) {
                    DkToast.makeText(getActivity(), R.string.store_comment__publish_comment_view__content_null,
                            Toast.LENGTH_LONG).show();
                } else if (wordCount > 0 && Character.codePointCount(mContent.getEditableText(), 0, mContent.getEditableText().length()) > wordCount) {
                    DkToast.makeText(getActivity(), errorMessage,
                            Toast.LENGTH_LONG).show();
                } else {
                    hideVirtualKeyboard();
                    mPublish = true;
                    // Only ratings above 3 record the current time as the advanced action time in
                    // ReaderEnv.
                    if (mScore.getScore() > 3) {
                        ReaderEnv.get().setAdvancedActionTime(System.currentTimeMillis());
                    }
                    // onSuccess runs before any dismiss, and its JSON has operation set to true.
                    mOnSuccess.run(obtainCurrentInput());
                    // With autoDismiss false the dialog stays open; a later dismiss skips onCancel
                    // because mPublish is already true.
                    if (autoDismiss) {
                        dismiss();
                    }
                }
            }
        }, cancelBtnText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through the dismiss override, so the cancel callback fires with the
                // current input.
                dismiss();
            }
        });

        if (DkApp.get().forHd()) {
            header.setBackgroundColor(Color.TRANSPARENT);
        }

        mScore = (DkCommentScoreView) findViewById(R.id.store_comment__publish_comment_view__rating);
        mTitle = (EditText) findViewById(R.id.store_comment__publish_comment_view__title);
        mContent = (EditText) findViewById(R.id.store_comment__publish_comment_view__content);
        mTextLengthReminder = (TextView) findViewById(R.id.store_comment__publish_comment_view__length_reminder);
        // The watcher is attached before contentValue is set below, so preset text is counted and
        // trimmed as well.
        mContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (wordCount > 0) {
                    final String text = mContent.getText().toString();
                    try {
                        final byte[] data = text.getBytes("UTF-32");
                        // Each code point takes four bytes in this encoding; the count used here
                        // is the byte length divided by 4, minus one. The reminder shows wordCount
                        // minus that count, never below 0.
                        final int length = data.length / 4 - 1;
                        mTextLengthReminder.setText(String.format(getContext()
                                .getString(R.string.store_comment__publish_comment_view__content_word_count_left), Math.max(wordCount - length, 0)));
                        // When over the cap, the first wordCount*4+4 bytes are decoded back to
                        // text and put in the field, and the cursor moves to the end. setText
                        // fires this watcher again, which recomputes the reminder.
                        if (length > wordCount) {
                            final byte[] newData = new byte[wordCount * 4 + 4];
                            System.arraycopy(data, 0, newData, 0, newData.length);

                            final String newStr = new String(newData, "UTF-32");
                            mContent.setText(newStr);
                            mContent.setSelection(newStr.length());
                        }
                    } catch (Throwable e) {
                        // This fallback counts UTF-16 chars instead. With wordCount 10, a 12-char
                        // text shows 0 left and is cut to its first 10 chars.
                        mTextLengthReminder.setText(String.format(getContext()
                                .getString(R.string.store_comment__publish_comment_view__content_word_count_left), Math.max(wordCount - text.length(), 0)));
                        if (text.length() > wordCount) {
                            final String newStr = text.substring(0, wordCount);
                            mContent.setText(newStr);
                            mContent.setSelection(wordCount);
                        }
                    }
                }
            }
        });

        // A preset value takes precedence; the hint appears only when there is no value.
        if (!TextUtils.isEmpty(contentValue)) {
            mContent.setText(contentValue);
        } else if (!TextUtils.isEmpty(contentHint)) {
            mContent.setHint(contentHint);
        }

        if (wordCount > 0) {
            mTextLengthReminder.setVisibility(View.VISIBLE);
            // A preset value has already set the reminder through the watcher, so only the empty
            // case needs the full count written here.
            if (TextUtils.isEmpty(contentValue)) {
                mTextLengthReminder.setText(String.format(getContext()
                        .getString(R.string.store_comment__publish_comment_view__content_word_count_left), wordCount));
            }
        }

        if (hasTitle) {
            if (!TextUtils.isEmpty(titleValue)) {
                mTitle.setText(titleValue);
            } else if (!TextUtils.isEmpty(titleHint)) {
                mTitle.setHint(titleHint);
            }
        } else {
            findViewById(R.id.store_comment__publish_comment_view__title_container).setVisibility(View.GONE);
        }

        if (hasScore) {
            // No listener is set on the score view, so nothing can veto this; the value is clamped
            // to 0..5.
            mScore.setScore(score);
        } else {
            findViewById(R.id.store_comment__publish_comment_view__rating_container).setVisibility(View.GONE);
        }

        mContent.requestFocus();

        BoxView contentBoxView = (BoxView) findViewById(R.id.store_comment__publish_comment_view__content_box);
        // Lets the content box resize when the soft keyboard appears, so the body stays visible.
        contentBoxView.setResizeLayoutForSoftInput(true);
    }

    @Override
    protected void initHdContent(FrameLayout decorView, FrameLayout.LayoutParams layoutParams) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Uses the shorter screen side. For 1080x1920 at density 3, 30 dip is 90 px, giving 990, a
        // width of 792 and a height of 990.
        int size = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
        size = size - UiUtils.dip2px(getActivity(), 30);
        layoutParams.width = size * 4 / 5;
        layoutParams.height = size;

        layoutParams.gravity = Gravity.CENTER;
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden on every close path, including publish with autoDismiss.
        hideVirtualKeyboard();

        if (!mPublish) {
            // 如果不是发表改变, 则对外通知cancel
            mOnCancel.run(obtainCurrentInput());
        }

        super.dismiss();
    }

    // 获取用户当前输入
    private JSONObject obtainCurrentInput() {
        // The score is cut to an int, and title and content are taken as raw text without
        // trimming.
        final JSONObject json = new JSONObject();
        try {
            json.put("operation", mPublish);
            json.put("score", (int) mScore.getScore());
            json.put("title", mTitle.getEditableText().toString());
            json.put("content", mContent.getEditableText().toString());
        } catch (JSONException e) {
            // On a JSON failure the callbacks receive an empty object with no operation key.
            return new JSONObject();
        }
        return json;
    }

    // 隐藏软键盘
    private void hideVirtualKeyboard() {
        // Both fields are passed because either one may hold the keyboard focus.
        ReaderUi.hideVirtualKeyboard(getContext(), mTitle);
        ReaderUi.hideVirtualKeyboard(getContext(), mContent);
    }
}
