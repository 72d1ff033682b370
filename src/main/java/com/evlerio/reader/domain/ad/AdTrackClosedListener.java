/*
 * Callback interface whose single method receives an int named isValidReturn.
 */
package com.evlerio.reader.domain.ad;

public interface AdTrackClosedListener {
    void onFinished(int isValidReturn);
}
