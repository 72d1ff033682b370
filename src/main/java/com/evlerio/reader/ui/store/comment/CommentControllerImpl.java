/*
 * Opens store comment pages inside a new StorePageController. showComment chooses a feed comment
 * URL or a book comment URL from the type code and returns the controller without showing it.
 * showBookComments first runs a web session that asks the personal center service for a new id for
 * the book uuid. Only when that session succeeds does it load the all-comments page for that id
 * and push it as a half page; on failure nothing is shown.
 */
package com.evlerio.reader.ui.store.comment;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.DkPersonalCenterService;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.ui.general.web.StorePageController;

public class CommentControllerImpl {

    public Controller showComment(ManagedContextBase contextBase, int type, String id) {
        final StorePageController controller = new StorePageController(contextBase);
        // Types 1 and 3 load the feed comment URL; every other value, including 0 or negative
        // codes, falls through to the book comment URL.
        if ((type == 1) || (type == 3)) {
            controller.loadUrl(DkServerUriConfig.get().getFeedCommentUrl(id));
        } else {
            controller.loadUrl(DkServerUriConfig.get().getBookCommentUrl(id));
        }
        // The page is only loaded here; the caller decides how to present the returned controller.
        return controller;
    }

    public void showBookComments(final ManagedContextBase contextBase, final String bookUuid) {
        WebSession session = new WebSession(DkSessionConfig.VALUE) {

            // Starts as an empty result so the field is non-null before onSessionTry replaces it
            // with the service reply.
            WebQueryResult<String> mWebResult = new WebQueryResult<String>();

            @Override
            protected void onSessionTry() throws Exception {
                mWebResult = new DkPersonalCenterService(this, null).getNewId(bookUuid);
            }

            @Override
            protected void onSessionSucceeded() {
                // Runs only after onSessionTry returned without throwing, so mWebResult holds the
                // fetched id.
                final StorePageController pageController = new StorePageController(contextBase);
                pageController.loadUrl(DkServerUriConfig.get().getAllBookCommentUrl(mWebResult.mValue));
                final ReaderFeature readerFeature = contextBase.queryFeature(ReaderFeature.class);
                readerFeature.pushHalfPageSmoothly(pageController, null);
            }

            @Override
            protected void onSessionFailed() {
            }
        };
        // open starts the session; the callbacks above run later, so this method returns before
        // any page exists.
        session.open();
    }
}
