/*
 * Contract for a popup that shows a note next to a screen rectangle, given a footnote, a rich-text
 * block or plain text, and reports whether it is visible.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Rect;

import com.evlerio.reader.domain.document.Footnote;
import com.evlerio.reader.domain.document.RichTextBlock;

public interface BaseAnnotationWindow {
    /**
     * 显示 尾注
     */
    void show(Rect rect, Footnote footNote);

    /**
     * 显示 注释
     */
    void show(Rect rect, RichTextBlock block);

    /**
     * 显示 普通文本
     */
    void show(Rect rect, String text, boolean isFromPdf);

    /**
     * @return 是否在显示
     */
    boolean isShowing();
}
