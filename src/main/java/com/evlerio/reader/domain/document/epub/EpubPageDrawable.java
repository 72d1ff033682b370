/*
 * A page drawable for EPUB that can also list, as EpubResource objects, the resources it is
 * missing and the resources that are unbound.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.PageDrawable;

import java.util.List;

public abstract class EpubPageDrawable extends PageDrawable {
    abstract public List<EpubResource> listMissingResources();
    abstract public List<EpubResource> listUnboundResources();
}
