/*
 * Document posts open, open-failed, closed, paginating, page-count and find-completed events to
 * these methods through MainThread.
 */
package com.evlerio.reader.domain.document;

public interface DocumentListener {
    public void onDocOpened(Document doc);

    public void onDocOpenFailed(Document doc);

    public void onDocClosed(Document doc);

    public void onPaginating(Document doc);

    public void onPageCountChanged(Document doc);

    public void onFindTextCompleted(Document doc, FindTextResult findResult);

    public void onDocContentChanged(Document doc);
}
