package com.evlerio.reader.domain.store;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;

import org.json.JSONObject;

/**
 * Client of the book review endpoints of the reader side: a book's review count and publishing a
 * review (the same endpoints the home screen's review list uses).
 */
public class DkCommentService extends DkWebService {

    public DkCommentService(WebSession session, Account account) {
        super(session, account);
    }

    private String getBaseUri() {
        return DkServerUriConfig.get().getBaseUri();
    }

    /**
     * How many reviews a book has.
     */
    public WebQueryResult<Integer> getBookCommentCount(String bookId) throws Exception {
        JSONObject json = getJsonContent(execute(createGetRequest(true, getBaseUri() + "/store/v0/comment/book/" + bookId,
                "book_id", bookId, "start", "0", "count", "0")));
        WebQueryResult<Integer> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        if (result.mStatusCode == 0) {
            result.mValue = json.optInt("total");
        }
        return result;
    }

    /**
     * Publishes a review (rating 1 to 5); on success the review as published.
     */
    public WebQueryResult<DkCommentInfo> addBookComment(String bookId, int rating, String title, String message) throws Exception {
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/comment/book/create",
                "book_id", bookId, "rate", String.valueOf(rating), "title", title, "content", message)));
        WebQueryResult<DkCommentInfo> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        if (result.mStatusCode == 0) {
            DkCommentInfo comment = new DkCommentInfo();
            comment.mCommentId = json.optString("id");
            comment.mTitle = title;
            comment.mContent = message;
            comment.mScore = rating;
            if (mLoginAccountInfo != null) {
                comment.mUser.mUserId = mLoginAccountInfo.mAccountLoginName;
            }
            comment.setPublishTimeInSeconds(System.currentTimeMillis() / 1000L);
            result.mValue = comment;
        }
        return result;
    }
}
