/*
 * Null-aware event equality: two nulls are equal and a single null is not. Objects of different
 * runtime classes are never equal, so a plain view event never matches a wrapper even if its
 * equals would accept one.
 */
package com.evlerio.reader.domain.statistics.auto.data;

public class AutoLogEventUtils {
    public static boolean equals(AutoLogEvent o1, AutoLogEvent o2) {
        if (o1 == null && o2 == null)
            return true;
        else if (o1 == null || o2 == null)
            return false;
        else {
            if (!o1.getClass().equals(o2.getClass()))
                return false;
            else {
                return o1.equals(o2);
            }
        }
    }
}
