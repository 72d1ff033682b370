// Stand-in for the native layout kernel: DkpPageEx, a reflowed page of a PDF, served in Java.
package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkFlowPosition;

/**
 * A page of a PDF's text laid out anew; it runs from one text position to another.
 */
public abstract class DkpPageEx extends DkpPage {
    protected DkpPageEx(long bookHandle, long pageHandle) {
        super(bookHandle, pageHandle);
    }

    @Override
    public abstract DkFlowPosition getPageStartPos();

    @Override
    public abstract DkFlowPosition getPageEndPos();
}
