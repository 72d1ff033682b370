package com.evlerio.reader.ui.general;

import com.evlerio.core.app.ManagedContextBase;

/**
 * The general-UI name of {@link com.evlerio.reader.common.ui.LinearPagesController}.
 */
public class LinearPagesController extends com.evlerio.reader.common.ui.LinearPagesController {
    public LinearPagesController(ManagedContextBase context) {
        super(context);
    }
}
