/*
 * Render parameters that add a chapter position pattern and a flag for showing it. copy() goes
 * through the copy constructor, which carries both fields over along with whatever the base copy
 * constructor copies.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.DocRenderParams;

public class EpubRenderParams extends DocRenderParams {
    public String mChapterPosPattern = null;
    public boolean mShowChapterPos = false;

    public EpubRenderParams() {
    }

    public EpubRenderParams(EpubRenderParams other) {
        super(other);
        // Copy data.
        mChapterPosPattern = other.mChapterPosPattern;
        mShowChapterPos = other.mShowChapterPos;
    }

    @Override
    public DocRenderParams copy() {
        return new EpubRenderParams(this);
    }
}
