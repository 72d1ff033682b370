package com.evlerio.reader.ui.general;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlerio.core.ui.FullScreenDialogBox;
import com.evlerio.core.ui.WebpageChromeClient;
import com.evlerio.core.ui.WebpageClient;
import com.evlerio.core.ui.WebpageView;
import com.evlerio.reader.ui.general.web.StoreWebView;

/**
 * A web page in a window over the screen, with a header to close it. The blocker decides which
 * addresses stay unopened and whether links may start other apps.
 */
public class WebWindow extends FullScreenDialogBox {
    private final WebWindowUrlBlocker mBlocker;
    private final StoreWebView mWebView;
    private final PageHeaderView mHeaderView;

    public WebWindow(Context context, WebWindowUrlBlocker blocker) {
        super(context);
        mBlocker = blocker;
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        mHeaderView = new PageHeaderView(context);
        mHeaderView.setOnBackListener(new HeaderView.OnBackListener() {
            @Override
            public boolean onBack() {
                dismiss();
                return true;
            }
        });
        root.addView(mHeaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mWebView = new StoreWebView(context);
        root.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mWebView.setWebpageClient(new WebpageClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebpageView view, String url) {
                if (mBlocker != null && mBlocker.shouldBlock(url)) {
                    return true;
                }
                final Uri uri = Uri.parse(url);
                final String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    return false;
                }
                if (mBlocker == null || !mBlocker.blockOpenThirdPartyApp()) {
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e) {
                        // no app takes it
                    }
                }
                return true;
            }
        });
        mWebView.setWebpageChromeClient(new WebpageChromeClient() {
            @Override
            public void onReceivedTitle(WebpageView view, String title) {
                mHeaderView.setLeftTitle(title == null ? "" : title);
            }
        });
        setContentView(root);
    }

    public void load(String url) {
        if (mBlocker != null && mBlocker.shouldBlock(url)) {
            return;
        }
        mWebView.loadUrl(url);
    }

    @Override
    protected boolean onBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onBack();
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        mWebView.destroy();
    }
}
