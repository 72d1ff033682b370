// Stand-in for the native layout kernel: DkeDummyPage, served in Java.
package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkTextLayout;

/**
 * A placeholder page shown while a chapter is not available yet.
 */
public class DkeDummyPage extends DkeTextPage {
    DkeDummyPage(DkeBook book, long chapterIndex, DkFlowPosition begin, DkFlowPosition end, float pageHeight) {
        super(book, chapterIndex, new DkTextLayout.Page(), begin, end, pageHeight, null);
    }
}
