/*
 * Base activity that applies the user's chosen locale and UI scale by overriding the configuration
 * when its context is attached. It also routes views and layout inflation through AutoLogManager's
 * appender whenever that manager exists. attachBaseContext copies the current configuration and
 * lets onOverrideConfiguration change it. The copy is applied only when something changed and the
 * device is not one that adjusts DPI.
 */
package com.evlerio.reader;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.common.EInkUtils;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogLayoutInflater;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;

import java.util.Locale;

public class DkActivity extends ManagedActivity {

    @Override
    public void setContentView(View view) {
        // When no AutoLogManager exists, views are set without the appender.
        if (AutoLogManager.get() != null) {
            AutoLogManager.get().getAppender().appendToView(view);
        }

        super.setContentView(view);
    }

    @Override
    protected final void attachBaseContext(final Context context) {
        // Works on a copy so the context's own configuration object is not mutated.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // onOverrideConfiguration runs first, but on DPI-adjusting devices its changes are
        // dropped, including a locale change.
        if (onOverrideConfiguration(configuration) && !EInkUtils.isAdjustDpiDevices()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                super.attachBaseContext(context);
                // applyOverrideConfiguration has to follow super.attachBaseContext and come before
                // resources are first used. Older versions instead get a wrapper whose resources
                // are built from the changed configuration.
                applyOverrideConfiguration(configuration);
            } else {
                final Resources overriddenResources = new Resources(context.getResources().getAssets(),
                        context.getResources().getDisplayMetrics(), configuration);
                super.attachBaseContext(new ContextWrapper(context) {
                    @Override
                    public Resources getResources() {
                        return overriddenResources;
                    }
                });
            }
        } else {
            super.attachBaseContext(context);
        }

    }

    /**
     * Changes the given configuration in place and returns true only if it changed something.
     * Example: a scale rate of 2 turns densityDpi 320 into 640. With no chosen locale, the current
     * locale is kept, so only the scale counts.
     */
    protected boolean onOverrideConfiguration(Configuration globalConfig) {
        boolean isNew = false;
        Locale requiredLocale = DkApp.get().getUserChosenLocale();
        if (null == requiredLocale) {
            requiredLocale = globalConfig.locale;
        }

        if (DkApp.get().uiScaleRate() != 1) {
            isNew = true;
            globalConfig.densityDpi *= DkApp.get().uiScaleRate();
        }

        if (!globalConfig.locale.equals(requiredLocale)) {
            isNew = true;
            globalConfig.locale = requiredLocale;
        }
        return isNew;
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name) && AutoLogManager.get() != null) {
            // Each call returns a new inflater cloned into this activity, so the activity's theme
            // applies, and wrapped so inflated views pass through the log appender.
            LayoutInflater themeInflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
            return new AutoLogLayoutInflater(themeInflater, this, AutoLogManager.get().getAppender());
        }

        return super.getSystemService(name);
    }
}
