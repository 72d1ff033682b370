/*
 * Reports chapter fetches as the "QA_FETCH_CHAPTER" event: every start with its load type, and
 * link or content results only when their error code is outside a tolerated set. Each event
 * carries a one-entry map whose key names the step and whose value is the number as decimal text.
 */
package com.evlerio.reader.monitor;

import com.evlerio.reader.domain.bookshelf.PullFileResult;
import com.evlerio.reader.statistic.UmengManager;

import java.util.HashMap;

public class FetchChapterMonitor {
    private static final String EVENT_KEY = "QA_FETCH_CHAPTER";
    private final UmengManager mUmengManager;

    public FetchChapterMonitor(UmengManager umengManager) {
        mUmengManager = umengManager;
    }

    public void onFetchStart(int lodeType) {
        HashMap<String, String> eventMap = new HashMap<>();
        // The int becomes its decimal text, e.g. 2 becomes "2".
        eventMap.put("fetch", lodeType + "");
        mUmengManager.onEvent(EVENT_KEY, eventMap);
    }

    public void onFetchLinkResult(PullFileResult pullFileResult) {
        // Codes 0, 1, 1002, 1004, 1005 and 1009 send nothing; code 1003 sends
        // {"fetch_link_failed":"1003"}.
        if (!isKindOfOk(pullFileResult.errorCode)) {
            HashMap<String, String> eventMap = new HashMap<>();
            eventMap.put("fetch_link_failed", pullFileResult.errorCode + "");
            mUmengManager.onEvent(EVENT_KEY, eventMap);
        }
    }

    public void onFetchContentResult(PullFileResult pullFileResult) {
        // Uses the same tolerated codes as the link result, under the key "fetch_content_failed".
        if (!isKindOfOk(pullFileResult.errorCode)) {
            HashMap<String, String> eventMap = new HashMap<>();
            eventMap.put("fetch_content_failed", pullFileResult.errorCode + "");
            mUmengManager.onEvent(EVENT_KEY, eventMap);
        }
    }

    // Result codes that are not reported as fetch failures.
    private boolean isKindOfOk(int errorCode) {
        return errorCode == 0 ||
                errorCode == 1 ||
                errorCode == 1009 ||
                errorCode == 1005 ||
                errorCode == 1004 ||
                errorCode == 1002;
    }
}
