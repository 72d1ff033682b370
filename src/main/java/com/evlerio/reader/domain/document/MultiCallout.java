package com.evlerio.reader.domain.document;

import android.graphics.Rect;

/**
 * A picture made of indexed callouts, with a count of them and a navigation rectangle.
 */
public interface MultiCallout extends Picture {

    Callout getCallout(int index);

    int getCalloutCount();

    Rect getNavigationRect();
}
