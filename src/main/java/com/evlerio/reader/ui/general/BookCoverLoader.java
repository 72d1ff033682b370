/*
 * Picks a book cover and loads it into a PicDrawable, trying several sources in turn. A
 * process-wide loader built by with() hands out a new RequestCreator on each load(). The caller
 * fills the creator with a book, cover URIs and a decoder, then calls into(). into() sets the
 * placeholder, makes the creator the drawable's listener and starts nextCoverSource(), and each
 * onPicError() moves the walk on to the next source. Decoded or downloaded images are written as
 * PNG to the local cover path on a pooled queue, and save results come back through
 * MainThread.run. The loader also maps books and format names to badge and default cover
 * drawables.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.io.FileUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.bookshelf.BookLimitType;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.readercore.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookCoverLoader {
    /**
     * Names the PooledThread queue that every background decode and save of this class is posted
     * to.
     */
    private static final String THREAD_POOL_NAME = BookCoverLoader.class.getName();
    private static volatile BookCoverLoader mInstance = null;
    private Context mContext;

    private BookCoverLoader(Context context) {
        mContext = context;
    }

    /**
     * Double-checked lazy singleton: the volatile field makes the fully built instance visible to
     * other threads. Only the first caller's context is kept, reduced to its application context;
     * contexts passed in later calls are ignored.
     */
    public static BookCoverLoader with(Context context) {
        if (mInstance == null) {
            synchronized (BookCoverLoader.class) {
                if (mInstance == null) {
                    mInstance = new BookCoverLoader(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * Each call yields a fresh, independent request, so per-request state is never shared between
     * drawables.
     */
    public RequestCreator load() {
        return new RequestCreator();
    }

    /**
     * Comic books get the comic badge, and store books whose uuid passes Book.checkAudioId get the
     * sound badge; the comic check runs first, and anything else gets null.
     */
    public Drawable getFormatDrawable(Book book) {
        if (book == null) {
            return null;
        }

        if (book.isComic()) {
            return mContext.getResources().getDrawable(R.drawable.general__book_cover_view__comic);
        }

        if (book.isDkStoreBook()) {
            if (Book.checkAudioId(book.getBookUuid())) {
                return mContext.getResources().getDrawable(R.drawable.general__book_cover_view__sound);
            }
        }

        return null;
    }

    /**
     * Only the first matching category is examined. A CM book always gets its badge. Time- and
     * VIP-limited books are cast to DkBook, so they must be DkBook instances, and they get a badge
     * only with a valid full cert. A time-limited book without one falls back to the timeout badge
     * when its DRM info is non-empty. Every other path returns null.
     */
    public Drawable getStatusDrawable(Book book) {
        if (book == null) {
            return null;
        }

        if (book.isCmBook()) {
            return mContext.getResources().getDrawable(R.drawable.general__book_cover_view__cmread);
        } else if (book.isTimeLimited()) {
            DkBook dkBook = (DkBook) book;
            if (dkBook.hasValidFullCert()) {
                return mContext.getResources().getDrawable(R.drawable.general__book_cover_view__timing);
            } else if (!dkBook.getDrmInfo().isEmpty()) {
                return mContext.getResources().getDrawable(R.drawable.general__book_cover_view__timeout);
            }
        } else if (book.isVipLimited()) {
            DkBook dkBook = (DkBook) book;
            if (dkBook.hasValidFullCert()) {
                return mContext.getResources().getDrawable(R.drawable.general__book_cover_view__vip);
            }
        } else if (book.getBookType() == BookType.TRIAL && book.getBookState() != BookState.UPDATING || book.getBookType() == BookType.NORMAL && book.getLimitType() == BookLimitType.CONTENT) {
            return null;
        }

        return null;
    }

    /**
     * Every format not listed, including a null format, falls back to the txt cover; a null book
     * throws.
     */
    public int getDefaultCoverResourceId(Book book) {
        BookFormat bookFormat = book.getBookFormat();
        if (bookFormat == BookFormat.PDF) {
            return R.drawable.general__shared__pdf;
        } else if (bookFormat == BookFormat.EPUB || bookFormat == BookFormat.SBK) {
            return R.drawable.general__shared__epub;
        } else if (bookFormat == BookFormat.ABK) {
            return R.drawable.general__shared__audio;
        } else {
            return R.drawable.general__shared__txt;
        }
    }

    /**
     * Matching is exact and case-sensitive, so "pdf" gets the txt cover, and a null formatText
     * throws NullPointerException.
     */
    public int getDefaultCoverResourceId(String formatText) {
        if (formatText.equals("PDF")) {
            return R.drawable.general__shared__pdf;
        } else if (formatText.equals("EPUB") || formatText.equals("SBK")) {
            return R.drawable.general__shared__epub;
        } else if (formatText.equals("ABK")) {
            return R.drawable.general__shared__audio;
        } else {
            return R.drawable.general__shared__txt;
        }
    }

    /**
     * Outcome callback for saveBitmapAs; both methods are delivered through MainThread.run.
     */
    private interface OnBitmapSaved {
        void onSuccess();

        void onFail();
    }

    public static class BookCoverResource {
        private final String mBookUuid;
        private final String mPath;

        public BookCoverResource(Book book, String path) {
            mBookUuid = book == null ? "" : book.getBookUuid();
            mPath = path;
        }

        public BookCoverResource(String key, String path) {
            mBookUuid = key;
            mPath = path;
        }

        /**
         * The book uuid is the key when present, so all sources of one book share a key; with no
         * book or an empty uuid, the path itself is the key.
         */
        public String getKey() {
            if (TextUtils.isEmpty(mBookUuid)) {
                return mPath;
            }
            return mBookUuid;
        }

        public String getPath() {
            return mPath;
        }
    }

    /**
     * Holds the state of one cover request and listens to the drawable it loads into. mCoverSource
     * records which source is in flight, so an instance serves one drawable at a time.
     */
    public static class RequestCreator implements PicDrawable.PicDrawableListener {
        private String mBookUri = null;
        private String mBookName = null;
        private String mCoverUri = null;
        private String mOnlineCoverUri = null;
        private PicDrawable mCoverDrawable = null;
        private BookCoverView.CoverSource mCoverSource = BookCoverView.CoverSource.NONE;
        private Drawable mDefaultDrawable = null;
        private Book mBook = null;
        private BookCoverPicDecoder mBookCoverPicDecoder = null;
        /**
         * Suffix used by cutOnlineCoverUri, chosen by ReaderEnv.get().forHd().
         */
        private String mOnlineCoverUriSuffix = ReaderEnv.get().forHd() ? "!m" : "!e";

        public RequestCreator defaultCover(Drawable drawable) {
            mDefaultDrawable = drawable;
            return this;
        }

        /**
         * Resets the source cursor and copies the book's URIs, or clears all three when
         * needsLoadBookCover() returns false, leaving only the default cover. book must not be
         * null. The book URI is taken only when the book has a path; otherwise it stays null and
         * the BOOK source is skipped.
         */
        public RequestCreator book(Book book) {
            mBook = book;
            mCoverSource = BookCoverView.CoverSource.NONE;
            mBookName = book.getItemName();
            if (needsLoadBookCover() == false) {
                mBookUri = null;
                mCoverUri = null;
                mOnlineCoverUri = null;
            } else {
                mBookUri = book.getBookPath() != null ? book.getBookUri() : null;
                mCoverUri = book.getLocalCoverUri();
                mOnlineCoverUri = book.getOnlineCoverUri();
            }
            return this;
        }

        public RequestCreator bookCoverDecoder(BookCoverPicDecoder bookCoverDecoder) {
            mBookCoverPicDecoder = bookCoverDecoder;
            return this;
        }

        /**
         * The cursor is reset only when the URI actually changes, so passing the same URI again
         * keeps the walk where it is.
         */
        public RequestCreator onlineCover(String coverUri) {
            if (TextUtils.equals(mOnlineCoverUri, coverUri) == false) {
                mOnlineCoverUri = coverUri;
                mCoverSource = BookCoverView.CoverSource.NONE;
            }
            return this;
        }

        public RequestCreator coverUri(String uri) {
            mCoverUri = uri;
            return this;
        }

        /**
         * True when something can supply a cover and there is no book or the book is not TXT.
         * Because && binds tighter than ||, the first clause reads as (state is neither CLOUD_ONLY
         * nor DOWNLOADING) or store book. A DOWNLOADING store book qualifies, while a DOWNLOADING
         * non-store book needs a non-empty URI field. The URI fields are read as they stand when
         * this is called.
         */
        private boolean needsLoadBookCover() {
            if ((mBook != null && (mBook.getBookState() != BookState.CLOUD_ONLY && mBook.getBookState() != BookState.DOWNLOADING || mBook.isDkStoreBook()))
                    || !TextUtils.isEmpty(mBookUri)
                    || !TextUtils.isEmpty(mCoverUri)
                    || !TextUtils.isEmpty(mOnlineCoverUri)) {
                if (mBook == null || (mBook != null && mBook.getBookFormat() != BookFormat.TXT)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Loading starts at once, so book and URI setup must come first. The creator becomes the
         * drawable's listener, and the cursor is reset so the walk begins after NONE.
         */
        public void into(PicDrawable drawable) {
            mCoverDrawable = drawable;
            if (mDefaultDrawable != null) {
                mCoverDrawable.setDefaultPic(mDefaultDrawable);
            } else {
                mCoverDrawable.setDefaultPic(R.drawable.general__book_cover_view__evlerio_cover);
            }

            mCoverSource = BookCoverView.CoverSource.NONE;
            drawable.setPicListener(this);

            nextCoverSource();
        }

        /**
         * Walks the CoverSource values after the current one in declaration order and stops at the
         * first that can be tried. ONLINE_COVER and COVER hand their URI to the drawable, whose
         * error callback re-enters here. BOOK decodes the book file itself, and only when there is
         * no online URI. Any other value clears the picture URI. If the values run out with no
         * match, the drawable is left as it is.
         */
        private void nextCoverSource() {
            for (int index = mCoverSource.ordinal() + 1; index < BookCoverView.CoverSource.values().length; ++index) {
                mCoverSource = BookCoverView.CoverSource.values()[index];
                switch (mCoverSource) {
                    case ONLINE_COVER:
                        if (!TextUtils.isEmpty(mOnlineCoverUri)) {
                            mCoverDrawable.setBookCoverResource(new BookCoverResource(mBook, mOnlineCoverUri));
                            return;
                        }
                        break;
                    case COVER:
                        if (!TextUtils.isEmpty(mCoverUri)) {
                            mCoverDrawable.setBookCoverResource(new BookCoverResource(mBook, mCoverUri));
                            return;
                        }
                        break;
                    case BOOK:
                        if (!TextUtils.isEmpty(mBookUri) && mBookCoverPicDecoder != null) {
                            if (TextUtils.isEmpty(mOnlineCoverUri)) {
                                // Decoding and saving run on the pooled queue. The decoded bitmap
                                // is shown only after it is written to mCoverUri's file and handed
                                // over as a resource. With an empty mCoverUri, saveBitmapAs
                                // reports failure and the walk moves on.
                                asyncRun(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap coverImage = mBookCoverPicDecoder.decodePic(mBookUri, Bitmap.Config.RGB_565, mBookName == null ? "" : mBookName);
                                        if (coverImage != null) {
                                            saveBitmapAs(TextUtils.isEmpty(mCoverUri) ? null : new File(Uri.parse(mCoverUri).getPath()), coverImage, new OnBitmapSaved() {
                                                @Override
                                                public void onSuccess() {
                                                    try {
                                                        // The saved cover is applied only while some
                                                        // activity is on top; an exception here moves on to
                                                        // the next source.
                                                        if (DkApp.get().getTopActivity() != null) {
                                                            mCoverDrawable.setBookCoverResource(new BookCoverResource(mBook, mCoverUri));
                                                            // Resetting the cursor means a later error on this
                                                            // resource restarts the walk from the first source.
                                                            mCoverSource = BookCoverView.CoverSource.NONE;
                                                        }
                                                    } catch (Exception e) {
                                                        nextCoverSource();
                                                    }
                                                }

                                                @Override
                                                public void onFail() {
                                                    nextCoverSource();
                                                }
                                            });
                                        } else {
                                            // Runs on the pool thread, not through MainThread.
                                            nextCoverSource();
                                        }
                                    }
                                });
                                return;
                            }
                        }
                        break;
                    default:
                        mCoverDrawable.setPicUri("");
                        return;
                }
            }

        }

        /**
         * Caches a displayed picture to the local cover file. Nothing is saved when the picture
         * came from that file (COVER) or when there is no cover path. Nothing is saved for BOOK
         * while an online URI exists either.
         */
        @Override
        public void onPicCompleted(final Bitmap bitmap) {
            if (mCoverSource == BookCoverView.CoverSource.COVER) {
                return;
            }

            if (TextUtils.isEmpty(mCoverUri)) {
                return;
            }

            if (mCoverSource == BookCoverView.CoverSource.BOOK && !TextUtils.isEmpty(mOnlineCoverUri)) {
                return;
            }

            final File file = new File(Uri.parse(mCoverUri).getPath());
            // An existing file is never overwritten, and a null bitmap is never saved.
            if (!file.exists() && bitmap != null) {
                asyncRun(new Runnable() {
                    @Override
                    public void run() {
                        saveBitmapAs(file, bitmap, null);
                    }
                });
            }
        }

        /**
         * Any load failure advances to the next source.
         */
        @Override
        public void onPicError(PicDrawable drawable) {
            nextCoverSource();
        }

        /**
         * Replaces a "!" plus one or two characters with mOnlineCoverUriSuffix. The cut is made by
         * the match's length from the end of the string, not at the match position: "a.jpg!s"
         * becomes "a.jpg" plus the suffix. With no match the suffix is appended, and null or empty
         * input is returned unchanged.
         */
        private String cutOnlineCoverUri(String uri) {
            if (!TextUtils.isEmpty(uri)) {
                Pattern pattern = Pattern.compile("!.{1,2}");
                Matcher matcher = pattern.matcher(uri);
                if (matcher.find()) {
                    return uri.substring(0, uri.length() - matcher.group(0).length()) + mOnlineCoverUriSuffix;
                } else {
                    return uri + mOnlineCoverUriSuffix;
                }
            } else {
                return uri;
            }
        }

        /**
         * Encodes the bitmap to PNG in memory and hands the bytes to FileUtils.safeSaveAsFile. A
         * callback, if given, gets onSuccess after the write, or onFail on any exception or a null
         * file.
         */
        private void saveBitmapAs(File file, final Bitmap bitmap, final OnBitmapSaved onBitmapSaved) {
            if (file != null) {
                ByteArrayOutputStream baos = null;
                InputStream is = null;
                try {
                    baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    is = new ByteArrayInputStream(baos.toByteArray());
                    FileUtils.safeSaveAsFile(is, file);
                    if (onBitmapSaved != null) {
                        MainThread.run(new Runnable() {
                            @Override
                            public void run() {
                                onBitmapSaved.onSuccess();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onBitmapSaved != null) {
                        MainThread.run(new Runnable() {
                            @Override
                            public void run() {
                                onBitmapSaved.onFail();
                            }
                        });
                    }
                } finally {
                    try {
                        baos.close();
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (onBitmapSaved != null) {
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            onBitmapSaved.onFail();
                        }
                    });
                }
            }
        }

        private void asyncRun(Runnable runnable) {
            // Queues the task on this class's named pool with no delay.
            PooledThread.runInQueueLater(runnable, THREAD_POOL_NAME, 0);
        }
    }
}
