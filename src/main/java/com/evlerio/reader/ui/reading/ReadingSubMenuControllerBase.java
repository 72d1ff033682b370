/*
 * Base for reading sub-menus whose hide request can carry a callback, run once on the next detach
 * and then cleared; a later request replaces a pending one.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;

public abstract class ReadingSubMenuControllerBase extends Controller {
    private Runnable mOnHidden = null;

    public ReadingSubMenuControllerBase(ManagedContextBase context) {
        super(context);
    }

    protected void onDetachFromStub() {
        super.onDetachFromStub();
        if (mOnHidden != null) {
            mOnHidden.run();
            mOnHidden = null;
        }
    }

    protected void requestHideMenu(Runnable onHidden) {
        // Stored before requesting the hide, so the callback is in place even if detach happens
        // during that call.
        mOnHidden = onHidden;
        requestHideMenu();
    }
}
