package com.evlerio.reader.domain.cloud;

import com.evlerio.reader.domain.store.DkCloudPurchasedBookInfo;
import com.evlerio.reader.domain.store.DkStoreBookSourceType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book the user bought (or received): the purchase record, whether the user hid it and the
 * gift message when it was a gift. An "essential" copy keeps only what lists need and is
 * completed from the cache on demand.
 */
public class DkCloudPurchasedBook extends DkCloudStoreBook {
    private boolean mHidden = false;
    private boolean mFullData = true;
    private DkCloudRedeemBenefit mRedeemMessage = null;

    public DkCloudPurchasedBook(DkCloudPurchasedBookInfo info) {
        super(info);
        if (info != null) {
            setBookSourceType(info.mType);
            if (info.mLabels != null) {
                mLabels = info.mLabels;
            }
        }
    }

    public DkCloudPurchasedBook(PurchasedBookEssential essential) {
        super(essential.toInfo());
        mHidden = essential.mHidden;
        mFullData = false;
        setBookSourceType(essential.mSourceType);
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public boolean hasFullData() {
        return mFullData;
    }

    public DkCloudRedeemBenefit getRedeemMessage() {
        return mRedeemMessage;
    }

    public void setRedeemMessage(DkCloudRedeemBenefit message) {
        mRedeemMessage = message;
    }

    /**
     * Marks a received book as given on; true when that changed anything.
     */
    public boolean markGifted() {
        if (getBookSourceType() == DkStoreBookSourceType.GIFTED) {
            return false;
        }
        setBookSourceType(DkStoreBookSourceType.GIFTED);
        return true;
    }

    /**
     * Most recently updated first.
     */
    public int compareUpdateTimeTo(DkCloudPurchasedBook other) {
        return Long.compare(other.getUpdateTimeInSeconds(), getUpdateTimeInSeconds());
    }

    public int comparePurchaseTimeTo(DkCloudPurchasedBook other) {
        return super.comparePurchaseTimeTo(other);
    }

    /**
     * The part of a purchase kept in memory for every book.
     */
    public static class PurchasedBookEssential {
        String mBookUuid = "";
        String mTitle = "";
        String mCoverUri = "";
        String[] mAuthors = new String[0];
        String[] mEditors = new String[0];
        long mPurchaseTime = 0;
        long mUpdateTime = 0;
        boolean mHidden = false;
        DkStoreBookSourceType mSourceType = DkStoreBookSourceType.NORMAL;

        public PurchasedBookEssential(DkCloudPurchasedBook book) {
            mBookUuid = book.getBookUuid();
            mTitle = book.getTitle();
            mCoverUri = book.getCoverUri();
            mAuthors = book.mInfo.mAuthors;
            mEditors = book.mInfo.mEditors;
            mPurchaseTime = book.getPurchaseTimeInSeconds();
            mUpdateTime = book.getUpdateTimeInSeconds();
            mHidden = book.isHidden();
            mSourceType = book.getBookSourceType();
        }

        public PurchasedBookEssential(JSONObject json) throws JSONException {
            mBookUuid = json.getString("book_uuid");
            mTitle = json.optString("title", "");
            mCoverUri = json.optString("cover", "");
            mAuthors = toArray(json.optJSONArray("authors"));
            mEditors = toArray(json.optJSONArray("editors"));
            mPurchaseTime = json.optLong("purchase_time", 0);
            mUpdateTime = json.optLong("update_time", 0);
            mHidden = json.optBoolean("hidden", false);
            try {
                mSourceType = DkStoreBookSourceType.valueOf(json.optString("source_type", "NORMAL"));
            } catch (Exception e) {
                mSourceType = DkStoreBookSourceType.NORMAL;
            }
        }

        static String[] toArray(JSONArray array) {
            if (array == null) {
                return new String[0];
            }
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.optString(i);
            }
            return result;
        }

        static JSONArray toJsonArray(String[] values) {
            JSONArray array = new JSONArray();
            if (values != null) {
                for (String value : values) {
                    array.put(value);
                }
            }
            return array;
        }

        DkCloudPurchasedBookInfo toInfo() {
            DkCloudPurchasedBookInfo info = new DkCloudPurchasedBookInfo();
            info.mBookUuid = mBookUuid;
            info.mTitle = mTitle;
            info.mCoverUri = mCoverUri;
            info.mAuthors = mAuthors;
            info.mEditors = mEditors;
            info.mUpdateTime = mUpdateTime;
            info.setPurchaseTimeInSeconds(mPurchaseTime);
            info.mType = mSourceType;
            return info;
        }

        public JSONObject convertToJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("book_uuid", mBookUuid);
                json.put("title", mTitle);
                json.put("cover", mCoverUri);
                json.put("authors", toJsonArray(mAuthors));
                json.put("editors", toJsonArray(mEditors));
                json.put("purchase_time", mPurchaseTime);
                json.put("update_time", mUpdateTime);
                json.put("hidden", mHidden);
                json.put("source_type", mSourceType.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
