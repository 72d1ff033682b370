/*
 * Parses one book's JSON object into public fields. The id comes from "book_id" first, then
 * "fiction_id", then "comic_id". Only the two fallback branches build mTocList from the "toc"
 * array; the "book_id" branch keeps "toc" as a raw string in mTocString. Other fields are read
 * with org.json opt getters, so absent keys give empty strings, zero or false instead of
 * exceptions. isValid only means something after parseJSONObject has filled the fields.
 */
package com.evlerio.home.domain.shelf;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookBaseInfo {
    public static final String BOOK_ID_KEY = "book_id";
    public static final String BOOK_TITLE_KEY = "title";
    public static final String FICTION_ID_KEY = "fiction_id";
    public static final String COMIC_ID_KEY = "comic_id";
    public boolean isOnSale;
    public boolean mIsVipFree;
    public boolean mHasAd;
    public boolean isFinished;
    public String mBookId;
    public String mSid;
    public String mTitle;
    public String mAuthor;
    public String mAuthorId;
    public String mIssuesd;
    public String mRevision;
    public String mCoverUri;
    public String mSummary;
    public String mScore;
    public String mPrice;
    public String mNewPrice;
    public long mWordCount;
    public long mSize;
    public String mContent;
    public String mCategory;
    public String mTranslators;
    public String mTocString;
    public List<ChapterBaseInfo> mTocList;
    public List<String> mSupportPlatforms;

    /**
     * True only when id, cover and summary are all non-empty, so a book whose "cover" key is
     * absent (read as "") fails.
     */
    public boolean isValid() {

        return !TextUtils.isEmpty(mBookId) && !TextUtils.isEmpty(mCoverUri)
                && !TextUtils.isEmpty(mSummary);
    }

    /**
     * If the instance already has an id and the new object lacks "book_id", the earlier id is
     * kept, because both fallbacks require an empty mBookId.
     */
    public void parseJSONObject(JSONObject jsonBook) {
        if (jsonBook.has(BOOK_ID_KEY)) {
            mBookId = jsonBook.optString(BOOK_ID_KEY);
            mTocString = jsonBook.optString("toc");
        }
        // Read before the fallbacks because it is passed to parseTocArray as every chapter's free
        // flag; 1 gives true, and any other value or an absent key gives false.
        mHasAd = jsonBook.optInt("has_ad", 0) == 1;

        // Reached only when "book_id" was absent or empty; for example
        // {"fiction_id":"42","toc":[...]} yields mBookId "42" and a parsed chapter list.
        if (TextUtils.isEmpty(mBookId) && jsonBook.has(FICTION_ID_KEY)) {
            mBookId = jsonBook.optString(FICTION_ID_KEY);

            if (jsonBook.has("toc")) {
                JSONArray jsonArray = jsonBook.optJSONArray("toc");
                // A missing or empty array leaves mTocList unchanged, which is null on a fresh
                // instance.
                if (jsonArray != null && jsonArray.length() > 0)

                    parseTocArray(jsonArray, mHasAd);
            }
        }

        // Tried only when neither "book_id" nor "fiction_id" produced a non-empty id.
        if (TextUtils.isEmpty(mBookId) && jsonBook.has(COMIC_ID_KEY)) {
            mBookId = jsonBook.optString(COMIC_ID_KEY);

            if (jsonBook.has("toc")) {
                JSONArray jsonArray = jsonBook.optJSONArray("toc");
                if (jsonArray != null && jsonArray.length() > 0)
                    parseTocArray(jsonArray, mHasAd);
            }
        }

        mSid = jsonBook.optString("sid");
        mTitle = jsonBook.optString(BOOK_TITLE_KEY);
        mAuthor = jsonBook.optString("authors");
        JSONArray authorIds = jsonBook.optJSONArray("author_ids");
        if (authorIds != null && authorIds.length() > 0) {
            // Only the first author id is kept.
            mAuthorId = authorIds.optString(0);
        }
        mIssuesd = jsonBook.optString("issued");
        mRevision = jsonBook.optString("revision");
        mCoverUri = jsonBook.optString("cover");
        mSummary = jsonBook.optString("summary");
        mScore = jsonBook.optString("score");
        mPrice = jsonBook.optString("price");
        mNewPrice = jsonBook.optString("new_price");
        // The has() guard keeps the previous value when the key is absent, which is 0 on a fresh
        // instance.
        if (jsonBook.has("word_count"))
            mWordCount = jsonBook.optLong("word_count");
        if (jsonBook.has("size_l"))
            mSize = jsonBook.optLong("size_l");
        mContent = jsonBook.optString("content");
        mTranslators = jsonBook.optString("translators");
        mCategory = jsonBook.optString("category_name");
        isFinished = jsonBook.optBoolean("finish");
        isOnSale = jsonBook.optBoolean("on_sale");
        // A new list is made on every call; "a\nb" gives [a, b], and an absent or empty value
        // gives an empty list.
        mSupportPlatforms = new ArrayList<String>();
        String plats = jsonBook.optString("platforms");
        if (!TextUtils.isEmpty(plats)) {
            String[] items = plats.split("\n");
            Collections.addAll(mSupportPlatforms, items);
        }

        // vip free
        mIsVipFree = jsonBook.optInt("vip_status", 0) == 1;
    }

    /**
     * Builds one ChapterBaseInfo per array element. An element that is not an object, or that
     * lacks title, price or chapter_id, throws and is skipped, so the list can be shorter than the
     * array.
     */
    private void parseTocArray(JSONArray jsonArray, boolean isVipFree) {
        List<ChapterBaseInfo> chapterInfos = new LinkedList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ChapterBaseInfo item = new ChapterBaseInfo(jsonObject, isVipFree);
                chapterInfos.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Replaces any earlier list instead of appending to it.
        mTocList = chapterInfos;
    }
}
