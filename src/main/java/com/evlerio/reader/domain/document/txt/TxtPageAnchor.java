/*
 * Page anchor for text documents that exposes its start and end character anchors.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.PageAnchor;

public abstract class TxtPageAnchor extends PageAnchor {
    abstract public TxtCharAnchor getStartAnchor();
    abstract public TxtCharAnchor getEndAnchor();
}
