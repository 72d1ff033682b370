/*
 * A range anchor for a page; it declares nothing beyond RangeAnchor.
 */
package com.evlerio.reader.domain.document;

public abstract class PageAnchor extends RangeAnchor {
}
