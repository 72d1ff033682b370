/*
 * Renders the HTML in an item's "msg" into a TextView. It is the fallback for any type with no
 * parser of its own, and the base view for buttons and the auto-pay line. An empty msg yields an
 * empty spacer view instead of text. Inline images in the HTML are sized to a fixed 36×17dp box
 * through DkImageGetter.
 */
package com.evlerio.reader.ui.reading.payment;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.common.ViewUtils;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.reading.DkImageGetter;
import com.evlerio.readercore.R;

import org.json.JSONObject;

public class CommonTextViewParser implements PaymentViewParser {

    private final Context mContext;
    // Chapter discount purchase image width
    private final int CHAPTER_DISCOUNT_PURCHASE_IMAGE_WIDTH;
    // Chapter discount purchase image height
    private final int CHAPTER_DISCOUNT_PURCHASE_IMAGE_HEIGHT;

    public CommonTextViewParser(@NonNull Context context) {
        mContext = context;
        // Converted to pixels once per parser instance.
        CHAPTER_DISCOUNT_PURCHASE_IMAGE_WIDTH = UiUtils.dip2px(context, 36.f);
        CHAPTER_DISCOUNT_PURCHASE_IMAGE_HEIGHT = UiUtils.dip2px(context, 17.f);
    }

    @Override
    public TextView parse(JSONObject jsonObject, ViewGroup parent, int textColor) {
        String type = jsonObject.optString("type", "text");
        String msg = jsonObject.optString("msg", "");
        String gravity = jsonObject.optString("gravity", "");

        TextView textView = new TextView(mContext);
        // The spacer has zero height and weight 1, so in a vertical LinearLayout it takes a share
        // of the leftover space, capped at 20dp. It is returned before any color or tag is set.
        if (TextUtils.isEmpty(msg)) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            layoutParams.weight = 1.f;
            textView.setLayoutParams(layoutParams);
            textView.setMaxHeight(UiUtils.dip2px(mContext, 20.f));
            return textView;
        }

        DkImageGetter imageGetter = new DkImageGetter(mContext, textView, CHAPTER_DISCOUNT_PURCHASE_IMAGE_WIDTH,
                CHAPTER_DISCOUNT_PURCHASE_IMAGE_HEIGHT);
        // img tags in msg are resolved by DkImageGetter; no custom tag handler is given.
        textView.setText(Html.fromHtml(msg, imageGetter, null));
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources().getDimensionPixelSize(R.dimen.general_font__shared__c));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        // The item's type becomes the view tag; this is how PaymentUiInflater finds buttons with
        // findViewWithTag("button").
        textView.setTag(type);

        // The gravity string is mapped by ViewUtils.gravityFrom, with the current params gravity
        // passed as the value to keep.
        layoutParams.gravity = ViewUtils.gravityFrom(gravity, layoutParams.gravity);
        if (layoutParams.gravity == Gravity.LEFT) {
            // With left gravity, equal side padding aligns the text with a centered 266dp column,
            // the full button width. For example, with a 1080px parent and 266dp at about 798px,
            // each side gets (1080−798)/2 = 141px.
            int hPadding = (parent.getWidth() - UiUtils.dip2px(mContext, 266.f)) / 2;
            textView.setPadding(hPadding, 0, hPadding, UiUtils.dip2px(mContext, 5.f));
        } else {
            textView.setPadding(UiUtils.dip2px(mContext, 5.f), 0, UiUtils.dip2px(mContext, 5.f),
                    UiUtils.dip2px(mContext, 5.f));
        }
        return textView;
    }

    @Override
    public String type() {
        // The inflater installs this parser as the fallback rather than registering it, so this
        // type is not used for lookup.
        return "";
    }
}
