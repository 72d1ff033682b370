package com.evlerio.reader.domain.bookshelf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.io.FileSystem;
import com.evlerio.core.io.VirtualFileSystem;
import com.evlerio.core.net.OutputInterrupter;
import com.evlerio.core.net.OutputProgress;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.common.zhiyin.EcyManager;
import com.evlerio.reader.domain.document.DocOpenParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.sbk.SbkChapterItem;
import com.evlerio.reader.domain.document.sbk.SbkDocument;
import com.evlerio.reader.domain.document.sbk.SbkDocumentCallback;
import com.evlerio.reader.domain.document.sbk.SbkLayoutParams;
import com.evlerio.reader.domain.document.sbk.SbkManifest;
import com.evlerio.reader.domain.document.sbk.SbkOpenParams;
import com.evlerio.reader.domain.document.sbk.SbkParaItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * A comic serial read chapter by chapter. Each chapter is a metadata file (JSON with its
 * "pictures": id, url, sha1, width, height, size) fetched like a fiction chapter into the book's
 * directory; its pictures are the chapter's "stuffs", kept in a folder named after the chapter.
 * A comic of the comic SDK's publisher (EcyManager) has its chapters and pictures pulled through
 * EcyManager, whose chapter file lists each picture by its "sm_url" alone.
 */
public class SbkBook extends DkBook {
    private final FormatBookCache mCache = new FormatBookCache(this);

    protected SbkBook(BookshelfContext context, long itemId, BookPackageType packageType, BookType bookType,
                      BookState bookState, boolean temporary, boolean inDatabase) {
        super(context, itemId, packageType, bookType, bookState, temporary, inDatabase);
    }

    protected SbkBook(BookshelfContext context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public BookFormat getBookFormat() {
        return BookFormat.SBK;
    }

    @Override
    public boolean isSerial() {
        return getBookType() == BookType.SERIAL;
    }

    // ---------------------------------------------------------------- chapters

    @Override
    public String getSerialChapterUri(String chapterId) {
        String sha1 = getSerialChapterSha1(chapterId);
        return TextUtils.isEmpty(sha1) ? "file://" + getBookPath() + "/" + chapterId
                : "file://" + getBookPath() + "/" + chapterId + "." + sha1;
    }

    private File getSerialChapterFile(String chapterId) {
        return new File(Uri.parse(getSerialChapterUri(chapterId)).getPath());
    }

    @Override
    public boolean isSerialChapterAvailable(String chapterId) {
        return getSerialChapterFile(chapterId).exists();
    }

    /**
     * The chapter's metadata: its id at the publisher (the chapter file's "chapter_id"), or "" while
     * the chapter is not on the device.
     */
    public String getChapterMetadata(String chapterId) {
        try {
            return new JSONObject(readChapter(chapterId)).optString("chapter_id");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The chapter file's text, or "" while the chapter is not on the device.
     */
    private String readChapter(String chapterId) {
        File file = getSerialChapterFile(chapterId);
        if (!file.exists()) {
            return "";
        }
        try {
            return readText(file);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * True when the document was opened on another chapter list than the book holds now.
     */
    public boolean anySerialChapterChanged(SbkManifest manifest) {
        if (!(manifest instanceof ChapterManifest)) {
            return false;
        }
        return !Arrays.equals(((ChapterManifest) manifest).mChapters, serialChapters());
    }

    @Override
    public List<String> listPurchasedSerialChapters() {
        String[] chapters;
        short[] prices;
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            chapters = serialChapters();
            prices = serialPrices();
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
        com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction fiction =
                com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager.get().getFiction(getBookUuid());
        List<String> result = new LinkedList<String>();
        int count = Math.min(chapters.length / 2, prices.length);
        for (int i = 0; i < count; i++) {
            String id = chapters[2 * i];
            if (prices[i] == 0 || (fiction != null && fiction.checkChapterPurchased(id).equalsValue(true))) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public void pullSerialChapters(List<String> chapterIds, final ParamRunnable<Map<String, PullFileResult>> onDone) {
        final SerialChapterPullingTask task = new SerialChapterPullingTask(new LinkedList<String>(chapterIds), onDone);
        querySerialChapterLinks(new ArrayList<String>(task.remainingIdList()), false, new ParamRunnable<Map<String, SerialChapterLink>>() {
            @Override
            public void run(final Map<String, SerialChapterLink> links) {
                PooledThread.run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (String id : new ArrayList<String>(task.remainingIdList())) {
                                SerialChapterLink link = links.get(id);
                                if (link == null) {
                                    task.insertPullResult(id, new PullFileResult(1003));
                                    continue;
                                }
                                if (link.result.errorCode != -1) {
                                    task.insertPullResult(id, link.result);
                                    continue;
                                }
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("sha1", link.sha1);
                                PullFileResult r = pullFile(getSerialChapterUri(id), null, -1, link.httpUrl, headers, null).get();
                                task.insertPullResult(id, r);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    task.done();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Override
    public void deleteSerialChapters(List<String> chapterIds) {
        for (String id : chapterIds) {
            getSerialChapterFile(id).delete();
            File dir = new File(getBookPath(), id);
            File[] pictures = dir.listFiles();
            if (pictures != null) {
                for (File picture : pictures) {
                    picture.delete();
                }
            }
            dir.delete();
        }
    }

    // ---------------------------------------------------------------- pictures ("stuffs")

    private List<JSONObject> listPictures(String chapterId) {
        List<JSONObject> pictures = new ArrayList<JSONObject>();
        String metadata = readChapter(chapterId);
        if (TextUtils.isEmpty(metadata)) {
            return pictures;
        }
        try {
            JSONArray array = new JSONObject(metadata).optJSONArray("pictures");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // A picture listed by its "sm_url" alone is named by its place in the chapter.
                    JSONObject picture = array.getJSONObject(i);
                    pictures.add(picture.put("id", picture.optString("id", String.valueOf(i))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictures;
    }

    private File getPictureFile(String chapterId, String pictureId) {
        return new File(new File(getBookPath(), chapterId), pictureId);
    }

    /**
     * A stuff id is "&lt;chapter id&gt;/&lt;picture id&gt;".
     */
    @Override
    public List<String> listSerialStuffIds(String chapterId) {
        List<String> ids = new ArrayList<String>();
        for (JSONObject picture : listPictures(chapterId)) {
            ids.add(chapterId + "/" + picture.optString("id"));
        }
        return ids;
    }

    @Override
    public boolean isSerialStuffAvailable(String stuffId) {
        int slash = stuffId.indexOf('/');
        return slash > 0 && getPictureFile(stuffId.substring(0, slash), stuffId.substring(slash + 1)).exists();
    }

    @Override
    public void pullSerialStuffs(String chapterId, boolean nocost) {
        pullSerialStuffs(listSerialStuffIds(chapterId), nocost, null);
    }

    @Override
    public void pullSerialStuffs(final List<String> stuffIds, boolean force, final ParamRunnable<Map<String, PullFileResult>> onDone) {
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                final Map<String, PullFileResult> results = new HashMap<String, PullFileResult>();
                for (String stuffId : stuffIds) {
                    int slash = stuffId.indexOf('/');
                    if (slash <= 0) {
                        results.put(stuffId, new PullFileResult(1003));
                        continue;
                    }
                    String chapterId = stuffId.substring(0, slash);
                    String pictureId = stuffId.substring(slash + 1);
                    JSONObject picture = null;
                    for (JSONObject p : listPictures(chapterId)) {
                        if (pictureId.equals(p.optString("id"))) {
                            picture = p;
                        }
                    }
                    if (picture == null) {
                        results.put(stuffId, new PullFileResult(1003));
                        continue;
                    }
                    File file = getPictureFile(chapterId, pictureId);
                    file.getParentFile().mkdirs();
                    try {
                        results.put(stuffId, pullFile(Uri.fromFile(file).toString(), null, picture.optLong("size", -1),
                                picture.optString("url", picture.optString("sm_url")), new HashMap<String, String>(), null).get());
                    } catch (Throwable e) {
                        results.put(stuffId, new PullFileResult(1005));
                    }
                }
                if (onDone != null) {
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            onDone.run(results);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void ensureBookFileExists() throws IOException {
        File dir = getBookFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
    }

    @Override
    protected Future<PullFileResult> pullResourceFile(String fileUri, long fileSize, String httpUri, Map<String, String> args,
                                                      ParamRunnable<PullFileResult> onDone, OutputProgress progress) {
        return pullFile(fileUri, null, fileSize, httpUri, args, onDone, progress, null);
    }

    /**
     * A comic of the comic SDK's publisher pulls its files through EcyManager, which writes them
     * into the device's files by their own URIs; what EcyManager does not take is pulled as usual.
     */
    @Override
    protected Future<PullFileResult> pullFile(String fileUri, FileSystem fileBundle, long fileSize, String httpUri,
                                              Map<String, String> args, ParamRunnable<PullFileResult> onDone,
                                              OutputProgress downloadProgress, OutputInterrupter interrupter) {
        Future<PullFileResult> ecy = EcyManager.isEcyBook(this)
                ? EcyManager.get().pullFile(this, fileUri, VirtualFileSystem.open("file:///"), httpUri, args, onDone) : null;
        return ecy != null ? ecy : super.pullFile(fileUri, fileBundle, fileSize, httpUri, args, onDone, downloadProgress, interrupter);
    }

    // ---------------------------------------------------------------- document

    @Override
    public Document openBook(OpenBookDialog dialog, DocumentListener listener, final QueryOpenParamCallBack callBack) {
        mOpenCount.incrementAndGet();
        SbkDocument document = new SbkDocument(new SbkDocumentCallback() {
            @Override
            public SbkOpenParams queryOpenParams(SbkDocument sbkDoc, SbkOpenParams openParams) {
                if (callBack != null) {
                    callBack.onQuery();
                }
                return (SbkOpenParams) getOpenParams();
            }

            @Override
            public DocOpenParams queryOpenParams(DocOpenParams openParams) {
                return getOpenParams();
            }

            @Override
            public void savePaginationResult(SbkDocument sbkDoc, String fuid, SbkLayoutParams params, long[][] result) {
                mCache.save("typesetting", "pagination_result", fuid + "|" + params, result);
            }

            @Override
            public long[][] restorePaginationResult(SbkDocument sbkDoc, String fuid, SbkLayoutParams params) {
                return (long[][]) mCache.restore("typesetting", "pagination_result", fuid + "|" + params);
            }
        });
        document.addDocumentListener(mCache.wrap(listener));
        document.open(getOpenParams());
        return document;
    }

    @Override
    public DocOpenParams getOpenParams() {
        try {
            ensureBookFileExists();
        } catch (IOException e) {
            return null;
        }
        SbkOpenParams params = new SbkOpenParams();
        params.mOpenUri = getBookUri();
        params.mManifest = new ChapterManifest(serialChapters(), serialSha1s());
        return params;
    }

    /**
     * The chapter list as the document sees it.
     */
    private class ChapterManifest implements SbkManifest {
        final String[] mChapters;
        final String[] mSha1s;

        ChapterManifest(String[] chapters, String[] sha1s) {
            mChapters = chapters;
            mSha1s = sha1s;
        }

        @Override
        public int compare(SbkManifest other) {
            if (!(other instanceof ChapterManifest)) {
                return COMPARE_MANIFEST_CHANGED;
            }
            ChapterManifest that = (ChapterManifest) other;
            if (!Arrays.equals(mChapters, that.mChapters)) {
                return COMPARE_MANIFEST_CHANGED;
            }
            return Arrays.equals(mSha1s, that.mSha1s) ? COMPARE_EQUAL : COMPARE_CONTENT_CHANGED;
        }

        @Override
        public int getChapterCount() {
            return mChapters.length / 2;
        }

        @Override
        public SbkChapterItem getChapterItem(int chapterIndex) {
            // A page not laid out in a chapter yet (index -1) asks too: it has no chapter.
            if (chapterIndex < 0 || chapterIndex >= getChapterCount()) {
                return null;
            }
            String id = mChapters[2 * chapterIndex];
            String name = mChapters[2 * chapterIndex + 1];
            String sha1 = chapterIndex < mSha1s.length ? mSha1s[chapterIndex] : "";
            return new Chapter(id, name, sha1);
        }
    }

    private class Chapter implements SbkChapterItem {
        private final String mId;
        private final String mName;
        private final String mSha1;
        private final List<JSONObject> mPictures;

        Chapter(String id, String name, String sha1) {
            mId = id;
            mName = name;
            mSha1 = sha1;
            mPictures = listPictures(id);
        }

        @Override
        public String getItemId() {
            return mId;
        }

        @Override
        public String getItemName() {
            return mName;
        }

        @Override
        public String getItemSha1() {
            return mSha1;
        }

        @Override
        public boolean isEmpty() {
            return mPictures.isEmpty();
        }

        @Override
        public int getParaCount() {
            return mPictures.size();
        }

        @Override
        public SbkParaItem getParaItem(int index) {
            // A chapter not on the device yet still has one (empty) page, which has no picture.
            return index < 0 || index >= mPictures.size() ? null : new Picture(mId, mPictures.get(index));
        }
    }

    private class Picture implements SbkParaItem {
        private final String mChapterId;
        private final JSONObject mData;

        Picture(String chapterId, JSONObject data) {
            mChapterId = chapterId;
            mData = data;
        }

        private File file() {
            return getPictureFile(mChapterId, mData.optString("id"));
        }

        /**
         * The picture's stuff id, which the page reports as its missing resource.
         */
        @Override
        public String getItemId() {
            return mChapterId + "/" + mData.optString("id");
        }

        @Override
        public String getItemName() {
            return mData.optString("name", getItemId());
        }

        @Override
        public String getItemSha1() {
            return mData.optString("sha1");
        }

        @Override
        public boolean canDraw() {
            return file().exists();
        }

        /**
         * The size the chapter file gives, else the pulled picture's own.
         */
        private BitmapFactory.Options size() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (!mData.has("width")) {
                BitmapFactory.decodeFile(file().getAbsolutePath(), options);
            }
            return options;
        }

        @Override
        public int getWidth() {
            return mData.optInt("width", size().outWidth);
        }

        @Override
        public int getHeight() {
            return mData.optInt("height", size().outHeight);
        }

        @Override
        public boolean drawRegion(Canvas c, Rect rect) {
            Bitmap bitmap = BitmapFactory.decodeFile(file().getAbsolutePath());
            if (bitmap == null) {
                return false;
            }
            try {
                c.drawBitmap(bitmap, null, rect, null);
                return true;
            } finally {
                bitmap.recycle();
            }
        }

        @Override
        public long getBytes() {
            return file().length();
        }
    }
}
