package com.evlerio.reader.ui.account;

import android.content.Context;

import com.evlerio.reader.ui.general.CenterDialogBox;

import java.util.List;

/**
 * Lets the user pick where to share to; the choice (a platform's name, or null for cancel) goes
 * to the callback and closes the dialog.
 */
public class ShareChoiceDialog extends CenterDialogBox {

    public static class SharePlatform {
        public final String mName;
        public final int mIconId;
        public final String mTitle;

        public SharePlatform(String name, int iconId, String title) {
            mName = name;
            mIconId = iconId;
            mTitle = title;
        }
    }

    public interface ShareChoiceCallback {
        void onChoiced(String key);
    }

    public ShareChoiceDialog(Context context, List<SharePlatform> platforms, final ShareChoiceCallback callback) {
        super(context);
        ShareChoiceView view = new ShareChoiceView(context, new ShareChoiceCallback() {
            @Override
            public void onChoiced(String key) {
                dismiss();
                if (callback != null) {
                    callback.onChoiced(key);
                }
            }
        });
        view.setSharePlatforms(platforms);
        setContentView(view);
    }
}
