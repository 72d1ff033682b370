package com.evlerio.reader.domain.store;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.xml.XmlHelper;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.bookshelf.ReadingStatistics.TraceInfo;
import com.evlerio.reader.domain.cloud.DkCloudReadingInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Client of the reading-sync endpoints: a book's reading info (progress and annotations) goes up
 * and down as XML; progress with reading statistics and annotation edits go up as JSON; the notes
 * summary comes as JSON. In XML replies, result/status is the status (0 = ok, 7 = the server holds a
 * newer version) and result/latestversion the server's version.
 */
public class DkSyncService extends DkWebService {

    public DkSyncService(WebSession session, Account account) {
        super(session, account);
    }

    public DkSyncService(WebSession session, LoginAccountInfo loginAccountInfo) {
        super(session, loginAccountInfo);
    }

    private String getBaseUri() {
        return DkServerUriConfig.get().getSyncServerBaseUri();
    }

    private WebQueryResult<Node> xmlReply(String content) throws Exception {
        Document document = XmlHelper.documentOf(content);
        WebQueryResult<Node> result = new WebQueryResult<>();
        if (document == null) {
            result.mStatusCode = -1;
            return result;
        }
        Element root = document.getDocumentElement();
        Node resultTag = XmlHelper.getTag(root, "result");
        result.mStatusCode = resultTag == null ? -1 : XmlHelper.getTagInt(resultTag, "status");
        result.mStatusMessage = resultTag == null ? "" : XmlHelper.optTagString(resultTag, "message", "");
        result.mValue = root;
        return result;
    }

    /**
     * The server's reading info as it keeps it (no version to compare with: status 0).
     */
    public WebQueryResult<Node> syncDown(String cloudId, boolean isEvlerioBook) throws Exception {
        String content = getStringContent(execute(createPostRequest(true, getBaseUri() + "/sync/reading/download",
                "book_id", cloudId, "store_book", isEvlerioBook ? "1" : "0")), "UTF-8");
        return xmlReply(content);
    }

    /**
     * The server's reading info of a book; with a local version, status 7 means the server's is
     * newer.
     */
    public WebQueryResult<Node> syncDown(String cloudId, boolean isEvlerioBook, long localVersion) throws Exception {
        String content = getStringContent(execute(createPostRequest(true, getBaseUri() + "/sync/reading/download",
                "book_id", cloudId, "store_book", isEvlerioBook ? "1" : "0", "version", String.valueOf(localVersion))), "UTF-8");
        return xmlReply(content);
    }

    /**
     * Uploads a book's reading info; status 7 means the server holds a newer version.
     */
    public WebQueryResult<Node> syncUp(String cloudId, String bookName, boolean isEvlerioBook, Element readingInfo, long localVersion) throws Exception {
        String content = getStringContent(execute(createPostRequest(true, getBaseUri() + "/sync/reading/upload",
                "book_id", cloudId, "book_name", bookName, "store_book", isEvlerioBook ? "1" : "0",
                "version", String.valueOf(localVersion), "data", XmlHelper.stringOf(readingInfo))), "UTF-8");
        return xmlReply(content);
    }

    /**
     * Uploads annotation edits of a book (JSON); on success the reading info under the server's
     * new version.
     */
    public WebQueryResult<DkCloudReadingInfo> syncUp(DkCloudReadingInfo latestReadingInfo, String annotationsJson) throws Exception {
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/sync/annotation/upload",
                "book_id", latestReadingInfo.getCloudId(), "book_name", latestReadingInfo.getBookName(),
                "store_book", latestReadingInfo.getIsEvlerioBook() ? "1" : "0",
                "version", String.valueOf(latestReadingInfo.getCloudVersion()), "data", annotationsJson)));
        WebQueryResult<DkCloudReadingInfo> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        if (result.mStatusCode == 0) {
            result.mValue = new DkCloudReadingInfo(latestReadingInfo.getCloudId(), latestReadingInfo.getBookName(),
                    latestReadingInfo.getIsEvlerioBook(), json.optLong("version", latestReadingInfo.getCloudVersion() + 1),
                    latestReadingInfo.getDeviceId(), latestReadingInfo.getBookRevision(), latestReadingInfo.getKernelVersion(),
                    latestReadingInfo.getReadingProgress(), latestReadingInfo.getAnnotations());
        }
        return result;
    }

    /**
     * Uploads a book's reading progress (in hundredths of a percent) with the reading time
     * (seconds) and characters read since the last upload.
     */
    public WebQueryResult<Void> syncUpReadingProgress(String cloudId, String bookName, boolean isEvlerioBook, int progress,
                                                      int readSeconds, int readChars, TraceInfo trace, JSONObject progressJson) throws Exception {
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/sync/readstat/upload",
                "book_id", cloudId, "book_name", bookName, "store_book", isEvlerioBook ? "1" : "0",
                "progress", String.valueOf(progress), "read_time", String.valueOf(readSeconds),
                "read_chars", String.valueOf(readChars),
                "trace", trace == null || trace.isEmpty() ? "" : trace.toJson().toString(),
                "data", progressJson == null ? "" : progressJson.toString())));
        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        return result;
    }

    /**
     * The user's notes summary: every book with notes.
     */
    public WebQueryResult<DkAnnotationsInfo> getBookAnnotation() throws Exception {
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/sync/annotation/books")));
        WebQueryResult<DkAnnotationsInfo> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        if (result.mStatusCode != 0) {
            return result;
        }
        DkAnnotationsInfo info = new DkAnnotationsInfo();
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                DkAnnotationBookInfo book = new DkAnnotationBookInfo();
                book.mBookUuid = item.optString("book_id");
                book.mTitle = item.optString("title");
                book.mCoverUri = item.optString("cover");
                book.mAuthors = item.optString("authors");
                book.mAnnotationCount = item.optInt("annotation_count");
                book.mIdeaCount = item.optInt("idea_count");
                book.mLastModifyTime = item.optLong("update_time");
                info.mBookInfos.add(book);
                info.mTotalCount += book.mAnnotationCount;
            }
        }
        result.mValue = info;
        return result;
    }
}
