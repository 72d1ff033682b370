package com.evlerio.core.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A window shown over the activity's content; the ones showing can be listed.
 */
public abstract class TopWindow {
    private static final ArrayList<TopWindow> sShowingWindows = new ArrayList<TopWindow>();

    /**
     * The windows showing now, the latest shown last.
     */
    public static List<TopWindow> listShowingWindows() {
        synchronized (sShowingWindows) {
            // A window whose activity has gone is no longer shown.
            java.util.Iterator<TopWindow> it = sShowingWindows.iterator();
            while (it.hasNext()) {
                if (!it.next().isShowing()) {
                    it.remove();
                }
            }
            return new ArrayList<TopWindow>(sShowingWindows);
        }
    }

    protected static void addShowingWindow(TopWindow window) {
        synchronized (sShowingWindows) {
            sShowingWindows.remove(window);
            sShowingWindows.add(window);
        }
    }

    protected static void removeShowingWindow(TopWindow window) {
        synchronized (sShowingWindows) {
            sShowingWindows.remove(window);
        }
    }

    public abstract boolean isShowing();
}
