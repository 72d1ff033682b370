/*
 * Integer codes for feed, comment, reply and idea-reply kinds, separate from DkMessage's
 * message-type codes.
 */
package com.evlerio.reader.domain.social.message;

public class DkMessageType {
    public final static int FEED_COMMENT = 1;
    public final static int COMMENT_REPLY = 2;
    public final static int FEED_REPLY = 3;
    public final static int REPLY_OF_REPLY = 4;
    public final static int IDEA_REPLY = 10;
}
