package com.evlerio.reader.domain.store;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.LoginAccountInfo;

import org.json.JSONObject;

/**
 * Client of the general endpoints: error reports on a book's text.
 */
public class DkCommonService extends DkWebService {

    public DkCommonService(WebSession session, Account account) {
        super(session, account);
    }

    public DkCommonService(WebSession session, LoginAccountInfo loginAccountInfo) {
        super(session, loginAccountInfo);
    }

    /**
     * Reports an error in a book's text at a position, with the app version and the reporter.
     */
    public WebQueryResult<Void> reportError(String appVersion, String bookUuid, String bookName, String bookRevision,
                                            String position, String chapterName, String selectedText, String errorContent,
                                            boolean isTraditional, String userName) throws Exception {
        JSONObject json = getJsonContent(execute(createPostRequest(true, DkServerUriConfig.get().getBaseUri() + "/store/v0/feedback/book_error",
                "app_version", appVersion, "book_id", bookUuid, "book_name", bookName, "revision", bookRevision,
                "position", position, "chapter", chapterName, "text", selectedText, "content", errorContent,
                "cht", isTraditional ? "1" : "0", "user", userName)));
        WebQueryResult<Void> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        return result;
    }
}
