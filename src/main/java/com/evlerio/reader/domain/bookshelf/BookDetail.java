package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Descriptive data the shelf keeps for a store book (copyright, summary, ads, tags, categories)
 * and the last time it was opened. Stored as the JSON of toString() in the books table.
 */
public class BookDetail {
    public String mCopyright = "";
    public String mEditor = "";
    public String mPublisher = "";
    public String mIntro = "";
    public boolean mHasAds = false;
    public int mAdTime = 0;
    public boolean mIsVipFree = false;
    public String mWebUrl = "";
    public String mTags = "";
    public String mDistricts = "";
    public String mCopyrightId = "";
    public String mCategories = "";
    public String mCategoryIds = "";
    public long mLastOpenTime = 0;

    public BookDetail(String serialized) {
        if (TextUtils.isEmpty(serialized)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(serialized);
            mCopyright = json.optString("copyright", "");
            mEditor = json.optString("editor", "");
            mPublisher = json.optString("publisher", "");
            mIntro = json.optString("intro", "");
            mHasAds = json.optBoolean("has_ads", false);
            mAdTime = json.optInt("ad_time", 0);
            mIsVipFree = json.optBoolean("vip_free", false);
            mWebUrl = json.optString("web_url", "");
            mTags = json.optString("tags", "");
            mDistricts = json.optString("districts", "");
            mCopyrightId = json.optString("copyright_id", "");
            mCategories = json.optString("categories", "");
            mCategoryIds = json.optString("category_ids", "");
            mLastOpenTime = json.optLong("last_open_time", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BookDetail(String copyright, String editor, String publisher, String intro, boolean hasAds, int adTime,
                      boolean isVipFree, String webUrl, String tags, String districts, String copyrightId,
                      String categories, String categoryIds) {
        mCopyright = nonNull(copyright);
        mEditor = nonNull(editor);
        mPublisher = nonNull(publisher);
        mIntro = nonNull(intro);
        mHasAds = hasAds;
        mAdTime = adTime;
        mIsVipFree = isVipFree;
        mWebUrl = nonNull(webUrl);
        mTags = nonNull(tags);
        mDistricts = nonNull(districts);
        mCopyrightId = nonNull(copyrightId);
        mCategories = nonNull(categories);
        mCategoryIds = nonNull(categoryIds);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * True when the districts the book is sold in include the given one (e.g. "HK"). The districts
     * are a list of codes in any separator form ("CN,HK", "CN HK" or a JSON array).
     */
    public boolean hasDistrict(String district) {
        if (district == null || district.length() == 0 || mDistricts == null) {
            return false;
        }
        for (String code : mDistricts.split("[^A-Za-z0-9_-]+")) {
            if (code.equalsIgnoreCase(district)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("copyright", mCopyright);
            json.put("editor", mEditor);
            json.put("publisher", mPublisher);
            json.put("intro", mIntro);
            json.put("has_ads", mHasAds);
            json.put("ad_time", mAdTime);
            json.put("vip_free", mIsVipFree);
            json.put("web_url", mWebUrl);
            json.put("tags", mTags);
            json.put("districts", mDistricts);
            json.put("copyright_id", mCopyrightId);
            json.put("categories", mCategories);
            json.put("category_ids", mCategoryIds);
            json.put("last_open_time", mLastOpenTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
