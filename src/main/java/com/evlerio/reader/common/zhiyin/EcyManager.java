/*
 * Singleton that forwards every EcyInterface call to one of two implementations, chosen by privacy
 * consent. Before consent, an inert variant returns empty JSON, false or null. Once consent is
 * given, at construction or later through onPrivacyAgreed, an SDK-backed variant takes over. That
 * variant serves custom URIs whose host is PUBLISHER_ID: a "chapter" URI writes a JSON list of
 * per-page "pic" URIs into the file system, and a "pic" URI asks the SDK for the page's address,
 * then downloads it with downloadToBundle. SDK lookups run on the main thread and are shared
 * through mRequestMap. startup must run before get, and get starts the SDK lazily on the main
 * thread.
 */
package com.evlerio.reader.common.zhiyin;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.io.FileSystem;
import com.evlerio.core.io.StreamUtils;
import com.evlerio.core.sys.Coming;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.PullFileResult;
import com.evlerio.reader.domain.bookshelf.SbkBook;
import com.beltevo.sdk.EcySdk;
import com.beltevo.sdk.callback.ChapterPictureCallBack;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class EcyManager implements Singleton, PrivacyManager.PrivacyAgreedListener, EcyInterface {


    /**
     * Used both as the host of the custom URIs built and accepted here and as the publisher id
     * that isEcyBook compares against.
     */
    public final static String PUBLISHER_ID = "1000028";
    /**
     * CHAPTER and PIC are the first path segment that pullFile uses to pick its branch.
     */
    public static final String CHAPTER = "chapter";
    public static final String PIC = "pic";

    private final static SingletonWrapper<EcyManager> sWrapper = new SingletonWrapper<>();

    private final Context mContext;

    /**
     * Replaced at most by onPrivacyAgreed; every public interface method reads it at call time, so
     * a switch takes effect on the next call.
     */
    private EcyInterface mEcyInterface;
    /**
     * Set only when initialization returns true. While consent is missing, the inert variant
     * returns false, so each get() repeats the main-thread call until consent arrives.
     */
    private static boolean sIsInited = false;

    private final static String KEY = "YOUR_ECY_SDK_KEY";

    private EcyManager(Context context, PrivacyManager privacyManager) {
        mContext = context;
        if (privacyManager.isPrivacyAgreed()) {
            mEcyInterface = new PrivacyAgreedEcyManager();
        } else {
            mEcyInterface = new PrivacyFreeEcyManager();
        }
        // Registering here lets later consent swap the implementation without restarting.
        privacyManager.addOnPrivacyAgreedListener(this);
    }

    public static void startup(Context context, PrivacyManager privacyManager) {
        final EcyManager manager = new EcyManager(context, privacyManager);
        sWrapper.set(manager);
    }

    /**
     * The fast path skips the main-thread hop once initialized. Otherwise initialization runs on
     * the main thread, and the flag is rechecked there so a call queued behind a successful one
     * does not start the SDK twice. startup must have run, or manager is null.
     */
    public static EcyManager get() {
        EcyManager manager = sWrapper.get();
        if(sIsInited){
            return manager;
        }

        MainThread.callUninterruptibly(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (!sIsInited) {
                    sIsInited = (manager.initEcyManagerInstance());
                }
                return null;
            }
        });

        return manager;
    }

    @Override
    public boolean initEcyManagerInstance() {
        // get() always reaches this through MainThread, which satisfies the assertion.
        Debugger.get().assertMainThread();
        return mEcyInterface.initEcyManagerInstance();
    }

    @Override
    public void onPrivacyAgreed() {
        mEcyInterface = new PrivacyAgreedEcyManager();
    }

    @Override
    public JSONObject pullChapterFile(String comicName, String comicId, String chapterId, String imageCount) throws Exception{
        return mEcyInterface.pullChapterFile(comicName, comicId, chapterId, imageCount);
    }

    @Override
    public void trackForRequestPic(SbkBook book, long outerId, int picIndex) {
        mEcyInterface.trackForRequestPic(book, outerId, picIndex );
    }



    @Override
    public Future<PullFileResult> pullFile(SbkBook ecySbkBook, String fileName,
                                           FileSystem fileSys, String httpUri,
                                           Map<String, String> referrer,
                                           ParamRunnable<PullFileResult> onStart) {
        return mEcyInterface.pullFile(ecySbkBook, fileName, fileSys, httpUri, referrer, onStart);
    }


    /**
     * Every method is inert. Note that pullFile returns a null Future, not a completed one.
     */
    private class PrivacyFreeEcyManager implements EcyInterface {

        @Override
        public JSONObject pullChapterFile(String comicName, String comicId, String chapterId, String imageCount) throws Exception {
            return new JSONObject();
        }

        @Override
        public boolean initEcyManagerInstance() {
            return false;
        }

        @Override
        public void trackForRequestPic(SbkBook book, long outerId, int picIndex) {
            return ;
        }

        @Override
        public Future<PullFileResult> pullFile(SbkBook ecySbkBook, String fileName,
                                               FileSystem fileSys, String httpUri,
                                               Map<String, String> referrer,
                                               ParamRunnable<PullFileResult> onStart) {
            return null;
        }

    }


    private class PrivacyAgreedEcyManager implements EcyInterface {

        @Override
        public boolean initEcyManagerInstance() {
            Debugger.get().assertMainThread();
            EcySdk.init(mContext, KEY);
            return true;
        }

        @Override
        public void trackForRequestPic(SbkBook book, long outerId, int picIndex) {
            // The serial's outer id must parse as a long, or NumberFormatException is thrown on
            // the calling thread. The fetched address goes to a listener that does nothing with
            // it.
            fetchEcyChapterPicInfo(book.getItemName(), Long.parseLong(book.getSerialDetail().mOuterId), outerId, picIndex, new FetchEcyChapterPicInfoListener() {
                @Override
                public void picUrl(String absolutePath) {
                }
            });
        }

        @Override
        public JSONObject pullChapterFile(String comicName, String comicId, String chapterId, String imageCount) throws Exception {
            // Non-numeric ids throw NumberFormatException, while a blank name, negative id or zero
            // count gives an empty object. For chapterId "42" and imageCount "3", "pictures" holds
            // three entries whose sm_url ends "/pic?chapter_id=42&pic_index=0", then 1, then 2.
            if (!TextUtils.isEmpty(comicName) && Integer.parseInt(comicId) >= 0 && Integer.parseInt(chapterId) >= 0 && Integer.parseInt(imageCount) > 0) {
                JSONObject object = new JSONObject();
                object.put("comic_id", String.valueOf(comicId));
                object.put("chapter_id", chapterId);
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < Integer.parseInt(imageCount); i++) {
                    StringBuilder url = new StringBuilder();
                    JSONObject p = new JSONObject();
                    p.put("sm_url", url
                            .append("dkcp://")
                            .append(EcyManager.PUBLISHER_ID)
                            .append("/")
                            .append(EcyManager.PIC)
                            .append("?chapter_id=" + chapterId)
                            .append("&pic_index=" + i));
                    jsonArray.put(p);
                }
                object.put("pictures", jsonArray);
                return object;
            } else {
                return new JSONObject();
            }
        }

        @Override
        public Future<PullFileResult> pullFile(final SbkBook book,
                                               final String fileName,
                                               final FileSystem fileBundle,
                                               final String httpUri,
                                               final Map<String, String> argsfinal,
                                               final ParamRunnable<PullFileResult> onStart) {
            // URIs whose host is not PUBLISHER_ID get null back, with no task created. The
            // FutureTask is run inline by task.run(), so the returned Future is already complete,
            // and all network and file work happens on the thread calling pullFile.
            final Uri uri = Uri.parse(httpUri);
            if (!PUBLISHER_ID.equals(uri.getHost())) {
                return null;
            }

            FutureTask<PullFileResult> task = new FutureTask<>(new Callable<PullFileResult>() {
                @Override
                public PullFileResult call() throws Exception {
                    if (httpUri == null || httpUri.isEmpty()) {
                        return new PullFileResult(1003);
                    }

                    if (fileBundle == null) {
                        return new PullFileResult(1000);
                    }

                    // A file already in the bundle is not fetched again and yields code 1.
                    if (fileBundle.fileExists(fileName)) {
                        return new PullFileResult(1);
                    }

                    if (TextUtils.equals(uri.getPathSegments().get(0), CHAPTER)) {
                        try {
                            String chapterId = uri.getQueryParameter("outer_id");
                            String chapterImageCount = uri.getQueryParameter("image_count");
                            // Going through EcyManager.get() keeps the lazy-init check in the
                            // path. The whole JSON text is written to fileName, and any failure
                            // here maps to code 1000; success falls through to code 0.
                            byte[] bytes = EcyManager.get().pullChapterFile(book.getItemName(), book.getSerialDetail().mOuterId, chapterId, chapterImageCount).toString().getBytes(Charset.forName("UTF-8"));
                            fileBundle.createFile(fileName, bytes.length);
                            OutputStream fs = fileBundle.openOutputFile(fileName);
                            try {
                                fs.write(bytes);
                            } finally {
                                StreamUtils.safeClose(fs);
                            }
                        } catch (Exception e) {
                            return new PullFileResult(1000);
                        }
                    } else if (TextUtils.equals(uri.getPathSegments().get(0), PIC)) {
                        // An unparseable chapter_id or pic_index silently becomes 0. The serial's
                        // outer id, however, must parse as a long, or the exception becomes the
                        // Future's failure.
                        String comicId = book.getSerialDetail().mOuterId;

                        long chapterOuterId = 0;
                        try {
                            chapterOuterId = Long.parseLong(uri.getQueryParameter("chapter_id"));
                        } catch (Exception e) {
                        }
                        int picOuterId = 0;
                        try {
                            picOuterId = Integer.parseInt(uri.getQueryParameter("pic_index"));
                        } catch (Exception e) {
                        }

                        String url = getComicChapterPic(book.getItemName(), Long.parseLong(comicId), chapterOuterId, picOuterId);
                        // An empty address is what the failure callback delivers, so an SDK
                        // failure ends here as code 1003.
                        if (TextUtils.isEmpty(url)) {
                            return new PullFileResult(1003);
                        }
                        // onStart is handed over as onDone, so it receives the final download
                        // result rather than being run at the start.
                        return downloadToBundle(fileName, fileBundle, url, argsfinal, onStart);
                    } else {
                        return new PullFileResult(1000);
                    }
                    return new PullFileResult(0);
                }
            });
            task.run();
            return task;
        }


        /**
         * The listener fills comingUrl with the address, or "" on failure, and the value is read
         * back through comingUrl.get().
         */
        private String getComicChapterPic(String comicName, long comicId, long chapterId, int picOrderNum) {
            final Coming<String> comingUrl = new Coming<>();
            fetchEcyChapterPicInfo(comicName, comicId, chapterId, picOrderNum, new FetchEcyChapterPicInfoListener() {
                @Override
                public void picUrl(String absolutePath) {
                    comingUrl.receive(absolutePath);
                }
            });

            return comingUrl.get();
        }

        private void fetchEcyChapterPicInfo(final String comicName, final long comicId,
                                            final long chapterId, final int picOrderNum,
                                            final FetchEcyChapterPicInfoListener onGetUrl) {
            // mRequestMap is read and written only inside main-thread runnables, which keeps its
            // lists consistent without a lock.
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    // Example key: "Name_123_42_0". Requests for the same page share one SDK call:
                    // the first caller creates the list and starts the call, and later callers
                    // only add their listener.
                    final String key = comicName + "_" + comicId + "_" + chapterId + "_" + picOrderNum;
                    ArrayList<FetchEcyChapterPicInfoListener> requestList = mRequestMap.get(key);

                    if (requestList == null) {
                        requestList = new ArrayList<>();
                        mRequestMap.put(key, requestList);
                        requestList.add(onGetUrl);
                        EcySdk.getComicChapterPic(comicName, comicId, chapterId, picOrderNum, new ChapterPictureCallBack() {
                            @Override
                            public void onSuccess(final String absolutePath) {
                                // The result is handed back to the main thread before the map is
                                // touched. The key is then removed, so a later request for the
                                // same page starts a new SDK call.
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (FetchEcyChapterPicInfoListener listener : mRequestMap.get(key)) {
                                            listener.picUrl(absolutePath);
                                        }
                                        mRequestMap.remove(key);
                                    }
                                });
                            }

                            @Override
                            public void onFail(Throwable e) {
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (FetchEcyChapterPicInfoListener listener : mRequestMap.get(key)) {
                                            listener.picUrl("");
                                        }
                                        mRequestMap.remove(key);
                                    }
                                });
                            }
                        });
                    } else {
                        requestList.add(onGetUrl);
                    }
                }
            });
        }
    }

    /**
     * Receives a page's address, or "" when the SDK lookup failed.
     */
    private interface FetchEcyChapterPicInfoListener {
        public void picUrl(String absolutePath);
    }

    // listeners waiting for the same picture request, keyed by comic, chapter and page
    private final HashMap<String, ArrayList<FetchEcyChapterPicInfoListener>> mRequestMap = new HashMap<>();

    public static boolean isEcyBook(Book book) {
        if (book instanceof SbkBook) {
            // Only SbkBook instances whose serial publisher id equals PUBLISHER_ID count.
            if (TextUtils.equals(((SbkBook) book).getSerialDetail().mPublisherId, PUBLISHER_ID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads one picture into the bundle (GET, args sent as request headers), with up to three
     * tries; the result goes to onDone too. Runs on the calling (worker) thread.
     */
    static PullFileResult downloadToBundle(String fileName, FileSystem fileBundle, String url,
                                           Map<String, String> args, ParamRunnable<PullFileResult> onDone) {
        // Retry policy: any 4xx stops at once (404 gives 1003, others 1002); 5xx and other non-2xx
        // codes retry. For responses 503, 503, 200, the third try succeeds; for 403, there is one
        // try ending in 1002.
        PullFileResult result = new PullFileResult(1002);
        for (int tryCount = 0; tryCount < 3; tryCount++) {
            java.net.HttpURLConnection conn = null;
            java.io.InputStream in = null;
            OutputStream out = null;
            // The body goes to fileName + ".tmp" and is moved into place only after it is fully
            // read. fileName therefore appears only when complete, which the exists check in
            // pullFile relies on.
            String tmpName = fileName + ".tmp";
            try {
                conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (args != null) {
                    for (Map.Entry<String, String> e : args.entrySet()) {
                        if (e.getKey() != null && e.getValue() != null) {
                            conn.setRequestProperty(e.getKey(), e.getValue());
                        }
                    }
                }
                int code = conn.getResponseCode();
                if (code / 100 != 2) {
                    result = new PullFileResult(code == 404 ? 1003 : 1002);
                    if (code / 100 == 4) {
                        break;
                    }
                    continue;
                }
                // getContentLength returns -1 when the length is unknown, so it is clamped to 0
                // before sizing the file.
                long length = Math.max(0, conn.getContentLength());
                fileBundle.createFile(tmpName, length);
                in = conn.getInputStream();
                out = fileBundle.openOutputFile(tmpName);
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // The output is closed before the move so all bytes are flushed. Setting it to
                // null keeps finally from closing it again.
                StreamUtils.safeClose(out);
                out = null;
                // A failed move records 1000 and tries the whole download again.
                if (!fileBundle.moveFile(tmpName, fileName)) {
                    result = new PullFileResult(1000);
                    continue;
                }
                result = new PullFileResult(0);
                break;
            } catch (Exception e) {
                // Any exception records 1002 and drops the partial temp file. After the third
                // failed try, the last recorded code is the result.
                result = new PullFileResult(1002);
                fileBundle.deleteFile(tmpName);
            } finally {
                StreamUtils.safeClose(out);
                StreamUtils.safeClose(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        // onDone runs once, on the calling thread, with the same result that is returned, whether
        // the download succeeded or not.
        if (onDone != null) {
            onDone.run(result);
        }
        return result;
    }
}
