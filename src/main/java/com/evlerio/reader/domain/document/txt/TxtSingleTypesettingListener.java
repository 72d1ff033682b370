/*
 * Callbacks a single-page typesetting request fires when its page is typeset, or when the request
 * is discarded.
 */
package com.evlerio.reader.domain.document.txt;

interface TxtSingleTypesettingListener {
    void onTypesettingDone(TxtSingleTypesettingResult result);

    /**
     * 排版请求被废弃时回调。
     * 被废弃的排版内容就不再寻求排版了。
     */
    void onTypesettingDiscarded(TxtSingleTypesettingResult result);
}
