/*
 * Adapts the reader controller to e-ink devices and attaches purchase and e-ink features to the
 * shared context. Instances come only from the static from factories, each matching one base
 * constructor: URI, book, home scene, or book id with position. Every constructor registers both
 * features globally, and onDetachFromStub unregisters the same instances, so registration lasts
 * while the controller is attached. The remaining overrides replace the book opener, loading
 * dialog, router, screen timeout and home navigation with e-ink behavior.
 */
package com.evlerio.einkreader;

import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.common.ui.LoadingDialogFeature;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.runtime.DkRouterInterface;
import com.evlerio.core.sys.runtime.EinkRouterImpl;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.feature.EInkPurchaseFeature;
import com.evlerio.einkreader.feature.EinkFeatureImpl;
import com.evlerio.reader.BookOpener;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkReaderController;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.font.FontsManager;
import com.evlerio.reader.ui.SceneController;
import com.evlerio.reader.ui.reading.ReadingController;

public class EInkReaderController extends DkReaderController {

    /**
     * Field initializers run after the super constructor returns, so getContext and getActivity
     * are already set up when these features are built.
     */
    private EInkPurchaseFeature mPurchaseFeature = new EInkPurchaseFeature(getContext(), getActivity());
    private EinkFeatureImpl mEinkFeature = new EinkFeatureImpl(getContext());

    private EInkReaderController(ManagedActivity activity, Uri uri) {
        // Each constructor registers the same two feature objects; onDetachFromStub must remove
        // exactly these instances.
        super(activity, uri);
        getContext().registerGlobalFeature(mPurchaseFeature);
        getContext().registerGlobalFeature(mEinkFeature);
    }

    private EInkReaderController(ManagedActivity activity, Book book) {
        super(activity, book);
        getContext().registerGlobalFeature(mPurchaseFeature);
        getContext().registerGlobalFeature(mEinkFeature);
    }

    private EInkReaderController(ManagedActivity activity, SceneController home) {
        super(activity, home);
        getContext().registerGlobalFeature(mPurchaseFeature);
        getContext().registerGlobalFeature(mEinkFeature);
    }

    private EInkReaderController(ManagedActivity activity, String bid, long lastReadPosition) {
        super(activity, bid, lastReadPosition);
        getContext().registerGlobalFeature(mPurchaseFeature);
        getContext().registerGlobalFeature(mEinkFeature);
    }

    /**
     * The constructors are private, so these factories are the only way to build a controller.
     */
    public static EInkReaderController from(ManagedActivity activity, SceneController home) {
        return new EInkReaderController(activity, home);
    }

    public static EInkReaderController from(ManagedActivity activity, Book book) {
        return new EInkReaderController(activity, book);
    }

    public static EInkReaderController from(ManagedActivity activity, Uri uri) {
        return new EInkReaderController(activity, uri);
    }

    public static EInkReaderController from(ManagedActivity activity, String bid, long lastReadPosition) {
        return new EInkReaderController(activity, bid, lastReadPosition);
    }

    /**
     * Left empty, so no separate shelf activity is started from here.
     */
    @Override
    protected void startActivityForLaunchShelf() {
    }

    @Override
    protected BookOpener getBookOpener() {
        // A new EInkBookOpener is returned on every call; no opener state is kept between books.
        return new EInkBookOpener();
    }

    @Override
    public LoadingDialogFeature createLoadingDialog() {
        return new LoadingDialog(getContext());
    }

    @Override
    public void setScreenTimeout(int ms) {
        // Only an endless timeout is passed on; any other value resets to the default
        if (Integer.MAX_VALUE != ms) {
            // Example: 30000 becomes 0, while Integer.MAX_VALUE is passed through unchanged.
            ms = 0;
        }
        getDkActivity().setScreenTimeout(ms);
    }

    @Override
    protected void onActive(boolean ready) {
        super.onActive(ready);
        if (ready) {
            // Font preparation is delayed by UiUtils.getDuration(4) and runs on the main thread
            // only when the controller became active in the ready state.
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    FontsManager.get().prepare();
                }
            }, UiUtils.getDuration(4));
        }
    }

    @Override
    public void goHome(final Runnable onFinish) {
        // Runs the caller's callback first, then finishes whichever activity is on top, if there
        // is one.
        final Runnable doFinishRunnable = new Runnable() {
            @Override
            public void run() {
                if (onFinish != null) {
                    onFinish.run();
                }
                if (DkApp.get().getTopActivity() != null) {
                    DkApp.get().getTopActivity().finish();
                }
            }
        };
        // Reading is the current scene: quit it, force portrait, then run the callback and finish
        // the top activity.
        if (mSceneController instanceof ReadingController) {
            quitReadingController(new Runnable() {
                @Override
                public void run() {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    doFinishRunnable.run();
                }
            });
        } else if (mReadingController != null) {
            // A reading controller exists but is not the current scene: switch to home and run the
            // callback without finishing any activity.
            switchToHome(new Runnable() {
                @Override
                public void run() {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    if (onFinish != null) {
                        onFinish.run();
                    }
                }
            });
        } else {
            // With no reading controller the callback runs at once and the top activity is
            // finished.
            doFinishRunnable.run();
        }
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        // Undoes the registrations made in the constructors.
        getContext().unregisterGlobalFeature(mPurchaseFeature);
        getContext().unregisterGlobalFeature(mEinkFeature);
    }

    @Override
    public void openBook(Book item, Anchor startPosition, Runnable callback) {
        // A null book is ignored, and the callback is then never run.
        if (item == null) {
            return;
        }
        switchToReading(item, startPosition, callback);
    }

    @Override
    public DkRouterInterface queryRouterInterface() {
        // Built lazily on first use and cached in mRouterInterface for later calls.
        if (mRouterInterface == null) {
            mRouterInterface = new EinkRouterImpl(getContext());
        }
        return mRouterInterface;
    }

    @Override
    protected boolean needBookOpenAnimation() {
        return false;
    }
}
