package com.evlerio.reader.ui.general;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.Theme;
import com.evlerio.readercore.R;

/**
 * A page's header bar: a back button and a title on the left (or a title in the centre), button
 * views on both sides and a line at the bottom. The back button asks the listener first, then
 * goes back as the back key would.
 */
public class HeaderView extends FrameLayout {
    public interface OnBackListener {
        /**
         * Returns true when the back was handled here.
         */
        boolean onBack();
    }

    private final LinearLayout mLeftView;
    private final LinearLayout mRightView;
    private final TextView mBackView;
    private final TextView mLeftTitleView;
    private final TextView mCenterTitleView;
    private final View mBottomLine;
    private OnBackListener mOnBackListener = null;
    private boolean mHasBackButton = true;
    private int mTitleColor = Color.BLACK;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int height = UiUtils.dip2px(context, 56);
        final int padding = UiUtils.dip2px(context, 12);
        setMinimumHeight(height);
        setBackgroundColor(Color.WHITE);

        mLeftView = new LinearLayout(context);
        mLeftView.setOrientation(LinearLayout.HORIZONTAL);
        mLeftView.setGravity(Gravity.CENTER_VERTICAL);
        mLeftView.setPadding(padding, 0, 0, 0);
        addView(mLeftView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        mBackView = new TextView(context);
        mBackView.setText(R.string.general__shared__back);
        mBackView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mBackView.setTextColor(mTitleColor);
        mBackView.setGravity(Gravity.CENTER);
        mBackView.setPadding(0, 0, padding, 0);
        mBackView.setCompoundDrawablePadding(padding / 2);
        mBackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        mLeftView.addView(mBackView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));

        mLeftTitleView = newTitleView(context);
        mLeftView.addView(mLeftTitleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mCenterTitleView = newTitleView(context);
        mCenterTitleView.setGravity(Gravity.CENTER);
        mCenterTitleView.setVisibility(View.GONE);
        addView(mCenterTitleView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mRightView = new LinearLayout(context);
        mRightView.setOrientation(LinearLayout.HORIZONTAL);
        mRightView.setGravity(Gravity.CENTER_VERTICAL);
        mRightView.setPadding(0, 0, padding, 0);
        addView(mRightView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        mBottomLine = new View(context);
        mBottomLine.setBackgroundColor(Color.rgb(0xcc, 0xcc, 0xcc));
        addView(mBottomLine, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiUtils.dip2px(context, 0.5f)), Gravity.BOTTOM));
    }

    private TextView newTitleView(Context context) {
        final TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setTextColor(mTitleColor);
        view.setSingleLine(true);
        view.setEllipsize(android.text.TextUtils.TruncateAt.END);
        return view;
    }

    private void goBack() {
        if (mOnBackListener != null && mOnBackListener.onBack()) {
            return;
        }
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        }
    }

    public void setOnBackListener(OnBackListener listener) {
        mOnBackListener = listener;
    }

    public void setHasBackButton(boolean hasBackButton) {
        mHasBackButton = hasBackButton;
        mBackView.setVisibility(hasBackButton ? View.VISIBLE : View.GONE);
    }

    public boolean getHasBackButton() {
        return mHasBackButton;
    }

    /** The icon shown before the back button's word. */
    public void setBackDrawable(Drawable drawable) {
        mBackView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setLeftTitle(int resId) {
        setLeftTitle(getContext().getString(resId));
    }

    public void setLeftTitle(String title) {
        mLeftTitleView.setText(title);
        mLeftTitleView.setVisibility(View.VISIBLE);
        mCenterTitleView.setVisibility(View.GONE);
    }

    public void setCenterTitle(int resId) {
        setCenterTitle(getContext().getString(resId));
    }

    public void setCenterTitle(String title) {
        mCenterTitleView.setText(title);
        mCenterTitleView.setVisibility(View.VISIBLE);
        mLeftTitleView.setVisibility(View.GONE);
    }

    public String getTitle() {
        return (mCenterTitleView.getVisibility() == View.VISIBLE ? mCenterTitleView : mLeftTitleView).getText().toString();
    }

    public void setTitleTextColor(int color) {
        mTitleColor = color;
        mBackView.setTextColor(color);
        mLeftTitleView.setTextColor(color);
        mCenterTitleView.setTextColor(color);
    }

    /** Height of the line under the header in pixels; 0 hides it. */
    public void setBottomLineHeight(int height) {
        final ViewGroup.LayoutParams lp = mBottomLine.getLayoutParams();
        lp.height = Math.max(0, height);
        mBottomLine.setLayoutParams(lp);
        mBottomLine.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
    }

    public void setBottomLineVisibility(int visibility) {
        mBottomLine.setVisibility(visibility);
    }

    public void setBottomLineColor(int color) {
        mBottomLine.setBackgroundColor(color);
    }

    /**
     * Applies the theme's header spacing: the top padding under the status bar and the height.
     */
    public void setTheme(Theme theme) {
        if (theme == null) {
            return;
        }
        setPadding(getPaddingLeft(), theme.getHeaderPaddingTop(), getPaddingRight(), getPaddingBottom());
        if (theme.getPageHeaderHeight() > 0) {
            setMinimumHeight(theme.getPageHeaderHeight());
        }
    }

    private TextView newButtonText(String text) {
        final TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setTextColor(mTitleColor);
        view.setGravity(Gravity.CENTER);
        final int padding = UiUtils.dip2px(getContext(), 8);
        view.setPadding(padding, 0, padding, 0);
        return view;
    }

    private ImageView newButtonImage(Drawable drawable) {
        final ImageView view = new ImageView(getContext());
        view.setImageDrawable(drawable);
        view.setScaleType(ImageView.ScaleType.CENTER);
        final int padding = UiUtils.dip2px(getContext(), 8);
        view.setPadding(padding, 0, padding, 0);
        return view;
    }

    public TextView addLeftButtonView(String text) {
        final TextView view = newButtonText(text);
        addLeftButtonView(view);
        return view;
    }

    public ImageView addLeftButtonView(Drawable drawable) {
        final ImageView view = newButtonImage(drawable);
        addLeftButtonView(view);
        return view;
    }

    public void addLeftButtonView(View view) {
        mLeftView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public TextView addRightButtonView(String text) {
        final TextView view = newButtonText(text);
        addRightButtonView(view);
        return view;
    }

    public ImageView addRightButtonView(Drawable drawable) {
        final ImageView view = newButtonImage(drawable);
        addRightButtonView(view);
        return view;
    }

    public void addRightButtonView(View view) {
        mRightView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
