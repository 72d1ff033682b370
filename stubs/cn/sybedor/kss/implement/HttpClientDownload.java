// Stand-in for the KSS cloud-storage SDK's downloader: reads the file from the first address of
// the download answer that answers, reporting progress.
package cn.sybedor.kss.implement;

import cn.sybedor.kss.KssDef;
import cn.sybedor.kss.appmaster.RequestDownloadParse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.InputStream;

public class HttpClientDownload {
    private final HttpClient mClient;
    private final HttpClientProxyHelper mProxyHelper;
    private RequestDownloadParse mInfo;
    private KssDef.OnUpDownload mListener;
    private volatile boolean mTerminated = false;

    public HttpClientDownload(HttpClient client, HttpClientProxyHelper proxyHelper) {
        mClient = client;
        mProxyHelper = proxyHelper;
    }

    public void init(RequestDownloadParse info, KssDef.OnUpDownload listener, KssDef.NetState netState) {
        mInfo = info;
        mListener = listener;
    }

    public KssDef.KssAPIResult download(KPDownloadTransControl target) {
        if (mInfo == null) {
            return KssDef.KssAPIResult.Error;
        }
        for (String url : mInfo.getUrls()) {
            if (mTerminated) {
                return KssDef.KssAPIResult.Cancel;
            }
            try {
                HttpResponse response = mClient.execute(new HttpGet(url));
                if (response.getStatusLine().getStatusCode() != 200) {
                    continue;
                }
                HttpEntity entity = response.getEntity();
                long total = entity.getContentLength() > 0 ? entity.getContentLength() : mInfo.getFileSize();
                InputStream in = entity.getContent();
                try {
                    byte[] buffer = new byte[8192];
                    long received = 0;
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        if (mTerminated) {
                            return KssDef.KssAPIResult.Cancel;
                        }
                        target.write(buffer, 0, n);
                        received += n;
                        if (mListener != null) {
                            mListener.onDataReceived(received, total);
                        }
                    }
                } finally {
                    in.close();
                }
                return KssDef.KssAPIResult.OK;
            } catch (Exception e) {
                // the next address is tried
            }
        }
        return KssDef.KssAPIResult.Error;
    }

    public void terminal() {
        mTerminated = true;
    }
}
