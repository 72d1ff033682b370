package com.evlerio.home.apps;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;

/**
 * 应用 tab 的controller (the Apps tab, shown only where third-party apps are supported).
 */
public class AppsController extends Controller {
    public AppsController(ManagedContextBase context) {
        super(context);
    }
}
