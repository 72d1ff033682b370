/*
 * A block of preformatted text: its anchor, its rich text block and a maximum width.
 */
package com.evlerio.reader.domain.document;

public abstract class PreformattedText {
	public abstract TextAnchor getTextAnchor();
	public abstract RichTextBlock getTextBlock();
	public abstract int getMaxWidth();
}
