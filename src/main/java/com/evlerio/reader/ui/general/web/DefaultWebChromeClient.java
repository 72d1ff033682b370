/*
 * Forwards web page events to a WebClientCallback. Console errors are written to the debugger log,
 * and usable page titles are passed to setPageTitle on the main thread. Script alert and confirm
 * dialogs go to showDialog together with their JsResult. The callback given to the constructor is
 * the only state, and every handler except console logging uses it.
 */
package com.evlerio.reader.ui.general.web;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.net.UriUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.WebpageChromeClient;
import com.evlerio.core.ui.WebpageView;

public class DefaultWebChromeClient extends WebpageChromeClient
{
    private final WebClientCallback mWebViewProvider;

    public DefaultWebChromeClient(WebClientCallback provider)
    {
        mWebViewProvider = provider;
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage)
    {
        switch(consoleMessage.messageLevel())
        {
        case ERROR:
        // Both error and debug messages are logged at error level under the webview tag. Other
        // levels fall through and reach only the superclass.
        case DEBUG: Debugger.get().printLine(LogLevel.ERROR, "webview", "%s(src: %s, line: %d)",
                consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
            break;
        default:
            break;
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onReceivedTitle(WebpageView view, final String title)
    {
        super.onReceivedTitle(view, title);
        // An unparseable current URL skips the title update entirely.
        Uri url = UriUtils.safeParseUri(view.getCurrentUrl());
        if(url == null)
            return;

        // 目的: 当网页标题为空，或者标题中包含域名，去抛弃掉
        if(!TextUtils.isEmpty(title) && (TextUtils.isEmpty(url.getHost()) || !title.contains(url.getHost())))
        {
            // If the host is h, a title containing h is dropped. A non-empty title is always kept
            // when the URL has no host.
            MainThread.run(new Runnable()
            {
                @Override
                public void run()
                {
                    mWebViewProvider.setPageTitle(title);
                }
            });
        }
    }


    @Override
    public boolean onJsAlert(WebpageView view, String url, String message, final android.webkit.JsResult result)
    {
        // Returning true claims the dialog, so the JsResult handed to showDialog must settle the
        // script's alert. The false argument marks it as a plain alert.
        mWebViewProvider.showDialog(message, false, result);
        return true;
    }

    @Override
    public boolean onJsConfirm(WebpageView view, String url, String message, final android.webkit.JsResult result)
    {
        // The true argument asks showDialog for a confirm-style dialog that resolves the same
        // JsResult.
        mWebViewProvider.showDialog(message, true, result);
        return true;
    }

}
