/*
 * Shows the store detail page for the book id taken from the launching intent, and closes at once
 * when that id is missing or empty. The screen density is rescaled before any resources load, and
 * window transitions are turned off on pause and on resume.
 */
package com.evlerio.home;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.home.store.StoreDetailController;
import com.evlerio.home.utils.DpiUtils;

public class DkHomeStoreDetailActivity extends ManagedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String bookId = getIntent().getStringExtra("bookId");
        // No controller is created when the extra is absent or empty.
        if (TextUtils.isEmpty(bookId)) {
            finish();
            return;
        }

        setContentController(
                new StoreDetailController(this, bookId) {
                    // Back from the detail page finishes this activity.
                    @Override
                    protected boolean onBack() {
                        DkHomeStoreDetailActivity.this.finish();
                        return true;
                    }
                }
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Works on a copy so the base context's configuration is left untouched; e.g. 320 dpi
        // times a factor of 1.25 gives 400, and the int cast drops any fraction.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.densityDpi = (int) (config.densityDpi * DpiUtils.calculateDpi(newBase, config));
        applyOverrideConfiguration(config);
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
    }
}
