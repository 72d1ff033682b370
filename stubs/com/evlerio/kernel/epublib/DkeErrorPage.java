// Stand-in for the native layout kernel: DkeErrorPage, served in Java.
package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkTextLayout;

/**
 * A page that stands for a chapter that cannot be shown (its content is missing or locked).
 */
public class DkeErrorPage extends DkeTextPage {
    DkeErrorPage(DkeBook book, long chapterIndex, DkFlowPosition position, float pageHeight) {
        super(book, chapterIndex, new DkTextLayout.Page(), position,
                new DkFlowPosition(position.mChapterIndex, position.mParaIndex + 1, 0), pageHeight, null);
    }
}
