package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ControllerParent;
import com.evlerio.core.app.ManagedContextBase;

/**
 * Base of the full pages opened from the personal and reading screens. A page made "as active"
 * turns active as soon as it is attached under its parent, without waiting for the parent to
 * activate it.
 */
public class StatusBarController extends Controller {
    private final boolean mCreateAsActive;

    public StatusBarController(ManagedContextBase context, boolean createAsActive) {
        super(context);
        mCreateAsActive = createAsActive;
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        ControllerParent parent = getParent();
        if (mCreateAsActive && parent instanceof Controller && !isActive()) {
            ((Controller) parent).activate(this);
        }
    }
}
