/*
 * Lets callers reload or refresh a host's list data and scroll its list to the top, either
 * instantly or smoothly with a completion callback.
 */
package com.evlerio.reader.ui.general;

public interface ListViewHost {
    public void reloadData();

    public void refreshData();

    public void scrollToListViewTop();

    public void smoothlyScrollToListViewTop(int velocity, Runnable onFinished);
}
