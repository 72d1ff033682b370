/*
 * Mutable holder pairing a text anchor with a highlight style and head and tail fence flags. The
 * no-arg constructor gives a null anchor, the Unkonw style and both fences off.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.reader.domain.document.TextAnchor;

public class HighlighterAssistant {
    public enum HighlighterStyle {
        Unkonw, Rect, Line
    };

    public TextAnchor mAnchor;
    public boolean mShowHeadFence;
    public boolean mShowTailFence;
    public HighlighterStyle mStyle;

    public HighlighterAssistant() {
        this(null, HighlighterStyle.Unkonw, false, false);
    }

    public HighlighterAssistant(TextAnchor anchor, HighlighterStyle style, boolean showHead, boolean showTail) {
        mStyle = style;
        mAnchor = anchor;
        mShowHeadFence = showHead;
        mShowTailFence = showTail;
    }
}
