/*
 * Flags for special single pages: stuffing, placeholder and error pages.
 */
package com.evlerio.reader.domain.document;

public interface SinglePageDrawable {
    boolean isStuffingPage();

    boolean isPlaceholder();

    boolean isErrorPage();
}
