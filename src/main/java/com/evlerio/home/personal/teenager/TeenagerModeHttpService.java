/*
 * Sends the logged-in user's teenager-mode HTTP requests: query the current state, send a
 * verification ticket to a phone, check the ticket, and bind or unbind the phone. Each method
 * builds a flat name/value list ending with an MD5 digest of the device serial and the login
 * cookie's CSRF strings. It sends that list as a GET under the store base URI with user info
 * patched in, then parses the JSON reply. A nonzero "result" is copied into the status code and
 * returned without a value; an exception while reading "data" becomes status 1.
 */
package com.evlerio.home.personal.teenager;

import android.net.Uri;

import com.evlerio.core.sys.DigestUtils;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class TeenagerModeHttpService extends DkUserWebService {
    public TeenagerModeHttpService(WebSession session, LoginAccountInfo info) {
        super(session, info);
    }

    public WebQueryResult<TeenagerModeResult> queryTeenagerModelState() throws Exception {
        // Names and values alternate in this list, so every key added must be followed directly by
        // its value.
        ArrayList<String> params = new ArrayList<>();
        params.add("sn_code");
        params.add(getSNCode());

        final String[] csrfCode = mLoginCookie.genCsrfCode();
        for (int i = 0; i < csrfCode.length; i++) {
            params.add(csrfCode[i]);
        }

        final HttpRequest req = createGetRequest(
                true,
                getBaseUri() + "/store/v0/teenagers/query",
                params.toArray(new String[]{}));
        patchUserInfo(req);
        final HttpResponse res = execute(req);

        WebQueryResult<TeenagerModeResult> result = new WebQueryResult<TeenagerModeResult>();
        {
            JSONObject content = getJsonContent(res, "UTF-8");
            // getInt throws when "result" is absent, so a malformed reply escapes as an exception
            // rather than as a status code.
            result.mStatusCode = content.getInt("result");
            if (result.mStatusCode != 0) {
                return result;
            }

            try {
                TeenagerModeResult obj = new TeenagerModeResult();
                obj.parseJSONObject(content.optJSONObject("data"));
                result.mValue = obj;
            } catch (Exception e) {
                // Status 1 marks a reply that claimed success but whose data could not be read.
                result.mStatusCode = 1;
                return result;
            }
        }
        return result;
    }

    /**
     * Asks the server to send a ticket for the given action to phone. On success the reply's auth
     * token is parsed into a TeenagerTicketRespond.
     */
    public WebQueryResult<TeenagerTicketRespond> requestTicket(String phone, RequestTicketAction action) throws Exception {
        ArrayList<String> params = new ArrayList<>();
        params.add("action");
        // The enum's own toString supplies the action name sent to the server.
        params.add(action.toString());
        params.add("phone");
        params.add(phone);
        params.add("sn_code");
        params.add(getSNCode());

        final String[] csrfCode = mLoginCookie.genCsrfCode();
        for (int i = 0; i < csrfCode.length; i++) {
            params.add(csrfCode[i]);
        }

        final HttpRequest req = createGetRequest(
                true,
                getBaseUri() + "/store/v0/authweight/send",
                params.toArray(new String[]{}));
        patchUserInfo(req);
        final HttpResponse res = execute(req);

        WebQueryResult<TeenagerTicketRespond> result = new WebQueryResult<>();

        JSONObject content = getJsonContent(res, "UTF-8");
        result.mStatusCode = content.getInt("result");
        if (result.mStatusCode != 0) {
            // Unlike the state query, this keeps the server's msg so the caller can show why
            // sending failed.
            result.mStatusMessage = content.optString("msg");
            return result;
        }

        try {
            TeenagerTicketRespond obj = new TeenagerTicketRespond();
            obj.parseJSONObject(content.optJSONObject("data"));
            result.mValue = obj;
        } catch (Exception e) {
            result.mStatusCode = 1;
            return result;
        }

        return result;
    }

    /**
     * Checks the entered code against the auth token. The value is the data object's "check" flag,
     * which is false when that key is missing.
     */
    public WebQueryResult<Boolean> checkTicket(String authToken, String ticket) throws Exception {
        ArrayList<String> params = new ArrayList<>();
        params.add("authToken");
        // Only the auth token is URI-encoded; the code and device digest are added as given.
        params.add(Uri.encode(authToken));
        params.add("code");
        params.add(ticket);
        params.add("sn_code");
        params.add(getSNCode());

        final String[] csrfCode = mLoginCookie.genCsrfCode();
        for (int i = 0; i < csrfCode.length; i++) {
            params.add(csrfCode[i]);
        }

        final HttpRequest req = createGetRequest(
                true,
                getBaseUri() + "/store/v0/authweight/check",
                params.toArray(new String[]{}));
        patchUserInfo(req);
        final HttpResponse res = execute(req);

        WebQueryResult<Boolean> result = new WebQueryResult<>();

        JSONObject content = getJsonContent(res, "UTF-8");
        result.mStatusCode = content.getInt("result");
        if (result.mStatusCode != 0) {
            return result;
        }

        // A missing data object makes optJSONObject return null, and the NullPointerException that
        // follows is caught as status 1.
        Boolean value = false;
        try {
            value = content.optJSONObject("data").optBoolean("check");
        } catch (Exception e) {
            result.mStatusCode = 1;
            return result;
        }

        result.mValue = value;
        return result;
    }

    /**
     * Binds the phone when bind is true and unbinds it otherwise. The value is true only when the
     * reply's data holds a user_info object.
     */
    public WebQueryResult<Boolean> verifyTicket(String authToken, String mobile, boolean bind) throws Exception {
        ArrayList<String> params = new ArrayList<>();
        params.add("authToken");
        params.add(Uri.encode(authToken));
        // The phone is sent only when binding. Unbinding sends just the token, device digest and
        // CSRF strings.
        if (bind) {
            params.add("phone");
            params.add(mobile);
        }
        params.add("sn_code");
        params.add(getSNCode());

        final String[] csrfCode = mLoginCookie.genCsrfCode();
        for (int i = 0; i < csrfCode.length; i++) {
            params.add(csrfCode[i]);
        }

        String bindUrl;
        if (bind) {
            bindUrl = "/store/v0/teenagers/mobile/bind";
        } else {
            bindUrl = "/store/v0/teenagers/mobile/unbind";
        }

        final HttpRequest req = createGetRequest(
                true,
                getBaseUri() + bindUrl,
                params.toArray(new String[]{}));
        patchUserInfo(req);
        final HttpResponse res = execute(req);

        WebQueryResult<Boolean> result = new WebQueryResult<>();

        JSONObject content = getJsonContent(res, "UTF-8");
        result.mStatusCode = content.getInt("result");
        if (result.mStatusCode != 0) {
            // Any nonzero result carries a generic server-error message instead of the server's
            // own text.
            result.mStatusMessage = DkHomeApp.get().getString(R.string.home_general__shared__server_error);
            return result;
        }

        // 设置结果
        boolean value = false;
        // A null data object throws on optJSONObject and is reported as status 1.
        try {
            JSONObject data = content.optJSONObject("data");
            if (data.optJSONObject("user_info") != null) {
                value = true;
            } else {
                value = false;
            }
        } catch (Exception e) {
            result.mStatusCode = 1;
            return result;
        }

        result.mValue = value;
        return result;
    }

    /**
     * MD5 digest of the device serial, sent as sn_code on every request here.
     */
    private String getSNCode() {
        return DigestUtils.sum(BaseEnv.get().getSn(), "md5");
    }

    /**
     * toString spells the wire values out explicitly, so renaming a constant would not change what
     * is sent.
     */
    public enum RequestTicketAction {
        bindMobile,
        unbindMobile;

        @Override
        public String toString() {
            String val;
            if (this == bindMobile) {
                val = "bindMobile";
            } else {
                val = "unbindMobile";
            }
            return val;
        }
    }
}
