package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.PageAnchor;

/**
 * Page anchor for this format whose start and end bounds are narrowed to char anchors. goStrong
 * hands subclasses a concrete start and end anchor to apply.
 */
public abstract class SbkPageAnchor extends PageAnchor {
    public SbkPageAnchor() {
    }

    @Override
    public abstract SbkCharAnchor getStartAnchor();
    @Override
    public abstract SbkCharAnchor getEndAnchor();

    protected abstract void goStrong(SbkCharAnchor startAnchor, SbkCharAnchor endAnchor);
}
