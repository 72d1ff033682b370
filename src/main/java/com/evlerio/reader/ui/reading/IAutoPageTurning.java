/*
 * Contract for automatic page turning: controlling its run state and speed, querying it, and
 * reacting to reading-size changes.
 */
package com.evlerio.reader.ui.reading;

public interface IAutoPageTurning {
    void cancelAutoPageTurning();

    boolean isAutoPageTurningOn();

    void pauseAutoPageTurning();

    void onReadingSizeChanged();

    void resumeAutoPageTurning();

    void setPageTurningSpeed(int i);

    void startAutoPageTurning();

    void stopAutoPageTurning();
}
