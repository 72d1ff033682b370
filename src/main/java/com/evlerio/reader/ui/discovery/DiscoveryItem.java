/*
 * Turns discovery feed records, given as JSON plus a type string, into display-ready DiscoveryItem
 * objects. A static map picks a parser for each type and falls back to the title parser for
 * unknown types. Each parser first fills the fields shared by all records, then its own fields and
 * layout kind. A final pass strips newlines from the title and rounds the score. Stored entities
 * go through the same path, and entities whose JSON fails to parse are left out of the list
 * result.
 */
package com.evlerio.reader.ui.discovery;

import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.epub.EpubEngineHelper;
import com.evlerio.reader.ui.discovery.database.DiscoveryEntity;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryItem {
    /**
     * Read from app resources when the class loads; used whenever a record has a missing or empty
     * category.
     */
    private static final String DEFAULT_CATEGORY = DkApp.get().getString(R.string.discovery__category__recommend);
    private static final String TAG = "DiscoveryItem";
    private String mCategory;
    private String mTitle;
    private int mFeedCollect;
    private String mFeedCreator;
    private String mFeedId;
    private String mBookName;
    private String mAuthor;
    /**
     * Stays 0 unless the excerpt or comment parser reads book_score; onParseOver turns any value
     * below 2 into 0.
     */
    private float mScore = 0;
    // 发现页资源 : 默认Normal
    private DiscoveryRes mDiscoveryRes = DiscoveryRes.TITLE;
    /**
     * Filled from the comma-separated cover field; stays empty when that field is absent or empty.
     */
    private List<String> mCoverList = new ArrayList<>();
    private String mBookId;
    private Anchor mStartAnchor;
    private Anchor mEndAnchor;
    private String mExcerpt;
    /**
     * Starts as an empty string, not null; only the title parser overwrites it, so other item
     * kinds keep that initial value.
     */
    private String mAdId="";
    private boolean mIsExposure;

    public String getTitle() {
        return mTitle;
    }

    public String getTitleWithWrapper() {
        return "\u201c" + mTitle + "\u201d";
    }

    public String getCategory() {
        return mCategory;
    }

    /**
     * The enum ordinal is also the list view type, so reordering DiscoveryRes constants changes
     * the view type numbers.
     */
    public int getViewType() {
        return mDiscoveryRes.ordinal();
    }

    /**
     * Several resource kinds share the type string title, so this value does not identify a single
     * DiscoveryRes.
     */
    public String getType() {
        return mDiscoveryRes.getType();
    }

    public DiscoveryRes getDiscoveryType() {
        return mDiscoveryRes;
    }

    public List<String> getCoverList() {
        return mCoverList;
    }

    public String getBookName() {
        return mBookName;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public float getScore() {
        return mScore;
    }

    public String getBookNameWithWrapper() {
        return "\u300A" + mBookName + "\u300B";
    }

    public String getExcerptWithPrefix() {
        return DiscoveryConstant.EXCERPT_PREFIX + mExcerpt;
    }

    public String getTypeName() {
        return mDiscoveryRes.getTypeName();
    }

    public String getUserName() {
        return mFeedCreator;
    }

    public String getFeedId() {
        return mFeedId;
    }

    /**
     * Appends the favourite count to a prefix; items not built by the feed parser show 0.
     */
    public String getCollectInfo() {
        return DiscoveryConstant.COLLECT_PREFIX + mFeedCollect;
    }

    public String getBookId() {
        return mBookId;
    }

    public Anchor getStartAnchor() {
        return mStartAnchor;
    }

    public Anchor getEndAnchor() {
        return mEndAnchor;
    }

    public String getAdId() {
        return mAdId;
    }
    public boolean isExposure() {
        return mIsExposure;
    }

    public void setExposure(boolean mIsExposure) {
        this.mIsExposure = mIsExposure;
    }

    /**
     * Keyed by the type string stored with each entity; filled once by the static block before any
     * lookup.
     */
    private static HashMap<String, CommonParser> mParserMap;

    static {
        // please register parser here.
        registerParsers();
    }

    private static void registerParsers() {
        mParserMap = new HashMap<>();
        mParserMap.put("title", new TitleParser());
        mParserMap.put("feed", new FeedParser());
        mParserMap.put("idea", new IdeaParser());
        mParserMap.put("excerpt", new ExcerptParser());
        mParserMap.put("comment", new CommentParser());
    }

    /**
     * A type with no registered parser, including null, is parsed as a title record, so a new item
     * is returned for any type.
     */
    public static DiscoveryItem fromJsonAndType(JSONObject json, String type) {
        if (!mParserMap.containsKey(type)) {
            type = "title";
        }
        return mParserMap.get(type).parse(json);
    }

    /**
     * Returns null after logging when the stored JSON text is malformed; fromEntityList relies on
     * this null to skip the entry.
     */
    public static DiscoveryItem fromEntity(DiscoveryEntity entity) {
        try {
            JSONObject json = new JSONObject(entity.getJson());
            return fromJsonAndType(json, entity.getType());
        } catch (JSONException e) {
            Debugger.get().printThrowable(LogLevel.ERROR, TAG, " entity data format error.", e);
        }
        return null;
    }

    public static List<DiscoveryItem> fromEntityList(List<DiscoveryEntity> entityList) {
        List<DiscoveryItem> itemList = new ArrayList<>();
        for (DiscoveryEntity entity : entityList) {
            DiscoveryItem item = fromEntity(entity);
            if (item != null) {
                itemList.add(item);
            }
        }
        return itemList;
    }

    private static class CommonParser {
        /**
         * Final so every parser keeps the same order: type-specific fields first, then the shared
         * clean-up, which needs mTitle and mScore already set.
         */
        public final DiscoveryItem parse(JSONObject json) {
            DiscoveryItem item = new DiscoveryItem();
            onParseData(json, item);
            onParseOver(item);
            return item;
        }

        protected void onParseData(JSONObject json, DiscoveryItem item) {
            // optString yields an empty string for a missing key, so missing and empty categories
            // both get the default.
            String category = json.optString("category");
            if (TextUtils.isEmpty(category)) {
                item.mCategory = DEFAULT_CATEGORY;
            } else {
                item.mCategory = category;
            }
            item.mBookName = json.optString("book_title");
            item.mAuthor = json.optString("book_author");
            String covers = json.optString("cover");
            if (!TextUtils.isEmpty(covers)) {
                item.mCoverList.clear();
                // Splits on every comma without trimming, so "a.jpg, b.jpg" keeps the leading
                // space in the second entry; String.split drops trailing empty parts.
                String[] coverArray = covers.split(",");
                item.mCoverList.addAll(Arrays.asList(coverArray));
            }
            item.mBookId = json.optString("book_id");
        }

        // do some fix for all item.
        protected void onParseOver(DiscoveryItem item) {
            String title = item.mTitle;
            // Removes every newline from whichever title the subclass set; null or empty titles
            // pass through unchanged.
            if (!TextUtils.isEmpty(title)) {
                title = title.replaceAll("\n", "");
            }
            item.mTitle = title;

            // 评分低于2的，显示为0.0
            // 保留一位小数，但不能超过10.
            float score = item.mScore;
            // Scores below 2 show as 0.0, including the default 0 for records without book_score.
            if (score < 2.0f) {
                item.mScore = 0.0f;
            } else {
                // Adding 0.05 and then flooring the tenfold value rounds to one decimal: 7.26
                // becomes 7.31, then 73.1, then 73, then 7.3. 10.5 becomes 10.55, then 105.5, then
                // 105, then 10.5, and is then clamped to 10.
                score += 0.05f;
                score *= 10;
                score = (float) Math.floor(score);
                score /= 10;
                if (score > 10.0f) {
                    score = 10.0f;
                }
                item.mScore = score;
            }
        }

        protected void parseAnchor(JSONObject json, DiscoveryItem item) {
            try {
                // Only indexes 2, 3 and 4 of each position array are used; optInt gives 0 for
                // indexes past the end of a short array.
                JSONArray begin = json.getJSONArray("begin_ref_pos");
                item.mStartAnchor = EpubEngineHelper.getCharAnchor(begin.optInt(2), begin.optInt(3), begin.optInt(4));

                JSONArray end = json.getJSONArray("end_ref_pos");
                item.mEndAnchor = EpubEngineHelper.getCharAnchor(end.optInt(2), end.optInt(3), end.optInt(4));
            } catch (JSONException e) {
                Debugger.get().printLine(LogLevel.ERROR, TAG, " either key begin_ref_pos or end_ref_pos not found");

            }
        }
    }

    static class TitleParser extends CommonParser {

        @Override
        protected void onParseData(JSONObject json, DiscoveryItem item) {
            super.onParseData(json, item);
            item.mTitle = json.optString("title");
            item.mAdId = json.optString("ad_id");
            String picType = json.optString("pic_type");
            // Any pic_type other than the two listed cases, including an empty one, maps to the
            // plain title layout.
            switch (picType) {
                default:
                    item.mDiscoveryRes = DiscoveryRes.TITLE;
                    break;
                case "yuedu-big":
                    item.mDiscoveryRes = DiscoveryRes.BIG_COVER;
                    break;
                case "yuedu-group":
                    item.mDiscoveryRes = DiscoveryRes.THREE_COVER;
                    break;
            }
        }
    }

    static class FeedParser extends CommonParser {
        @Override
        protected void onParseData(JSONObject json, DiscoveryItem item) {
            super.onParseData(json, item);
            item.mTitle = json.optString("title");
            item.mFeedCreator = json.optString("creator_nick");
            item.mFeedCollect = json.optInt("fav_count");
            item.mFeedId = json.optString("feed_id");
            // Feed records always use the FEED layout, whatever pic_type they carry.
            item.mDiscoveryRes = DiscoveryRes.FEED;
        }
    }

    static class IdeaParser extends CommonParser {

        @Override
        protected void onParseData(JSONObject json, DiscoveryItem item) {
            super.onParseData(json, item);
            // The idea text goes into mTitle, so the shared clean-up strips its newlines; the
            // quoted source text is stripped here separately.
            item.mTitle = json.optString("content");
            // 带新行的，取消新行符。
            String ref_content = json.optString("ref_content");
            if (!TextUtils.isEmpty(ref_content)) {
                ref_content = ref_content.replace("\n", "");
            }
            item.mExcerpt = ref_content;
            item.mDiscoveryRes = DiscoveryRes.IDEA;
            parseAnchor(json, item);
        }
    }

    static class ExcerptParser extends CommonParser {

        @Override
        protected void onParseData(JSONObject json, DiscoveryItem item) {
            super.onParseData(json, item);
            item.mDiscoveryRes = DiscoveryRes.EXCERPT;
            // For excerpts the quoted text itself is the title, so the newline stripping in
            // onParseOver applies to it.
            item.mTitle = json.optString("ref_content");
            item.mScore = (float) json.optDouble("book_score", 0);
            parseAnchor(json, item);
        }
    }

    static class CommentParser extends CommonParser {

        @Override
        protected void onParseData(JSONObject json, DiscoveryItem item) {
            super.onParseData(json, item);
            item.mTitle = json.optString("content");
            // A missing book_score gives 0, which onParseOver keeps as 0.0.
            item.mScore = (float) json.optDouble("book_score", 0);
            item.mDiscoveryRes = DiscoveryRes.COMMENT;
        }
    }
}
