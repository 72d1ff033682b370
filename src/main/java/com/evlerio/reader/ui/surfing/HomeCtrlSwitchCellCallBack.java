/*
 * Callback that receives the Controller once a cell switch has finished.
 */
package com.evlerio.reader.ui.surfing;

import com.evlerio.core.app.Controller;

public interface HomeCtrlSwitchCellCallBack {
    void onSwitchCellFinished(Controller cell);
}
