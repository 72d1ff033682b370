/*
 * Turns a "button" item into a fixed-size, centered orange button built on CommonTextViewParser's
 * text view. Style "hollow" gives an outlined background with orange text, and anything else a
 * filled background with white text. Without "corner_hint", the text view itself is returned,
 * keeping its LinearLayout params. With a hint, the button goes into a FrameLayout together with a
 * small badge pinned at the top right, and the frame is returned instead.
 */
package com.evlerio.reader.ui.reading.payment;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.readercore.R;

import org.json.JSONObject;

public class ButtonParser implements PaymentViewParser {

    private final Context mContext;
    private final CommonTextViewParser mCommonTextViewParser;

    public ButtonParser(@NonNull Context context) {
        mContext = context;
        mCommonTextViewParser = new CommonTextViewParser(context);
    }

    @Override
    public View parse(JSONObject jsonObject, ViewGroup parent, int textColor) {
        // The common parser gives this view LinearLayout.LayoutParams on both of its paths, which
        // the cast in the no-hint branch relies on.
        TextView tv = mCommonTextViewParser.parse(jsonObject, parent, textColor);

        String style = jsonObject.optString("style", "");
        if (TextUtils.equals(style, "hollow")) {
            tv.setBackgroundResource(R.drawable.general__shared__rounded_hollow_button_orange_normal);
            tv.setTextColor(mContext.getResources().getColor(R.color.general__shared__orange));
        } else {
            tv.setBackgroundResource(R.drawable.general__shared__rounded_button_orange_normal);
            tv.setTextColor(Color.WHITE);
        }

        String cornerHint = jsonObject.optString("corner_hint");
        // The dimension is in pixels, which is why the text size below is set with
        // COMPLEX_UNIT_PX.
        int tvTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.general_font__shared__b);
        String tvWidth = jsonObject.optString("width", "half");
        // Width "full" gives 266dp; "half", a missing key or any other value gives 207dp.
        int tvLayoutWidth = UiUtils.dip2px(mContext, TextUtils.equals(tvWidth, "full") ? 266.f : 207.f);
        int tvLayoutMargin = UiUtils.dip2px(mContext, 10.f);
        int tvLayoutHeight = UiUtils.dip2px(mContext, 36.f);
        // With no hint, the params object the view already holds is edited in place, so no
        // setLayoutParams call is needed.
        if (TextUtils.isEmpty(cornerHint)) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
            // Clears the side and bottom padding set by the common parser, so the text centers
            // inside the fixed 36dp-high box.
            tv.setPadding(0, 0, 0, 0);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTextSize);
            layoutParams.bottomMargin = tvLayoutMargin;
            layoutParams.rightMargin = tvLayoutMargin;
            layoutParams.leftMargin = tvLayoutMargin;
            layoutParams.width = tvLayoutWidth;
            layoutParams.height = tvLayoutHeight;
            return tv;
        }

        // The button becomes a FrameLayout child, so it needs FrameLayout params; the width and
        // height copied here are overwritten just below.
        FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(tv.getLayoutParams().width,
                tv.getLayoutParams().height);
        tv.setPadding(0, 0, 0, 0);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTextSize);
        tvParams.bottomMargin = tvLayoutMargin;
        tvParams.rightMargin = tvLayoutMargin;
        tvParams.leftMargin = tvLayoutMargin;
        // Places the button 7dp below the top of the frame, where the badge sits, so the badge
        // rides over the button's upper edge.
        tvParams.topMargin = UiUtils.dip2px(mContext, 7.f);
        tvParams.width = tvLayoutWidth;
        tvParams.height = tvLayoutHeight;
        tv.setLayoutParams(tvParams);
        FrameLayout frameLayout = new FrameLayout(mContext);
        frameLayout.addView(tv);

        TextView cornerTv = new TextView(mContext);
        cornerTv.setText(cornerHint);
        // The single-argument setTextSize takes sp units.
        cornerTv.setTextSize(10.f);
        cornerTv.setTextColor(Color.WHITE);
        cornerTv.setGravity(Gravity.CENTER);
        cornerTv.setPadding(UiUtils.dip2px(mContext, 7.f), 0, UiUtils.dip2px(mContext, 7.f), 0);
        cornerTv.setBackground(mContext.getResources()
                .getDrawable(R.drawable.reading__chapter_not_purchased__corner_hint_bg));
        FrameLayout.LayoutParams cornerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cornerLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // The badge uses the button's side margins, so its right edge lines up with the button's
        // right edge inside the wrap-content frame.
        cornerLayoutParams.leftMargin = tvParams.leftMargin;
        cornerLayoutParams.rightMargin = tvParams.rightMargin;
        cornerTv.setLayoutParams(cornerLayoutParams);
        frameLayout.addView(cornerTv);

        // The frame, not the button, is the child that the LinearLayout container lays out, so it
        // gets LinearLayout params centered horizontally.
        LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        frameLayout.setLayoutParams(frameLayoutParams);
        frameLayout.setForegroundGravity(Gravity.CENTER);
        if (!TextUtils.isEmpty(cornerHint)) {
            // The hint is attached to the frame, because that is the view handed back to the
            // inflater.
            AutoLogManager.get().addExtraInfoToView("corner_hint", cornerHint, frameLayout);
        }
        return frameLayout;
    }

    @Override
    public String type() {
        return "button";
    }
}
