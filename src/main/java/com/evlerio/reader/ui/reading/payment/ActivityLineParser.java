/*
 * Builds the "activity" row of a payment page from one JSON item. It inflates a fixed layout,
 * fills in the summary and action texts, and loads the icon from the item's "icon" URL with Glide.
 * The row is then sized for a LinearLayout container. The textColor argument is not read here, so
 * the row keeps the colors set by its layout.
 */
package com.evlerio.reader.ui.reading.payment;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.readercore.R;

import org.json.JSONObject;

public class ActivityLineParser implements PaymentViewParser {

    private final Context mContext;

    public ActivityLineParser(@NonNull Context context) {
        mContext = context;
    }

    @Override
    public View parse(JSONObject jsonObject, ViewGroup parent, int textColor) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // With attachToRoot false, parent only shapes how the layout is read; the caller adds the
        // row to the page itself.
        View view = inflater.inflate(R.layout.reading__chapter_not_purchased_view__activity_line, parent, false);
        // These params replace those from inflation and fix the row at 33dp high with 26dp margins
        // on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UiUtils.dip2px(mContext, 33.f));
        lp.gravity = Gravity.TOP;
        lp.leftMargin = UiUtils.dip2px(mContext, 26.f);
        lp.rightMargin = UiUtils.dip2px(mContext, 26.f);
        view.setLayoutParams(lp);
        TextView summary = view.findViewById(R.id.reading__chapter_not_purchased_view__activity_line_summary);
        // optString returns "" for a missing key, so an absent summary or action leaves that text
        // empty.
        summary.setText(jsonObject.optString("summary"));
        TextView action = view.findViewById(R.id.reading__chapter_not_purchased_view__activity_line_action);
        action.setText(jsonObject.optString("action"));
        ImageView icon = view.findViewById(R.id.reading__chapter_not_purchased_view__activity_line_icon);
        Glide.with(mContext).load(jsonObject.optString("icon")).into(icon);
        String style = jsonObject.optString("style");
        // The style is passed to AutoLogManager only when the item has one.
        if (!TextUtils.isEmpty(style)) {
            AutoLogManager.get().addExtraInfoToView("style", style, view);
        }
        return view;
    }

    @Override
    public String type() {
        return "activity";
    }
}
