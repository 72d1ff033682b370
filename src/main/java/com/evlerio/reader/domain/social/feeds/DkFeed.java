/*
 * Abstract holder of the integer codes for the comment, note and book feed kinds.
 */
package com.evlerio.reader.domain.social.feeds;

abstract public class DkFeed {
    public static final int FEED_TYPE_COMMENT = 0;
    public static final int FEED_TYPE_NOTE = 1;
    public static final int FEED_TYPE_BOOK = 2;
}
