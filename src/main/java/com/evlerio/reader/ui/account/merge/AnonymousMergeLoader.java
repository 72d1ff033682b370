/*
 * Runs the two network steps of an anonymous-account merge, a status check and the merge itself,
 * each inside its own WebSession opened with the login session config. Each session makes its
 * remote call in onSessionTry and keeps the outcome in a field of the anonymous subclass. The
 * success or failure hook then turns that outcome into a MergeCallback call. The check never
 * reports error(): a null status, a status saying no merge is needed and a failed session all
 * become proceed(false).
 */
package com.evlerio.reader.ui.account.merge;

import androidx.annotation.NonNull;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.login.LoginSessionConfig;

public class AnonymousMergeLoader {

    /**
     * Runs the merge in a web session, reporting its result through proceed(res), so the
     * anonymous account gets cleared only once merged, and any session failure through error().
     */
    void mergeAccount(@NonNull final MergeCallback mergeCallback) {
        new WebSession(LoginSessionConfig.VALUE) {
            // Set in onSessionTry and read in onSessionSucceeded, so the merge result crosses from
            // the try step to the success hook.
            boolean res = false;

            @Override
            protected void onSessionTry() throws Exception {
                AnonymousMergerService service = new AnonymousMergerService(this);
                res = service.merge();
            }

            @Override
            protected void onSessionSucceeded() {
                mergeCallback.proceed(res);
            }

            @Override
            protected void onSessionFailed() {
                mergeCallback.error();
            }
        }.open();
    }

    /**
     * Decides whether a merge is needed. Only a non-null status whose merge() is true leads to
     * merge(silent), and every other outcome lets login continue without clearing the anonymous
     * account.
     */
    void checkAccountStatus(@NonNull final MergeCallback mergeCallback) {
        new WebSession(LoginSessionConfig.VALUE) {
            // Stays null if check() returns null, which the success hook treats like a no-merge
            // status.
            AnonymousMergerService.AnonymousStatus res = null;

            @Override
            protected void onSessionTry() throws Exception {
                AnonymousMergerService service = new AnonymousMergerService(this);
                res = service.check();
            }

            @Override
            protected void onSessionSucceeded() {
                if (res == null) {
                    mergeCallback.proceed(false);
                } else if (res.merge()) {
                    mergeCallback.merge(res.silent());
                } else {
                    mergeCallback.proceed(false);
                }
            }

            @Override
            protected void onSessionFailed() {
                mergeCallback.proceed(false);
            }
        }.open();
    }

    public interface MergeCallback {

        void proceed(boolean clearAnonymous);

        void merge(boolean silent);

        void error();
    }
}
