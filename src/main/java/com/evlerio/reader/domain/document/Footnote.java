/*
 * An abstract footnote that gives its note both as plain text and as a rich text block.
 */
package com.evlerio.reader.domain.document;

public abstract class Footnote {

    public abstract String getNoteText();

    public abstract RichTextBlock getNoteBlock();
}
