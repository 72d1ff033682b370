/*
 * Builds GET requests to the net-disk REST endpoints and turns their JSON replies into BaiduFile
 * results. Both queries take their URL and user-agent from createHttpRequert and run through the
 * inherited execute. Each reads errno as the status; any non-zero value returns at once with a
 * fixed failure message and no value.
 */
package com.evlerio.home.domain.netdisc;

import com.evlerio.home.domain.store.HomeServerUriConfig;
import android.text.TextUtils;

import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebService;
import com.evlerio.reader.common.webservices.WebSession;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public class BaiduHttpService extends WebService {
    static String USER_AGENT = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 " +
            "Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/72.0.3626.121 Mobile Safari/537.36";
    static String HTTP_BASC_URI = "https://pan.baidu.com/rest/2.0/xpan/file";
    static String HTTP_BASC_MUTI_URL = "https://pan.baidu.com/rest/2.0/xpan/multimedia";

    public BaiduHttpService(WebSession session) {
        super(session);
    }

    public WebQueryResult<BaiduFile> queryFileList(String path, String token) throws Exception {
        HttpRequest request = null;
        // An empty path leaves out the dir parameter. A non-empty path is URL-encoded, so "/my
        // books" is sent as %2Fmy+books.
        if (!TextUtils.isEmpty(path)) {
            request = createHttpRequert("list", false, token, "dir", URLEncoder.encode(path, "UTF-8"));
        } else {
            request = createHttpRequert("list", false, token);
        }
        JSONObject json = getJsonContent(execute(request), "UTF-8");

        WebQueryResult<BaiduFile> result = new WebQueryResult<BaiduFile>();
        result.mStatusCode = json.getInt("errno");
        if (result.mStatusCode != 0) {
            result.mStatusMessage = "请求数据失败";
            return result;
        }
        BaiduFile baiduFile = new BaiduFile();
        // The result wraps a new container whose mFiles holds only the entries BaiduFile accepts.
        baiduFile.parseFilsInfos(json);
        result.mValue = baiduFile;
        return result;
    }

    public WebQueryResult<HashMap<String, BaiduFile>> queryFileDownloadLink(HashMap<String, BaiduFile> map, String token) throws Exception {
        LinkedList<String> fileIds = new LinkedList<>();
        // Server ids are rebuilt by removing the prefix from each entry's mFsId; entries without
        // an id are left out.
        for (String id : map.keySet()) {
            BaiduFile f = map.get(id);
            if (f != null && !TextUtils.isEmpty(f.mFsId)) {
                fileIds.add(f.mFsId.replace(BaiduFile.sBaiduNetBookIdPre, ""));
            }
        }
        // LinkedList.toString gives the ids as a bracketed list, such as [123, 456], which is
        // appended as the fsids value without encoding.
        HttpRequest request = createHttpRequert("filemetas", true, token, "fsids",
                fileIds.toString(), "dlink", "1");
        JSONObject json = getJsonContent(execute(request), "UTF-8");

        WebQueryResult<HashMap<String, BaiduFile>> result = new WebQueryResult<>();
        result.mStatusCode = json.getInt("errno");
        if (result.mStatusCode != 0) {
            result.mStatusMessage = "请求数据失败";
            return result;
        }

        BaiduFile baiduFile = new BaiduFile();
        baiduFile.parseFilsInfos(json);
        // Links are matched by the prefixed id that the constructor rebuilds. They therefore land
        // only in map entries keyed by that prefixed id, and only for files that pass BaiduFile's
        // filter. The token is appended to each link, and the caller's own map is returned.
        for (BaiduFile file : baiduFile.mFiles) {
            BaiduFile fileDe = map.get(file.mFsId);
            if (fileDe != null) {
                fileDe.mDlink = file.mDlink + "&access_token=" + token;
            }
        }
        result.mValue = map;
        return result;
    }


    /**
     * datas holds alternating keys and values, appended in order: ("dir", "x") adds &dir=x.
     */
    private HttpRequest createHttpRequert(String method, boolean isMultiDown, String token, String... datas) {
        String baseUrl = isMultiDown ? HTTP_BASC_MUTI_URL : HTTP_BASC_URI;
        // Off the online server the net-disc calls go to the configured server (server_config_url).
        if (!HomeServerUriConfig.get().isOnlineServer()) {
            // Only the part from /rest/ onward is kept, so with a web root W the list endpoint
            // becomes W/rest/2.0/xpan/file.
            baseUrl = HomeServerUriConfig.get().getWebRootUrl() + baseUrl.substring(baseUrl.indexOf("/rest/"));
        }
        String path = String.format(baseUrl +
                "?method=%s&access_token=%s", method, token);
        try {
            for (int i = 0; i < datas.length; i += 2) {
                path += "&";
                path += datas[i] + "=" + datas[i + 1];
            }
        } catch (Exception ex) {
        }

        HttpRequest request = new HttpRequest.Builder()
                .url(path)
                .method("GET")
                .build();
        request.setHeader("User-agent", USER_AGENT);
        return request;
    }
}
