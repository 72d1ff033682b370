/*
 * Null-tolerant string ordering used by the events' compareTo methods. The one-argument form puts
 * null before any string, and the same reference or two nulls give 0. Non-null strings use
 * String.compareTo, which compares UTF-16 code units.
 */
package com.evlerio.reader.domain.statistics.auto.data;

public class StringUtils {
    public static int compare(String s1, String s2) {
        return compare(s1, s2, true);
    }

    /**
     * nullsFirst=false reverses only the null cases: compare(null, "a", false) gives 1, while two
     * non-null strings are ordered the same way either way.
     */
    public static int compare(String s1, String s2, boolean nullsFirst) {
        if (s1 == s2) {
            return 0;
        }
        if (s1 == null) {
            return nullsFirst ? -1 : 1;
        } else if (s2 == null) {
            return nullsFirst ? 1 : -1;
        } else {
            return s1.compareTo(s2);
        }
    }
}
