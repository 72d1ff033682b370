/*
 * Static helpers that classify a string id by its numeric range and read a file path's extension.
 * The three numeric checks reject empty or non-digit input and then test non-overlapping ranges,
 * so any id matches at most one of them. chekIsHtmlFile depends on getFileSuffix.
 */
package com.evlerio.home.domain;

import android.text.TextUtils;

import java.io.File;

public class BookUiUtils {

    public static boolean checkBookId(String bookId) {
        // Only the length is tested, so any 32-character string passes, and a null id throws
        // NullPointerException instead of returning false.
        return bookId.length() == 32;
    }

    public static boolean checkFictionId(String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return false;
        } else if (!TextUtils.isDigitsOnly(bookId)) {
            return false;
        } else if (Long.parseLong(bookId) < 10000000) {
            return true;
        }
        return false;
    }

    public static boolean checkComicId(String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return false;
        } else if (!TextUtils.isDigitsOnly(bookId)) {
            return false;
        }
        long comicId = Long.parseLong(bookId);
        // Comic ids start at 10,000,000 and stop below 50,000,000. So "10000000" is a comic id,
        // not a fiction id.
        if (comicId >= 10000000 && comicId < 50000000) {
            return true;
        }
        return false;
    }

    public static boolean checkAudioId(String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return false;
        } else if (!TextUtils.isDigitsOnly(bookId)) {
            return false;
        } else {
            long audioId = Long.parseLong(bookId);
            // Audio ids run from 50,000,000 to below 100,000,000. Ids of 100,000,000 or more match
            // none of the three checks.
            if (audioId >= 50000000 && audioId < 100000000) {
                return true;
            }
        }
        return false;
    }

    public static boolean chekIsHtmlFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        String suffix = getFileSuffix(filePath);
        return suffix.equalsIgnoreCase("html");
    }

    public static String getFileSuffix(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        File file = new File(filePath);
        String fileName = file.getName();
        // getName drops the parent path first, so dots in directory names are ignored.
        // "a.tar.html" gives "html". With no dot, lastIndexOf returns -1 and the whole name is
        // returned, so "book" gives "book".
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }
}
