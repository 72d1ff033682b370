package com.evlerio.reader.ui.personal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.webservice.MiPassportService;

/**
 * Changes the Mi account's avatar: lets the user pick a picture, then uploads it through the
 * passport service.
 */
public class MiAccountAvatarHelper {
    private static final int REQUEST_CODE_PICK_IMAGE = 0x2301;

    public interface MiAccountAvatarChangeListener {
        /**
         * A picture was picked; false stops before the upload.
         */
        boolean onLocalImageReady();

        void onAvatarUploaded();

        void onFailed(String reason);
    }

    private final Activity mActivity;
    private MiAccountAvatarChangeListener mListener;

    public MiAccountAvatarHelper(Activity activity) {
        mActivity = activity;
    }

    public void requestChangeAvatar(MiAccountAvatarChangeListener listener) {
        mListener = listener;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        } catch (Exception e) {
            listener.onFailed(e.getMessage() == null ? "" : e.getMessage());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PICK_IMAGE || mListener == null) {
            return;
        }
        final MiAccountAvatarChangeListener listener = mListener;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            listener.onFailed("");
            return;
        }
        final String path = pathOf(data.getData());
        if (path == null || !listener.onLocalImageReady()) {
            listener.onFailed("");
            return;
        }
        new WebSession() {
            private WebQueryResult<String> mResult;

            @Override
            protected void onSessionTry() throws Exception {
                mResult = new MiPassportService(this).changeAvatar(path);
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult != null && mResult.mStatusCode == MiPassportService.OK) {
                    listener.onAvatarUploaded();
                } else {
                    listener.onFailed(mResult == null ? "" : mResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                listener.onFailed("");
            }
        }.open();
    }

    private String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = mActivity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // an unreadable picture ends as a failure
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
