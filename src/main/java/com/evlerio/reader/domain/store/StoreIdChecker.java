/*
 * Classifies store ids by the book id that DkStoreBookUuid reports for them. An id passes either
 * as a 32-character book id or as a digits-only number, whose value places it in one of three
 * ranges.
 */
package com.evlerio.reader.domain.store;

import android.text.TextUtils;

public class StoreIdChecker {

    public static boolean checkBookId(String id) {
        DkStoreBookUuid uuid = new DkStoreBookUuid(id);
        return uuid.getBookId().length() == 32;
    }

    public static boolean checkSerialId(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        DkStoreBookUuid uuid = new DkStoreBookUuid(id);
        // Any digits-only book id passes, whatever its size, unlike the range checks below.
        if (!TextUtils.isDigitsOnly(uuid.getBookId())) {
            return false;
        }

        return true;
    }

    public static boolean checkFictionId(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        DkStoreBookUuid uuid = new DkStoreBookUuid(id);
        if (!TextUtils.isDigitsOnly(uuid.getBookId())) {
            return false;
        }

        long bookId = Long.parseLong(uuid.getBookId());
        // Fiction ids run from 0 to 9999999, so 1234567 passes and 10000000 does not.
        return bookId < 10000000L;
    }

    public static boolean checkComicId(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        DkStoreBookUuid uuid = new DkStoreBookUuid(id);
        if (!TextUtils.isDigitsOnly(uuid.getBookId())) {
            return false;
        }

        long bookId = Long.parseLong(uuid.getBookId());
        // Comic ids run from 10000000 to 49999999; 50000000 falls in the audio range.
        return bookId >= 10000000L && bookId < 50000000L;
    }

    public static boolean checkAudioId(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        DkStoreBookUuid uuid = new DkStoreBookUuid(id);
        if (!TextUtils.isDigitsOnly(uuid.getBookId())) {
            return false;
        }

        long bookId = Long.parseLong(uuid.getBookId());
        // Audio ids run from 50000000 to 99999999, so ids of 100000000 and above fall in none of
        // the three ranges.
        return bookId >= 50000000L && bookId < 100000000L;
    }

}
