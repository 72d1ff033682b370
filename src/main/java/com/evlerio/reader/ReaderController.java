package com.evlerio.reader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.common.ui.LoadingDialogFeature;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.runtime.DkRouterInterface;
import com.evlerio.core.sys.runtime.EinkRouterImpl;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.reader.common.ui.SystemUiConditioner;
import com.evlerio.reader.common.ui.SystemUiMode;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreItem;
import com.evlerio.reader.ui.ModalPagesController;
import com.evlerio.reader.ui.SceneController;
import com.evlerio.reader.ui.Theme;
import com.evlerio.reader.ui.TopFrameFeature;
import com.evlerio.reader.ui.audio.AbkController;
import com.evlerio.reader.ui.audio.AbkFloatDialog;
import com.evlerio.reader.ui.bookshelf.MenuDownController;
import com.evlerio.reader.ui.bookshelf.MenuPopupController;
import com.evlerio.reader.ui.bookshelf.SignInStatusController;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.reading.ReadingController;
import com.evlerio.reader.ui.reading.ReadingFeature;
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.readercore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader's main controller: it shows a scene (the screens around reading) or a book being
 * read over it, with pages and popups stacked on top of both, and offers all of that to its
 * screens as {@link ReaderFeature}.
 */
public class ReaderController extends Controller implements ReaderFeature, TopFrameFeature {
    private static final String NIGHT_MODE_KEY = "night_mode";

    private final ModalPagesController mPagesController;
    private final FrameLayout mBodyView;
    private final DkTipManager mTipManager;
    private final ReaderTheme mTheme;
    private final CopyOnWriteArrayList<SystemUiConditioner> mSystemUiConditioners = new CopyOnWriteArrayList<>();

    protected Controller mSceneController = null;
    protected ReadingController mReadingController = null;
    protected DkRouterInterface mRouterInterface = null;
    private boolean mQuitOnBack = false;

    protected ReaderController(ManagedContextBase context) {
        super(context);
        mTheme = new ReaderTheme();
        mPagesController = new ModalPagesController(getContext());
        mBodyView = new FrameLayout(getContext());
        mPagesController.setHomeView(mBodyView);
        setContentView(mPagesController.getContentView());
        addSubController(mPagesController);
        activate(mPagesController);
        mTipManager = new DkTipManager(getContext(), mBodyView);
        getContext().registerGlobalFeature(this);
        getContext().registerGlobalFeature(mTipManager);
    }

    /**
     * Opens the book file the uri names (a file or content uri).
     */
    protected ReaderController(ManagedContextBase context, final Uri uri) {
        this(context);
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                final String path = uri == null ? null : EInkReaderActivity.findRealFilePath(getContext(), uri);
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    prompt(getString(R.string.general__shared__unkown_book_format));
                    return;
                }
                final Book book = Bookshelf.get().addTemporaryLocalBook(new File(path));
                if (book != null) {
                    setQuitOnBack(true);
                    openBook(book, null, null);
                }
            }
        });
    }

    protected ReaderController(ManagedActivity activity, final Book book) {
        this(activity);
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                openBook(book, null, null);
            }
        });
    }

    /**
     * Opens the shelf's book with the uuid, at the position (or where the reader left it when
     * the position is 0).
     */
    protected ReaderController(ManagedActivity activity, final String bookUuid, final long requestAnchor) {
        this(activity);
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                final Book book = TextUtils.isEmpty(bookUuid) ? null : Bookshelf.get().findBookByUuid(bookUuid);
                if (book == null) {
                    if (!TextUtils.isEmpty(bookUuid)) {
                        openStoreBook(bookUuid, requestAnchor);
                        return;
                    }
                    prompt(getString(R.string.general__shared__unkown_book_format));
                    return;
                }
                openShelfBook(book, requestAnchor);
            }
        });
    }

    private void openShelfBook(Book book, long requestAnchor) {
        setQuitOnBack(true);
        final ReadingController reading = getBookOpener().open(getContext(), book, requestAnchor > 0 ? requestAnchor : -1, null);
        showReading(reading, null);
    }

    /**
     * A store book not on the shelf opens as a temporary book made from its store details, as
     * EInkReaderActivity opens one (an id of 32 or more characters is a book, else a serial).
     */
    private void openStoreBook(final String bookUuid, final long requestAnchor) {
        final DkStore.FetchBookDetailHandler handler = new DkStore.FetchBookDetailHandler() {
            @Override
            public void onFetchBookDetailOk(DkStoreItem item) {
                final Book book;
                if (item instanceof DkStoreBookDetail) {
                    book = Bookshelf.get().addBaseTemporaryBook((DkStoreBookDetail) item);
                    book.setBookRevision(((DkStoreBookDetail) item).getRevision());
                } else {
                    book = Bookshelf.get().addTemporarySerial((DkStoreFictionDetail) item);
                }
                openShelfBook(book, requestAnchor);
            }

            @Override
            public void onFetchBookDetailError(String error) {
                prompt(getString(R.string.general__shared__unkown_book_format));
            }
        };
        if (bookUuid.length() >= 32) {
            DkStore.get().fetchBookDetail(bookUuid, false, handler);
        } else {
            DkStore.get().fetchFictionDetail(bookUuid, true, handler);
        }
    }

    protected ReaderController(ManagedActivity activity, SceneController sceneController) {
        this(activity);
        setSceneController(sceneController);
    }

    // ---- scene and reading

    private void setSceneController(Controller controller) {
        if (mSceneController != null) {
            mBodyView.removeView(mSceneController.getContentView());
            removeSubController(mSceneController);
        }
        mSceneController = controller;
        if (controller != null) {
            addToBody(controller.getContentView(), 0);
            addSubController(controller);
            if (mReadingController == null) {
                activate(controller);
            }
        }
    }

    private void addToBody(View view, int index) {
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mBodyView.addView(view, Math.min(index, mBodyView.getChildCount()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Book getReadingBook() {
        final ReadingFeature feature = getReadingFeature();
        return feature == null ? null : feature.getReadingBook();
    }

    @Override
    public ReadingFeature getReadingFeature() {
        if (mReadingController == null) {
            return null;
        }
        if (mReadingController instanceof ReadingFeature) {
            return (ReadingFeature) mReadingController;
        }
        return mReadingController.getContext().queryLocalFeature(ReadingFeature.class);
    }

    /**
     * The reading screen's feature (auto page turning and the like); null when no book is read.
     */
    public ReadingFeature getReaderController() {
        return getReadingFeature();
    }

    /**
     * Whether leaving the book also leaves this screen.
     */
    public void setQuitOnBack(boolean quitOnBack) {
        mQuitOnBack = quitOnBack;
    }

    protected BookOpener getBookOpener() {
        return new BookOpener();
    }

    protected boolean needBookOpenAnimation() {
        return true;
    }

    /**
     * Shows the shelf when the book is left and there is nothing under it.
     */
    protected void startActivityForLaunchShelf() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(activity, DkApp.get().getMainActivityClass()));
        } catch (ActivityNotFoundException e) {
            // no shelf screen
        }
    }

    public LoadingDialogFeature createLoadingDialog() {
        return new LoadingDialog(getContext());
    }

    protected ManagedActivity getDkActivity() {
        final Activity activity = getActivity();
        return activity instanceof ManagedActivity ? (ManagedActivity) activity : null;
    }

    @Override
    public void setScreenTimeout(int ms) {
        final ManagedActivity activity = getDkActivity();
        if (activity != null) {
            activity.setScreenTimeout(ms);
        }
    }

    /**
     * Opens the book for reading over the scene, in place of a book being read.
     */
    protected void switchToReading(final Book book, final Anchor anchor, final Runnable onOpened) {
        final ReadingController reading = getBookOpener().open(getContext(), book, anchor, null);
        showReading(reading, onOpened);
    }

    private void showReading(final ReadingController reading, final Runnable onOpened) {
        if (reading == null) {
            return;
        }
        if (mReadingController != null) {
            closeReading();
        }
        mReadingController = reading;
        ReaderEnv.get().increaseBookOpenTimes();
        addToBody(reading.getContentView(), mBodyView.getChildCount());
        addSubController(reading);
        if (mSceneController != null) {
            deactivate(mSceneController);
            if (mSceneController.getContentView() != null) {
                mSceneController.getContentView().setVisibility(View.INVISIBLE);
            }
        }
        activate(reading);
        if (needBookOpenAnimation() && reading.getContentView() != null) {
            UiUtils.fadeViewIn(reading.getContentView(), null);
        }
        if (onOpened != null) {
            reading.runAfterActive(onOpened);
        }
    }

    private void closeReading() {
        final ReadingController reading = mReadingController;
        mReadingController = null;
        if (reading == null) {
            return;
        }
        deactivate(reading);
        mBodyView.removeView(reading.getContentView());
        removeSubController(reading);
    }

    /**
     * Shows the scene over the book being read, which stays open behind it.
     */
    protected void switchToHome(Runnable onDone) {
        mPagesController.clearPages();
        if (mSceneController != null) {
            if (mReadingController != null) {
                deactivate(mReadingController);
            }
            if (mSceneController.getContentView() != null) {
                mSceneController.getContentView().setVisibility(View.VISIBLE);
                mSceneController.getContentView().bringToFront();
            }
            activate(mSceneController);
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Closes the book being read and shows the scene again (or the shelf when there is none).
     */
    public void quitReadingController(Runnable onDone) {
        mPagesController.clearPages();
        closeReading();
        if (mSceneController != null) {
            if (mSceneController.getContentView() != null) {
                mSceneController.getContentView().setVisibility(View.VISIBLE);
            }
            activate(mSceneController);
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    @Override
    protected boolean onRequestDetach(Controller controller) {
        if (controller != null && controller == mReadingController) {
            final boolean leave = mQuitOnBack || mSceneController == null;
            quitReadingController(null);
            if (leave) {
                if (mSceneController == null && !mQuitOnBack) {
                    startActivityForLaunchShelf();
                }
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
            return true;
        }
        if (controller != null && controller == mSceneController && mReadingController != null) {
            // The scene shown over a book goes away: back to the book.
            deactivate(mSceneController);
            mSceneController.getContentView().setVisibility(View.INVISIBLE);
            activate(mReadingController);
            return true;
        }
        return super.onRequestDetach(controller);
    }

    @Override
    protected boolean onBack() {
        if (mPagesController.getPageCount() > 0 || mPagesController.getPopupCount() > 0) {
            return mPagesController.requestBack();
        }
        return super.onBack();
    }

    @Override
    protected void onDetachFromStub() {
        getContext().unregisterGlobalFeature(this);
        getContext().unregisterGlobalFeature(mTipManager);
        super.onDetachFromStub();
    }

    // ---- ReaderFeature: books

    @Override
    public void openBook(Book book) {
        openBook(book, null, null);
    }

    @Override
    public void openBook(Book book, Anchor startAnchor, Runnable onOpened) {
        if (book == null) {
            return;
        }
        switchToReading(book, startAnchor, onOpened);
    }

    @Override
    public void openBook(String bookUuid, Anchor startAnchor) {
        final Book book = TextUtils.isEmpty(bookUuid) ? null : Bookshelf.get().findBookByUuid(bookUuid);
        if (book == null) {
            prompt(getString(R.string.general__shared__unkown_book_format));
            return;
        }
        openBook(book, startAnchor, null);
    }

    /**
     * Starts the books' downloads: a store book or a serial continues or starts its download, a
     * book with its file partly loaded resumes it.
     */
    @Override
    public void downloadBooks(Runnable onStarted, Book... books) {
        if (books == null) {
            return;
        }
        for (Book book : books) {
            if (book == null) {
                continue;
            }
            if (book.isLinear() || book.isDownloading() || book.isDownloadFailed()) {
                book.resumeDownload(new Optional<>(false));
            }
        }
        if (onStarted != null) {
            onStarted.run();
        }
    }

    /**
     * Shares the books' titles (and authors) through the system's share sheet.
     */
    @Override
    public void shareBooks(Controller from, Book... books) {
        if (books == null || books.length == 0) {
            return;
        }
        final StringBuilder text = new StringBuilder();
        for (Book book : books) {
            if (book == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(book.getItemName());
            if (!TextUtils.isEmpty(book.getAuthor())) {
                text.append(" - ").append(book.getAuthor());
            }
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        final Activity activity = getActivity();
        if (activity != null) {
            try {
                activity.startActivity(Intent.createChooser(intent, null));
            } catch (ActivityNotFoundException e) {
                prompt(text.toString());
            }
        }
    }

    @Override
    public void showAudioDialog() {
        final AbkFloatDialog dialog = AbkController.createAbkDialog(getContext());
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
        lp.setMargins(0, 0, UiUtils.dip2px(getContext(), 16), UiUtils.dip2px(getContext(), 72));
        mBodyView.addView(dialog, lp);
        dialog.show();
    }

    @Override
    public void showSignInPanel(ParamRunnable<Controller> onShown) {
        final SignInStatusController controller = new SignInStatusController(getContext());
        pushPageSmoothly(controller, null);
        if (onShown != null) {
            onShown.run(controller);
        }
    }

    // ---- ReaderFeature: pages and popups

    @Override
    public boolean pushPage(Controller controller) {
        return mPagesController.pushPage(controller);
    }

    @Override
    public boolean pushPageSmoothly(Controller controller, Runnable done) {
        return mPagesController.pushPageSmoothly(controller, done);
    }

    @Override
    public boolean pushHalfPage(Controller controller) {
        return mPagesController.pushHalfPage(controller);
    }

    @Override
    public boolean pushHalfPageSmoothly(Controller controller, Runnable done) {
        return mPagesController.pushHalfPageSmoothly(controller, done);
    }

    @Override
    public boolean pushFloatingPage(Controller controller) {
        return mPagesController.pushFloatingPage(controller);
    }

    @Override
    public boolean showPopup(Controller controller) {
        return mPagesController.showPopup(controller);
    }

    @Override
    public boolean showPopup(Controller controller, int gravity, int dim) {
        return mPagesController.showPopup(controller, gravity, dim);
    }

    @Override
    public boolean showPopupSmoothly(Controller controller, Runnable done) {
        return mPagesController.showPopupSmoothly(controller, done);
    }

    @Override
    public boolean pushPopupPage(Controller controller) {
        return mPagesController.pushPopupPage(controller);
    }

    @Override
    public boolean pushPopupPageSmoothly(Controller controller, Runnable done) {
        return mPagesController.pushPopupPageSmoothly(controller, done);
    }

    @Override
    public void showMenuFromBottom(final MenuPopupController controller) {
        if (!showPopup(controller)) {
            return;
        }
        slideMenuIn(controller, controller.getMainView(), controller.getDarkBgView(), true, new Runnable() {
            @Override
            public void run() {
                controller.setAttached(true);
            }
        });
    }

    @Override
    public void showMenuFromTop(final MenuDownController controller) {
        if (!showPopup(controller)) {
            return;
        }
        slideMenuIn(controller, controller.getMainView(), controller.getDarkBgView(), false, new Runnable() {
            @Override
            public void run() {
                controller.setAttached(true);
            }
        });
    }

    /**
     * Slides the menu's content in from the bottom (or top) edge while its dark background fades
     * in; the menu takes touches once the animation ends.
     */
    private void slideMenuIn(Controller controller, final View content, final View darkBg,
                             final boolean fromBottom, final Runnable onEnd) {
        controller.runAfterActive(new Runnable() {
            @Override
            public void run() {
                final long duration = UiUtils.getScaledDuration(1);
                if (darkBg != null) {
                    AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                    fade.setDuration(duration);
                    darkBg.startAnimation(fade);
                }
                if (content == null) {
                    onEnd.run();
                    return;
                }
                TranslateAnimation slide = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, fromBottom ? 1f : -1f, Animation.RELATIVE_TO_SELF, 0f);
                slide.setDuration(duration);
                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        onEnd.run();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                content.startAnimation(slide);
            }
        });
    }

    @Override
    public int getPageCount() {
        return mPagesController.getPageCount();
    }

    @Override
    public void goHome(Runnable onFinish) {
        if (mReadingController != null) {
            quitReadingController(onFinish);
        } else {
            mPagesController.clearPages();
            mPagesController.dismissAllPopups();
            if (onFinish != null) {
                onFinish.run();
            }
        }
    }

    // ---- navigation

    public boolean navigate(String uri, Object param, boolean animated, Runnable done) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        if (mSceneController instanceof SceneController
                && ((SceneController) mSceneController).navigate(uri, param, animated, done)) {
            return true;
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            final StorePageController page = new StorePageController(getContext());
            page.loadUrl(uri);
            return animated ? pushPageSmoothly(page, done) : runAfter(pushPage(page), done);
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(activity.getPackageName());
        try {
            activity.startActivity(intent);
            return runAfter(true, done);
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static boolean runAfter(boolean result, Runnable done) {
        if (result && done != null) {
            done.run();
        }
        return result;
    }

    public boolean navigateSmoothly(String uri) {
        return navigate(uri, null, true, null);
    }

    public boolean navigateSmoothly(String uri, Runnable done) {
        return navigate(uri, null, true, done);
    }

    @Override
    public DkRouterInterface queryRouterInterface() {
        if (mRouterInterface == null) {
            mRouterInterface = new EinkRouterImpl(getContext());
        }
        return mRouterInterface;
    }

    // ---- prompts, night mode, look

    @Override
    public void prompt(String text) {
        DkToast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void prompt(String text, int durationMillis) {
        DkToast.makeText(getContext(), text, durationMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean inNightMode() {
        return ReaderEnv.get().getPrefBoolean(BaseEnv.PrivatePref.GLOBAL, NIGHT_MODE_KEY, false);
    }

    @Override
    public void switchNightMode(boolean nightMode, boolean animated) {
        if (nightMode == inNightMode()) {
            return;
        }
        ReaderEnv.get().setPrefBoolean(BaseEnv.PrivatePref.GLOBAL, NIGHT_MODE_KEY, nightMode);
        ReaderEnv.get().commitPrefs();
        final Activity activity = getActivity();
        if (activity != null) {
            activity.recreate();
        }
    }

    @Override
    public Theme getTheme() {
        return mTheme;
    }

    @Override
    public Drawable getHeaderBackground() {
        return new ColorDrawable(Color.WHITE);
    }

    public void addSystemUiConditioner(SystemUiConditioner conditioner) {
        if (conditioner != null && !mSystemUiConditioners.contains(conditioner)) {
            mSystemUiConditioners.add(conditioner);
            updateSystemUi();
        }
    }

    public void removeSystemUiConditioner(SystemUiConditioner conditioner) {
        if (mSystemUiConditioners.remove(conditioner)) {
            updateSystemUi();
        }
    }

    @Override
    public void updateSystemUi(boolean immersive) {
        updateSystemUi();
        if (immersive && getContentView() != null) {
            // Asked again once the views that just changed have been laid out.
            getContentView().post(new Runnable() {
                @Override
                public void run() {
                    updateSystemUi();
                }
            });
        }
    }

    @Override
    public float[] getEyesSavingModeDensity() {
        final ReadingFeature reading = getReadingFeature();
        if (reading != null && reading.inEyesSavingMode()) {
            // A warm filter: less blue and a little less green.
            return new float[]{1.0f, 0.93f, 0.78f};
        }
        return new float[]{1.0f, 1.0f, 1.0f};
    }

    /**
     * Asks the screens (the latest first) how the system bars should look and applies it.
     */
    public void updateSystemUi() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Optional<Boolean> darkStyle = new Optional<>();
        final Optional<SystemUiMode> mode = new Optional<>();
        final ArrayList<SystemUiConditioner> list = new ArrayList<>(mSystemUiConditioners);
        for (int i = list.size() - 1; i >= 0; --i) {
            if (!darkStyle.hasValue()) {
                list.get(i).chooseStatusBarStyle(darkStyle);
            }
            if (!mode.hasValue()) {
                list.get(i).chooseNavigationBarMode(mode);
            }
        }
        final Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        int flags = window.getDecorView().getSystemUiVisibility();
        if (darkStyle.hasValue()) {
            flags = darkStyle.getValue() ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (mode.hasValue()) {
            flags = mode.getValue() == SystemUiMode.GONE
                    ? flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : flags & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * The spacing of the reader's pages.
     */
    private class ReaderTheme implements Theme {
        @Override
        public int getHeaderPaddingTop() {
            return 0;
        }

        @Override
        public int getPageHeaderHeight() {
            return UiUtils.dip2px(getContext(), 56);
        }

        @Override
        public int getPageHeaderPaddingTop() {
            return 0;
        }

        @Override
        public int getPagePaddingLeft() {
            return UiUtils.dip2px(getContext(), 16);
        }

        @Override
        public int getPagePaddingRight() {
            return UiUtils.dip2px(getContext(), 16);
        }

        @Override
        public int getPagePaddingBottom() {
            return 0;
        }
    }
}
