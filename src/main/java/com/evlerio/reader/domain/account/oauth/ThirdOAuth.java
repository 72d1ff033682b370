package com.evlerio.reader.domain.account.oauth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evlerio.reader.domain.account.oauth.weixin.ThirdWeiXin;
import com.evlerio.readercore.R;

/**
 * A third-party service the user can bind and share to. Binding needs the service's OAuth page and
 * app keys, which this program does not hold, so oauth() ends in onOauthFailed; a service already
 * bound keeps working through the token in TokenStore.
 */
public abstract class ThirdOAuth {

    public interface OAuthCallback {
        void onOauthSuccess();

        void onOauthFailed(String error);

        /**
         * Authorized, but the user name of the bound account could not be read.
         */
        void onGetUserNameFailed();
    }

    public interface QueryAccountListener {
        void onQueryAccountOk(String... account);

        void onQueryAccountError();
    }

    public interface UpdateHandler {
        void onUpdateOk();

        void onUpdateError();

        void onUpdateCancel();
    }

    protected final Activity mActivity;
    protected final String mName;
    private volatile boolean mShareFinish = false;
    private volatile boolean mShareCancelled = false;
    private boolean mActive = false;

    protected ThirdOAuth(Activity activity, String name) {
        mActivity = activity;
        mName = name;
    }

    public static ThirdOAuth produceThird(Activity activity, String name) {
        if (TextUtils.equals(name, "weibo") || TextUtils.equals(name, "sina")) {
            return new ThirdSina(activity);
        }
        if (TextUtils.equals(name, "evernote") || TextUtils.equals(name, "yinxiang")) {
            return new ThirdYinxiang(activity, name);
        }
        return new ThirdWeiXin(activity, name);
    }

    public String getName() {
        return mName;
    }

    public void onActive() {
        mActive = true;
    }

    public void onDeactive() {
        mActive = false;
    }

    public boolean isActive() {
        return mActive;
    }

    public void oauth(OAuthCallback callback) {
        if (callback != null) {
            callback.onOauthFailed(mActivity == null ? "" : mActivity.getString(R.string.account__oauth__error));
        }
    }

    /**
     * Posts the text (and picture) to the bound service.
     */
    public void update(String text, Bitmap bitmap, String bitmapUrl, UpdateHandler handler) {
        mShareFinish = false;
        mShareCancelled = false;
        if (!TokenStore.getInstance().isBindAccessToken(mActivity, mName)) {
            mShareFinish = true;
            if (handler != null) {
                handler.onUpdateError();
            }
            return;
        }
        post(text, bitmap, bitmapUrl, handler);
    }

    /**
     * Sends a post through the bound token; the services' APIs are not reachable from here, so it
     * ends in an error.
     */
    protected void post(String text, Bitmap bitmap, String bitmapUrl, UpdateHandler handler) {
        mShareFinish = true;
        if (handler == null) {
            return;
        }
        if (mShareCancelled) {
            handler.onUpdateCancel();
        } else {
            handler.onUpdateError();
        }
    }

    public boolean isShareFinish() {
        return mShareFinish;
    }

    public void updateShareCancel() {
        mShareCancelled = true;
    }
}
