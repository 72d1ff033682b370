package com.evlerio.reader.ui.reading;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.common.ui.PopupsController;

/**
 * The part of the reading screen that turns the pages by itself at a steady pace; each device
 * kind supplies its own (a timer, or the e-ink system's alarms).
 */
public abstract class AutoPageTurningBaseController extends PopupsController implements IAutoPageTurning {
    public AutoPageTurningBaseController(ManagedContextBase context) {
        super(context);
    }
}
