/*
 * Entry activity that turns each incoming intent into one content controller for the e-ink reader.
 * Intents are handled only after the app reports ready, and are tried in a fixed order. A file or
 * content URI sent with ACTION_VIEW opens as a temporary local book. A URI whose path starts with
 * "book" opens a shelf or store book by id. Anything else is routed by the "path" string extra to
 * a scene, account, settings, passport, charge, purchase or cloud screen, and the routed login,
 * passport and purchase flows set the activity result and finish. If a reader is already showing,
 * routing waits for it to quit, and a repeat request for the same book only hides the menu.
 */
package com.evlerio.einkreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evlerio.common.AsyncTaskUtils;
import com.evlerio.common.EInkUtils;
import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.net.UriUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkSimpleActivity;
import com.evlerio.reader.ReaderController;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.ScenePagesController;
import com.evlerio.reader.common.ui.SceneStack;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookPackageType;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.MiCloudBookItemInfo;
import com.evlerio.reader.domain.bookshelf.MiCloudBooksManager;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreItem;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.personal.account.AccountController;
import com.evlerio.reader.ui.personal.account.PassportHybridResponse;
import com.evlerio.reader.ui.personal.account.PassportHybridWebController;
import com.evlerio.reader.ui.personal.book.collection.BookCollectionController;
import com.evlerio.reader.ui.personal.book.collection.BookCollectionHeader;
import com.evlerio.reader.ui.personal.charge.ChargeHomeScene;
import com.evlerio.reader.ui.personal.experience.ReadingExperienceScene;
import com.evlerio.reader.ui.personal.note.NoteHomeScene;
import com.evlerio.reader.ui.personal.note.NotesLoaderImpl;
import com.evlerio.reader.ui.personal.purchase.DkHomePurchaseController;
import com.evlerio.reader.ui.reading.ReadingPrefsControllerEink;
import com.evlerio.reader.ui.store.FictionPurchaseHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okio.BufferedSink;
import okio.ByteString;
import okio.Okio;
import okio.Source;

/**
 * Keeps no state of its own besides the intent. The current screen lives in the content controller
 * set through setContentController, and later steps read it back with getContentController to
 * decide whether a reader is open.
 */
public class EInkReaderActivity extends DkSimpleActivity {

    private static final String TAG = "EinkReadingActivity";
    /**
     * intent 添加 path 字段, 检测是哪个 scene 启动
     */
    private static final String PATH_NOTE = "eink/note";
    private static final String PATH_EXPERIENCE = "eink/experience";
    private static final String PATH_LOGIN = "eink/login";
    private static final String PATH_READING_SETTINGS = "eink/reading/settings";
    private static final String PATH_PASSPORT = "eink/passport";
    private static final String PATH_CHARGE = "eink/charge";
    private static final String PATH_PURCHASE = "eink/purchase";
    private static final String PATH_CLOUD = "eink/cloud";
    /**
     * intent 添加 path 字段, 检测是哪个 scene 启动
     */
    private static final String PATH_PURCHASED = "eink/purchased";

    /**
     * Sets the ReaderEnv privacy-agreement flag to false on every creation, right after the base
     * setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReaderEnv.get().setShouldShowPrivacyAgreement(false);
    }

    /**
     * The passed intent is not used here; scheduleIntent reads getIntent() later, once DkApp
     * reports the app ready.
     */
    @Override
    protected void doCreate(final Intent intent) {
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                scheduleIntent();
            }
        });
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                // The new intent is stored with setIntent inside the deferred runnable, before
                // scheduleIntent runs, because scheduleIntent and routeTo read getIntent();
                // without this a second launch would replay the first intent.
                setIntent(intent);
                scheduleIntent();
            }
        });
    }

    /**
     * Records the open book as last read, but only when a reader controller with a non-null book
     * is showing; other screens leave the shelf untouched.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (getContentController() instanceof ReaderController) {
            ReaderController controller = (ReaderController) getContentController();
            Book book = controller.getReadingBook();
            if (book != null) {
                Bookshelf.get().markLastReadBook(book);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    /**
     * Resolves the URI to a file path on a background AsyncTask, because findRealFilePath may
     * query providers and copy a whole stream; the result is applied in onPostExecute on the main
     * thread. A null path finishes the activity; otherwise the file becomes a temporary local book
     * shown in a new reading controller that replaces the current content.
     */
    @SuppressLint("StaticFieldLeak")
    private void openLocalBook(final Uri uri) {
        AsyncTaskUtils.exe(new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return findRealFilePath(DkApp.get(), uri);
            }

            @Override
            protected void onPostExecute(String path) {
                if (path == null) {
                    finish();
                    return;
                }
                Book book = Bookshelf.get().addTemporaryLocalBook(new File(path));
                ReaderController controller = createReadingController(EInkReaderActivity.this, book);
                setContentController(controller);
            }
        }, new Void[0]);
    }

    /**
     * Decides what to show for the current intent. Local file views win over book URIs, and book
     * URIs win over the "path" extra, so an intent carrying both a book URI and a path opens the
     * book and ignores the path.
     */
    private void scheduleIntent() {
        setScreenTimeout(0);

        final Intent intent = getIntent();
        // A null intent leaves the current content as it is.
        if (intent == null) {
            return;
        }
        
        Uri uri = intent.getData();
        boolean openLocal = uri != null
                && UriUtils.matchesScheme(uri.toString(), "file", "content")
                && TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW);
        if (openLocal) {
            openLocalBook(uri);
            return;
        }

        // openBook returns true as soon as it has taken the intent, even though the book is
        // prepared and shown later.
        if (openBook(intent)) {
            return;
        }

        // The routing step builds a fresh scene controller wrapped in an EInkReaderController and
        // asks routeTo for the start screen. It makes that screen the home, child and active
        // controller, in that order, before installing the wrapper as content. It is posted with
        // MainThread.runLater, so it runs after the current call returns. A null start controller,
        // from the purchased path or an unknown one, finishes the activity.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        EInkSceneController controller = new EInkSceneController(EInkReaderActivity.this);
                        EInkReaderController readerController = EInkReaderController.from(EInkReaderActivity.this, controller);
                        Controller startController = routeTo(getIntent());
                        if (startController != null) {
                            controller.setHomeController(startController);
                            controller.addSubController(startController);
                            controller.activate(startController);
                            setContentController(readerController);
                        } else {
                            finish();
                        }
                    }
                });
            }
        };

        if (getContentController() instanceof ReaderController) {
            // quit the current reading before routing somewhere else
            ReaderController controller = (ReaderController) getContentController();
            // A reader with no book has nothing to quit, so routing runs at once; with a book, the
            // runnable is handed to quitReadingController instead of running here.
            if (controller.getReadingBook() != null) {
                controller.quitReadingController(runnable);
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }


    /**
     * Maps a file or content URI to a readable local path, or null. File URIs return their path
     * directly. Content URIs first try an embedded "/storage" path, then the media provider's data
     * column when the authority is "media", and otherwise copy the stream into app storage. Any
     * other scheme returns null.
     */
    public static String findRealFilePath(final Context context, final Uri uri) {
        String filePath = null;
        if ("file".equals(uri.getScheme())) {
            filePath = uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            String uriPath = uri.getPath();
            // Example: content path "/external_files/storage/emulated/0/a.epub" yields
            // "/storage/emulated/0/a.epub". That path is used only if the file exists; otherwise
            // filePath is overwritten by the lookup below.
            if (uriPath != null && uriPath.contains("/storage")) {
                filePath = uriPath.substring(uriPath.indexOf("/storage"));
                if (new File(filePath).exists()) {
                    return filePath;
                }
            }
            if (TextUtils.equals(uri.getAuthority(), "media")) {
                filePath = getFilePath(context.getContentResolver(), uri);
            } else {
                filePath = copyAndGeneratePath(context.getContentResolver(), uri);
            }
        }
        return filePath;
    }

    /**
     * 从 具体 uri 的 get data 中获取文件 path, 有些 provider 可能没有 data, 做好空指针准备
     *
     * @param resolver uri 牵涉到的 ContentResolver, 用来获取 data
     * @param uri      获取 data 的源
     * @return 通过 data 获取的文件路径, 如果 data 为 null 则返回 null
     */
    private static String getFilePath(final ContentResolver resolver, final Uri uri) {
        ContentProviderClient client = null;
        try {
            // The client is acquired by the fixed authority "media", matching the caller's check.
            // It is released in the outer finally on every path, including the early returns.
            client = resolver.acquireUnstableContentProviderClient("media");
            if (null == client) {
                return null;
            }
            Cursor cursor = client.query(uri, new String[]{"_data"}, null, null, null);
            if (null == cursor) {
                return null;
            }
            try {
                // An empty cursor gives null, and a RemoteException from the query is swallowed
                // and also ends in null.
                if (0 == cursor.getCount()) {
                    return null;
                }

                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (RemoteException ignore) {
        } finally {
            if (null != client) {
                client.release();
            }
        }
        return null;
    }

    /**
     * Copies a content URI to filesDir/open/<md5 of the URI string>/<name> and returns the copy's
     * absolute path, or null on failure. The 32-character md5 hex of the full URI string keeps the
     * directory stable per URI, so opening the same URI again finds the earlier copy.
     */
    private static String copyAndGeneratePath(final ContentResolver resolver, final Uri uri) {
        BufferedSink out = null;
        Source source = null;
        try {
            String displayName = ByteString.of(uri.toString().getBytes()).md5().hex();
            File openDirFile = new File(DkApp.get().getFilesDir() + "/open", displayName);
            if (!openDirFile.exists()) {
                boolean mkdir = openDirFile.mkdirs();
                if (!mkdir) {
                    return null;
                }
            }
            // The provider's display name is cut to its last path component, so "books/../a.epub"
            // becomes "a.epub". Empty, "." and ".." names are dropped in favour of the generated
            // name.
            String fileDisplayName = getFileDisplayName(resolver, uri);
            if (fileDisplayName != null) {
                fileDisplayName = new File(fileDisplayName).getName();
                if (fileDisplayName.isEmpty() || ".".equals(fileDisplayName) || "..".equals(fileDisplayName)) {
                    fileDisplayName = null;
                }
            }
            // The fallback name is the URI hash plus the extension the platform MIME map gives for
            // the provider's type, for example "<hash>.epub" for application/epub+zip.
            if (fileDisplayName == null) {
                String type = resolver.getType(uri);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                fileDisplayName = displayName + "." + extension;
            }
            File file = new File(openDirFile, fileDisplayName);
            // The target's canonical parent must be exactly the hash directory; a name that
            // resolves anywhere else makes the method return null without writing.
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(openDirFile.getCanonicalFile())) {
                return null;
            }
            // A file left by an earlier open of the same URI is reused as it is, without comparing
            // it to the provider's current data.
            if (!file.exists()) {
                boolean newFile = file.createNewFile();
                // only copy when the file was freshly created; otherwise the existing path is returned
                if (newFile) {
                    try {
                        // A null stream or a failed copy deletes the half-made file, so the next
                        // attempt starts over instead of reusing a partial copy. The IOException
                        // is rethrown to the outer catch, which logs it and returns null.
                        InputStream inputStream = resolver.openInputStream(uri);
                        if (inputStream == null) {
                            file.delete();
                            return null;
                        }
                        // Okio's writeAll drains the whole source into the buffered file sink. The
                        // explicit close flushes before the path is returned, and the finally
                        // block closes both ends again on every exit.
                        out = Okio.buffer(Okio.sink(file));
                        source = Okio.source(inputStream);
                        out.writeAll(source);
                        out.close();
                    } catch (IOException e) {
                        file.delete();
                        throw e;
                    }
                }
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.i(TAG, "copyAndGeneratePath", e);
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (source != null) {
                    source.close();
                }
            } catch (IOException ignore) {
            }
        }
    }


    /**
     * Reads the provider's "_display_name" column, acquiring the client by the URI's own authority
     * rather than "media". As in getFilePath, a null client, null cursor, empty cursor or
     * RemoteException all give null. The cursor and client are closed and released in finally
     * blocks.
     */
    private static String getFileDisplayName(final ContentResolver resolver, final Uri uri) {
        ContentProviderClient client = null;
        try {
            client = resolver.acquireUnstableContentProviderClient(uri);
            if (null == client) {
                return null;
            }
            Cursor cursor = client.query(uri, new String[]{"_display_name"}, null, null, null);
            if (null == cursor) {
                return null;
            }
            try {
                if (0 == cursor.getCount()) {
                    return null;
                }

                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (RemoteException ignore) {
        } finally {
            if (null != client) {
                client.release();
            }
        }
        return null;
    }

    /**
     * Handles book URIs of the form /book/<id>[/index/<chapter>]; for example,
     * "/book/12345/index/7" gives id "12345" and chapter 7. A loading dialog shows while
     * prepareBook resolves the id. The callback then picks one outcome: fail and finish, reuse the
     * open reader, hand the file to an external app, or build a new reader.
     */
    private boolean openBook(Intent intent) {
        Uri uri = intent.getData();
        final List<String> segs = UriUtils.safeParsePath(uri);
        if (segs.size() < 2 || !segs.get(0).equals("book")) {
            return false;
        }

        final String bookUuid = segs.get(1);
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        prepareBook(bookUuid, new ParamRunnable<Book>() {
            @Override
            public void run(final Book book) {
                // A missing book, or an activity already finishing when the lookup returns, shows
                // the no-open-params toast and closes the activity.
                if (book == null || isFinishing()) {
                    loadingDialog.close();
                    DkToast.makeText(EInkReaderActivity.this,
                            R.string.reading__shared__no_open_params, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // If a reader is already showing, the same uuid only hides its menu; a different
                // book opens inside that same reader rather than in a new controller.
                if (getContentController() instanceof ReaderController) {
                    Book readingBook = ((ReaderController) getContentController()).getReadingBook();
                    if (readingBook != null && TextUtils.equals(readingBook.getBookUuid(), bookUuid)) {
                        getContentController().requestHideMenu();
                        loadingDialog.close();
                        return;
                    }

                    loadingDialog.close();
                    if (!book.isSerial()) {
                        ((ReaderController) getContentController()).openBook(book);
                    } else {
                        // For serial books the chapter comes from the optional "index" segment. A
                        // missing, empty or non-numeric value leaves chapter 0, so
                        // "/book/123/index/abc" opens at chapter 0.
                        long chapterIndex = 0;
                        if (segs.size() >= 4 && segs.get(2).equals("index")) {
                            String chapter = segs.get(3);
                            if (!TextUtils.isEmpty(chapter)) {
                                try {
                                    chapterIndex = Long.parseLong(chapter);
                                } catch (NumberFormatException ignore) {
                                }
                            }
                        }
                        FictionPurchaseHelper.openBook((ReaderController) getContentController(),
                                book, chapterIndex);
                    }
                    return;
                }
                // Books of package type OTHER are not rendered here. The file is shared through
                // the app's FileProvider authority with read permission, sent to a fixed external
                // package chosen by device, and started from the top activity. This activity
                // finishes whether or not the launch succeeded; a failure only adds a toast.
                if (book.getPackageType() == BookPackageType.OTHER) {
                    loadingDialog.close();

                    try {
                        Uri bookUri = FileProvider.getUriForFile(getBaseContext(),
                                "com.evlerio.reader.provider", book.getBookFile());
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.setData(bookUri);
                        it.setPackage(getOtherFormatReaderByProject());
                        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ManagedApp.get().getTopActivity().startActivity(it);
                    } catch (Exception exception) {
                        DkToast.makeText(EInkReaderActivity.this, R.string.need_open_by_wps, Toast.LENGTH_SHORT).show();
                        exception.printStackTrace();
                    }
                    finish();
                    return;
                }
                // This is the new-reader path. A chapter jump is scheduled only for fiction or
                // comic ids with an "index" segment. It waits until the app is ready and then
                // until the current page is idle, and it is skipped if the controller has no
                // reading feature at that point. Here a non-serial book or a non-numeric chapter
                // skips the jump, unlike the open-reader branch, which falls back to chapter 0.
                final ReaderController controller = createReadingController(EInkReaderActivity.this, book);
                loadingDialog.close();
                if (segs.size() >= 4 && segs.get(2).equals("index")
                        && (Book.checkFictionId(bookUuid) || Book.checkComicId(bookUuid))) {
                    DkApp.get().runWhenAppReady(new Runnable() {
                        @Override
                        public void run() {
                            if (controller.getReadingFeature() != null) {
                                controller.getReadingFeature().runOnCurrentPageIdle(new Runnable() {
                                    @Override
                                    public void run() {
                                        String chapter = segs.get(3);
                                        if (!TextUtils.isEmpty(chapter) && book.isSerial()) {
                                            long chapterIndex;
                                            try {
                                                chapterIndex = Long.parseLong(chapter);
                                            } catch (NumberFormatException e) {
                                                return;
                                            }
                                            FictionPurchaseHelper.openBook(controller, book, chapterIndex);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    loadingDialog.close();
                }
                // The controller is installed right away; any scheduled chapter jump runs later on
                // this installed controller.
                setContentController(controller);
            }
        });
        return true;
    }

    /**
     * Builds a reader for one book and nests an EInkSceneController inside it. The scene
     * controller is attached and activated only once the app is ready, while the reader itself is
     * returned at once. Quit-on-back is set to true on the reader.
     */
    private static ReaderController createReadingController(
            final ManagedActivity activity,
            final Book book) {
        final ReaderController controller = EInkReaderController.from(activity, book);
        final EInkSceneController sceneController = new EInkSceneController(activity);
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                controller.addSubController(sceneController);
                controller.activate(sceneController);
            }
        });
        controller.setQuitOnBack(true);
        return controller;
    }

    /**
     * Resolves an id to a Book and hands it, or null, to callBack in each branch. It looks on the
     * shelf by uuid first, then for the shelf entry matching the MiCloudBooksManager record for
     * the id. A local book in state CLOUD_ONLY is not used; the store is asked instead.
     */
    private void prepareBook(String bookId, final ParamRunnable<Book> callBack) {
        Book book = Bookshelf.get().findBookByUuid(bookId);
        if (book == null) {
            MiCloudBookItemInfo miCloudItem = MiCloudBooksManager.get().getBookInMiCloud(bookId);
            if (miCloudItem != null) {
                book = Bookshelf.get().findBookByMiCloudInfo(miCloudItem);
            }
        }
        if (book != null && book.getBookState() != BookState.CLOUD_ONLY) {
            // The Optional holder carries the found book into the posted runnable, so the callback
            // runs on a later main-thread turn even when the book is local, as it does on the
            // store path.
            final Optional<Book> result = new Optional<>();
            result.setValue(book);
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    callBack.run(result.getValue());
                }
            });
            return;
        }

        // Ids of 32 or more characters are fetched as store books and shorter ones as serial
        // fiction. A 36-character uuid becomes a temporary base book with the store revision,
        // while "12345" becomes a temporary serial. Fetch errors pass null to the callback.
        if (bookId.length() >= 32) {
            DkStore.get().fetchBookDetail(bookId, false, new DkStore.FetchBookDetailHandler() {
                @Override
                public void onFetchBookDetailOk(DkStoreItem item) {
                    DkStoreBookDetail detail = (DkStoreBookDetail) item;
                    Book result = Bookshelf.get().addBaseTemporaryBook(detail);
                    result.setBookRevision(detail.getRevision());
                    callBack.run(result);
                }

                @Override
                public void onFetchBookDetailError(String error) {
                    callBack.run(null);
                }
            });
        } else {
            DkStore.get().fetchFictionDetail(bookId, true, new DkStore.FetchBookDetailHandler() {

                @Override
                public void onFetchBookDetailOk(DkStoreItem item) {
                    DkStoreFictionDetail detail = (DkStoreFictionDetail) item;
                    Book result = Bookshelf.get().addTemporarySerial(detail);
                    callBack.run(result);
                }

                @Override
                public void onFetchBookDetailError(String error) {
                    callBack.run(null);
                }
            });
        }
    }

    /**
     * Maps the "path" string extra to a start controller. Note, experience, charge and cloud wrap
     * a HomeSceneFactory in an EinkSceneContext with a header. Login, reading settings, passport
     * and purchase get their own controllers, whose result callbacks set the activity result and
     * finish. The purchased path, a missing extra and unknown values return null.
     */
    private Controller routeTo(Intent intent) {
        String path = intent.getStringExtra("path");
        if (TextUtils.equals(path, PATH_NOTE)) {
            HomeSceneFactory factory = new HomeSceneFactory() {
                @Override
                public Scene<? extends SceneContext.Header> createHomeScene(ManagedContextBase controller, SceneContext context) {
                    return new NoteHomeScene(controller, context, new NotesLoaderImpl(getBaseContext()));
                }
            };
            SceneContext context = new EinkSceneContext(this, factory);
            context.setHeader(new SimpleHeader());
            return context;
        } else if (TextUtils.equals(path, PATH_PURCHASED)) {
            return null;
        } else if (TextUtils.equals(path, PATH_EXPERIENCE)) {
            HomeSceneFactory factory = new HomeSceneFactory() {
                @Override
                public Scene<? extends SceneContext.Header> createHomeScene(ManagedContextBase controller, SceneContext context) {
                    return new ReadingExperienceScene(controller, context);
                }
            };
            SceneContext context = new EinkSceneContext(this, factory);
            context.setHeader(new SimpleHeader());
            return context;
        } else if (TextUtils.equals(path, PATH_LOGIN)) {
            // Login reports RESULT_OK when an account comes back and RESULT_CANCELED otherwise,
            // then finishes without a data intent.
            return new AccountController(this, intent) {
                @Override
                protected void exitWithAccount(Account account) {
                    if (account != null) {
                        getActivity().setResult(Activity.RESULT_OK);
                    } else {
                        getActivity().setResult(Activity.RESULT_CANCELED);
                    }
                    getActivity().finish();
                }
            };
        } else if (TextUtils.equals(path, PATH_READING_SETTINGS)) {
            // Back on the settings screen closes the whole activity and reports the event handled.
            return new ReadingPrefsControllerEink(this) {
                @Override
                protected boolean onBack() {
                    EInkReaderActivity.this.finish();
                    return true;
                }
            };
        } else if (TextUtils.equals(path, PATH_PASSPORT)) {
            // Passport success returns the pair as the "userId" (first) and "passToken" (second)
            // extras with RESULT_OK; failure returns RESULT_CANCELED. The page loaded comes from
            // the current intent's "url" extra.
            PassportHybridWebController controller = new PassportHybridWebController(this, new PassportHybridResponse<Pair<String, String>>() {
                @Override
                public void onSuccess(Pair<String, String> result) {
                    Intent data = new Intent();
                    data.putExtra("userId", result.first);
                    data.putExtra("passToken", result.second);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }

                @Override
                public void onFailure() {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            String url = getIntent().getStringExtra("url");
            controller.loadUrl(url);
            return controller;
        } else if (TextUtils.equals(path, PATH_CHARGE)) {
            HomeSceneFactory factory = new HomeSceneFactory() {
                @Override
                public Scene<? extends SceneContext.Header> createHomeScene(ManagedContextBase controller, SceneContext context) {
                    return new ChargeHomeScene(controller, context);
                }
            };
            SceneContext context = new EinkSceneContext(this, factory);
            context.setHeader(new SimpleHeader());
            return context;
        } else if (TextUtils.equals(path, PATH_PURCHASE)) {
            // Purchase success gives RESULT_OK with no data; failure gives RESULT_CANCELED with
            // the error id under "code" and the text under "message".
            return new DkHomePurchaseController(this, intent) {
                @Override
                public void onPurchaseSuccess() {
                    EInkReaderActivity.this.setResult(Activity.RESULT_OK);
                    EInkReaderActivity.this.finish();
                }

                @Override
                public void onPurchaseFailure(int id, String message) {
                    Intent data = new Intent();
                    data.putExtra("code", id);
                    data.putExtra("message", message);
                    EInkReaderActivity.this.setResult(Activity.RESULT_CANCELED, data);
                    EInkReaderActivity.this.finish();
                }
            };
        } else if (TextUtils.equals(path, PATH_CLOUD)) {
            HomeSceneFactory factory = new HomeSceneFactory() {
                @Override
                public Scene<? extends SceneContext.Header> createHomeScene(ManagedContextBase controller, SceneContext context) {
                    return new BookCollectionController(controller, context);
                }
            };
            SceneContext context = new EinkSceneContext(this, factory);
            context.setHeader(new BookCollectionHeader());
            return context;
        }
        return null;
    }

    /**
     * Supplies the home scene for an EinkSceneContext, so one context class serves every
     * scene-based route in routeTo.
     */
    interface HomeSceneFactory {
        Scene<? extends SceneContext.Header> createHomeScene(ManagedContextBase controller, SceneContext context);
    }

    /**
     * Scene context for routed screens. It builds its stack with SceneStackImpl and asks the
     * factory for the home scene, passing its own managed context and the requesting scene
     * context. When it exits, it finishes the activity after the base exit handling.
     */
    private class EinkSceneContext extends SceneContext {
        private final HomeSceneFactory mFactory;

        public EinkSceneContext(ManagedContextBase context, HomeSceneFactory factory) {
            super(context);
            this.mFactory = factory;
        }

        @Override
        protected SceneStack onCreateSceneStack(ScenePagesController controller) {
            return new SceneStackImpl(controller);
        }

        @Override
        public Scene<? extends Header> getHomeScene(SceneContext context) {
            return mFactory.createHomeScene(getContext(), context);
        }

        @Override
        public void onExit() {
            super.onExit();
            EInkReaderActivity.this.finish();
        }
    }

    /**
     * Package name of the external app that receives OTHER-format books; EInkUtils.is202Devices
     * picks one of two fixed names.
     */
    private String getOtherFormatReaderByProject() {
        return EInkUtils.is202Devices() ? "cn.wps.moffice_eng" : "cn.wps.moffice_eng.lite";
    }
}
