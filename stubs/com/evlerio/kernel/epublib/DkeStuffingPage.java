// Stand-in for the native layout kernel: DkeStuffingPage, served in Java.
package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkTextLayout;

/**
 * An extra page at the end of a chapter, left free for the reader's own content.
 */
public class DkeStuffingPage extends DkeTextPage {
    DkeStuffingPage(DkeBook book, long chapterIndex, DkFlowPosition position, float pageHeight) {
        super(book, chapterIndex, new DkTextLayout.Page(), position, position, pageHeight, null);
    }
}
