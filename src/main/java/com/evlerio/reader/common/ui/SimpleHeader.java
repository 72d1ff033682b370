package com.evlerio.reader.common.ui;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

/**
 * A header with a back button, a title and a subtitle; the scenes set their texts and actions.
 */
public class SimpleHeader implements SceneContext.Header {
    public View mBack;
    public TextView mTitle;
    public TextView mSubTitle;

    public SimpleHeader() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        final android.content.Context context = inflater.getContext();
        final LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(Color.WHITE);
        final int height = UiUtils.dip2px(context, 56);
        view.setMinimumHeight(height);

        final TextView back = new TextView(context);
        back.setText(R.string.general__shared__back);
        back.setTextColor(Color.BLACK);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        back.setGravity(Gravity.CENTER);
        view.addView(back, new LinearLayout.LayoutParams(UiUtils.dip2px(context, 52), height));
        mBack = back;

        mTitle = new TextView(context);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setSingleLine(true);
        view.addView(mTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        mSubTitle = new TextView(context);
        mSubTitle.setTextColor(Color.DKGRAY);
        mSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mSubTitle.setSingleLine(true);
        final int padding = UiUtils.dip2px(context, 16);
        mSubTitle.setPadding(padding, 0, padding, 0);
        view.addView(mSubTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
