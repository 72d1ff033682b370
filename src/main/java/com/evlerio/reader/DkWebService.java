/*
 * Store web client that attaches no cookies or user info to its requests and runs keyword
 * searches, picking one of four search URLs from the teenager-mode and full-text flags, then
 * returning the parsed JSON reply.
 */
package com.evlerio.reader;

import android.net.Uri;

import com.evlerio.home.utils.ServerConfig;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.EvleRioWebService;

import org.json.JSONObject;

public class DkWebService extends EvleRioWebService {
	public DkWebService(WebSession session) {
		super(session);
	}

	@Override
	protected String getCookies() throws Exception {
		return "";
	}

	@Override
	protected void patchUserInfo(HttpRequest request) throws Exception {
		// 不处理UserInfo
	}
	
	@Override
	public JSONObject getJsonContent(String uri) throws Exception {
		return super.getJsonContent(uri);
	}
	
	public JSONObject searchStoreBooks(
            String keywords, boolean isFullText, int start, boolean isTeenagerMode) throws Exception {
        // Only the ordinary non-full-text search uses the configured base URI. The other three use
        // the analysis host. The teenager non-full-text URL puts start in the form parameter and
        // fixes size at 20, while the others send the source list and start.
        HttpRequest request = createGetRequest(true,
                isTeenagerMode ?
                        (isFullText ? String.format("txt-analysis.reader-service.example/finder/txt/analysis/teenager/search?s=%s&source=%s&start=%s", Uri.encode(keywords), Uri.encode("1,2,3,6,7"), start)
                                : String.format("txt-analysis.reader-service.example/finder/txt/analysis/teenager/search?s=%s&form=%s&size=20", Uri.encode(keywords), start))
						:(isFullText ? String.format("txt-analysis.reader-service.example/finder/txt/analysis/search?s=%s&source=%s&start=%s", Uri.encode(keywords), Uri.encode("1,2,3,6,7"), start)
                        : String.format("%s/hs/v4/search?s=%s&source=%s&start=%s", ServerConfig.getBaseUri(), Uri.encode(keywords), Uri.encode("1,2,3,6,7"), start)));
        // The response is parsed by getJsonContent, which here simply defers to the superclass.
        return getJsonContent(execute(request));
    }
}
