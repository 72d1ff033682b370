/*
 * Gathers click fields through setters and makes AutoLogClickEvent objects from them. Each build
 * call creates a new event stamped with the current time.
 */
package com.evlerio.reader.domain.statistics.auto.data;

public class AutoLogClickEventBuilder {
    private String mId;
    private String mText;
    private String mExtraInfo;
    private String mContentDescription;
    private String mLayout;
    private String mItemPosition;

    public AutoLogClickEventBuilder() {
    }

    /**
     * Copies the identifier fields and extraInfo but not earlyAccessInfo or the timestamp, so a
     * rebuilt event has no early-access info and a fresh time.
     */
    public AutoLogClickEventBuilder(AutoLogClickEvent event) {
        this.mId = event.id;
        this.mText = event.text;
        this.mContentDescription = event.contentDescription;
        this.mLayout = event.layout;
        this.mExtraInfo = event.extraInfo;
        this.mItemPosition = event.itemPosition;
    }

    public AutoLogClickEventBuilder id(String id) {
        this.mId = id;
        return this;
    }

    public AutoLogClickEventBuilder text(String text) {
        this.mText = text;
        return this;
    }

    public AutoLogClickEventBuilder contentDescription(String description) {
        this.mContentDescription = description;
        return this;
    }

    public AutoLogClickEvent build() {
        // The constructor takes the description third and the extra info last, which differs from
        // the field order above.
        return new AutoLogClickEvent(mId, mText, mContentDescription, mLayout, mItemPosition, mExtraInfo);
    }

    public AutoLogClickEventBuilder layout(String layout) {
        this.mLayout = layout;
        return this;
    }

    public AutoLogClickEventBuilder extraInfo(String extraInfo) {
        this.mExtraInfo = extraInfo;
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it cannot appear inside a chained call.
     */
    public void itemPosition(String itemPosition) {
        this.mItemPosition = itemPosition;
    }
}
