/*
 * Receives a fetched response body as text, or a failure, from JSDataFetcher.
 */
package com.evlerio.reader.domain.ad;

public interface JSAdFetchResult {
    void onSuccess(String data);

    void onError();
}
