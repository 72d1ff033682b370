/*
 * Page anchor whose start and end anchors are narrowed to the MobiCharAnchor type.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.PageAnchor;

/**
 * 文档页位置。
 */
public abstract class MobiPageAnchor extends PageAnchor
{
    @Override
    public abstract MobiCharAnchor getStartAnchor();

    @Override
    public abstract MobiCharAnchor getEndAnchor();
}
