/*
 * Shows the store comment list for the book id passed in the "bookId" extra. It finishes at once
 * when the extra is missing or empty. The controller's back action finishes the activity, and
 * density is always rescaled with DpiUtils at attach time.
 */
package com.evlerio.home;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.home.store.StoreCommentListController;
import com.evlerio.home.utils.DpiUtils;

public class DkHomeCommentActivity extends ManagedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String bookId = getIntent().getStringExtra("bookId");
        // Without a book id no controller is set, so the activity closes without showing content.
        if (TextUtils.isEmpty(bookId)) {
            finish();
        } else {
            StoreCommentListController commentListController = new StoreCommentListController(this, bookId);
            commentListController.setBackRunnable(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            setContentController(commentListController);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        // Unlike DkHomeActivity, this scaling has no device check and applies on every device.
        configuration.densityDpi = (int) (configuration.densityDpi * DpiUtils.calculateDpi(newBase, configuration));
        applyOverrideConfiguration(configuration);
    }

}
