/*
 * Shared integer constants for reading-view gesture animations: two animate styles, a duration of
 * 300, and four animate codes numbered 0 to 3.
 */
package com.evlerio.reader.ui.reading;

public class ReadingViewGestureResponser {
    public static final int ANIMATE_BOOKMARK_STYLE = 1;
    public static final int ANIMATE_BOOKNAVIGATE_STYLE = 2;
    public static final int ANIM_DURATION = 300;
    public static final int READINGVIEW_ANIMATE_FADE_OUT = 2;
    public static final int READINGVIEW_ANIMATE_NO = 0;
    public static final int READINGVIEW_ANIMATE_SLIDE_OUT = 1;
    public static final int READINGVIEW_ANIMATE_TRANSLATION = 3;
}
