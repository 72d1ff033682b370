package com.evlerio.reader.ui.general.web;

import android.webkit.JsResult;

/**
 * What a web page's clients ask of the page that shows it: its title and the page's dialogs.
 */
public interface WebClientCallback {
    void setPageTitle(String title);

    /**
     * Shows a page's alert (confirm false) or confirm (true) dialog and answers the result.
     */
    void showDialog(String message, boolean confirm, JsResult result);
}
