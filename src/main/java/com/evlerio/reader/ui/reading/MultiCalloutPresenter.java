/*
 * Contract for whatever drives callout selection: stepping, picking by index with -1 for the whole
 * picture, zooming to a scale and centre, and locating a callout's anchor in another view's
 * coordinates.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.PointF;
import android.view.View;

public interface MultiCalloutPresenter {
    public void showNextCallout();

    public void showPrevCallout();

    /** 显示指定的热区 */
    public void showCallout(int index);

    /** 显示指定索引的热区 */
    public void showCallout(int index, float requestScale, float centerX, float centerY);

    public PointF locationOfAnchorView(View anchorView, int anchorIndex);
}
