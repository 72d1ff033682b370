package com.evlerio.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Sends an incoming intent that opens a book file (a file or content URI) straight to the main
 * screen, which opens the book.
 */
public class DkRouter {
    private final Activity mActivity;

    private DkRouter(Activity activity) {
        mActivity = activity;
    }

    public static DkRouter from(Activity activity) {
        return new DkRouter(activity);
    }

    /**
     * True when the intent was taken (and forwarded); false leaves it to the caller.
     */
    public boolean route(Intent intent) {
        if (intent == null || !TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            return false;
        }
        final Uri uri = intent.getData();
        if (uri == null || !("file".equals(uri.getScheme()) || "content".equals(uri.getScheme()))) {
            return false;
        }
        final Intent forward = new Intent(Intent.ACTION_VIEW, uri, mActivity, DkApp.get().getMainActivityClass());
        forward.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(forward);
        mActivity.finish();
        return true;
    }
}
