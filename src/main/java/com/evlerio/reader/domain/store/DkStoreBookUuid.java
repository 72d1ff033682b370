/*
 * Parses and rebuilds store book ids that may carry an owner part, written as
 * "bookId-ownerId-ownerUri". The owner fields default to 0 and "" when absent or unparseable.
 * Equality and hashing use only the book id, so the same book with and without an owner part
 * compares equal. toString rebuilds the dashed form only when an owner id is set, which lets a
 * parsed id turn back into its string.
 */
package com.evlerio.reader.domain.store;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class DkStoreBookUuid {
    /**
     * Splits on every dash; Pattern.split drops trailing empty pieces.
     */
    private static final Pattern mSplitter = Pattern.compile("-");
    private final String mBookId;
    private final int mOwnerId;
    private final String mOwnerUri;

    // Accepts either a plain book id or "bookId-ownerId-ownerUri".
    public DkStoreBookUuid(String bookUuid) {
        String bookId = bookUuid;
        int ownerId = 0;
        String ownerUri = "";
        // "abc-7-shop" gives book "abc", owner 7, uri "shop"; extra pieces are ignored, so
        // "abc-7-shop-x" gives uri "shop".
        String[] pieces = mSplitter.split(bookUuid);
        if (pieces.length >= 3) {
            try {
                // Parsed before the other fields are assigned, so with "abc-x-shop" the parse
                // fails and the whole string stays the book id with owner 0.
                ownerId = Integer.parseInt(pieces[1]);
                bookId = pieces[0];
                ownerUri = pieces[2];
            } catch (Exception ignored) {
            }
        }
        mBookId = bookId;
        mOwnerId = ownerId;
        mOwnerUri = ownerUri;
    }

    private DkStoreBookUuid(String bookId, int ownerId, String ownerUri) {
        mBookId = bookId;
        // An empty uri drops the owner id too, so toString returns just the book id.
        if (TextUtils.isEmpty(ownerUri)) {
            mOwnerId = 0;
            mOwnerUri = "";
        } else {
            mOwnerId = ownerId;
            mOwnerUri = ownerUri;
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

    public static boolean equals(DkStoreBookUuid uuid1, DkStoreBookUuid uuid2) {
        // Two nulls count as equal; a single null never does.
        return (uuid1 == null && uuid2 == null) || (uuid1 != null && uuid2 != null && uuid1.equals(uuid2));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DkStoreBookUuid)) {
            return false;
        }
        DkStoreBookUuid otherUuid = (DkStoreBookUuid) other;
        return TextUtils.equals(mBookId, otherUuid.mBookId);
    }

    @Override
    public int hashCode() {
        return mBookId == null ? 0 : mBookId.hashCode();
    }

    @Override
    public String toString() {
        if (mOwnerId == 0) {
            return mBookId;
        }
        // Formatting uses the default locale, e.g. book "abc", owner 7, uri "shop" gives
        // "abc-7-shop".
        return String.format(Locale.getDefault(), "%s-%d-%s", mBookId, mOwnerId, mOwnerUri);
    }
}
