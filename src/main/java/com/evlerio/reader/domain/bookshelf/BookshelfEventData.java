package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * An event the shelf's pull-down row advertises: its title, button text, the page it opens and an
 * optional logo, valid between its start and end (milliseconds).
 */
public class BookshelfEventData {
    public final String titleText;
    public final String actionText;
    public final String actionUrl;
    public final String logoUrl;
    public final long startTime;
    public final long endTime;

    public BookshelfEventData(JSONObject json) {
        titleText = json.optString("title");
        actionText = json.optString("action_text");
        actionUrl = json.optString("action_url");
        logoUrl = json.optString("logo_url");
        startTime = json.optLong("start_time", 0);
        endTime = json.optLong("end_time", 0);
    }

    /**
     * Shown only with a title and a page to open, within its time.
     */
    public boolean isValid() {
        long now = System.currentTimeMillis();
        return !TextUtils.isEmpty(titleText) && !TextUtils.isEmpty(actionUrl)
                && (startTime <= 0 || now >= startTime) && (endTime <= 0 || now <= endTime);
    }

    /**
     * An event with its own logo shows the logo instead of the button.
     */
    public boolean isLargeLogoEvent() {
        return !TextUtils.isEmpty(logoUrl);
    }
}
