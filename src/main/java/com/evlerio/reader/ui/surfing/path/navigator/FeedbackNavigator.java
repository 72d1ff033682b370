/*
 * Opens a FeedbackController for "personal/feedback" only after PrivacyManager.checkPrivacyAgreed
 * calls back onOk.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ui.personal.FeedbackController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class FeedbackNavigator implements PathNavigator {

    private final NavExecutor mNavExecutor;

    public FeedbackNavigator(NavExecutor navExecutor) {
        mNavExecutor = navExecutor;
    }

    @Override
    public void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable) {
        // The controller is created inside onOk, so nothing is built or pushed until that callback
        // arrives.
        PrivacyManager.get().checkPrivacyAgreed(new PrivacyManager.PrivacyHandler() {
                                                    @Override
                                                    public void onOk() {
                                                        FeedbackController controller = new FeedbackController(managedContext, false);
                                                        mNavExecutor.showPage(controller, smoothly, nextRunnable);
                                                    }

                                                    // onNo is empty, so no page is pushed and
                                                    // nextRunnable is not run on this branch. A caller
                                                    // waiting on nextRunnable gets no continuation here.
                                                    @Override
                                                    public void onNo() {

                                                    }
                                                }
                , "web_feedback");
    }

    @Override
    public String path() {
        return "personal/feedback";
    }
}
