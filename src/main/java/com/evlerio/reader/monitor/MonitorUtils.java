/*
 * Turns a millisecond duration into a whole-second string capped at "30+".
 */
package com.evlerio.reader.monitor;

public class MonitorUtils {
    public static String formatTimeToSimpleInt(long time) {
        // Truncates, then adds 1: 0 ms gives "1", 1500 gives "2", 29999 gives "30", 30000 gives
        // 31, which becomes "30+".
        long timeS = time / 1000 + 1;
        if (timeS > 30) {
            return "30+";
        } else {
            return String.valueOf(timeS);
        }
    }
}
