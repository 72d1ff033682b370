/*
 * Models one store theme, a titled block of books with a layout choice, parsed from a server JSON
 * object. Builder collects the JSON, the request type and a price flag. Its build method returns
 * StoreFreeThemeInfo for the free request type and this class otherwise. The protected constructor
 * then fills the fields from the JSON.
 */
package com.evlerio.home.domain.store;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreThemeInfo {
    public enum StoreLayoutType{
        PARALLEL_LAYOUT,
        COLUMN_LAYOUT;
    }

    public String mTitle = "";
    /**
     * Column layout is the default; the JSON constructor switches to parallel only when
     * extend.android_layout is 1.
     */
    public StoreLayoutType mLayout = StoreLayoutType.COLUMN_LAYOUT;
    public int mListTypeCode = 0;
    public int mThemeId = 0;
    public LinkedList<StoreBookBaseInfo> mBookList = new LinkedList<>();
    public boolean mIsBottomTheme = false;
    public boolean mShowPrice = false;

    /**
     * Total item count reported by the server, which can be larger than the number of books loaded
     * into mBookList.
     */
    private int mTotal = 0;

    /**
     * Creates an empty theme, built without JSON, flagged as the bottom entry.
     */
    public static StoreThemeInfo createBottomTheme() {
        StoreThemeInfo ret = new StoreThemeInfo();
        ret.mIsBottomTheme = true;
        return ret;
    }

    /**
     * True when the server holds more books than were loaded, e.g. total 20 with 6 in mBookList.
     * Also true for the FICTION_RECOMMENT_TYPE_CODE type, whatever the counts.
     */
    public boolean checkHasListInfo() {
        return mTotal > mBookList.size() || mListTypeCode == StoreThemeMergeUtils.FICTION_RECOMMENT_TYPE_CODE;
    }

    public StoreThemeInfo() {}

    protected StoreThemeInfo(Builder builder) {
        mShowPrice = builder.mShowPrice;
        JSONObject mJsonObject = builder.mJsonObject;

        mTitle = mJsonObject.optString("title");
        mListTypeCode = mJsonObject.optInt("type");
        mThemeId = mJsonObject.optInt("id");

        JSONObject extendJSON = mJsonObject.optJSONObject("extend");
        int layType = Integer.valueOf(extendJSON.optInt("android_layout"));
        if(layType == 1) {
            mLayout = StoreLayoutType.PARALLEL_LAYOUT;
        } else {
            mLayout = StoreLayoutType.COLUMN_LAYOUT;
        }

        JSONObject bookListInfoJson = mJsonObject.optJSONObject("data");

        if(bookListInfoJson != null){
            JSONArray jsonArray = bookListInfoJson.optJSONArray("data");
            // A missing total reads as 0, and then checkHasListInfo depends only on the type code.
            mTotal = bookListInfoJson.optInt("total", 0);
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                JSONObject bookJson = jsonArray.optJSONObject(i);
                if (bookJson == null) {
                    continue;
                }

                // A list entry may wrap its book in a nested data object; otherwise the entry
                // itself is parsed as the book. Entries that are not objects are skipped above.
                JSONObject data = bookJson.optJSONObject("data");
                if (data != null) {
                    StoreBookBaseInfo mLocalItemInfo = new StoreBookBaseInfo(data);
                    mBookList.add(mLocalItemInfo);
                } else {
                    StoreBookBaseInfo mLocalItemInfo = new StoreBookBaseInfo(bookJson);
                    mBookList.add(mLocalItemInfo);
                }
            }
        }
    }

    protected static class Builder {
        private JSONObject mJsonObject = new JSONObject();
        private StoreHttpService.StoreRequestListType mRequestListType;
        private boolean mShowPrice = false;

        public Builder() {}

        Builder showPirce(boolean isPrice) {
            this.mShowPrice = isPrice;
            return this;
        }

        Builder requestType(StoreHttpService.StoreRequestListType requestListType) {
            this.mRequestListType = requestListType;
            return this;
        }

        Builder jsonObject(JSONObject jsonObject) {
            this.mJsonObject = jsonObject;
            return this;
        }

        /**
         * If requestType was never set, mRequestListType is null and a plain StoreThemeInfo is
         * built.
         */
        public StoreThemeInfo build(){
            if (mRequestListType == StoreHttpService.StoreRequestListType.STORE_REQUEST_FREE_TYPE) {
                return new StoreFreeThemeInfo(this);
            } else {
                return new StoreThemeInfo(this);
            }
        }

    }
}
