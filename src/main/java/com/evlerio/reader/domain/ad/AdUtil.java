/*
 * Click guard that finds the nearest Scrollable ancestor of a view. The view counts as clickable
 * only if that ancestor has been idle for at least UiUtils.getDuration(2). With no Scrollable
 * ancestor, the view is always clickable.
 */
package com.evlerio.reader.domain.ad;

import android.view.View;
import android.view.ViewParent;

import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;

public class AdUtil {
    /**
     * 防误点
     */
    public static boolean checkClickable(View view) {
        ViewParent parent = view.getParent();
        // Only the nearest Scrollable decides; ancestors above it are never checked.
        while (parent != null) {
            if (parent instanceof Scrollable) {
                Scrollable scrollable = (Scrollable) parent;
                if (scrollable.getIdleTime() < UiUtils.getDuration(2)) {
                    return false;
                } else {
                    return true;
                }
            }
            parent = parent.getParent();
        }
        return true;
    }
}
