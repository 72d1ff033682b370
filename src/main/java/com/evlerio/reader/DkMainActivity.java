package com.evlerio.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * The reader's main screen: the reader's main controller, which also takes the screen links
 * (data URIs such as evlerio-reader://store) the screen is started with.
 */
public class DkMainActivity extends DkSimpleActivity {
    private static int sAliveCount = 0;

    private DkReaderController mReaderController = null;

    /**
     * Whether a main screen exists now.
     */
    public static boolean isAlive() {
        return sAliveCount > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sAliveCount++;
    }

    @Override
    protected void doCreate(Intent intent) {
        final Uri uri = intent == null ? null : intent.getData();
        if (uri != null && ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme()))) {
            // A book file to read.
            mReaderController = DkReaderController.from(this, uri);
            setContentController(mReaderController);
        } else {
            mReaderController = DkReaderController.from(this);
            setContentController(mReaderController);
            navigate(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        final Uri uri = intent == null ? null : intent.getData();
        if (uri != null && ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme()))) {
            // A book file to read.
            mReaderController = DkReaderController.from(this, uri);
            setContentController(mReaderController);
        } else {
            navigate(intent);
        }
    }

    private void navigate(Intent intent) {
        final Uri uri = intent == null ? null : intent.getData();
        if (uri == null || mReaderController == null) {
            return;
        }
        final ReaderFeature feature = mReaderController.getContext().queryFeature(ReaderFeature.class);
        if (feature != null) {
            feature.navigate(uri.toString(), null, false, null);
        }
    }

    @Override
    protected void onDestroy() {
        sAliveCount--;
        super.onDestroy();
    }
}
