/*
 * Builds the auto-pay line: a text view from CommonTextViewParser with a checkbox drawable on its
 * left. The line's selected state mirrors ReadingFeature's auto-pay flag. PaymentUiInflater
 * handles its clicks and flips that same flag.
 */
package com.evlerio.reader.ui.reading.payment;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.reading.ReadingFeature;
import com.evlerio.readercore.R;

import org.json.JSONObject;

public class AutoPayLineParser implements PaymentViewParser {

    private final Context mContext;
    private final CommonTextViewParser mCommonTextViewParser;
    private final ReadingFeature mReadingFeature;

    public AutoPayLineParser(@NonNull Context context) {
        mContext = context;
        mCommonTextViewParser = new CommonTextViewParser(context);
        // Looked up once at construction; parse reads the current auto-pay setting from it on
        // every call.
        mReadingFeature = ManagedContext.of(context).queryFeature(ReadingFeature.class);
    }

    @Override
    public TextView parse(JSONObject jsonObject, ViewGroup parent, int textColor) {
        TextView tv = mCommonTextViewParser.parse(jsonObject, parent, textColor);
        String style = jsonObject.optString("style", "");
        // Style "v2" gets its own checkbox drawable and 12sp text. Any other style, or none, keeps
        // the common parser's text size and uses the small shared checkbox.
        if (TextUtils.equals(style, "v2")) {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reading__chapter_not_purchased_view__checkbox, 0, 0, 0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.f);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.general__shared__small_checkbox, 0, 0, 0);
        }
        tv.setCompoundDrawablePadding(UiUtils.dip2px(mContext, 5.f));
        // The selected state comes from the stored flag, so a rebuilt page shows the choice last
        // saved.
        tv.setSelected(mReadingFeature.getAutoPayNextTime());
        return tv;
    }

    @Override
    public String type() {
        return "autopay";
    }
}
