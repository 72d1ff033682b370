/*
 * Callback told which tab bar item was selected and its tag.
 */
package com.evlerio.home;

public interface DkHomeTabbarListener{
    void tabbarItemViewSelect(DKHomeTabbarItemView view, String tag);
}
