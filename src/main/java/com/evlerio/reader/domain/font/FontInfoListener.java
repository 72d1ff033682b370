/*
 * Callback with no arguments, invoked when font information has changed.
 */
package com.evlerio.reader.domain.font;

public interface FontInfoListener {
    void onFontInfoChanged();
}
