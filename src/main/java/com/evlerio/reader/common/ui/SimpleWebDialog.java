/*
 * Shows a titled web page in a cancelable dialog, with JavaScript and DOM storage enabled. Link
 * navigation inside the page is blocked. Links whose address contains .pdf are handed to the
 * system DownloadManager instead, after a check that the target file resolves inside the public
 * Downloads folder. The file is saved under the last path segment of the decoded URL. Dismissing
 * the dialog destroys the WebView.
 */
package com.evlerio.reader.common.ui;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.readerbase.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SimpleWebDialog extends CancelableDialogBox {
    private final WebView mContent;
    private LinearLayout mLayout;

    public SimpleWebDialog(Context context,String title, String url) {
        super(context);
        setContentView(R.layout.general__simple_web_view);
        mLayout = new LinearLayout(context);
        findViewById(R.id.general__simple_web_view__back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        ((TextView) findViewById(R.id.general__simple_web_view__title)).setText(title);
        mContent = (WebView) findViewById(R.id.general__simple_web_view__content);
        WebSettings webSetting = mContent.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        // The initial loadUrl does not pass through shouldOverrideUrlLoading, so only navigations
        // the page triggers later are filtered by the client below.
        mContent.loadUrl(url);
        mContent.setWebViewClient(new WebViewClient() {
            // pdf 链接交给系统下载，其余跳转一律拦截
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // The match is case-insensitive and anywhere in the URL, so a query value
                // containing .pdf also starts a download.
                if (url.toLowerCase().contains(".pdf")){
                    try {
                        String filePath = URLDecoder.decode(request.getUrl().toString(), "utf-8");
                        // Decoding first means %2F also counts as a separator; for example,
                        // .../docs/Guide%20v2.pdf gives the file name "Guide v2.pdf".
                        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File targetFile = new File(downloadDir, fileName);
                        // If the name is ".." or empty (URL ending in "/"), the canonical target
                        // is the parent or the folder itself, so the check fails and the link is
                        // blocked with no download.
                        if (!isInsideDirectory(downloadDir, targetFile)) {
                            return true;
                        }
                        // The download uses the original encoded URL, not the decoded path.
                        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(request.getUrl().toString()));

                        DkToast.makeText(getContext(),"正在下载:" + fileName, Toast.LENGTH_LONG).show();
                        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        downloadRequest.setTitle(fileName);
                        downloadRequest.setDescription("正在下载");
                        downloadRequest.setDestinationUri(Uri.fromFile(targetFile));
                        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        downloadManager.enqueue(downloadRequest);

                        DkToast.makeText(getContext(), "请前往书架查看", Toast.LENGTH_LONG).show();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Returning true keeps the WebView from navigating to the PDF itself.
                    return true;
                } else {
                    return true;
                }
            }
        });
    }

    /**
     * Appending the separator stops a sibling such as Downloads2 from passing as inside Downloads,
     * and it also rejects the folder itself; any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();

        mLayout.removeView(mContent);
        // After destroy the WebView is unusable, so this dialog should not be shown again once
        // dismissed.
        mContent.destroy();
    }
}
