/*
 * Classifies a book identifier string by parsing it into a book id with an optional owner part and
 * then testing that book id. The string is split on '-' into book id, numeric owner id and owner
 * uri. checkBookId asks for a 32-character id. The other checks need an all-digit id and place it
 * in one of three ranges: below 10000000, from 10000000 to under 50000000, and from 50000000 to
 * under 100000000.
 */
package com.evlerio.home.common;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public final class BookTypeUtils {
    /**
     * Holds a book id plus owner id and uri; equality compares only the book id.
     */
    private static class DkStoreBookUuid {
        private static final Pattern mSplitter = Pattern.compile("-");
        private final String mBookId;
        private final int mOwnerId;
        private final String mOwnerUri;

        public DkStoreBookUuid(String uuid) {
            String[] splits = mSplitter.split(uuid);
            // With three or more parts, any extra parts are dropped: "abc-12-x-y" gives book id
            // "abc", owner 12 and uri "x". A non-numeric second part, as in "abc-x-y", falls back
            // to the whole string as the book id with no owner.
            if (splits.length >= 3) {
                String bookId;
                int ownerId;
                String ownerUri;
                try {
                    bookId = splits[0];
                    ownerId = Integer.parseInt(splits[1]);
                    ownerUri = splits[2];
                } catch (Exception e) {
                    bookId = uuid;
                    ownerId = 0;
                    ownerUri = "";
                }
                mBookId = bookId;
                mOwnerId = ownerId;
                mOwnerUri = ownerUri;
            } else {
                mBookId = uuid;
                mOwnerId = 0;
                mOwnerUri = "";
            }
        }

        private DkStoreBookUuid(String bookId, int ownerId, String ownerUri) {
            mBookId = bookId;
            // An owner id is kept only together with a non-empty uri; otherwise it is reset to 0.
            if (!TextUtils.isEmpty(ownerUri)) {
                mOwnerId = ownerId;
                mOwnerUri = ownerUri;
            } else {
                mOwnerId = 0;
                mOwnerUri = "";
            }
        }

        public String getBookId() {
            return mBookId;
        }

        public int getOwnerId() {
            return mOwnerId;
        }

        public String getOwnerUri() {
            return mOwnerUri;
        }

        public static DkStoreBookUuid make(String bookId, int ownerId, String ownerUri) {
            return new DkStoreBookUuid(bookId, ownerId, ownerUri);
        }

        public static boolean equals(DkStoreBookUuid key1, DkStoreBookUuid key2) {
            if (key1 == null && key2 == null) {
                return true;
            }
            if (key1 == null || key2 == null) {
                return false;
            }
            return key1.equals(key2);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DkStoreBookUuid)) {
                return false;
            }

            DkStoreBookUuid uuid = (DkStoreBookUuid) obj;
            return TextUtils.equals(mBookId, uuid.mBookId);
        }

        @Override
        public String toString() {
            // Owner id 0 prints only the book id and drops any uri.
            if (mOwnerId == 0) {
                return mBookId;
            }
            return String.format(Locale.getDefault(), "%s-%d-%s", mBookId, mOwnerId, mOwnerUri);
        }
    }

    public static boolean checkBookId(String bookUuid) {
        DkStoreBookUuid bookKey = new DkStoreBookUuid(bookUuid);
        // A string with fewer than three dash parts is measured whole, so in "a-b" the dash counts
        // toward the 32.
        return bookKey.getBookId().length() == 32;
    }

    public static boolean checkFictionId(String bookUuid) {
        if (TextUtils.isEmpty(bookUuid)) {
            return false;
        }
        DkStoreBookUuid bookKey = new DkStoreBookUuid(bookUuid);
        // isDigitsOnly rules out signs and spaces before parsing. For example, "12345-7-x" gives
        // book id 12345, which is below 10000000.
        if (!TextUtils.isDigitsOnly(bookKey.getBookId())) {
            return false;
        }
        long bookId = Long.parseLong(bookKey.getBookId());
        return bookId < 10000000;
    }

    public static boolean checkComicId(String bookUuid) {
        if (TextUtils.isEmpty(bookUuid)) {
            return false;
        }
        DkStoreBookUuid bookKey = new DkStoreBookUuid(bookUuid);
        if (!TextUtils.isDigitsOnly(bookKey.getBookId())) {
            return false;
        }
        long bookId = Long.parseLong(bookKey.getBookId());
        // The upper bound is exclusive: 50000000 falls in the audio range below.
        return bookId >= 10000000 && bookId < 50000000;
    }

    public static boolean checkAudioId(String bookUuid) {
        if (TextUtils.isEmpty(bookUuid)) {
            return false;
        }
        DkStoreBookUuid bookKey = new DkStoreBookUuid(bookUuid);
        if (!TextUtils.isDigitsOnly(bookKey.getBookId())) {
            return false;
        }
        long bookId = Long.parseLong(bookKey.getBookId());
        return bookId >= 50000000 && bookId < 100000000;
    }

}
