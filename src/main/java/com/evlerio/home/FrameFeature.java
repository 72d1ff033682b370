/*
 * Navigation contract for pushing controllers as pages or showing them as popups, with smooth
 * variants that take a completion callback; each method returns a boolean.
 */
package com.evlerio.home;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.Feature;
import com.evlerio.core.app.Navigating;

public interface FrameFeature extends Feature, Navigating {
    boolean pushPage(Controller controller);

    boolean pushPageSmoothly(Controller controller, Runnable done);

    boolean showPopup(Controller controller);

    boolean showPopup(Controller controller, int popupFrameId, int containerFrameId);

    boolean showPopupSmoothly(Controller controller, Runnable done);
}
