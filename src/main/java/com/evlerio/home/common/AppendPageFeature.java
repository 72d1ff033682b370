package com.evlerio.home.common;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.Feature;

/**
 * Lets a page, given as its Controller, be added or removed.
 */
public interface AppendPageFeature extends Feature {

    /**
     * Add a page
     *
     * @param pageView controller of the new page
     */
    void appendPage(Controller pageView);

    /**
     * Remove a page
     *
     * @param pageView controller of the page which is removed
     */
    void removePage(Controller pageView);
}
