package com.evlerio.reader.domain.statistics.auto.extractor.view;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.evlerio.reader.domain.statistics.auto.data.AutoLogClickEvent;
import com.evlerio.reader.domain.statistics.auto.data.AutoLogClickEventBuilder;
import com.evlerio.readercore.R;

/**
 * Reads the auto-log fields of a view: its id's resource name, its text (text views), its content
 * description, and the layout id, item position and extra info tags, the first two looked up from the view
 * to its parents.
 */
public class AutoLogViewExtractor {

    public AutoLogClickEvent createEventFromView(View v) {
        AutoLogClickEventBuilder builder = new AutoLogClickEventBuilder();
        if (v == null) {
            return builder.build();
        }
        builder.id(idName(v));
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (!TextUtils.isEmpty(text)) {
                builder.text(text.toString());
            }
        }
        if (!TextUtils.isEmpty(v.getContentDescription())) {
            builder.contentDescription(v.getContentDescription().toString());
        }
        String layout = findTag(v, R.id.tag_auto_log__layout_id);
        if (!TextUtils.isEmpty(layout)) {
            builder.layout(layout);
        }
        String position = findTag(v, R.id.tag_auto_log__item_index);
        if (!TextUtils.isEmpty(position)) {
            builder.itemPosition(position);
        }
        Object extra = v.getTag(R.id.tag_auto_log__extra_info);
        if (extra instanceof String && !TextUtils.isEmpty((String) extra)) {
            builder.extraInfo((String) extra);
        }
        return builder.build();
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            // an id made in code has no name
            return null;
        }
    }

    private static String findTag(View v, int key) {
        View view = v;
        while (view != null) {
            Object tag = view.getTag(key);
            if (tag instanceof String && !TextUtils.isEmpty((String) tag)) {
                return (String) tag;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }
}
