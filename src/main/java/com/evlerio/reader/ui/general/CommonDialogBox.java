package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.ui.UiUtils;

import java.util.ArrayList;

/**
 * The app's common dialog: a title, a prompt, an optional extra content and check box, and a
 * row of buttons, each known by the index it was added at.
 */
public class CommonDialogBox extends CenterDialogBox {
    public interface OnButtonClickedListener {
        void onButtonClicked(int index);
    }

    private final LinearLayout mFrameView;
    private final TextView mTitleView;
    private final TextView mPromptView;
    private final FrameLayout mExtraContentView;
    private final View mDividerView;
    private final LinearLayout mButtonsView;
    private final ArrayList<TextView> mButtons = new ArrayList<>();
    private static final int DEFAULT_BUTTON_COLOR = Color.rgb(0xff, 0x7b, 0x00);
    private final ArrayList<CheckBox> mCheckBoxes = new ArrayList<>();
    private OnButtonClickedListener mOnButtonClickedListener = null;

    public CommonDialogBox(Context context) {
        super(context);
        final int padding = UiUtils.dip2px(context, 20);
        mFrameView = new LinearLayout(context);
        mFrameView.setOrientation(LinearLayout.VERTICAL);
        mFrameView.setBackgroundDrawable(new RoundDrawable(new ColorDrawable(Color.WHITE), UiUtils.dip2px(context, 6)));
        mFrameView.setPadding(padding, padding, padding, UiUtils.dip2px(context, 8));

        mTitleView = new TextView(context);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleView.setTextColor(Color.BLACK);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setVisibility(View.GONE);
        mFrameView.addView(mTitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mPromptView = new TextView(context);
        mPromptView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mPromptView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        mPromptView.setGravity(Gravity.CENTER);
        mPromptView.setPadding(0, UiUtils.dip2px(context, 10), 0, UiUtils.dip2px(context, 10));
        mPromptView.setVisibility(View.GONE);
        mFrameView.addView(mPromptView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mExtraContentView = new FrameLayout(context);
        mExtraContentView.setVisibility(View.GONE);
        mFrameView.addView(mExtraContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mDividerView = new View(context);
        mDividerView.setBackgroundColor(Color.rgb(0xdd, 0xdd, 0xdd));
        mFrameView.addView(mDividerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiUtils.dip2px(context, 0.5f))));

        mButtonsView = new LinearLayout(context);
        mButtonsView.setOrientation(LinearLayout.HORIZONTAL);
        mFrameView.addView(mButtonsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dip2px(context, 48)));
        setContentView(mFrameView);
    }

    // ---- looks

    /**
     * A privacy box shows its prompt with clickable links.
     */
    public void setIsPrivacyBox(boolean privacyBox) {
        mPromptView.setMovementMethod(privacyBox ? android.text.method.LinkMovementMethod.getInstance() : null);
    }

    public void setContentViewMaxWidth(int maxWidth) {
        ViewGroup.LayoutParams lp = mFrameView.getLayoutParams();
        if (lp != null && maxWidth > 0) {
            lp.width = Math.min(maxWidth, getContext().getResources().getDisplayMetrics().widthPixels);
            mFrameView.setLayoutParams(lp);
        }
    }

    public void setContentViewPadding(int left, int top, int right, int bottom) {
        mFrameView.setPadding(left, top, right, bottom);
    }

    public void setPromptViewMaxLines(int maxLines) {
        mPromptView.setMaxLines(maxLines);
        mPromptView.setVerticalScrollBarEnabled(true);
    }

    public void setTitleTextSize(int unit, float size) {
        mTitleView.setTextSize(unit, size);
    }

    public void setPromptTextSize(int unit, float size) {
        mPromptView.setTextSize(unit, size);
    }

    public void setTitleTextColor(int color) {
        mTitleView.setTextColor(color);
    }

    public void setPromptTextColor(int color) {
        mPromptView.setTextColor(color);
    }

    public void setPromptViewGravity(int gravity) {
        mPromptView.setGravity(gravity);
    }

    public void setPromptViewMargin(int left, int top, int right, int bottom) {
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPromptView.getLayoutParams();
        lp.setMargins(left, top, right, bottom);
        mPromptView.setLayoutParams(lp);
    }

    /**
     * The margins of the line between the content and the buttons.
     */
    public void setDividerViewMargin(int left, int top, int right, int bottom) {
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mDividerView.getLayoutParams();
        lp.setMargins(left, top, right, bottom);
        mDividerView.setLayoutParams(lp);
    }

    /**
     * Whether the box scales in and out when shown and dismissed.
     */
    public void setWindowAnimation(boolean animated) {
        setEnterAnimation(animated ? com.evlerio.readercore.R.anim.general__shared__scale_center_in : 0);
        setExitAnimation(animated ? com.evlerio.readercore.R.anim.general__shared__scale_center_out : 0);
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public TextView getPromptView() {
        return mPromptView;
    }

    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setPrompt(int resId) {
        setPrompt(getContext().getString(resId));
    }

    public void setPrompt(CharSequence prompt) {
        mPromptView.setText(prompt);
        mPromptView.setVisibility(TextUtils.isEmpty(prompt) ? View.GONE : View.VISIBLE);
    }

    public void setExtraContentResource(int layoutResId) {
        setExtraContentView(LayoutInflater.from(getContext()).inflate(layoutResId, mExtraContentView, false));
    }

    public void setExtraContentView(View view) {
        mExtraContentView.removeAllViews();
        if (view != null) {
            mExtraContentView.addView(view);
            mExtraContentView.setVisibility(View.VISIBLE);
        } else {
            mExtraContentView.setVisibility(View.GONE);
        }
    }

    public View getExtraContentView() {
        return mExtraContentView.getChildCount() > 0 ? mExtraContentView.getChildAt(0) : null;
    }

    /**
     * Adds a check box (unchecked) with the label under the prompt (after any earlier ones);
     * returns its index for {@link #isChecked(int)}.
     */
    public int addCheckBoxView(int labelResId) {
        return addCheckBoxView(getContext().getString(labelResId));
    }

    public int addCheckBoxView(String label) {
        final CheckBox box = new CheckBox(getContext());
        box.setText(label);
        mFrameView.addView(box, mFrameView.indexOfChild(mDividerView), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mCheckBoxes.add(box);
        return mCheckBoxes.size() - 1;
    }

    /** Whether the first check box is checked. */
    public boolean isChecked() {
        return isChecked(0);
    }

    public boolean isChecked(int index) {
        return index >= 0 && index < mCheckBoxes.size() && mCheckBoxes.get(index).isChecked();
    }

    public void setChecked(int index, boolean checked) {
        if (index >= 0 && index < mCheckBoxes.size()) {
            mCheckBoxes.get(index).setChecked(checked);
        }
    }

    public int addButtonView(int labelResId, int textColor) {
        return addButtonView(getContext().getString(labelResId), textColor);
    }

    /** A button in the default (accent) color. */
    public int addButtonView(int labelResId) {
        return addButtonView(getContext().getString(labelResId), DEFAULT_BUTTON_COLOR);
    }

    public int addButtonView(String label) {
        return addButtonView(label, DEFAULT_BUTTON_COLOR);
    }

    /**
     * Adds a button at the end of the row; returns its index.
     */
    public int addButtonView(String label, int textColor) {
        final TextView button = new TextView(getContext());
        button.setText(label);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        final int index = mButtons.size();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(index);
            }
        });
        mButtons.add(button);
        mButtonsView.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return index;
    }

    public void setButtonText(int index, int labelResId) {
        setButtonText(index, getContext().getString(labelResId));
    }

    public void setButtonText(int index, String label) {
        if (index >= 0 && index < mButtons.size()) {
            mButtons.get(index).setText(label);
        }
    }

    public int getButtonCount() {
        return mButtons.size();
    }

    public void setOnButtonClickedListener(OnButtonClickedListener listener) {
        mOnButtonClickedListener = listener;
    }

    /**
     * A button was clicked; by default the listener hears of it.
     */
    protected void onButtonClicked(int index) {
        if (mOnButtonClickedListener != null) {
            mOnButtonClickedListener.onButtonClicked(index);
        }
    }
}
