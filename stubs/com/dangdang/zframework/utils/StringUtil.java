// Stand-in for the DangDang reader SDK: its string helpers.
package com.dangdang.zframework.utils;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
