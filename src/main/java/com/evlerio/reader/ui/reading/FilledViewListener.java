/*
 * Callback through which a view receives a status color to apply.
 */
package com.evlerio.reader.ui.reading;

public interface FilledViewListener {
    void setStatusColor(int color);
}
