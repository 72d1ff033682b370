// Stand-in for the native layout kernel: DkePage, one page of an EPUB chapter, served in Java.
package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkPos;

/**
 * A page of a chapter; its positions are (chapter, paragraph, atom).
 */
public abstract class DkePage {
    protected final long mHandle;

    protected DkePage(long handle) {
        mHandle = handle;
    }

    public abstract void buildPageElements();

    public abstract boolean checkPageElements();

    public abstract long checkRenderStatus();

    public abstract long render(DkFlowRenderOption option);

    public abstract long getFrameCount();

    public abstract long getGlobalFrameIndex(long index);

    public abstract void getBeginPosition(DkFlowPosition position);

    public abstract void getEndPosition(DkFlowPosition position);

    public abstract long getPageHeight();

    public abstract String getTextContent();

    public abstract String getTextContentOfRange(DkFlowPosition start, DkFlowPosition end);

    public abstract DkBox[] getTextRects(DkFlowPosition start, DkFlowPosition end);

    public abstract DkFlowPosition[] getSelectionRange(DkPos location, DkPos pivot);

    public abstract DkFlowPosition[] hitTestTextRange(DkPos location);

    public abstract DkFlowPosition[] hitTestTextRangeByMode(DkPos location, int mode);

    public abstract DkeLinkInfo hitTestLink(DkPos location);

    public abstract DkeHitTestInfo hitTestObject(DkPos location);

    public abstract DkeHitTestInfo[] getFootnotes();

    public abstract DkeHitTestInfo[] getInteractiveImages();

    public abstract DkeHitTestInfo[] getImages();

    public abstract DkeHitTestInfo[] getMedias();

    public abstract DkeGallery[] getGalleries();

    public abstract DkePreText[] getPreTexts();

    public abstract DkeMultiCallout[] getMultiCallouts();

    public abstract DkeInteractiveGifImage[] getInteractiveGifImages();

    public abstract DkeFormula[] getFormulas();

    public abstract DkeInteractiveTable[] getInteractiveTables();

    public abstract DkeInputInfo[] getInputs();

    public abstract DkeExercise[] getExercise();

    public abstract void setInvisible(int flags);

    public abstract CharSequence getChars();

    public abstract DkFlowPosition[] getCharPositions();

    public abstract DkBox getFrameBoundary(long index);

    public abstract DkBox getFrameBoxOnPage(long index);
}
