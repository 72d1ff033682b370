package com.evlerio.reader.domain.cloud;

import com.evlerio.core.sys.Optional;
import com.evlerio.reader.domain.store.DkCloudPurchasedFictionInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A serial the user bought chapters of (or bought whole): the purchase record, the paid chapter
 * ids and whether the user hid it. An "essential" copy keeps what lists need.
 */
public class DkCloudPurchasedFiction extends DkCloudStoreBook {
    private boolean mHidden;
    private boolean mFullData = true;

    public DkCloudPurchasedFiction(DkCloudPurchasedFictionInfo info, boolean hidden) {
        super(info);
        mHidden = hidden;
        info.mIsHide = hidden;
    }

    public DkCloudPurchasedFiction(PurchasedFictionEssential essential) {
        super(essential.toInfo());
        mHidden = essential.mHidden;
        mFullData = false;
    }

    private DkCloudPurchasedFictionInfo info() {
        return (DkCloudPurchasedFictionInfo) mInfo;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
        info().mIsHide = hidden;
    }

    public boolean isFullData() {
        return mFullData;
    }

    public boolean isEntirePaid() {
        return info().mEntirePaid;
    }

    public String[] getPaidChaptersId() {
        return info().mPaidChapterIds == null ? new String[0] : info().mPaidChapterIds;
    }

    /**
     * True or false once known; empty for an essential copy that carries no chapter list yet.
     */
    public Optional<Boolean> checkChapterPurchased(String chapterId) {
        if (isEntirePaid() || Arrays.asList(getPaidChaptersId()).contains(chapterId)) {
            return new Optional<Boolean>(true);
        }
        return mFullData ? new Optional<Boolean>(false) : new Optional<Boolean>();
    }

    public void addPurchasedChapterIds(List<String> chapterIds) {
        LinkedHashSet<String> ids = new LinkedHashSet<String>(Arrays.asList(getPaidChaptersId()));
        ids.addAll(chapterIds);
        info().mPaidChapterIds = ids.toArray(new String[0]);
    }

    /**
     * This record updated by a newer one from the server: the newer facts, the union of paid
     * chapters, and this record's hidden flag unless the newer one is hidden.
     */
    public DkCloudPurchasedFiction merge(DkCloudPurchasedFiction newer) {
        DkCloudPurchasedFictionInfo merged = (DkCloudPurchasedFictionInfo) newer.mInfo;
        LinkedHashSet<String> ids = new LinkedHashSet<String>(Arrays.asList(getPaidChaptersId()));
        ids.addAll(Arrays.asList(newer.getPaidChaptersId()));
        merged.mPaidChapterIds = ids.toArray(new String[0]);
        merged.mEntirePaid = merged.mEntirePaid || isEntirePaid();
        return new DkCloudPurchasedFiction(merged, newer.isHidden() || isHidden());
    }

    public int compareUpdateTimeTo(DkCloudPurchasedFiction other) {
        return Long.compare(other.getUpdateTimeInSeconds(), getUpdateTimeInSeconds());
    }

    public int comparePurchaseTimeTo(DkCloudPurchasedFiction other) {
        return super.comparePurchaseTimeTo(other);
    }

    /**
     * The part of a fiction purchase kept in memory for every serial.
     */
    public static class PurchasedFictionEssential {
        String mBookUuid = "";
        String mTitle = "";
        String mCoverUri = "";
        String[] mAuthors = new String[0];
        String[] mEditors = new String[0];
        long mPurchaseTime = 0;
        long mUpdateTime = 0;
        boolean mHidden = false;
        boolean mEntirePaid = false;
        String[] mPaidChapterIds = new String[0];
        int mChapterCount = 0;
        boolean mFinish = false;

        public PurchasedFictionEssential(DkCloudPurchasedFiction fiction) {
            DkCloudPurchasedFictionInfo info = fiction.info();
            mBookUuid = info.mBookUuid;
            mTitle = info.mTitle;
            mCoverUri = info.mCoverUri;
            mAuthors = info.mAuthors;
            mEditors = info.mEditors;
            mPurchaseTime = info.getPurchaseTimeInSeconds();
            mUpdateTime = info.mUpdateTime;
            mHidden = fiction.isHidden();
            mEntirePaid = info.mEntirePaid;
            mPaidChapterIds = fiction.getPaidChaptersId();
            mChapterCount = info.mChapterCount;
            mFinish = info.mFinish;
        }

        public PurchasedFictionEssential(JSONObject json) throws JSONException {
            mBookUuid = json.getString("book_uuid");
            mTitle = json.optString("title", "");
            mCoverUri = json.optString("cover", "");
            mAuthors = DkCloudPurchasedBook.PurchasedBookEssential.toArray(json.optJSONArray("authors"));
            mEditors = DkCloudPurchasedBook.PurchasedBookEssential.toArray(json.optJSONArray("editors"));
            mPurchaseTime = json.optLong("purchase_time", 0);
            mUpdateTime = json.optLong("update_time", 0);
            mHidden = json.optBoolean("hidden", false);
            mEntirePaid = json.optBoolean("entire_paid", false);
            mPaidChapterIds = DkCloudPurchasedBook.PurchasedBookEssential.toArray(json.optJSONArray("paid_chapters"));
            mChapterCount = json.optInt("chapter_count", 0);
            mFinish = json.optBoolean("finish", false);
        }

        DkCloudPurchasedFictionInfo toInfo() {
            DkCloudPurchasedFictionInfo info = new DkCloudPurchasedFictionInfo();
            info.mBookUuid = mBookUuid;
            info.mTitle = mTitle;
            info.mCoverUri = mCoverUri;
            info.mAuthors = mAuthors;
            info.mEditors = mEditors;
            info.mUpdateTime = mUpdateTime;
            info.setPurchaseTimeInSeconds(mPurchaseTime);
            info.mIsHide = mHidden;
            info.mEntirePaid = mEntirePaid;
            info.mPaidChapterIds = mPaidChapterIds;
            info.mChapterCount = mChapterCount;
            info.mFinish = mFinish;
            return info;
        }

        public JSONObject convertToJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("book_uuid", mBookUuid);
                json.put("title", mTitle);
                json.put("cover", mCoverUri);
                json.put("authors", DkCloudPurchasedBook.PurchasedBookEssential.toJsonArray(mAuthors));
                json.put("editors", DkCloudPurchasedBook.PurchasedBookEssential.toJsonArray(mEditors));
                json.put("purchase_time", mPurchaseTime);
                json.put("update_time", mUpdateTime);
                json.put("hidden", mHidden);
                json.put("entire_paid", mEntirePaid);
                json.put("paid_chapters", DkCloudPurchasedBook.PurchasedBookEssential.toJsonArray(mPaidChapterIds));
                json.put("chapter_count", mChapterCount);
                json.put("finish", mFinish);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
