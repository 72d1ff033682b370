/*
 * A text range that can be intersected with or joined to another range.
 */
package com.evlerio.reader.domain.document;

public abstract class TextAnchor extends RangeAnchor {
	public abstract TextAnchor intersect(TextAnchor other);
	public abstract TextAnchor union(TextAnchor other);
}
