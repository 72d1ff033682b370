/*
 * Callback contract for listeners that receive the shared one-second tick.
 */
package com.evlerio.core.sys.DkCountDownTimer;

public interface DkCountDownTimerListener {

    void onTick();

}
