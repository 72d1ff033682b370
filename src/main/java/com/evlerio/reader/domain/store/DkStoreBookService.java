package com.evlerio.reader.domain.store;

import android.text.TextUtils;

import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.cloud.DkCloudFictionChapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the store's book endpoints: book and serial details, library search, search hints and
 * hot words, change logs. Replies carry "result" (0 = success), which goes to mStatusCode.
 */
public class DkStoreBookService extends DkWebService {

    public DkStoreBookService(WebSession session, Account account) {
        super(session, account);
    }

    private String getBaseUri() {
        return DkServerUriConfig.get().getBaseUri();
    }

    // --- details ---

    public WebQueryResult<DkStoreBookDetailInfo> getBookDetail(String bookUuid, boolean fetchAllToc) throws Exception {
        return getBookDetail(bookUuid, fetchAllToc, null);
    }

    public WebQueryResult<DkStoreBookDetailInfo> getBookDetail(String bookUuid, boolean fetchAllToc, String track) throws Exception {
        String bookId = new DkStoreBookUuid(bookUuid).getBookId();
        List<String> params = new ArrayList<>();
        params.add("toc");
        params.add(fetchAllToc ? "1" : "0");
        params.add("related");
        params.add("0");
        if (!TextUtils.isEmpty(track)) {
            params.add("_r");
            params.add(track);
        }
        HttpRequest request = createGetRequest(true, getBaseUri() + "/store/v0/android/book/" + bookId, params.toArray(new String[0]));
        JSONObject json = getJsonContent(execute(request));
        WebQueryResult<DkStoreBookDetailInfo> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONObject book = json.optJSONObject("book");
        if (book == null) {
            result.mStatusCode = -1;
            return result;
        }
        result.mValue = createBookDetailInfoFromJsonWithoutRelated(book);
        return result;
    }

    /**
     * The detail of the book a share id (an id that may be a newer one) stands for.
     */
    public WebQueryResult<DkShareBook> getBookDetailByNewId(String newId) throws Exception {
        WebQueryResult<DkStoreBookDetailInfo> detail = getBookDetail(newId, false);
        WebQueryResult<DkShareBook> result = new WebQueryResult<>();
        result.mStatusCode = detail.mStatusCode;
        result.mStatusMessage = detail.mStatusMessage;
        if (detail.mStatusCode != 0 || detail.mValue == null) {
            return result;
        }
        DkStoreBookInfo info = detail.mValue.mBookInfo;
        DkShareBook book = new DkShareBook();
        book.mBookUuid = info.mBookUuid;
        book.mTitle = info.mTitle;
        book.mAuthor = TextUtils.join(" ", info.mAuthors);
        book.mCoverUri = info.mCoverUri;
        book.mSummary = info.mSummary;
        book.mIntro = info.mContent;
        result.mValue = book;
        return result;
    }

    private static String serialPath(String bookId) {
        if (StoreIdChecker.checkComicId(bookId)) {
            return "/store/v0/comic/detail/";
        }
        if (StoreIdChecker.checkAudioId(bookId)) {
            return "/store/v0/audio/detail/";
        }
        return "/store/v0/fiction/detail/";
    }

    public WebQueryResult<DkStoreFictionDetailInfo> getSerialDetail(String fictionUuid, boolean fetchAllToc, boolean buyAllAvailable) throws Exception {
        String bookId = new DkStoreBookUuid(fictionUuid).getBookId();
        HttpRequest request = createGetRequest(true, getBaseUri() + serialPath(bookId) + bookId,
                "toc", fetchAllToc ? "1" : "0",
                "buy_all", buyAllAvailable ? "1" : "0");
        JSONObject json = getJsonContent(execute(request));
        WebQueryResult<DkStoreFictionDetailInfo> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONObject item = json.optJSONObject("item");
        if (item == null) {
            result.mStatusCode = -1;
            return result;
        }
        result.mValue = createFictionDetailInfoFromJsonWithoutRelated(item);
        return result;
    }

    private static String[] splitNames(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            String[] names = new String[array.length()];
            for (int i = 0; i < names.length; i++) {
                names[i] = array.optString(i);
            }
            return names;
        }
        String line = json.optString(key);
        if (TextUtils.isEmpty(line)) {
            return new String[0];
        }
        return line.split("[\\r\\n,]+");
    }

    private static String[] splitTags(JSONObject json) {
        Object value = json.opt("tags");
        if (value instanceof JSONArray) {
            return splitNames(json, "tags");
        }
        String line = json.optString("tags");
        if (TextUtils.isEmpty(line)) {
            return new String[0];
        }
        return line.split("\r*\n+");
    }

    private static void fillAbsBook(DkStoreAbsBookInfo info, JSONObject json, String idKey) {
        info.mBookUuid = json.optString(idKey);
        info.mTitle = json.optString("title");
        info.mCoverUri = json.optString("cover");
        info.mAuthors = splitNames(json, "authors");
        info.mSummary = json.optString("summary");
        info.mSupportTip = json.optInt("support_tip", 0) == 1;
    }

    private static int cents(JSONObject json, String key) {
        // prices come in yuan with two decimals ("12.50") or as cents in "<key>_cent"
        if (json.has(key + "_cent")) {
            return json.optInt(key + "_cent");
        }
        return (int) Math.round(json.optDouble(key, 0) * 100);
    }

    /**
     * A "book" object of the detail reply (related books are not read).
     */
    public static DkStoreBookDetailInfo createBookDetailInfoFromJsonWithoutRelated(JSONObject json) throws JSONException {
        DkStoreBookDetailInfo detail = new DkStoreBookDetailInfo();
        DkStoreBookInfo info = new DkStoreBookInfo();
        fillAbsBook(info, json, "book_id");
        info.mEditors = splitNames(json, "editors");
        info.mTranslators = splitNames(json, "translators");
        info.mContent = json.optString("content");
        info.mSourceId = json.optString("sid");
        info.mPrice = cents(json, "price");
        info.mNewPrice = json.has("new_price") || json.has("new_price_cent") ? cents(json, "new_price") : info.mPrice;
        info.mOnSale = json.optBoolean("on_sale", true);
        info.mVipFree = json.optInt("vip_status", 0) == 1;
        info.mScore = json.optDouble("score", 0);
        info.mScoreCount = json.optInt("score_count");
        info.mWordCount = json.optLong("word_count");
        info.mIssued = json.optString("issued");
        info.mUpdateTime = json.optLong("updated");
        detail.mBookInfo = info;
        detail.mRevision = json.optString("revision");
        detail.mEpubUri = json.optString("epub");
        detail.mEpubMd5 = json.optString("epub_md5");
        detail.mEpubSize = json.optLong("size_l", json.optLong("size"));
        detail.mOpfUri = json.optString("opf", detail.mEpubUri);
        detail.mOpfMd5 = json.optString("opf_md5", detail.mEpubMd5);
        detail.mHighSize = json.optLong("high_size", detail.mEpubSize);
        detail.mMinKernelVersion = json.optString("min_kernel_version");
        JSONArray features = json.optJSONArray("features");
        if (features != null) {
            detail.mFeatures = new int[features.length()];
            for (int i = 0; i < features.length(); i++) {
                detail.mFeatures[i] = features.optInt(i);
            }
        }
        JSONArray categories = json.optJSONArray("categories");
        if (categories != null) {
            List<DkStoreBookCategory> list = new ArrayList<>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category == null) {
                    continue;
                }
                JSONArray children = category.optJSONArray("children");
                List<DkStoreCategory> childList = new ArrayList<>();
                if (children != null) {
                    for (int j = 0; j < children.length(); j++) {
                        JSONObject child = children.optJSONObject(j);
                        if (child != null) {
                            childList.add(new DkStoreCategory(child.optString("sid"), child.optString("label")));
                        }
                    }
                }
                list.add(new DkStoreBookCategory(category.optString("sid"), category.optString("label"),
                        childList.toArray(new DkStoreCategory[0])));
            }
            detail.mCategories = list.toArray(new DkStoreBookCategory[0]);
        }
        detail.mTags = splitTags(json);
        detail.mCopyright = json.optString("copyright");
        detail.mCopyrightId = json.optString("copyright_id");
        detail.mDistricts = json.optString("districts");
        detail.mHasAds = json.optInt("has_ad", 0) == 1;
        detail.mAdTime = json.optInt("ad_time");
        detail.mWebUrl = json.optString("web_url");
        detail.mToc = json.optString("toc");
        detail.mBookLevel = json.optInt("book_level");
        detail.mOutBookId = json.optString("out_book_id");
        detail.json = json.toString();
        return detail;
    }

    /**
     * An "item" object of a serial's detail reply (related items are not read).
     */
    public static DkStoreFictionDetailInfo createFictionDetailInfoFromJsonWithoutRelated(JSONObject json) throws JSONException {
        DkStoreFictionDetailInfo detail = new DkStoreFictionDetailInfo();
        DkStoreFictionInfo info = new DkStoreFictionInfo();
        String idKey = json.has("fiction_id") ? "fiction_id" : json.has("comic_id") ? "comic_id" : json.has("audio_id") ? "audio_id" : "book_id";
        fillAbsBook(info, json, idKey);
        info.mPrice = json.optInt("price");
        info.mSpecialPrice = json.optInt("special_price");
        info.mCent = json.optInt("cent", json.optInt("chapter_price"));
        info.mOnSale = json.optBoolean("on_sale", true);
        info.mFinish = json.optBoolean("finish");
        info.mVipFree = json.optInt("vip_status", 0) == 1;
        info.mVipDiscount = json.optInt("vip_discount", 0) == 1;
        info.mHasAds = json.optInt("has_ad", 0) == 1;
        info.mVerticalComic = json.optInt("vertical", 0) == 1;
        info.mUpdateTime = json.optLong("updated");
        info.mChapterCount = json.optInt("chapter_count");
        info.mWordCount = json.optLong("word_count");
        info.mPlayCount = json.optLong("play_count");
        info.mLatest = json.optString("latest");
        info.mLatestId = json.optString("latest_id", "0");
        detail.mFictionInfo = info;
        detail.mRevision = json.optString("revision");
        detail.mEpubUri = json.optString("epub");
        detail.mEpubMd5 = json.optString("epub_md5");
        detail.mAllowFreeRead = json.optInt("allow_free_read", 0) == 1;
        detail.mOwner = json.optInt("owner");
        JSONArray authDevice = json.optJSONArray("auth_device");
        if (authDevice != null) {
            detail.mAuthDevice = new ArrayList<>();
            for (int i = 0; i < authDevice.length(); i++) {
                detail.mAuthDevice.add(authDevice.optInt(i));
            }
        }
        Object toc = json.opt("toc");
        if (toc instanceof JSONArray) {
            JSONArray tocArray = (JSONArray) toc;
            List<DkCloudFictionChapter> chapters = new LinkedList<>();
            for (int i = 0; i < tocArray.length(); i++) {
                JSONObject chapter = tocArray.optJSONObject(i);
                if (chapter != null) {
                    chapters.add(new DkCloudFictionChapter(chapter));
                }
            }
            detail.mToc = chapters.toArray(new DkCloudFictionChapter[0]);
        }
        JSONArray discount = json.optJSONArray("discount");
        if (discount != null) {
            detail.mDiscountInfo = new DkFictionDiscountInfo(discount);
        }
        detail.json = json.toString();
        return detail;
    }

    // --- search ---

    /**
     * One page of the library search; mStatusMessage tells whether more follow ("true"/"false").
     */
    public WebQueryResult<DkStoreAbsBookInfo[]> searchLibBooks(String keyword, int limit, int offset) throws Exception {
        HttpRequest request = createGetRequest(true, getBaseUri() + "/hs/v4/search",
                "s", keyword, "start", String.valueOf(offset), "count", String.valueOf(limit));
        JSONObject json = getJsonContent(execute(request));
        WebQueryResult<DkStoreAbsBookInfo[]> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONArray items = json.optJSONArray("items");
        List<DkStoreAbsBookInfo> books = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                DkStoreAbsBookInfo info = new DkStoreAbsBookInfo();
                info.mBookUuid = item.optString("source_id", item.optString("book_id"));
                info.mTitle = item.optString("title");
                info.mCoverUri = item.optString("cover");
                info.mSummary = item.optString("summary");
                JSONArray roles = item.optJSONArray("role");
                List<String> authors = new ArrayList<>();
                if (roles != null) {
                    for (int j = 0; j < roles.length(); j++) {
                        JSONArray role = roles.optJSONArray(j);
                        if (role != null && role.length() > 1) {
                            authors.add(role.optString(1));
                        }
                    }
                }
                info.mAuthors = authors.toArray(new String[0]);
                books.add(info);
            }
        }
        result.mValue = books.toArray(new DkStoreAbsBookInfo[0]);
        boolean more = json.has("more") ? json.optBoolean("more") : offset + books.size() < json.optInt("total");
        result.mStatusMessage = String.valueOf(more);
        return result;
    }

    /**
     * Completions for a typed keyword: the reply's JSON as it is.
     */
    public WebQueryResult<JSONObject> searchHints(String keyword) throws Exception {
        HttpRequest request = createGetRequest(true, getBaseUri() + "/hs/v4/search/hint", "s", keyword);
        JSONObject json = getJsonContent(execute(request));
        WebQueryResult<JSONObject> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        if (result.mStatusCode == 0) {
            result.mValue = json;
        }
        return result;
    }

    /**
     * The hot words of the search page (the hot-word channel's words).
     */
    public WebQueryResult<String[]> searchHotWords() throws Exception {
        HttpRequest request = createGetRequest(true, getBaseUri() + "/store/v0/search/hot_words");
        JSONObject json = getJsonContent(execute(request));
        WebQueryResult<String[]> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        if (result.mStatusCode != 0) {
            return result;
        }
        JSONArray items = json.optJSONArray("items");
        List<String> words = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String word = item != null ? item.optString("title") : items.optString(i);
                if (!TextUtils.isEmpty(word)) {
                    words.add(word);
                }
            }
        }
        result.mValue = words.toArray(new String[0]);
        return result;
    }

    /**
     * Recommended search words for the notification bar of the given store type.
     */
    public WebQueryResult<List<SearchHotWordInfo>> getNotificationBarRecommendSearchWord(int storeType) throws Exception {
        HttpRequest request = createGetRequest(true, getBaseUri() + "/store/v0/search/hot_words",
                "store_type", String.valueOf(storeType));
        JSONObject json = getJsonContent(execute(request));
        WebQueryResult<List<SearchHotWordInfo>> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        if (result.mStatusCode != 0) {
            return result;
        }
        List<SearchHotWordInfo> words = SearchHotWordInfo.fromJsonArray(json.optJSONArray("items"));
        result.mValue = words == null ? new ArrayList<SearchHotWordInfo>() : words;
        return result;
    }

    /**
     * A page of a book's change log; mStatusMessage holds the total count.
     */
    public WebQueryResult<DkStoreBookChangeLog[]> getBookChangeLog(String bookUuid, int offset, int count) throws Exception {
        String bookId = new DkStoreBookUuid(bookUuid).getBookId();
        HttpRequest request = createGetRequest(true, getBaseUri() + "/store/v0/android/book/" + bookId + "/changelog",
                "start", String.valueOf(offset), "count", String.valueOf(count));
        JSONObject json = getJsonContent(execute(request));
        WebQueryResult<DkStoreBookChangeLog[]> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        if (result.mStatusCode != 0) {
            result.mStatusMessage = "0";
            result.mValue = new DkStoreBookChangeLog[0];
            return result;
        }
        JSONArray items = json.optJSONArray("items");
        List<DkStoreBookChangeLog> logs = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                DkStoreBookChangeLog log = new DkStoreBookChangeLog();
                log.mRevision = item.optString("revision");
                log.mUpdated = item.optString("updated");
                log.mLog = item.optString("log");
                logs.add(log);
            }
        }
        result.mValue = logs.toArray(new DkStoreBookChangeLog[0]);
        result.mStatusMessage = String.valueOf(json.optInt("total", logs.size()));
        return result;
    }
}
