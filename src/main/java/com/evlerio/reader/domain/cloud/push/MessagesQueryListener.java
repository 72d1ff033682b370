package com.evlerio.reader.domain.cloud.push;

/**
 * Result of a page query of the received messages.
 */
public interface MessagesQueryListener {
    void onQueryOk(DkSystemMessage[] systemMessageList, boolean hasMore);

    void onQueryFailed(DkSystemMessage[] systemMessageList, String errorMsg);
}
