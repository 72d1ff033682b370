package com.evlerio.reader.common.ui;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;

/**
 * A home view with a line of pages over it: each new page slides in over the previous one,
 * back (or dragging the top page right) returns to the page before it.
 */
public class LinearPagesController extends PagesController {
    public LinearPagesController(ManagedContextBase context) {
        super(context);
    }

    /** Pushes a page sliding in, or brings it back to the top when it is already in the line. */
    public boolean showPage(Controller page) {
        if (getPageIndex(page) >= 0) {
            return bringPageToTopSmoothly(page, null);
        }
        return pushPageSmoothly(page, null);
    }

    /** Removes the top page, going back to the previous page (or the home view). */
    public boolean popPage() {
        Controller top = getTopPage();
        if (top == null) {
            return false;
        }
        Controller prev = getPrevPage(top);
        if (prev == null) {
            return bringHomeToTopSmoothly(null);
        }
        return bringPageToTopSmoothly(prev, null);
    }
}
