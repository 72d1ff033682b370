/*
 * Turns one typeset EPUB page into an Android Drawable and answers the reader's questions about
 * it: text ranges, rectangles, links, images, footnotes, media and other embedded objects. The
 * constructor files a typesetting request with the shared typesetting context. Later the context
 * calls onTypesettingDone, which wraps the engine page's objects in inner classes, sets the
 * volatile ready flag, and posts a main-thread runnable that marks typesetting as finished and
 * tells the listener. doDraw gets bitmap pieces from a PageCache, asks for a full-page render when
 * the cached piece is not an exact match, and then paints the top and bottom status lines. Query
 * methods check readiness first: some block through waitForReady, others return empty values
 * through isReady. discard releases the cache pieces and the context reference held for the main
 * thread.
 */
package com.evlerio.reader.domain.document.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.URLUtil;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.kernel.DkArgbColor;
import com.evlerio.kernel.DkAtomRenderOption;
import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFileInfo;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkPos;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.epublib.DkeBook;
import com.evlerio.kernel.epublib.DkeCalloutInfo;
import com.evlerio.kernel.epublib.DkeDummyPage;
import com.evlerio.kernel.epublib.DkeErrorPage;
import com.evlerio.kernel.epublib.DkeFlexPage;
import com.evlerio.kernel.epublib.DkeGallery;
import com.evlerio.kernel.epublib.DkeHitTestInfo;
import com.evlerio.kernel.epublib.DkeInteractiveGifImage;
import com.evlerio.kernel.epublib.DkeLinkInfo;
import com.evlerio.kernel.epublib.DkeMultiCallout;
import com.evlerio.kernel.epublib.DkePage;
import com.evlerio.kernel.epublib.DkePreText;
import com.evlerio.kernel.epublib.DkeStuffingPage;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.domain.document.Callout;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.ContentTable;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.EmbeddedStream;
import com.evlerio.reader.domain.document.Footnote;
import com.evlerio.reader.domain.document.Gallery;
import com.evlerio.reader.domain.document.GifImage;
import com.evlerio.reader.domain.document.Hyperlink;
import com.evlerio.reader.domain.document.Illustration;
import com.evlerio.reader.domain.document.ImageContent;
import com.evlerio.reader.domain.document.Media;
import com.evlerio.reader.domain.document.MediaSource;
import com.evlerio.reader.domain.document.MultiCallout;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageCache;
import com.evlerio.reader.domain.document.PageListener;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.Poster;
import com.evlerio.reader.domain.document.PreformattedText;
import com.evlerio.reader.domain.document.RichTextBlock;
import com.evlerio.reader.domain.document.SinglePageDrawable;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.TypesettingContext;
import com.evlerio.reader.domain.document.TypesettingContextListener;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Fills three roles: SinglePageDrawable for the reader UI, TypesettingContextListener for changes
 * in the document page count, and EpubSingleTypesettingListener for the result or discard of its
 * own typesetting request.
 */
public class EpubSinglePageDrawable extends EpubPageDrawable implements SinglePageDrawable, TypesettingContextListener,
        EpubSingleTypesettingListener {
    // 加载图片使用的序列
    private static final String LOAD_PIC_QUEUE = EpubSinglePageDrawable.class.getName() + ".loadPic";

    /**
     * Shared context that typesets and holds the book. The constructor takes two references on it.
     * The one keyed on MainThread is released in discard. The one keyed on this is released in
     * onTypesettingDone or onTypesettingDiscarded. Each picture load takes and releases one more
     * reference keyed on this.
     */
    private final EpubTypesettingContext mTypesettingContext;
    /**
     * Built from the caller's anchor at construction. An empty anchor makes a blank page: it draws
     * only the background, reports its whole bounds as empty bounds and answers text queries with
     * empty results.
     */
    private final EpubSinglePageAnchor mPageAnchor;
    /**
     * Source of rendered bitmap pieces for this page. Every piece this class keeps is later handed
     * back through discardPiece or releasePiece.
     */
    private final PageCache mPageCache;
    /**
     * May be null, so every call through it is guarded. It is told when typesetting ends and when
     * a render finds missing resources.
     */
    private final PageListener mListener;

    /**
     * Swapped by setRenderParams. Cached pieces are compared against it by identity in doDraw, so
     * assigning a new object, even one with equal values, drops the old pieces.
     */
    private EpubRenderParams mRenderParams = null;
    /**
     * Holds the pending result returned by addTypesettingRequest until onTypesettingDone replaces
     * it. Its chapter index and chapter page index are what dkePage uses to find the engine page.
     */
    private EpubSingleTypesettingResult mTypesettingResult = null;
    /**
     * Thread-level resource lists collected by the context during the most recent renderPageBitmap
     * call. Both start empty and are replaced after each render; the list methods add them after
     * the chapter-level lists.
     */
    private List<EpubResource> mUnboundResList = Collections.emptyList();
    private List<EpubResource> mMissingResList = Collections.emptyList();

    /**
     * Written by the typesetting callbacks and polled from other threads by waitForReady and
     * runWhenReady, hence volatile. It is only part of readiness: isReady also needs the result to
     * be undiscarded.
     */
    private volatile boolean mIsReady = false;
    /**
     * Set only inside runnables posted from the typesetting callbacks. Until the main thread has
     * run one of them, doDraw paints a white page, even if mIsReady is already true.
     */
    private boolean mIsTypesettingEnd = false;

    /**
     * These three flags come from the engine page's subclass in onTypesettingDone and stay false
     * for empty anchors or discarded results.
     */
    private boolean mIsPlaceholder = false;
    private boolean mIsErrorPage = false;
    private boolean mIsStuffingPage = false;
    /**
     * Starts as the layout page height. With bleed enabled and a positive engine page height,
     * onTypesettingDone replaces it with the engine's height. It sets getIntrinsicHeight and the
     * height of every cache piece.
     */
    private int mPageHeight = -1;
    /**
     * Stays -1 until the document page count is known. calcPageIndex then fills it, and the bottom
     * status line is drawn only once it is non-negative.
     */
    private long mPageIndex = -1;
    /**
     * null means not computed yet. doDraw fills these three strings lazily and keeps them
     * afterwards. onTypesettingDone presets the chapter name to "" when nothing will be drawn,
     * which stops doDraw from looking it up.
     */
    private String mChapterName = null;
    private String mChapterPosInfo = null;
    private String mPageNumInfo = null;
    /**
     * Image hit-test records from the engine page. They are the source for the poster and the
     * illustrations, and renderPageBitmap matches them against missing resources for its gray
     * overlay.
     */
    private DkeHitTestInfo[] mDkeImages = null;
    private EpubPosterImpl mPoster = null;
    private EpubIllustrationImpl[] mIllustrations = null;
    private EpubFootnoteImpl[] mFootnotes = null;
    private EpubMediaImpl[] mMedias = null;
    private EpubGalleryImpl[] mGalleries = null;
    private EpubMultiCalloutImpl[] mMultiCallouts = null;
    private EpubGifImageImpl[] mEpubGifImages = null;
    private EpubPreformattedTextImpl[] mPreformattedTexts = null;
    /**
     * The piece doDraw currently paints from. mRenderingPiece is a full-size piece that was asked
     * to render; doDraw clears it once it has been drawn, has finished rendering, or no longer
     * matches.
     */
    private PageCache.Piece mDrawingPiece = null;
    private PageCache.Piece mRenderingPiece = null;
    /**
     * Render status from the engine's last full-page render, with the lowest bit masked off. A
     * nonzero value makes a full-screen page report draw result 2 and allows the gray overlay for
     * missing images.
     */
    private long mDkRenderStatus = 0;

    public EpubSinglePageDrawable(EpubTypesettingContext typesettingContext, EpubSinglePageAnchor pageAnchor,
                                  EpubRenderParams renderParams, PageCache pageCache, PageListener listener) {
        Debugger.get().assertTrue(checkAccess());

        mTypesettingContext = typesettingContext;
        mTypesettingContext.acquireRef(MainThread.get()); // EpubSinglePageDrawable对象释放前持有MainThread
        mTypesettingContext.acquireRef(this); // EpubSinglePageDrawable对象排版结束前持有自身

        mPageAnchor = new EpubSinglePageAnchor(mTypesettingContext, pageAnchor, 0);

        mRenderParams = renderParams;
        mPageCache = pageCache;
        mListener = listener;

        // Uses the layout height until typesetting may report a bleed height.
        mPageHeight = mTypesettingContext.getLayoutParams().mPageHeight;
        // Filed after the other fields are set, because onTypesettingDone reads mPageAnchor,
        // mRenderParams, mListener and the context. The result object comes back at once and is
        // replaced or discarded by the callbacks later.
        mTypesettingResult = mTypesettingContext.addTypesettingRequest(mPageAnchor, this);
    }

    /**
     * Reads the current result without waiting, so before typesetting ends the value comes from
     * the pending request.
     */
    public long getChapterIndex() {
        return mTypesettingResult.mChapterIndex;
    }

    public long getChapterPageIndex() {
        return mTypesettingResult.mChapterPageIndex;
    }

    /**
     * Blocks through waitForReady. It answers false rather than throwing when the page is
     * discarded or the context stops being valid or becomes blocked.
     */
    @Override
    public boolean isStuffingPage() {
        if (!waitForReady()) {
            return false;
        }

        return mIsStuffingPage;
    }

    @Override
    public boolean isPlaceholder() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return false;
        }

        return mIsPlaceholder;
    }

    @Override
    public boolean isErrorPage() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return false;
        }

        return mIsErrorPage;
    }

    @Override
    public long getPageIndex() {
        Debugger.get().assertTrue(checkAccess());
        return mPageIndex;
    }

    /**
     * Blocks until ready. Empty, error and placeholder pages are not full screen. Otherwise the
     * page goes full screen only when its chapter type is 2 and it is not a stuffing page, because
     * a stuffing page has non-empty stuffing bounds.
     */
    @Override
    public boolean getShouldFullScreen() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return false;
        }

        if (mPageAnchor.isEmpty()) {
            // 空页面不占满全屏
            return false;
        }


        // 错误页和占位页不占满全屏
        if (mIsErrorPage || mIsPlaceholder) {
            return false;
        }


        // 章节页设置为全屏，并且章节页没有对应的段落时，则占满全屏幕，包括状态栏
        return (dkeBook().getChapterType(mTypesettingResult.mChapterIndex) == 2 && getStuffingBounds().isEmpty());

    }

    @Override
    public PageAnchor getPageAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return mPageAnchor;
    }

    /**
     * Blocks until ready. The result spans the page's start and end anchors; while not ready it is
     * an empty anchor.
     */
    @Override
    public TextAnchor getTextAnchor() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new EpubTextAnchor();
        }

        return new EpubTextAnchor(mPageAnchor.getStartAnchor(), mPageAnchor.getEndAnchor());
    }

    /**
     * Maps each engine character flow position to a character anchor, keeping the engine's order.
     * Blank or unready pages give an empty array.
     */
    @Override
    public EpubCharAnchor[] getCharAnchors() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new EpubCharAnchor[0];
        }

        if (mPageAnchor.isEmpty()) {
            return new EpubCharAnchor[0];
        }

        // Character positions come from the engine page found through the current chapter and
        // chapter page index.
        DkFlowPosition[] flowPositions = dkePage().getCharPositions();
        EpubCharAnchor[] charAnchors = new EpubCharAnchor[flowPositions.length];

        for (int i = 0; i < charAnchors.length; i++) {
            charAnchors[i] = EpubEngineHelper.getCharAnchor(flowPositions[i].mChapterIndex, flowPositions[i]
                            .mParaIndex,
                    flowPositions[i].mAtomIndex);
        }

        return charAnchors;
    }

    @Override
    public CharSequence getChars() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return "";
        }
        if (mPageAnchor.isEmpty()) {
            return "";
        }

        return dkePage().getChars();

    }

    @Override
    public DocLayoutParams getLayoutParams() {
        Debugger.get().assertTrue(checkAccess());
        return mTypesettingContext.getLayoutParams();
    }

    @Override
    public DocRenderParams getRenderParams() {
        Debugger.get().assertTrue(checkAccess());
        return mRenderParams;
    }

    /**
     * Cached pieces are discarded before the swap because they were rendered with the old
     * parameters. The field is assigned before the gallery titles are reloaded, because
     * reloadTitleBitmaps renders through prepareDkRenderOption with mRenderParams.
     */
    @Override
    public void setRenderParams(DocRenderParams renderParams) {
        Debugger.get().assertTrue(checkAccess());

        discardPageCache();

        mRenderParams = (EpubRenderParams) renderParams;

        if (mGalleries != null) {
            for (EpubGalleryImpl gallery : mGalleries) {
                gallery.reloadTitleBitmaps();
            }
        }

        invalidateSelf();
    }

    /**
     * The count methods do not block. They return 0 until ready, and from then on the arrays are
     * non-null because onTypesettingDone fills them before setting mIsReady.
     */
    @Override
    public int getIllustrationCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return 0;
        }
        return mIllustrations.length;
    }

    /**
     * Does not check readiness: mPoster stays null until loadPosterAndIllustrations creates it, so
     * the count is 0 or 1.
     */
    @Override
    public int getPosterCount() {
        return mPoster != null ? 1 : 0;
    }

    @Override
    public int getFootnoteCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return 0;
        }
        return mFootnotes.length;
    }

    @Override
    public int getMediaCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return 0;
        }
        return mMedias.length;
    }

    @Override
    public int getGalleryCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return 0;
        }

        return mGalleries.length;
    }

    @Override
    public int getMultiCalloutCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return 0;
        }
        return mMultiCallouts.length;
    }

    @Override
    public int getGifImageCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return 0;
        }
        return mEpubGifImages.length;
    }

    @Override
    public int getPreformattedTextCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return 0;
        }
        return mPreformattedTexts.length;
    }

    /**
     * Returns blank space below the last text line only on plain, non-full-screen text pages that
     * have no illustration, poster, media, gallery, multi-callout, GIF or preformatted text. Every
     * other case gives an all-zero rectangle.
     */
    @Override
    public Rect getTailBounds() {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new Rect(0, 0, 0, 0);
        }

        if (mPageAnchor.isEmpty()) {
            return new Rect(0, 0, 0, 0);
        }

        if (getShouldFullScreen()) {
            return new Rect(0, 0, 0, 0);
        }

        if (getIllustrationCount() > 0) {
            return new Rect(0, 0, 0, 0);
        }

        if (getPosterCount() > 0) {
            return new Rect(0, 0, 0, 0);
        }

        if (getMediaCount() > 0) {
            return new Rect(0, 0, 0, 0);
        }

        if (getGalleryCount() > 0) {
            return new Rect(0, 0, 0, 0);
        }

        if (getMultiCalloutCount() > 0) {
            return new Rect(0, 0, 0, 0);
        }

        if (getGifImageCount() > 0) {
            return new Rect(0, 0, 0, 0);
        }

        if (getPreformattedTextCount() > 0) {
            return new Rect(0, 0, 0, 0);
        }

        // The tail starts at the bottom of the page's text and runs from the left padding to the
        // intrinsic width minus the right padding, down to the intrinsic height minus the bottom
        // padding.
        DocLayoutParams docLayoutParams = getLayoutParams();
        Rect rect = docLayoutParams.getPagePadding();

        TextAnchor textAnchor = getTextAnchor();
        Rect textRect = getTextBounds(textAnchor);
        Rect tailRect = new Rect(rect.left, textRect.bottom, this.getIntrinsicWidth() - rect.right,
                this.getIntrinsicHeight() - rect.bottom);


        // 尾部留白不足两个字高时不返回区域
        int margin = tailRect.height();
        // Example: font size 40 gives a limit of 80. Text ending at 900 on a 1200-high page with
        // bottom padding 100 leaves 200 pixels, so that rectangle is returned. A 60-pixel gap
        // would give an empty rectangle.
        int marginLimit = docLayoutParams.mFontSize * 2;

        if (margin < marginLimit) {
            return new Rect(0, 0, 0, 0);
        }
        return tailRect;
    }

    /**
     * Stuffing pages report their whole drawable bounds; every other page, and any unready or
     * blank page, gives an empty rectangle.
     */
    @Override
    public Rect getStuffingBounds() {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new Rect(0, 0, 0, 0);
        }

        if (mPageAnchor.isEmpty()) {
            return new Rect(0, 0, 0, 0);
        }

        if (dkePage() instanceof DkeStuffingPage) {
            return getBounds();
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }

    /**
     * A blank page reports its whole bounds, so the caller can treat the entire page as empty
     * space.
     */
    @Override
    public Rect getEmptyBounds() {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return new Rect(0, 0, 0, 0);
        }

        return mPageAnchor.isEmpty() ? getBounds() : new Rect(0, 0, 0, 0);
    }

    /**
     * The engine frame count is a long, cast to int here.
     */
    @Override
    public int getComicFrameCount() {
        if (!isReady()) {
            return 0;
        }

        return (int) dkePage().getFrameCount();
    }

    @Override
    public boolean hasDrm() {
        if (!isReady()) {
            return false;
        }

        return dkeBook().isDrmChapter(mTypesettingResult.mChapterIndex);
    }

    /**
     * A picture on this page may draw anywhere within the page, so the clip is the full drawable
     * size at the origin. Pictures from elsewhere, or any picture before ready, get an empty
     * rectangle.
     */
    @Override
    public Rect getClipBounds(Picture picture) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return new Rect();
        }

        if (!contains(picture)) {
            return new Rect();
        }

        return new Rect(0, 0, this.getBounds().width(), this.getBounds().height());
    }

    /**
     * Compares by identity against the poster, illustrations, galleries, multi-callouts and GIF
     * images that belong to this page. Footnotes, media and preformatted text are not pictures
     * here and are not searched.
     */
    @Override
    public boolean contains(Picture picture) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return false;
        }

        if (picture == null) {
            return false;
        }

        if (mPoster == picture) {
            return true;
        }

        if (mIllustrations != null) {
            for (EpubIllustrationImpl illustration : mIllustrations) {
                if (illustration == picture) {
                    return true;
                }
            }
        }

        if (mGalleries != null) {
            for (EpubGalleryImpl gallery : mGalleries) {
                if (gallery == picture) {
                    return true;
                }
            }
        }

        if (mMultiCallouts != null) {
            for (EpubMultiCalloutImpl multiCallout : mMultiCallouts) {
                if (multiCallout == picture) {
                    return true;
                }
            }
        }

        if (mEpubGifImages != null) {
            for (EpubGifImageImpl gifImage : mEpubGifImages) {
                if (gifImage == picture) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns at once on the second call. If typesetting has ended, the owned objects are
     * discarded now. If not, the runnable posted by the pending callback does it once it sees the
     * discarded result. Only the MainThread reference is released here; the typesetting callback
     * releases the self reference.
     */
    @Override
    public void discard() {
        Debugger.get().assertTrue(checkAccess());

        if (mTypesettingResult.isDiscarded()) {
            return;
        }

        mTypesettingResult.discard();
        if (mIsTypesettingEnd) {
            doDiscard();
            mIsReady = false;
        }

        discardPageCache();
        mTypesettingContext.removeContextListener(this);

        mTypesettingContext.releaseRef(MainThread.get());
    }

    /**
     * Affects only the drawing piece. With discard true the piece is discarded with the extra
     * flag; otherwise it is handed back through releasePiece. mRenderingPiece is left alone.
     */
    @Override
    public void freeCache(boolean discard) {
        Debugger.get().assertTrue(checkAccess());
        if (mDrawingPiece != null) {
            if (discard) {
                mPageCache.discardPiece(mDrawingPiece, true);
            } else {
                mPageCache.releasePiece(mDrawingPiece);
            }
            mDrawingPiece = null;
        }
    }

    /**
     * Polls every 50 ms on the calling thread until the page is ready, the result is discarded,
     * the context becomes invalid or the context is blocked. Interrupts are swallowed. It then
     * reports isReady, so every exit except readiness returns false.
     */
    @Override
    public boolean waitForReady() {
        Debugger.get().assertTrue(checkAccess());

        if (isReady()) {
            return true;
        }

        while (!mIsReady && !mTypesettingResult.isDiscarded() && mTypesettingContext.mIsValid &&
                !mTypesettingContext.isBlocked()) {
            try {
                Thread.sleep(50);
            } catch (Throwable e1) {
            }
        }

        return isReady();
    }

    /**
     * Runs the same polling loop on a pooled thread. Then, on the main thread, it runs onReady if
     * isReady holds at that moment and onDiscarded if not, so exactly one callback runs.
     */
    @Override
    public void runWhenReady(final Runnable onReady, final Runnable onDiscarded) {
        Debugger.get().assertTrue(checkAccess());

        // 避免阻塞主线程
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                while (!mIsReady && !mTypesettingResult.isDiscarded() &&
                        mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()) {
                    try {
                        Thread.sleep(50);
                    } catch (Throwable e) {
                    }
                }

                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (isReady()) {
                            onReady.run();
                        } else {
                            onDiscarded.run();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean isDiscarded() {
        Debugger.get().assertTrue(checkAccess());
        return mTypesettingResult.isDiscarded();
    }

    @Override
    public boolean isReady() {
        Debugger.get().assertTrue(checkAccess());
        return !mTypesettingResult.isDiscarded() && mIsReady;
    }

    /**
     * A point inside a gallery is tested against that gallery's own link layout; other points go
     * to the engine page. Only links of type 1 become hyperlinks, everything else gives null.
     * Blank or unready pages always give null.
     */
    @Override
    public Hyperlink hitTestHyperlink(Point point) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady() || mPageAnchor.isEmpty()) {
            return null;
        }

        EpubGalleryImpl gallery = pickUpGallery(point);
        if (gallery != null) {

            DkPos dkPos = new DkPos();
            dkPos.mX = point.x;
            dkPos.mY = point.y;
            DkeLinkInfo linkInfo = gallery.mDkeGallery.hitTestLink(dkPos);
            return linkInfo == null || linkInfo.mLinkType != 1 ? null : new
                    EpubHyperlink(linkInfo);

        } else {

            DkPos dkPos = new DkPos();
            dkPos.mX = point.x;
            dkPos.mY = point.y;
            DkeLinkInfo linkInfo = dkePage().hitTestLink(dkPos);
            return linkInfo == null || linkInfo.mLinkType != 1 ? null : new
                    EpubHyperlink(linkInfo);

        }

    }

    /**
     * The engine returns the selection between two points. When it yields at least two positions,
     * the first becomes the start anchor and the second the end anchor.
     */
    @Override
    public EpubTextAnchor hitTestText(Point from, Point to) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady() || mPageAnchor.isEmpty()) {
            return new EpubTextAnchor();
        }

        DkPos fromDkPos = new DkPos(from.x, from.y);
        DkPos toDkPos = new DkPos(to.x, to.y);

        DkFlowPosition[] positions = dkePage().getSelectionRange(fromDkPos, toDkPos);
        if (positions.length < 2) {
            return new EpubTextAnchor();
        }


        return EpubEngineHelper.getTextAnchor(
                EpubEngineHelper.getCharAnchor(positions[0].mChapterIndex, positions[0].mParaIndex,
                        positions[0].mAtomIndex),
                EpubEngineHelper.getCharAnchor(positions[1].mChapterIndex, positions[1].mParaIndex,
                        positions[1].mAtomIndex)
        );

    }

    /**
     * Inside a gallery the gallery's text range is returned as is. On the page the engine is asked
     * with mode 2, and the result is intersected with the page's own text anchor so it cannot
     * reach past this page.
     */
    @Override
    public EpubTextAnchor hitTestText(Point point) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady() || mPageAnchor.isEmpty()) {
            return new EpubTextAnchor();
        }

        EpubGalleryImpl gallery = pickUpGallery(point);
        if (gallery != null) {
            DkPos pos = new DkPos();
            pos.mX = point.x;
            pos.mY = point.y;
            DkFlowPosition[] positions = gallery.mDkeGallery.hitTestTextRange(pos);

            if (positions.length < 2) {
                return new EpubTextAnchor();
            }

            return EpubEngineHelper.getTextAnchor(
                    EpubEngineHelper.getCharAnchor(positions[0].mChapterIndex, positions[0].mParaIndex,
                            positions[0].mAtomIndex),
                    EpubEngineHelper.getCharAnchor(positions[1].mChapterIndex, positions[1].mParaIndex,
                            positions[1].mAtomIndex)
            );

        } else {
            DkPos pos = new DkPos();
            pos.mX = point.x;
            pos.mY = point.y;
            DkFlowPosition[] positions = dkePage().hitTestTextRangeByMode(pos, 2);

            if (positions.length < 2) {
                return new EpubTextAnchor();
            }

            return EpubEngineHelper.getTextAnchor(
                    EpubEngineHelper.getCharAnchor(positions[0].mChapterIndex, positions[0].mParaIndex,
                            positions[0].mAtomIndex),
                    EpubEngineHelper.getCharAnchor(positions[1].mChapterIndex, positions[1].mParaIndex,
                            positions[1].mAtomIndex)
            ).intersect(getTextAnchor());

        }

    }

    /**
     * Returns the index of the first illustration whose bounds contain the point, in the engine's
     * image order, or -1 when none does or the page isn't ready.
     */
    @Override
    public int hitTestIllustration(Point point) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }

        for (int i = 0; i < mIllustrations.length; ++i) {
            if (mIllustrations[i].mBounds.contains(point.x, point.y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as hitTestIllustration, but only illustrations marked active count;
     * EpubPictureImpl sets that flag from the hit-test object type.
     */
    @Override
    public int hitTestActiveIllustration(Point point) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }

        for (int i = 0; i < mIllustrations.length; ++i) {
            if (mIllustrations[i].isActive() && mIllustrations[i].mBounds.contains(point.x, point.y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A gallery footnote counts only while its cell is the gallery's showing picture. Page
     * footnotes have gallery index -1 and always count. The touch point grows by slop on each
     * side: point (100,100) with slop 10 tests the box (90,90)-(110,110) for intersection.
     */
    @Override
    public int hitTestFootnote(Point point, int slop) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return -1;
        }

        for (int i = 0; i < mFootnotes.length; ++i) {
            if ((mFootnotes[i].mGalleryIndex < 0 || mFootnotes[i].mImageIndex == mGalleries[mFootnotes[i]
                    .mGalleryIndex].getShowingPictureIndex()) &&
                    mFootnotes[i].mPageBounds.intersects(point.x - slop, point.y - slop, point.x + slop, point.y +
                            slop)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int hitTestMedia(Point point) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }


        for (int i = 0; i < mMedias.length; ++i) {
            if (mMedias[i].mPageBounds.contains(point.x, point.y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Galleries are scanned in engine order and the first one whose page bounds contain the point
     * wins.
     */
    @Override
    public int hitTestGallery(Point point) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return -1;
        }

        for (int i = 0; i < mGalleries.length; ++i) {
            if (mGalleries[i].mPageBounds.contains(point.x, point.y)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the first gallery whose begin and end positions enclose both ends of the text range.
     */
    @Override
    public int hitTestGallery(TextAnchor text) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return -1;
        }

        for (int i = 0; i < mGalleries.length; ++i) {
            if (mGalleries[i].contains(text)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Ignores the point: whenever a poster exists, index 0 is reported, because a poster page
     * consists of the poster.
     */
    @Override
    public int hitTestPoster(Point point) {
        Debugger.get().assertTrue(checkAccess());
        return mPoster == null ? -1 : 0;
    }

    /**
     * Frame bounds come from the engine one frame at a time; frames are tested in index order.
     */
    @Override
    public int hitTestComicFrame(Point point) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }

        for (int i = 0; i < getComicFrameCount(); ++i) {
            if (getComicFrameBounds(i).contains(point.x, point.y)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int hitTestMultiCallout(Point point) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;

        }
        for (int i = 0; i < mMultiCallouts.length; ++i) {
            if (mMultiCallouts[i].mPageBounds.contains(point.x, point.y)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int hitTestPreformattedText(Point point) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }

        for (int i = 0; i < mPreformattedTexts.length; i++) {
            if (mPreformattedTexts[i].mPageBounds.contains(point.x, point.y)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Page coordinates and drawable coordinates are the same here, so each transform returns a
     * copy of its input.
     */
    @Override
    public Point transformPointToPage(Point point) {
        Debugger.get().assertTrue(checkAccess());
        return new Point(point);
    }

    @Override
    public Rect transformRectToPage(Rect rect) {
        Debugger.get().assertTrue(checkAccess());
        return new Rect(rect);
    }

    @Override
    public Point transformPointFromPage(Point point) {
        Debugger.get().assertTrue(checkAccess());
        return new Point(point);
    }

    @Override
    public Rect transformRectFromPage(Rect rect) {
        Debugger.get().assertTrue(checkAccess());
        return new Rect(rect);
    }

    /**
     * The indexed getters block until ready and return null or an empty rectangle otherwise. The
     * index is not range-checked, so an index beyond the count throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public Illustration getIllustration(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return null;
        }

        return mIllustrations[index];
    }

    /**
     * Does not wait; it returns null before loadPosterAndIllustrations has made a poster.
     */
    @Override
    public Poster getPoster(int index) {
        return index == 0 ? mPoster : null;
    }

    @Override
    public Footnote getFootnote(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return null;
        }

        return mFootnotes[index];
    }

    @Override
    public Media getMedia(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return null;
        }

        return mMedias[index];
    }

    @Override
    public Rect getIllustrationBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return new Rect();
        }

        return mIllustrations[index].mBounds;
    }

    @Override
    public Rect getPosterBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return new Rect();
        }

        return mPoster != null && index == 0 ? mPoster.mBounds : new Rect();
    }

    @Override
    public Rect getFootnoteBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return new Rect();
        }

        return mFootnotes[index].mPageBounds;
    }

    @Override
    public Rect getMediaBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return new Rect();
        }

        return mMedias[index].mPageBounds;
    }

    /**
     * Stays "" until doDraw works out a chapter name for the status line, and remains "" on pages
     * that will not be drawn.
     */
    @Override
    public String getChapterName() {
        return mChapterName == null ? "" : mChapterName;
    }

    /**
     * Raw engine text, without the simplified-to-traditional conversion that getTextContent
     * applies.
     */
    @Override
    public String getOriginalTextContent() {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }

        return dkePage().getTextContent();

    }

    /**
     * The range is clipped to this page before the engine is asked for its text; the cast means
     * the intersection must come back as an EpubTextAnchor.
     */
    @Override
    public String getOriginalTextContent(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }


        DkePage page = dkePage();

        EpubTextAnchor anchor = (EpubTextAnchor) range.intersect(getTextAnchor());
        return page.getTextContentOfRange(
                anchor.getStartAnchor().getDkFlowPosition(dkeBook()),
                anchor.getEndAnchor().getDkFlowPosition(dkeBook())
        );

    }

    /**
     * Converts the page text to traditional Chinese characters only when the render parameters ask
     * for it.
     */
    @Override
    public String getTextContent() {
        Debugger.get().assertTrue(checkAccess());

        if (!mRenderParams.mChsToChtChars) {
            return getOriginalTextContent();
        }

        return DkUtils.chs2chtText(getOriginalTextContent());
    }

    @Override
    public String getTextContent(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());

        if (!mRenderParams.mChsToChtChars) {
            return getOriginalTextContent(range);
        }

        return DkUtils.chs2chtText(getOriginalTextContent(range));
    }

    /**
     * Does not block. Gallery text is measured in the gallery's own engine object, page text in
     * the engine page. The rounded boxes are joined into one rectangle, so boxes (10.4,20,50,40)
     * and (0,45,30,60.6) give (0,20,50,61).
     */
    @Override
    public Rect getTextBounds(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady() || mPageAnchor.isEmpty()) {
            return new Rect();
        }

        if (range == null || range.isEmpty()) {
            return new Rect();
        }

        EpubTextAnchor anchor = (EpubTextAnchor) range;

        EpubGalleryImpl gallery = pickUpGallery(anchor);
        if (gallery != null) {
            DkBox[] boxes = gallery.mDkeGallery.getTextRects(
                    anchor.getStartAnchor().getDkFlowPosition(dkeBook()),
                    anchor.getEndAnchor().getDkFlowPosition(dkeBook())
            );

            Rect bounds = new Rect();
            for (int i = 0; i < boxes.length; ++i) {
                bounds.union(new Rect(Math.round(boxes[i].mX0), Math.round(boxes[i].mY0),
                        Math.round(boxes[i].mX1), Math.round(boxes[i].mY1)));
            }

            return bounds;

        } else {

            DkBox[] boxes = dkePage().getTextRects(
                    anchor.getStartAnchor().getDkFlowPosition(dkeBook()),
                    anchor.getEndAnchor().getDkFlowPosition(dkeBook())
            );
            Rect bounds = new Rect();
            for (int i = 0; i < boxes.length; ++i) {
                bounds.union(new Rect(Math.round(boxes[i].mX0), Math.round(boxes[i].mY0),
                        Math.round(boxes[i].mX1), Math.round(boxes[i].mY1)));
            }

            return bounds;
        }
    }

    /**
     * Blocks until ready and returns one rounded rectangle per engine box, sorted into reading
     * order for the book's writing mode by sortTextRects.
     */
    @Override
    public Rect[] getTextRects(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady() || mPageAnchor.isEmpty()) {
            return new Rect[0];
        }

        if (range == null || range.isEmpty()) {
            return new Rect[0];
        }

        EpubTextAnchor anchor = (EpubTextAnchor) range;

        EpubGalleryImpl gallery = pickUpGallery(anchor);
        if (gallery != null) {

            DkBox[] boxes = gallery.mDkeGallery.getTextRects(
                    anchor.getStartAnchor().getDkFlowPosition(dkeBook()),
                    anchor.getEndAnchor().getDkFlowPosition(dkeBook())
            );
            Rect[] rects = new Rect[boxes.length];
            for (int i = 0; i < rects.length; ++i) {
                rects[i] = new Rect(Math.round(boxes[i].mX0), Math.round(boxes[i].mY0),
                        Math.round(boxes[i].mX1), Math.round(boxes[i].mY1));
            }

            sortTextRects(rects);
            return rects;

        } else {

            DkBox[] boxes = dkePage().getTextRects(
                    anchor.getStartAnchor().getDkFlowPosition(dkeBook()),
                    anchor.getEndAnchor().getDkFlowPosition(dkeBook())
            );
            Rect[] rects = new Rect[boxes.length];
            for (int i = 0; i < rects.length; ++i) {
                rects[i] = new Rect(Math.round(boxes[i].mX0), Math.round(boxes[i].mY0),
                        Math.round(boxes[i].mX1), Math.round(boxes[i].mY1));
            }

            sortTextRects(rects);
            return rects;

        }
    }

    /**
     * Uses the first rect after sorting. Writing mode 1, whose sort runs right to left, starts at
     * that rect's top-right corner; every other mode starts at the top-left.
     */
    @Override
    public Point getTextStartPoint(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());

        Point point = new Point();

        Rect[] rects = getTextRects(range);
        if (rects.length < 1) {
            return point;
        }

        switch (dkeBook().getWritingMode()) {
            case 1:
                point.x = rects[0].right;
                point.y = rects[0].top;
                break;
            case 2:
                point.x = rects[0].left;
                point.y = rects[0].top;
                break;
            case 0:
            case 3:
            default:
                point.x = rects[0].left;
                point.y = rects[0].top;
                break;
        }

        return point;
    }

    /**
     * Uses the last sorted rect. Writing mode 1 ends at its bottom-left corner; every other mode
     * ends at the bottom-right.
     */
    @Override
    public Point getTextEndPoint(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());

        Point point = new Point();

        Rect[] rects = getTextRects(range);
        if (rects.length < 1) {
            return point;
        }

        switch (dkeBook().getWritingMode()) {
            case 1:
                point.x = rects[rects.length - 1].left;
                point.y = rects[rects.length - 1].bottom;
                break;
            case 2:
                point.x = rects[rects.length - 1].right;
                point.y = rects[rects.length - 1].bottom;
                break;
            case 0:
            case 3:
            default:
                point.x = rects[rects.length - 1].right;
                point.y = rects[rects.length - 1].bottom;
                break;
        }

        return point;
    }

    @Override
    public Gallery getGallery(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return null;
        }

        return mGalleries[index];
    }

    @Override
    public Rect getGalleryBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }

        return mGalleries[index].mPageBounds;
    }

    /**
     * The pictures' bounds are relative to the gallery, so they are shifted by the gallery's page
     * position. A gallery at left 50, top 200 with pictures (0,0,400,300) gives (50,200,450,500).
     */
    @Override
    public Rect getGalleryImageBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }

        Rect bounds = new Rect(mGalleries[index].getPicturesBounds());
        bounds.offset(mGalleries[index].mPageBounds.left, mGalleries[index].mPageBounds.top);
        return bounds;
    }

    /**
     * The navigation strip is the part of the gallery below its pictures. A gallery
     * (50,200,450,600) with pictures 300 high gives (50,500,450,600).
     */
    @Override
    public Rect getGalleryNavigationBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }

        Rect bounds = new Rect(mGalleries[index].mPageBounds);
        bounds.top += mGalleries[index].getPicturesBounds().height();
        return bounds;
    }

    @Override
    public MultiCallout getMultiCallout(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return null;
        }

        return mMultiCallouts[index];
    }

    @Override
    public Rect getMultiCalloutBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }

        return mMultiCallouts[index].mPageBounds;
    }

    @Override
    public Rect getMultiCalloutNavigationRect(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return new Rect();
        }

        return mMultiCallouts[index].getNavigationRect();
    }

    @Override
    public EpubGifImageImpl getGifImage(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return null;
        }
        return mEpubGifImages[index];
    }

    @Override
    public Rect getGifImageBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return new Rect();
        }

        return mEpubGifImages[index].mPageBounds;
    }

    @Override
    public PreformattedText getPreformattedText(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return null;
        }

        return mPreformattedTexts[index];
    }

    @Override
    public Rect getPreformattedTextBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return new Rect();
        }

        return mPreformattedTexts[index].mPageBounds;
    }

    /**
     * Asks the engine page for the frame's box each call.
     */
    @Override
    public Rect getComicFrameBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return new Rect();
        }

        return dkePage().getFrameBoxOnPage(index).toRect();
    }

    @Override
    public int getComicFrameIndexInThread(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return -1;
        }

        // Converts a frame index on this page into the engine's global frame index.
        return (int) dkePage().getGlobalFrameIndex(index);
    }

    /**
     * Returns a new list each call: the chapter's unbound resources first, then those the last
     * page render recorded.
     */
    @Override
    public List<EpubResource> listUnboundResources() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return Collections.emptyList();
        }
        List<EpubResource> chapterResList = mTypesettingContext.listChapterUnboundResources(mTypesettingResult
                .mChapterIndex);

        List<EpubResource> threadResList = mUnboundResList;
        List<EpubResource> resList = new ArrayList<EpubResource>(chapterResList.size() + threadResList.size());
        resList.addAll(chapterResList);
        resList.addAll(threadResList);
        return resList;
    }

    @Override
    public List<EpubResource> listMissingResources() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return Collections.emptyList();
        }

        List<EpubResource> chapterResList = mTypesettingContext.listChapterMissingResources(mTypesettingResult
                .mChapterIndex);

        List<EpubResource> threadResList = mMissingResList;
        List<EpubResource> resList = new ArrayList<EpubResource>(chapterResList.size() + threadResList.size());
        resList.addAll(chapterResList);
        resList.addAll(threadResList);
        return resList;
    }

    /**
     * Once the document count is positive, the page index is recomputed from chapter page
     * positions. The redraw is posted to the main thread and skipped if the page has been
     * discarded by then.
     */
    @Override
    public void onPageCountChanged(TypesettingContext context, long chapterPageCount,
                                   long documentPageCount) {
        if (documentPageCount > 0 && mTypesettingResult != null) {
            mPageIndex = calcPageIndex(mTypesettingResult);
        }

        post(new Runnable() {
            @Override
            public void run() {
                if (isDiscarded()) {
                    return;
                }
                invalidateSelf();
            }
        });
    }

    /**
     * Runs when the context finishes this page. It records the result, works out the page index or
     * waits for a count, classifies the engine page, builds the embedded-object wrappers, then
     * sets mIsReady and posts the main-thread finish. The self reference taken in the constructor
     * is released last.
     */
    @Override
    public void onTypesettingDone(EpubSingleTypesettingResult result) {
        mTypesettingResult = result;

        // A negative page count means pagination is still running, so this drawable subscribes and
        // gets its index later through onPageCountChanged.
        if (mTypesettingContext.getPageCount() >= 0) {
            mPageIndex = calcPageIndex(mTypesettingResult);
        } else {
            mTypesettingContext.addContextListener(this);
        }


        DkePage page = null;

        // Discarded results and blank anchors leave page null, which leads to the empty arrays
        // below.
        if (!mTypesettingResult.isDiscarded() && !mPageAnchor.isEmpty()) {

            page = dkePage();

            // Error pages in chapters whose pack URI is "/" are not flagged as error pages.
            mIsPlaceholder = page instanceof DkeDummyPage;

            // 章节页不判断为错误页
            mIsErrorPage = (page instanceof DkeErrorPage) &&
                    !TextUtils.equals(dkeBook().getChapterPackUri(mTypesettingResult.mChapterIndex), "/");

            mIsStuffingPage = page instanceof DkeStuffingPage;

            // When the engine says the page elements are not built yet, several element kinds are
            // hidden by engine code before the build.
            if (!page.checkPageElements()) {
                page.setInvisible(5);
                page.setInvisible(13);
                page.setInvisible(14);
                page.setInvisible(7);
                page.setInvisible(20);
                page.buildPageElements();
            }

            // With bleed on, the page's own height replaces the layout height so pieces cover the
            // full bleed area.
            if (mTypesettingContext.getLayoutParams().mBleedEnabled && page.getPageHeight() > 0) {
                mPageHeight = (int) page.getPageHeight();
            }

        }

        // With no page, or when the render parameters say the page will not be drawn, every
        // wrapper array becomes empty and the chapter name "", so counts read 0 and no status name
        // is looked up later.
        if (page == null || mRenderParams.mWillNotDraw) {

            mDkeImages = new DkeHitTestInfo[0];
            mChapterName = "";
            mIllustrations = new EpubIllustrationImpl[0];
            mGalleries = new EpubGalleryImpl[0];
            mMultiCallouts = new EpubMultiCalloutImpl[0];
            mFootnotes = new EpubFootnoteImpl[0];
            mMedias = new EpubMediaImpl[0];
            mEpubGifImages = new EpubGifImageImpl[0];
            mPreformattedTexts = new EpubPreformattedTextImpl[0];

        } else {

            // A full-page render starts now, before the first doDraw, so the bitmap may already be
            // ready when the page is first shown.
            mDkeImages = page.getImages();
            if (!mPageAnchor.isEmpty()) {
                if (mRenderingPiece == null) {
                    mRenderingPiece = renderPiece();
                }
            }

            // Galleries must be loaded before footnotes, since loadFootnotes walks mGalleries.
            // Poster and illustrations use mDkeImages, which was set just above.
            loadGifImages(page);
            loadMultiCallouts(page);
            loadGalleries(page);
            loadPosterAndIllustrations(page);
            loadFootnotes(page);
            loadMedias(page);
            loadPreformattedTexts(page);

        }

        // Set only after every array is filled, so a thread that sees the volatile flag also sees
        // populated arrays.
        mIsReady = true;

        // On the main thread the finish is marked. If the result was discarded meanwhile, the
        // wrappers are discarded here, because discard could not do it before typesetting ended.
        post(new Runnable() {
            @Override
            public void run() {
                mIsTypesettingEnd = true;

                if (mTypesettingResult.isDiscarded()) {
                    doDiscard();
                    mIsReady = false;
                }

                if (mListener != null) {
                    mListener.onPageTypesetted(null, EpubSinglePageDrawable.this);
                }

                invalidateSelf();
            }
        });

        mTypesettingContext.releaseRef(this);
    }

    /**
     * Clears readiness at once and does the discard on the main thread. mIsTypesettingEnd is set
     * there too, so doDraw stops painting the white placeholder.
     */
    @Override
    public void onTypesettingDiscarded(EpubSingleTypesettingResult result) {
        mIsReady = false;

        post(new Runnable() {
            @Override
            public void run() {
                mIsTypesettingEnd = true;
                doDiscard();
                invalidateSelf();
            }
        });

        mTypesettingContext.releaseRef(this);
    }

    /**
     * Returns 2 when a white page is painted, 3 when an inexact piece is painted and a redraw is
     * queued, and 1 for an exact piece or a blank-anchor background. A full-screen page with a
     * nonzero render status gives 2 even when the piece is exact.
     */
    @Override
    protected int doDraw(Canvas canvas, long delay) {
        if (!mIsTypesettingEnd) {
            drawWhitePage(canvas);
            return 2;
        }

        if (mPageAnchor.isEmpty()) {
            mRenderParams.mBackgroundDrawable.setBounds(0, 0, getBounds().width(), getBounds().height());
            mRenderParams.mBackgroundDrawable.draw(canvas);
            return 1;
        }

        // The exact target for this page: full layout width rounded up to even, by the current
        // page height.
        Rect piecePrefectBounds = calcPieceBounds();

        // When the background bitmap is reported as changed, both pieces are discarded, since they
        // were rendered over the old one.
        if (updateBackgroundBitmap()) {
            discardPageCache();
        }

        // A kept piece is dropped when its render parameters or background bitmap are not the
        // current objects, when it was recycled, or when its match degree is 0.
        if (mDrawingPiece != null) {
            if (mDrawingPiece.getRenderParams() != mRenderParams ||
                    mDrawingPiece.getRenderArgs() != getBackgroundBitmap() ||
                    mDrawingPiece.isRecycled() ||
                    mDrawingPiece.matchDegree(piecePrefectBounds, 1.0f) == 0) {
                mPageCache.discardPiece(mDrawingPiece);
                mDrawingPiece = null;
            }
        }
        if (mRenderingPiece != null) {
            if (mRenderingPiece.getRenderParams() != mRenderParams ||
                    mRenderingPiece.getRenderArgs() != getBackgroundBitmap() ||
                    mRenderingPiece.isRecycled() ||
                    mRenderingPiece.matchDegree(piecePrefectBounds, 1.0f) == 0) {
                mPageCache.discardPiece(mRenderingPiece);
                mRenderingPiece = null;
            }
        }

        // With no drawing piece, any cached piece for the page is accepted. Otherwise the cache is
        // asked for one with a better match degree than the current one, and it is swapped in only
        // if it has already rendered.
        if (mDrawingPiece == null) {
            mDrawingPiece = mPageCache.acquirePiece(mTypesettingContext, mPageAnchor, piecePrefectBounds,
                    mRenderParams, 1.0f, getBackgroundBitmap());
        } else {
            int matchDegree = mDrawingPiece.matchDegree(piecePrefectBounds, 1.0f);
            if (matchDegree < Integer.MAX_VALUE) {
                PageCache.Piece newPiece = mPageCache.acquirePiece(mTypesettingContext, mPageAnchor,
                        piecePrefectBounds, mRenderParams, 1.0f, getBackgroundBitmap(), matchDegree + 1);
                if (newPiece != null) {
                    if (newPiece.isRendered()) {
                        mPageCache.discardPiece(mDrawingPiece);
                        mDrawingPiece = newPiece;
                    } else {
                        mPageCache.releasePiece(newPiece);
                    }
                }
            }
        }

        boolean drawingPiecePerfect = false;
        int pageDrawResult = 1;

        if (mDrawingPiece != null) {
            // An exact piece has match degree Integer.MAX_VALUE. Anything less is painted now and
            // redrawn later through invalidateSelf.
            drawingPiecePerfect = (mDrawingPiece.matchDegree(piecePrefectBounds, 1.0f) == Integer.MAX_VALUE);
            // A piece that fails to draw, for example one not rendered yet, is replaced by the
            // white page for this frame.
            if (!mDrawingPiece.draw(canvas, 0, 0, 1.0f, mFilter)) {
                drawWhitePage(canvas);
                pageDrawResult = 2;
            } else {
                if (!drawingPiecePerfect) {
                    pageDrawResult = 3;
                    invalidateSelf();
                } else {
                    if (getShouldFullScreen() && mDkRenderStatus != 0) {
                        pageDrawResult = 2;
                    } else {
                        pageDrawResult = 1;
                    }
                }
            }
        } else {
            drawWhitePage(canvas);
            pageDrawResult = 2;
        }

        // 移除只绘制了可视区域的页面缓存 ，重新渲染整页或丢弃
        if (mRenderingPiece == mDrawingPiece) {
            mRenderingPiece = null;
        }

        // The rendering piece is dropped once it is the piece being drawn or has finished
        // rendering. A new full render is asked for only while the drawn piece is not exact.
        if (mRenderingPiece != null && mRenderingPiece.isRendered()) {
            mRenderingPiece = null;
        }

        if (mRenderingPiece == null) {
            if (!drawingPiecePerfect) {
                mRenderingPiece = renderPiece();
            }
        }

        // Status lines are skipped on full-screen and bleed pages because the content there
        // reaches the screen edges.
        if ((!getShouldFullScreen() && !mTypesettingContext.isBleedEnabled())) {
            // 绘制状态栏
            mTextPaint.setTextSize(mRenderParams.mStatusHeight);

            ContentTable contentTable = mTypesettingContext.getAttachedContent().getContentTable();
            // Width left for the status line after the outer left and right paddings.
            int screenWidth = getBounds().width() - (getLayoutParams().mPageOuterPadding.left +
                    getLayoutParams().mPageOuterPadding.right);


            // The top line is drawn only when the top outer padding can hold the status text
            // height.
            if (mTypesettingContext.getLayoutParams().mPageOuterPadding.top >= mRenderParams.mStatusHeight) {
                // The chapter name starts as the book title. If the content table finds an entry
                // for this page and that entry does not start exactly at this page's start, the
                // entry's title is used instead.
                if (mRenderParams.mShowChapterName && mChapterName == null) {
                    mChapterName = contentTable.getTitle();
                    ContentEntry chapterEntry = contentTable.findEntry(mPageAnchor);
                    if (chapterEntry != null && !chapterEntry.getContentAnchor().equals(mPageAnchor.getStartAnchor
                            ())) {
                        mChapterName = chapterEntry.getTitle();
                    }

                    if (mRenderParams.mChsToChtChars) {
                        mChapterName = DkUtils.chs2chtText(mChapterName);
                    }
                }
                // The top line is split in proportion to string lengths. A 4-character book title
                // and 6-character chapter name on a 1000-pixel line get 400 and 600 pixels. The
                // chapter gets weight 0 when it repeats the shown book title.
                float bookNameWeight = mRenderParams.mShowBookName ? contentTable.getTitle().length() : 0.0f;
                float chapterNameWeight = (mRenderParams.mShowChapterName && !TextUtils.isEmpty(mChapterName) &&
                        (!mRenderParams.mShowBookName || !TextUtils.equals(mChapterName, contentTable.getTitle()))) ?
                        mChapterName.length() : 0.0f;
                // A weight of at least 1 means a non-empty string, which also keeps the division
                // below from dividing by zero.
                if (Float.compare(bookNameWeight, 1.0f) >= 0) {
                    drawTopStatus(
                            canvas, contentTable.getTitle(), Gravity.LEFT,
                            Math.round(screenWidth * bookNameWeight / (bookNameWeight + chapterNameWeight)),
                            mTextPaint
                    );
                }
                if (Float.compare(chapterNameWeight, 1.0f) >= 0) {
                    drawTopStatus(
                            canvas, mChapterName,
                            mRenderParams.mCollapseHiddenStatus && !mRenderParams.mShowBookName ? Gravity
                                    .LEFT : Gravity.RIGHT,
                            Math.round(screenWidth * chapterNameWeight / (bookNameWeight + chapterNameWeight)),
                            mTextPaint
                    );
                }
            }

            // The bottom line is drawn only when the bottom outer padding can hold the status text
            // height.
            if (mTypesettingContext.getLayoutParams().mPageOuterPadding.bottom >= mRenderParams.mStatusHeight) {
                // Built once: page index 9 of 300 pages gives "10 / 300".
                if (mPageNumInfo == null && mPageIndex >= 0) {
                    mPageNumInfo = String.format(
                            "%d / %d",
                            mPageIndex + 1,
                            mTypesettingContext.getPageCount()
                    );
                }
                // Counts the pages left from this page to the end of the chapter, then adds whole
                // chapters up to the next content entry. With 20 pages in the chapter and this
                // page at chapter index 5, that is 15; if the next entry is at chapter 7 and this
                // is chapter 5, chapter 6's pages are added.
                if (mChapterPosInfo == null && mPageIndex >= 0) {
                    long chapterPageCount = mTypesettingContext.getChapterPageCount(mTypesettingResult
                                    .mChapterIndex) - mTypesettingResult.mChapterPageIndex
                            ;

                    EpubContentEntry chapterEntry = (EpubContentEntry) contentTable.findEntry(mPageAnchor);
                    if (chapterEntry != null) {
                        EpubContentEntry nextChapterEntry = (EpubContentEntry) contentTable.findNextEntry
                                (chapterEntry);
                        long nextChapterIndex = nextChapterEntry == null ? chapterEntry.getChapterIndex() + 1 :
                                nextChapterEntry.getChapterIndex();

                        for (long i = mTypesettingResult.mChapterIndex + 1; i < nextChapterIndex; ++i) {
                            chapterPageCount += mTypesettingContext.getChapterPageCount(i);
                        }
                    }

                    // An empty pattern falls back to "%d", so the count is shown as a bare number.
                    mChapterPosInfo = String.format(TextUtils.isEmpty(mRenderParams.mChapterPosPattern) ?
                            "%d" : mRenderParams.mChapterPosPattern, chapterPageCount);
                }

                if (mRenderParams.mShowChapterPos && mChapterPosInfo != null) {
                    drawBottomStatus(canvas, mChapterPosInfo, Gravity.RIGHT, mTextPaint);
                }

                if (!TextUtils.isEmpty(mPageNumInfo)) {
                    DocLayoutParams layoutParams = getLayoutParams();
                    DocRenderParams renderParams = getRenderParams();
                    Rect tempRect = UiUtils.tempRects.acquire();
                    Rect measureRect = UiUtils.tempRects.acquire();

                    // Gap of 10 dip, scaled by the app's UI scale, kept between the page number
                    // and the chapter-position text.
                    int paddingTopBottom = (int) (UiUtils.dip2px(DkApp.get(), 10) * DkApp.get().uiScaleRate());
                    // The page number's band lies under the bottom padding edge and is as high as
                    // the status text. When status is collapsed and chapter position is shown, the
                    // band's right edge moves left by that text's measured width plus the gap.
                    tempRect.set(
                            layoutParams.mPageOuterPadding.left, getBounds().height() - layoutParams.mPageOuterPadding
                            .bottom,
                            getBounds().width() - layoutParams.mPageOuterPadding.right -
                                    (mRenderParams.mCollapseHiddenStatus && mRenderParams.mShowChapterPos && mChapterPosInfo
                                            != null ? UiUtils.getTextBounds(measureRect, mTextPaint, mChapterPosInfo,
                                            getBounds().width() - layoutParams.mPageOuterPadding.right).width()
                                            + paddingTopBottom : 0),
                            getBounds().height() - layoutParams.mPageOuterPadding.bottom + renderParams
                                    .mStatusHeight
                    );
                    // Collapsed status puts the page number at the right, next to the chapter
                    // position; otherwise it is centred.
                    UiUtils.drawTextInSingleLine(
                            canvas,
                            mPageNumInfo,
                            tempRect,
                            (mRenderParams.mCollapseHiddenStatus ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL) | Gravity
                                    .CENTER_VERTICAL,
                            mTextPaint
                    );
                    UiUtils.tempRects.release(measureRect);
                    UiUtils.tempRects.release(tempRect);
                }
            }

        }

        return pageDrawResult;
    }

    /**
     * Drops both pieces. It is called before any change that makes their bitmaps stale, and during
     * discard.
     */
    @Override
    protected void discardPageCache() {
        if (mDrawingPiece != null) {
            mPageCache.discardPiece(mDrawingPiece);
            mDrawingPiece = null;
        }
        if (mRenderingPiece != null) {
            mPageCache.discardPiece(mRenderingPiece);
            mRenderingPiece = null;
        }
    }

    /**
     * May differ from the layout height when bleed is on and the engine gave its own page height.
     */
    @Override
    public int getIntrinsicHeight() {
        return mPageHeight;
    }

    /**
     * Comic books get a black fill over the base white page. The book check needs the attached
     * content, so it is skipped when there is none.
     */
    @Override
    protected void drawWhitePage(Canvas canvas) {
        super.drawWhitePage(canvas);

        if (mTypesettingContext.getAttachedContent() == null) {
            return;
        }

        if (isComicBook()) {
            canvas.drawColor(Color.BLACK);
            return;
        }
    }

    /**
     * Exposes the raw engine image records; null until onTypesettingDone runs.
     */
    public DkeHitTestInfo[] getHitTestInfo() {
        return mDkeImages;
    }

    /**
     * A comic page is one in a comic-layout book that carries no text.
     */
    private boolean isComicPage() {
        return isComicBook() && TextUtils.isEmpty(dkePage().getTextContent());
    }

    /**
     * Layout types 2, 3 and 4 are treated as comic layouts.
     */
    private boolean isComicBook() {
        int layoutType = dkeBook().getLayoutType();
        return layoutType == 2 || layoutType == 3 || layoutType == 4;
    }

    /**
     * Releases what the wrappers own: the poster bitmap, illustrations, gallery engine objects and
     * title bitmaps, multi-callout engine objects, and the GIF active flags. After it the page can
     * no longer report those objects.
     */
    private void doDiscard() {
        if (mPoster != null) {
            mPoster.discard();
            mPoster = null;
        }
        if (mIllustrations != null) {
            for (EpubIllustrationImpl illustration : mIllustrations) {
                illustration.discard();
            }
            mIllustrations = null;
        }

        if (mGalleries != null) {
            for (EpubGalleryImpl gallery : mGalleries) {
                gallery.discard();
            }
            mGalleries = null;
        }
        if (mMultiCallouts != null) {
            for (EpubMultiCalloutImpl multiCallout : mMultiCallouts) {
                multiCallout.discard();
            }
        }
        if (mEpubGifImages != null) {
            for (EpubGifImageImpl gifImage : mEpubGifImages) {
                gifImage.discard();
            }
        }

        if (mFootnotes != null) {
            mFootnotes = null;
        }


        if (mPreformattedTexts != null) {
            mPreformattedTexts = null;
        }
    }

    /**
     * Width is rounded up to even, so a 1081-pixel layout gives a 1082-wide piece; the height is
     * mPageHeight.
     */
    private Rect calcPieceBounds() {
        Rect rect = new Rect(
                0,
                0,
                mTypesettingContext.getLayoutParams().mPageWidth,
                mPageHeight
        );
        // 宽度补齐为偶数
        if (rect.width() % 2 != 0) {
            rect.right += 1;
        }
        return rect;
    }

    /**
     * Returns the first gallery whose page bounds contain the point, or null. mGalleries must
     * already be loaded, which callers ensure by checking readiness.
     */
    private EpubGalleryImpl pickUpGallery(Point point) {
        int i = 0;
        for (; i < mGalleries.length; ++i) {
            if (mGalleries[i].mPageBounds.contains(point.x, point.y)) {
                break;
            }
        }
        return i < mGalleries.length ? mGalleries[i] : null;
    }

    /**
     * Same search as above, by text containment instead of position.
     */
    private EpubGalleryImpl pickUpGallery(EpubTextAnchor textAnchor) {
        int i = 0;
        for (; i < mGalleries.length; ++i) {
            if (mGalleries[i].contains(textAnchor)) {
                break;
            }
        }
        return i < mGalleries.length ? mGalleries[i] : null;
    }

    /**
     * Adds up the page counts of every earlier chapter and then the page's index within its
     * chapter. Chapters of 10 and 12 pages, with this page at chapter 2 page 3, give 25.
     */
    private long calcPageIndex(EpubSingleTypesettingResult result) {
        long pageIndex = 0;
        for (long i = 0; i < result.mChapterIndex; ++i) {
            pageIndex += mTypesettingContext.mChapterPagePositions[(int) i].length;
        }
        return pageIndex + result.mChapterPageIndex;
    }

    /**
     * Visits every cell of every gallery by switching the gallery's active cell, reading that
     * cell's footnotes, and restoring the cell the user was seeing. Gallery footnotes come first,
     * tagged with gallery and cell index; page footnotes follow with -1 for both.
     */
    private void loadFootnotes(DkePage page) {
        if (mPageAnchor.isEmpty()) {
            mFootnotes = new EpubFootnoteImpl[0];
            return;
        }

        LinkedList<EpubFootnoteImpl> footnoteList = new LinkedList<EpubFootnoteImpl>();

        for (int i = 0; i < mGalleries.length; ++i) {
            int curActiveCell = mGalleries[i].mDkeGallery.getCurActiveCell();
            for (int j = 0; j < mGalleries[i].mDkeGallery.getCellCount(); ++j) {
                mGalleries[i].mDkeGallery.setCurActiveCell(j);
                DkeHitTestInfo[] testInfo = mGalleries[i].mDkeGallery.getFootnotes();
                for (int k = 0; k < testInfo.length; k++) {
                    footnoteList.add(new EpubFootnoteImpl(testInfo[k], i, j));
                }
            }
            mGalleries[i].mDkeGallery.setCurActiveCell(curActiveCell);
        }

        DkeHitTestInfo[] testInfo = page.getFootnotes();
        for (int i = 0; i < testInfo.length; i++) {
            footnoteList.add(new EpubFootnoteImpl(testInfo[i], -1, -1));
        }

        mFootnotes = footnoteList.toArray(new EpubFootnoteImpl[0]);
    }

    /**
     * The early return keeps a second call from rebuilding wrappers. In chapters of type 5 or 6
     * with at least one image, the first image becomes the poster and there are no illustrations.
     * Otherwise only images of object type 2, 3 or 5 become illustrations.
     */
    private void loadPosterAndIllustrations(DkePage page) {
        if (mIllustrations != null) {
            return;
        }

        if (mPageAnchor.isEmpty()) {
            mIllustrations = new EpubIllustrationImpl[0];
            return;
        }

        int chapterType = dkeBook().getChapterType(mTypesettingResult.mChapterIndex);
        if ((chapterType == 5 || chapterType == 6) && mDkeImages.length > 0) {
            mPoster = new EpubPosterImpl(mDkeImages[0], chapterType);
            mIllustrations = new EpubIllustrationImpl[0];
            return;
        }

        ArrayList<EpubIllustrationImpl> illustrationList = new ArrayList<EpubIllustrationImpl>(mDkeImages.length);
        for (int i = 0; i < mDkeImages.length; ++i) {
            if (mDkeImages[i].mObjType == 2 || mDkeImages[i].mObjType == 3 || mDkeImages[i].mObjType == 5) {
                illustrationList.add(new EpubIllustrationImpl(mDkeImages[i]));
            }
        }
        mIllustrations = illustrationList.toArray(new EpubIllustrationImpl[0]);
    }

    /**
     * Like the other loaders, it returns early if already filled, and gives an empty array for
     * blank anchors so later counts work.
     */
    private void loadMedias(DkePage page) {
        if (mMedias != null) {
            return;
        }

        if (mPageAnchor.isEmpty()) {
            mMedias = new EpubMediaImpl[0];
            return;
        }

        DkeHitTestInfo[] mediaInfo = page.getMedias();
        EpubMediaImpl[] epubMedias = new EpubMediaImpl[mediaInfo.length];
        for (int i = 0; i < epubMedias.length; ++i) {
            epubMedias[i] = new EpubMediaImpl(mediaInfo[i]);
        }

        mMedias = epubMedias;
    }

    /**
     * One wrapper per engine preformatted-text block, in engine order.
     */
    private void loadPreformattedTexts(DkePage page) {
        if (mPreformattedTexts != null) {
            return;
        }

        if (mPageAnchor.isEmpty()) {
            mPreformattedTexts = new EpubPreformattedTextImpl[0];
            return;
        }

        DkePreText[] dkPreformattedTexts = page.getPreTexts();
        EpubPreformattedTextImpl[] preformattedTexts = new EpubPreformattedTextImpl[dkPreformattedTexts.length];
        for (int i = 0; i < preformattedTexts.length; i++) {
            preformattedTexts[i] = new EpubPreformattedTextImpl(dkPreformattedTexts[i]);
        }

        mPreformattedTexts = preformattedTexts;
    }

    /**
     * One wrapper per engine multi-callout; each wrapper builds its callouts in its constructor.
     */
    private void loadMultiCallouts(DkePage page) {
        if (mMultiCallouts != null) {
            return;
        }

        if (mPageAnchor.isEmpty()) {
            mMultiCallouts = new EpubMultiCalloutImpl[0];
            return;
        }

        DkeMultiCallout[] dkeMultiCallouts = page.getMultiCallouts();
        EpubMultiCalloutImpl[] multiCallouts = new EpubMultiCalloutImpl[dkeMultiCallouts.length];
        for (int i = 0; i < dkeMultiCallouts.length; ++i) {
            multiCallouts[i] = new EpubMultiCalloutImpl(dkeMultiCallouts[i]);
        }

        mMultiCallouts = multiCallouts;
    }

    /**
     * One wrapper per engine interactive GIF image, in engine order.
     */
    private void loadGifImages(DkePage page) {
        if (mEpubGifImages != null) {
            return;
        }

        if (mPageAnchor.isEmpty()) {
            mEpubGifImages = new EpubGifImageImpl[0];
            return;
        }

        DkeInteractiveGifImage[] dkGifImages = page.getInteractiveGifImages();
        EpubGifImageImpl[] gifImages = new EpubGifImageImpl[dkGifImages.length];
        for (int i = 0; i < dkGifImages.length; i++) {
            gifImages[i] = new EpubGifImageImpl(dkGifImages[i]);
        }

        mEpubGifImages = gifImages;
    }


    /**
     * One wrapper per engine gallery. Building each one renders its title bitmaps right away.
     */
    private void loadGalleries(DkePage page) {
        if (mGalleries != null) {
            return;
        }

        if (mPageAnchor.isEmpty()) {
            mGalleries = new EpubGalleryImpl[0];
            return;
        }

        DkeGallery[] galleries = page.getGalleries();
        EpubGalleryImpl[] galleryImpls = new EpubGalleryImpl[galleries.length];
        for (int i = 0; i < galleryImpls.length; ++i) {
            galleryImpls[i] = new EpubGalleryImpl(galleries[i]);
        }

        mGalleries = galleryImpls;
    }

    /**
     * Picks the reading-order comparator for the book's writing mode. Mode 2 sorts by left edge
     * ascending, mode 1 by left edge descending, and every other mode by top edge first. Ties fall
     * back to the other coordinate.
     */
    private void sortTextRects(Rect[] rects) {
        int writingMode = dkeBook().getWritingMode();

        Comparator<Rect> comparator = writingMode == 2 ? new Comparator<Rect>() { // 从左到右，再从上到下

            @Override
            public int compare(Rect lhs, Rect rhs) {
                if (lhs.left > rhs.left) return 1;
                if (lhs.left < rhs.left) return -1;
                if (lhs.top > rhs.top) return 1;
                if (lhs.top < rhs.top) return -1;
                return 0;
            }

        } : writingMode == 1 ? new Comparator<Rect>() { // 从右到左，再从上到下

            @Override
            public int compare(Rect lhs, Rect rhs) {
                if (lhs.left < rhs.left) return 1;
                if (lhs.left > rhs.left) return -1;
                if (lhs.top > rhs.top) return 1;
                if (lhs.top < rhs.top) return -1;
                return 0;
            }

        } : new Comparator<Rect>() { // 从上到下，再从左到右

            @Override
            public int compare(Rect lhs, Rect rhs) {
                if (lhs.top > rhs.top) return 1;
                if (lhs.top < rhs.top) return -1;
                if (lhs.left > rhs.left) return 1;
                if (lhs.left < rhs.left) return -1;
                return 0;
            }

        };

        // Arrays.sort on objects is stable, so rectangles equal in both coordinates keep the
        // engine's order.
        Arrays.sort(rects, comparator);
    }

    /**
     * Reuses a cached piece only when it matches exactly. Otherwise it adds a piece whose renderer
     * paints the page over the background passed as render arguments. The piece is released at
     * once, so the field that stores it holds a cache-owned piece, and doDraw checks isRecycled
     * before relying on it.
     */
    private PageCache.Piece renderPiece() {
        Rect pieceBounds = calcPieceBounds();
        PageCache.Piece piece = mPageCache.acquirePiece(mTypesettingContext, mPageAnchor, pieceBounds,
                mRenderParams, 1.0f, getBackgroundBitmap());
        if (piece != null) {
            mPageCache.releasePiece(piece);
            if (piece.matchDegree(pieceBounds, 1.0f) == Integer.MAX_VALUE) {
                return piece;
            }
        }

        piece = mPageCache.addPiece(
                mTypesettingContext,
                mPageAnchor,
                pieceBounds,
                mRenderParams,
                1.0f,
                getBackgroundBitmap(),
                new PageCache.PieceRenderer() {
                    @Override
                    public void finishRender(PageCache.Piece piece, Bitmap bitmap, Object renderArgs) {
                        Bitmap background = (Bitmap) renderArgs;
                        renderPageBitmap(bitmap, background);
                    }

                    @Override
                    public void cancelRender(PageCache.Piece piece) {
                    }
                }
        );
        mPageCache.releasePiece(piece);
        return piece;
    }

    /**
     * Paints the background first: black for comic pages, otherwise a copy of the background
     * bitmap, or transparent when there is none. Then the engine renders the page on top, unless
     * the chapter is folded.
     */
    private void renderPageBitmap(Bitmap bitmap, Bitmap background) {
        if (isComicPage()) {
            // 漫画书页面背景设置为黑色
            bitmap.eraseColor(Color.BLACK);
        } else {
            // The lock and the isRecycled check together keep a background that has been recycled
            // from being drawn.
            if (background != null) {
                synchronized (background) {
                    if (!background.isRecycled()) {
                        new Canvas(bitmap).drawBitmap(background, 0, 0, null);
                    }
                }
            } else {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
        }

        int chapterType = dkeBook().getChapterType(mTypesettingResult.mChapterIndex);
        // Chapter types 5 and 6 are poster chapters, whose content comes from EpubPosterImpl
        // instead.
        if (chapterType == 5 || chapterType == 6) {
            // 折叠章节不渲染具体内容
            return;
        }

        // Sets the engine's character conversion mode before this render, so the rendered text
        // matches mChsToChtChars.
        EpubEngine.get().setChsToCht(mRenderParams.mChsToChtChars);

        DkePage page = dkePage();
        if (page != null) {
            DkFlowRenderOption dkRenderOption = new DkFlowRenderOption();

            prepareDkRenderOption(dkRenderOption, bitmap, mRenderParams);

            // Thread resources are cleared first, so the lists read afterwards describe this
            // render only.
            mTypesettingContext.clearThreadResources();
            page.render(dkRenderOption);
            mUnboundResList = mTypesettingContext.listThreadUnboundResources();
            mMissingResList = mTypesettingContext.listThreadMissingResources();
            mDkRenderStatus = page.checkRenderStatus() & ~1L;

            // Error pages, or renders with missing resources, notify the listener. If the render
            // status is nonzero and the chapter is not type 2, each missing image gets a gray veil
            // of alpha round(0.05 × 255) = 13. The exception is a resource that has an alternative
            // and is not low quality; it gets no veil.
            if (page instanceof DkeErrorPage || !mMissingResList.isEmpty()) {
                if (mDkRenderStatus != 0 && dkeBook().getChapterType(mTypesettingResult.mChapterIndex) != 2) {
                    // 渲染失败，绘制灰度提示渲染失败的状态
                    Canvas canvas = new Canvas(bitmap);
                    Paint grayPaint = UiUtils.tempPaints.acquire();
                    grayPaint.setColor(Color.argb(
                            Math.round(0.05f * 0xff),
                            0,
                            0,
                            0
                    ));
                    for (EpubResource res : mMissingResList) {
                        if (!res.isLowQuality() && res.getAlternative() != null) {
                            continue;
                        }
                        for (DkeHitTestInfo testInfo : mDkeImages) {
                            if (testInfo.mSrcImagePath.equals(res.getDescriptor().packUri)) {
                                canvas.drawRect(testInfo.mBoundingBox.toRect(), grayPaint);
                                break;
                            }
                        }
                    }
                    UiUtils.tempPaints.release(grayPaint);
                }
                if (mListener != null) {
                    mListener.onPageRenderFailed(null, this);
                }
            }

            return;
        }
    }

    /**
     * Fills size, target bitmap and night colour from the given parameters. Type 2 chapters get no
     * night or dark-background optimisation. A text colour of 0 is sent as null.
     */
    private void prepareDkRenderOption(DkFlowRenderOption dkRenderOption, Bitmap bitmap, EpubRenderParams
            renderParams) {
        dkRenderOption.mWidth = bitmap.getWidth();
        dkRenderOption.mHeight = bitmap.getHeight();
        dkRenderOption.mBitmap = bitmap;
        dkRenderOption.mNightColor = new DkArgbColor(renderParams.mNightColor);

        if (dkeBook().getChapterType(mTypesettingResult.mChapterIndex) != 2) {
            dkRenderOption.mOptimizeForNight = renderParams.mOptimizeForNight;
            dkRenderOption.mOptimizeForDarkBackground = renderParams.mOptimizeForDarkBackground;
        } else {
            // 全屏章节不进行夜间模式处理
            dkRenderOption.mOptimizeForNight = false;
            dkRenderOption.mOptimizeForDarkBackground = false;
        }


        if (renderParams.mTextColor == 0) {
            dkRenderOption.mTextColor = null; // 渲染内容时取文档默认值
        } else {
            dkRenderOption.mTextColor = new DkArgbColor(renderParams.mTextColor);
        }
    }

    /**
     * Looked up from the book on every call, from the current result's chapter and chapter page
     * indexes.
     */
    private DkePage dkePage() {
        return dkeBook().getPageOfChapterEx(mTypesettingResult.mChapterIndex, mTypesettingResult.mChapterPageIndex);
    }

    private DkeBook dkeBook() {
        return mTypesettingContext.getAttachedContent().getDkeBook();
    }

    /**
     * An image on the page that the reader can open; all its behaviour comes from EpubPictureImpl.
     */
    private class EpubIllustrationImpl extends EpubPictureImpl implements Illustration {
        private EpubIllustrationImpl(DkeHitTestInfo testInfo) {
            super(testInfo);
        }
    }

    /**
     * The single image of a folded chapter, type 5 or 6. The folded region is the part of the
     * source image outside the shown clip.
     */
    private class EpubPosterImpl extends EpubPictureImpl implements Poster {
        private final int mDkeChapterType;
        private final Rect mFoldedRegion;
        private Bitmap mPosterBitmap = null;

        private EpubPosterImpl(DkeHitTestInfo testInfo, int dkeChapterType) {
            super(testInfo);

            mDkeChapterType = dkeChapterType;
            // Type 5 folds everything right of the clip: a 1000-wide source with clip right edge
            // 600 gives folded region (600,0,1000,h). Other types fold the strip from 0 to the
            // clip's left edge.
            if (mDkeChapterType == 5) {
                mFoldedRegion = new Rect(getSourceRegion().right, 0,
                        getImageContent().getSourceImageWidth(), getImageContent().getSourceImageHeight());
            } else {
                mFoldedRegion = new Rect(0, 0,
                        getSourceRegion().left, getImageContent().getSourceImageHeight());
            }
        }

        /**
         * Also recycles the poster bitmap, so a later getPosterBitmap call would render it again.
         */
        @Override
        public void discard() {
            super.discard();

            if (mPosterBitmap != null) {
                mPosterBitmap.recycle();
                mPosterBitmap = null;
            }
        }

        @Override
        public Rect getFoldedRegion() {
            return mFoldedRegion;
        }

        @Override
        public boolean isRightSideFolded() {
            return mDkeChapterType == 5;
        }

        @Override
        public boolean isLeftSideFolded() {
            return mDkeChapterType == 6;
        }

        /**
         * Renders lazily on the calling thread the first time and returns the same bitmap
         * afterwards.
         */
        @Override
        public Bitmap getPosterBitmap() {
            loadPosterBitmap();

            return mPosterBitmap;
        }

        private void loadPosterBitmap() {
            if (mPosterBitmap != null) {
                return;
            }

            // Full source resolution in RGB_565 on white, with identical source and destination
            // boxes, so the image is copied 1:1.
            mPosterBitmap = BitmapUtils.createBitmap(mImageContent.mSrcImageWidth, mImageContent.mSrcImageHeight,
                    Bitmap.Config.RGB_565);
            mPosterBitmap.eraseColor(Color.WHITE);

            DkFlowRenderOption dkRenderOption = new DkFlowRenderOption();
            prepareDkRenderOption(dkRenderOption, mPosterBitmap, mRenderParams);

            DkBox srcRect = new DkBox(0, 0, mImageContent.mSrcImageWidth, mImageContent.mSrcImageHeight);
            DkBox dstRect = new DkBox(0, 0, mImageContent.mSrcImageWidth, mImageContent.mSrcImageHeight);
            dkeBook().renderImage(mImageContent.mSrcImagePath, dkRenderOption, srcRect, dstRect, mImageContent
                    .mSrcImageWidth, mImageContent.mSrcImageHeight);
        }
    }

    /**
     * Resolves a link either to an anchor inside the book or to an external URI. Type 0 and 1
     * files get an empty type, file type 2 gets "text/html", and a link anchor is appended after
     * "#".
     */
    private class EpubHyperlink extends Hyperlink {
        public final String mTargetType;
        public final String mTargetUri;
        public final PointAnchor mTargetAnchor;

        private EpubHyperlink(DkeLinkInfo linkInfo) {
            if (linkInfo == null || linkInfo.mLinkType != 1) {
                mTargetType = "";
                mTargetUri = "";
                mTargetAnchor = null;
                return;
            }

            DkFlowPosition destPosition = dkeBook().getFlowPositionByLink(
                    linkInfo.mLinkTarget, linkInfo.mLinkAnchor
            );
            // A target that the engine resolves to a book position and that is not a valid URL
            // becomes an in-book anchor with an empty type and URI. A valid URL stays external
            // even if it resolves.
            if (destPosition != null && !URLUtil.isValidUrl(linkInfo.mLinkTarget)) {
                mTargetType = "";
                mTargetUri = "";
                mTargetAnchor = EpubEngineHelper.getCharAnchor(
                        destPosition.mChapterIndex,
                        destPosition.mParaIndex,
                        destPosition.mAtomIndex
                );
                return;
            }

            String linkType = "";

            switch (linkInfo.mFileType) {
                case 0:
                    linkType = "";
                    break;
                case 1:
                    linkType = "";
                    break;
                case 2:
                    linkType = "text/html";
                    break;
            }

            String linkUri = "";
            if (TextUtils.isEmpty(linkInfo.mLinkAnchor)) {
                linkUri = linkInfo.mLinkTarget;
            } else {
                linkUri = linkInfo.mLinkTarget + "#" + linkInfo.mLinkAnchor;
            }

            mTargetType = linkType;
            mTargetUri = linkUri;
            mTargetAnchor = null;
        }

        @Override
        public String getTargetType() {
            return mTargetType;
        }

        @Override
        public String getTargetUri() {
            return mTargetUri;
        }

        @Override
        public PointAnchor getTargetAnchor() {
            return mTargetAnchor;
        }
    }

    /**
     * Wraps an engine GIF. Bounds are fixed at construction, and discard only marks it inactive.
     */
    class EpubGifImageImpl implements GifImage {
        private DkeInteractiveGifImage mDkeGifImage;
        private boolean mActived = true;
        private final Rect mPageBounds;

        private EpubGifImageImpl(DkeInteractiveGifImage gifImage) {
            mDkeGifImage = gifImage;
            mPageBounds = gifImage.getBoundingBox().toRect();
        }

        @Override
        public int getWidth() {
            return mDkeGifImage.getWidth();
        }

        @Override
        public int getHeight() {
            return mDkeGifImage.getHeight();
        }

        @Override
        public boolean isActive() {
            return mActived;
        }

        @Override
        public Rect getSourceRegion() {
            return null;
        }

        /**
         * Builds a fresh view on each call. It draws size and titles from the GIF and has an empty
         * source path.
         */
        @Override
        public ImageContent getImageContent() {
            return new ImageContent() {


                @Override
                public String getSubTitle() {
                    return mDkeGifImage.getSubTitle();
                }

                @Override
                public int getSourceImageWidth() {
                    return EpubGifImageImpl.this.getWidth();
                }

                @Override
                public int getSourceImageHeight() {
                    return EpubGifImageImpl.this.getHeight();
                }

                @Override
                public String getMainTitle() {
                    return mDkeGifImage.getMainTitle();
                }

                @Override
                public String getSourceImagePath() {
                    return "";
                }
            };
        }

        /**
         * Renders frame 0 at the GIF's native size on a pooled thread. onDone runs on that pooled
         * thread, not the main thread.
         */
        @Override
        public Future<Bitmap> getPictureBitmap(final ParamRunnable<Bitmap> onDone) {
            FutureTask<Bitmap> future = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    Bitmap bitmap = BitmapUtils.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    rendFrame(0, bitmap);

                    if (onDone != null) {
                        onDone.run(bitmap);
                    }
                    return bitmap;
                }
            });
            PooledThread.run(future);
            return future;
        }

        @Override
        public float getRotation() {
            return 0f;
        }

        @Override
        public float getScaleX() {
            return 1f;
        }

        @Override
        public float getScaleY() {
            return 1f;
        }

        @Override
        public int getFrameCount() {
            return mDkeGifImage.getFrameCount();
        }

        @Override
        public int getFrameDuration(int index) {
            return mDkeGifImage.getDuration(index);
        }

        /**
         * Uses the smaller of the two scale ratios so the frame fits inside the bitmap. A 200×100
         * bitmap for a 400×400 GIF gives scales 0.5 and 0.25, so 0.25.
         */
        @Override
        public void rendFrame(int i, Bitmap bitmap) {
            DkAtomRenderOption dkRenderOption = new DkAtomRenderOption();
            dkRenderOption.mWidth = this.getWidth();
            dkRenderOption.mHeight = this.getHeight();
            dkRenderOption.mBitmap = bitmap;

            float scaleX = bitmap.getWidth() * 1.0f / getWidth();
            float scaleY = bitmap.getHeight() * 1.0f / getHeight();
            dkRenderOption.mScale = Math.min(scaleX, scaleY);

            mDkeGifImage.render(i, dkRenderOption);
        }

        /**
         * No original bitmap is provided for GIFs; callers get null instead of a Future.
         */
        @Override
        public Future<Bitmap> getOriginalBitmap(ParamRunnable<Bitmap> onDone) {
            return null; // 不实现此方法
        }

        public void discard() {
            mActived = false;
        }

    }

    /**
     * An image with numbered callouts. Its page bounds come from the base image, and every callout
     * is built in the constructor.
     */
    private class EpubMultiCalloutImpl extends EpubPictureImpl implements MultiCallout {
        private final DkeMultiCallout mDkeMultiCallout;
        private final Callout[] mCallouts;
        private final Rect mPageBounds;

        private EpubMultiCalloutImpl(DkeMultiCallout multiCallout) {
            super(multiCallout.getBaseImageInfo());

            mDkeMultiCallout = multiCallout;
            mCallouts = new Callout[mDkeMultiCallout.getCalloutCount()];
            mPageBounds = mDkeMultiCallout.getBaseImageInfo().mBoundingBox.toRect();

            loadCallout();
        }

        @Override
        public void discard() {
            mDkeMultiCallout.recycle();
            super.discard();
        }

        @Override
        public Callout getCallout(int index) {
            return mCallouts[index];
        }

        @Override
        public int getCalloutCount() {
            return mCallouts.length;
        }

        @Override
        public Rect getNavigationRect() {
            return mDkeMultiCallout.getNavigationBox().toRect();
        }

        /**
         * Each callout takes its target, position, scale, width and maximum height from the
         * engine. The caption uses its own parameters with white text; the title uses default
         * parameters. Both use the layout font size.
         */
        private void loadCallout() {
            for (int i = 0; i < mCallouts.length; ++i) {
                DkeCalloutInfo calloutInfo = mDkeMultiCallout.getCalloutInfo(i);
                Callout callout = new Callout(
                        new PointF(calloutInfo.mTarget.mX, calloutInfo.mTarget.mY),
                        new PointF(calloutInfo.mPosition.mX, calloutInfo.mPosition.mY),
                        calloutInfo.mImageScale, calloutInfo.mWidth, calloutInfo.mMaxHeight
                );

                EpubRenderParams renderParams = new EpubRenderParams(); // 独立的渲染配置
                renderParams.mTextColor = Color.WHITE; // 说明文字使用白色
                RichTextBlock captionBlock = new EpubRichTextBlock(mDkeMultiCallout.getCalloutCaption(i),
                        renderParams);
                captionBlock.setTextSize(mTypesettingContext.getLayoutParams().mFontSize);
                callout.setCaptionBlock(captionBlock);

                RichTextBlock titleBlock = new EpubRichTextBlock(
                        mDkeMultiCallout.getCalloutTitle(i),
                        new EpubRenderParams()
                );
                titleBlock.setTextSize(mTypesettingContext.getLayoutParams().mFontSize);
                callout.setTitleBlock(titleBlock);

                mCallouts[i] = callout;
            }
        }
    }

    /**
     * Wraps an engine gallery whose cells show one picture at a time. Picture bounds are shifted
     * from page coordinates into gallery-relative ones, and up to two title bitmaps are rendered
     * per showing cell.
     */
    private class EpubGalleryImpl extends Gallery {
        private final DkeGallery mDkeGallery;
        private final Rect mPageBounds;
        private final Rect mImagesBounds;
        private final EpubPictureImpl[] mPictures;

        private final Rect[] mTitleRects;
        private final Bitmap[] mTitleBitmaps;
        private final Drawable mBackgroundDrawable;

        private EpubGalleryImpl(DkeGallery gallery) {
            mDkeGallery = gallery;
            mPageBounds = mDkeGallery.getBoundary().toRect();
            mImagesBounds = mDkeGallery.getImageBoundaryInGallery().toRect();

            DkeHitTestInfo[] testInfoList = mDkeGallery.getInteractiveImages();
            mPictures = new EpubPictureImpl[testInfoList.length];
            for (int i = 0; i < mPictures.length; ++i) {
                mPictures[i] = new EpubPictureImpl(testInfoList[i]);
                mPictures[i].mBounds.offset(-mPageBounds.left, -mPageBounds.top);
            }

            mTitleRects = new Rect[mDkeGallery.getTitleCount()];
            mTitleBitmaps = new Bitmap[mDkeGallery.getTitleCount()];
            reloadTitleBitmaps();

            // Paints each title bitmap at its title rectangle offset from this drawable's bounds;
            // alpha and colour filters are ignored.
            mBackgroundDrawable = new Drawable() {
                @Override
                public void draw(Canvas canvas) {
                    Rect bounds = getBounds();
                    for (int i = 0; i < mTitleBitmaps.length; ++i) {
                        canvas.drawBitmap(
                                mTitleBitmaps[i],
                                bounds.left + mTitleRects[i].left,
                                bounds.top + mTitleRects[i].top,
                                null
                        );
                    }
                }

                @Override
                public int getOpacity() {
                    return PixelFormat.TRANSLUCENT;
                }

                @Override
                public void setAlpha(int alpha) {
                }

                @Override
                public void setColorFilter(ColorFilter cf) {
                }
            };
        }

        @Override
        public int getWidth() {
            return mPageBounds.width();
        }

        @Override
        public int getHeight() {
            return mPageBounds.height();
        }

        @Override
        public int getShowingPictureIndex() {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            return mDkeGallery.getCurActiveCell();
        }

        /**
         * Same index does nothing. Otherwise the engine's active cell changes and the titles are
         * re-rendered for the new cell.
         */
        @Override
        public void setShowingPictureIndex(int index) {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            if (getShowingPictureIndex() == index) {
                return;
            }

            mDkeGallery.setCurActiveCell(index);
            reloadTitleBitmaps();
        }

        @Override
        public Rect getPicturesBounds() {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            return mImagesBounds;
        }

        @Override
        public Drawable getBackgroundDrawable() {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            return mBackgroundDrawable;
        }

        @Override
        public int getPictureCount() {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            return mPictures.length;
        }

        @Override
        public Picture getPicture(int index) {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            return mPictures[index];
        }

        @Override
        public Rect getPictureBounds(int index) {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            return mPictures[index].mBounds;
        }

        @Override
        public TextAnchor hitTestText(Point from, Point to) {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            if (!EpubSinglePageDrawable.this.isReady() || EpubSinglePageDrawable.this.mPageAnchor.isEmpty()) {
                return new EpubTextAnchor();
            }

            DkPos fromDkPos = new DkPos();
            fromDkPos.mX = from.x;
            fromDkPos.mY = from.y;
            DkPos toDkPos = new DkPos();
            toDkPos.mX = to.x;
            toDkPos.mY = to.y;

            DkFlowPosition[] positions = mDkeGallery.getSelectionRange(fromDkPos, toDkPos);
            if (positions.length < 2) {
                return new EpubTextAnchor();
            }

            return EpubEngineHelper.getTextAnchor(
                    EpubEngineHelper.getCharAnchor(positions[0].mChapterIndex, positions[0].mParaIndex,
                            positions[0].mAtomIndex),
                    EpubEngineHelper.getCharAnchor(positions[1].mChapterIndex, positions[1].mParaIndex,
                            positions[1].mAtomIndex)
            );
        }

        /**
         * Handles at most two titles. An existing bitmap is cleared to transparent and reused
         * instead of reallocated.
         */
        private void reloadTitleBitmaps() {
            if (mDkeGallery.getTitleCount() > 0) {
                mTitleRects[0] = mDkeGallery.getFirstTitleBoundaryInGallery().toRect();
                if (mTitleBitmaps[0] == null) {
                    mTitleBitmaps[0] = BitmapUtils.createBitmap(mTitleRects[0].width(), mTitleRects[0].height(),
                            Bitmap.Config.ARGB_8888);
                } else {
                    mTitleBitmaps[0].eraseColor(Color.TRANSPARENT);
                }

                DkFlowRenderOption renderOption = new DkFlowRenderOption();
                prepareDkRenderOption(renderOption, mTitleBitmaps[0], mRenderParams);
                // Copies the night options back after prepareDkRenderOption, which turns them off
                // for type 2 chapters, so gallery titles follow the page settings in every chapter
                // type.
                if (mRenderParams != null) {
                    renderOption.mOptimizeForDarkBackground = mRenderParams.mOptimizeForDarkBackground;
                    renderOption.mOptimizeForNight = mRenderParams.mOptimizeForNight;
                }
                mDkeGallery.renderCellFirstTitle(getShowingPictureIndex(), renderOption);
            }

            if (mDkeGallery.getTitleCount() > 1) {
                mTitleRects[1] = mDkeGallery.getSecondTitleBoundaryInGallery().toRect();
                if (mTitleBitmaps[1] == null) {
                    mTitleBitmaps[1] = BitmapUtils.createBitmap(mTitleRects[1].width(), mTitleRects[1].height(),
                            Bitmap.Config.ARGB_8888);
                } else {
                    mTitleBitmaps[1].eraseColor(Color.TRANSPARENT);
                }

                DkFlowRenderOption renderOption = new DkFlowRenderOption();
                prepareDkRenderOption(renderOption, mTitleBitmaps[1], mRenderParams);
                if (mRenderParams != null) {
                    renderOption.mOptimizeForDarkBackground = mRenderParams.mOptimizeForDarkBackground;
                    renderOption.mOptimizeForNight = mRenderParams.mOptimizeForNight;
                }
                mDkeGallery.renderCellSecondTitle(getShowingPictureIndex(), renderOption);
            }
        }

        /**
         * Recycles the engine gallery, marks its pictures discarded and recycles any title bitmap
         * not yet recycled.
         */
        private void discard() {
            mDkeGallery.recycle();
            for (EpubPictureImpl pic : mPictures) {
                pic.discard();
            }
            for (Bitmap titleBitmap : mTitleBitmaps) {
                if (titleBitmap != null && !titleBitmap.isRecycled()) {
                    titleBitmap.recycle();
                }
            }
        }

        /**
         * True only when both ends of the range lie between the gallery's begin and end positions,
         * as judged by EpubEngineHelper.
         */
        private boolean contains(TextAnchor textRange) {
            EpubTextAnchor textAnchor = (EpubTextAnchor) textRange;
            DkFlowPosition galleryBeginPos = mDkeGallery.getBeginPosition();
            DkFlowPosition galleryEndPos = mDkeGallery.getEndPosition();

            DkFlowPosition startPos = textAnchor.getStartAnchor().getDkFlowPosition(dkeBook());
            DkFlowPosition endPos = textAnchor.getEndAnchor().getDkFlowPosition(dkeBook());

            return EpubEngineHelper.isPos0BetweenPos1Pos2(
                    startPos,
                    galleryBeginPos,
                    galleryEndPos
            ) && EpubEngineHelper.isPos0BetweenPos1Pos2(
                    endPos,
                    galleryBeginPos,
                    galleryEndPos
            );
        }

        /**
         * These picture methods delegate to the cell currently shown, so results change with
         * setShowingPictureIndex.
         */
        @Override
        public ImageContent getImageContent() {
            return getPicture(getShowingPictureIndex()).getImageContent();
        }

        @Override
        public Rect getSourceRegion() {
            return getPicturesBounds();
        }

        @Override
        public Future<Bitmap> getPictureBitmap(ParamRunnable<Bitmap> onDone) {
            return getPicture(getShowingPictureIndex()).getPictureBitmap(onDone);
        }

        @Override
        public Future<Bitmap> getOriginalBitmap(ParamRunnable<Bitmap> onDone) {
            return getPicture(getShowingPictureIndex()).getOriginalBitmap(onDone);
        }

        @Override
        public float getRotation() {
            return 0f;
        }

        @Override
        public float getScaleX() {
            return 1f;
        }

        @Override
        public float getScaleY() {
            return 1f;
        }

        @Override
        public boolean isActive() {
            return true;
        }
    }

    /**
     * Picture built from an engine hit-test record. Bounds, scale, rotation, clip, image data and
     * resources are all taken at construction; loaded bitmaps are made on demand through the
     * book's image renderer.
     */
    private class EpubPictureImpl implements EpubPicture {
        protected final boolean mActive;
        protected final Rect mBounds;
        protected final float mScaleX;
        protected final float mScaleY;
        protected final float mRotation;
        protected final Rect mSourceRegion;
        protected final EpubImageContent mImageContent;
        protected final EpubResource mResource;
        protected final EpubResource mLowQualityResource;
        protected boolean mDiscarded = false;

        private EpubPictureImpl(DkeHitTestInfo testInfo) {
            mActive = testInfo.mObjType == 5;
            mBounds = testInfo.mBoundingBox.toRect();
            // Scale is the length of each matrix row: M11 0.5 and M12 0 give scaleX 0.5.
            mScaleX = (float) Math.sqrt(Math.pow(testInfo.mPageMatrix.mM11, 2) + Math.pow(testInfo.mPageMatrix.mM12,
                    2));
            mScaleY = (float) Math.sqrt(Math.pow(testInfo.mPageMatrix.mM21, 2) + Math.pow(testInfo.mPageMatrix.mM22,
                    2));
            // The rotation comes from atan2 of the second row. For identity values M21 0, M22 1,
            // atan2 is 90°, giving 0. For M21 1, M22 0 it is 0°, giving 90.
            mRotation = (float) (-(Math.atan2(testInfo.mPageMatrix.mM22, testInfo.mPageMatrix.mM21) * 180f / Math.PI -
                    90f));
            mSourceRegion = testInfo.mClipBox.toRect();
            mImageContent = new EpubImageContent(testInfo);
            // Asks the context for both the normal and the low-quality resource for the same image
            // path.
            mResource = mTypesettingContext.getUnboundResource(mImageContent.mSrcImagePath, false);
            mLowQualityResource = mTypesettingContext.getUnboundResource(mImageContent.mSrcImagePath, true);
        }

        /**
         * Only sets the flag: loads already queued then skip rendering and hand null to their
         * callback.
         */
        public void discard() {
            if (mDiscarded) {
                return;
            }
            mDiscarded = true;
        }

        @Override
        public int getWidth() {
            return mBounds.width();
        }

        @Override
        public int getHeight() {
            return mBounds.height();
        }

        @Override
        public float getScaleX() {
            return mScaleX;
        }

        @Override
        public float getScaleY() {
            return mScaleY;
        }

        @Override
        public float getRotation() {
            return mRotation;
        }

        @Override
        public boolean isActive() {
            return mActive;
        }

        @Override
        public Rect getSourceRegion() {
            return mSourceRegion;
        }

        @Override
        public ImageContent getImageContent() {
            return mImageContent;
        }

        /**
         * Loads the clip region scaled to its on-page size on the LOAD_PIC_QUEUE queue. A context
         * reference is taken before queueing and released when the task runs. onDone receives the
         * bitmap on the main thread. A discarded picture cancels the task and calls onDone with
         * null at once, on the calling thread.
         */
        @Override
        public Future<Bitmap> getPictureBitmap(final ParamRunnable<Bitmap> onDone) {
            FutureTask<Bitmap> future = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    Bitmap picBitmap = null;
                    if (!mDiscarded) {
                        picBitmap = loadPicBitmap(
                                mSourceRegion.left, mSourceRegion.top, mSourceRegion.width(), mSourceRegion.height(),
                                mBounds.width(), mBounds.height()
                        );
                    }
                    mTypesettingContext.releaseRef(EpubSinglePageDrawable.this);

                    final Bitmap picBitmap1 = picBitmap;
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            if (onDone != null) {
                                onDone.run(picBitmap1);
                            }
                        }
                    });

                    return picBitmap;
                }
            });

            if (mDiscarded) {
                future.cancel(false);
                if (onDone != null) {
                    onDone.run(null);
                }
            } else {
                mTypesettingContext.acquireRef(EpubSinglePageDrawable.this);
                PooledThread.runInQueue(future, LOAD_PIC_QUEUE);
            }

            return future;
        }

        /**
         * Same flow as getPictureBitmap, but it loads the whole source image at its own
         * resolution.
         */
        @Override
        public Future<Bitmap> getOriginalBitmap(final ParamRunnable<Bitmap> onDone) {
            FutureTask<Bitmap> future = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    Bitmap picBitmap = null;
                    if (!mDiscarded) {
                        picBitmap = loadPicBitmap(
                                0, 0, mImageContent.mSrcImageWidth, mImageContent.mSrcImageHeight,
                                mImageContent.mSrcImageWidth, mImageContent.mSrcImageHeight
                        );
                    }
                    mTypesettingContext.releaseRef(EpubSinglePageDrawable.this);

                    final Bitmap picBitmap1 = picBitmap;
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            if (onDone != null) {
                                onDone.run(picBitmap1);
                            }
                        }
                    });

                    return picBitmap;
                }
            });

            if (mDiscarded) {
                future.cancel(false);
                if (onDone != null) {
                    onDone.run(null);
                }
            } else {
                mTypesettingContext.acquireRef(EpubSinglePageDrawable.this);
                PooledThread.runInQueue(future, LOAD_PIC_QUEUE);
            }

            return future;
        }

        @Override
        public EpubResource getUnboundResource(boolean lowQuality) {
            return lowQuality ? mLowQualityResource : mResource;
        }

        /**
         * A region at (100,50) of 300×200 becomes source box (100,50,400,250), rendered into a
         * requestWidth×requestHeight white RGB_565 bitmap. A nonzero return from renderImage
         * counts as failure: the bitmap is recycled and null returned.
         */
        private Bitmap loadPicBitmap(int regionX, int regionY, int regionWidth, int regionHeight,
                                     int requestWidth, int requestHeight) {
            Bitmap bitmap = BitmapUtils.createBitmap(requestWidth, requestHeight, Bitmap.Config
                    .RGB_565);
            bitmap.eraseColor(Color.WHITE);

            DkFlowRenderOption renderOption = new DkFlowRenderOption();
            prepareDkRenderOption(renderOption, bitmap, mRenderParams);


            DkBox srcRect = new DkBox(regionX, regionY, regionX + regionWidth, regionY + regionHeight);
            DkBox dstRect = new DkBox(0, 0, bitmap.getWidth(), bitmap.getHeight());

            mTypesettingContext.clearThreadResources();
            if (dkeBook().renderImage(mImageContent.mSrcImagePath, renderOption, srcRect, dstRect, mImageContent
                    .mSrcImageWidth, mImageContent.mSrcImageHeight) != 0) {
                bitmap.recycle();
                return null;
            }

            return bitmap;
        }
    }

    /**
     * A snapshot of the record's image path, size and titles, taken once.
     */
    private class EpubImageContent extends ImageContent {
        private final String mSrcImagePath;
        private final int mSrcImageWidth;
        private final int mSrcImageHeight;
        private final String mMainTitle;
        private final String mSubTitle;

        private EpubImageContent(DkeHitTestInfo testInfo) {
            mSrcImagePath = testInfo.mSrcImagePath;
            mSrcImageWidth = testInfo.mSrcImageWidth;
            mSrcImageHeight = testInfo.mSrcImageHeight;
            mMainTitle = testInfo.mMainTitle;
            mSubTitle = testInfo.mSubTitle;
        }

        @Override
        public String getSourceImagePath() {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            return mSrcImagePath;
        }

        @Override
        public int getSourceImageWidth() {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            return mSrcImageWidth;
        }

        @Override
        public int getSourceImageHeight() {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            return mSrcImageHeight;
        }

        @Override
        public String getMainTitle() {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            return mMainTitle;
        }

        @Override
        public String getSubTitle() {
            Debugger.get().assertTrue(EpubSinglePageDrawable.this.checkAccess());
            return mSubTitle;
        }
    }

    /**
     * A footnote with plain alt text and an optional rich block, present only when the record has
     * an alt page. Gallery index and image index are -1 for footnotes on the page itself.
     */
    private class EpubFootnoteImpl extends Footnote {
        public final String mNoteText;
        public final RichTextBlock mNoteBlock;
        public final Rect mPageBounds;
        public final int mGalleryIndex;
        public final int mImageIndex;

        private EpubFootnoteImpl(DkeHitTestInfo testInfo, int galleryIndex, int imageIndex) {
            mNoteText = testInfo.mAltText;
            mNoteBlock = testInfo.mAltPage != null ?
                    new EpubRichTextBlock(testInfo.mAltPage, new EpubRenderParams()) : null;
            mPageBounds = testInfo.mBoundingBox.toRect();
            mGalleryIndex = galleryIndex;
            mImageIndex = imageIndex;
        }

        @Override
        public String getNoteText() {
            return mNoteText;
        }

        @Override
        public RichTextBlock getNoteBlock() {
            return mNoteBlock;
        }
    }

    /**
     * Its text anchor is built from the engine's start and end flow positions. The text block is
     * given no parameters of its own, so it renders with the page's current render parameters.
     */
    private class EpubPreformattedTextImpl extends PreformattedText {
        private final DkePreText mDkePreText;
        private final Rect mPageBounds;
        private final EpubTextAnchor mTextAnchor;
        private final EpubRichTextBlock mTextBlock;

        public EpubPreformattedTextImpl(DkePreText dkPreformattedText) {
            mDkePreText = dkPreformattedText;
            mPageBounds = mDkePreText.mBoundingBox.toRect();
            mTextAnchor = EpubEngineHelper.getTextAnchor(
                    EpubEngineHelper.getCharAnchor(mDkePreText.mStartPos.mChapterIndex, mDkePreText.mStartPos
                                    .mParaIndex,
                            mDkePreText.mStartPos.mAtomIndex),
                    EpubEngineHelper.getCharAnchor(mDkePreText.mEndPos.mChapterIndex, mDkePreText.mEndPos
                            .mParaIndex, mDkePreText.mEndPos.mAtomIndex)
            );

            mTextBlock = new EpubRichTextBlock(dkPreformattedText.mPrePage, null);
            mTextBlock.setTextSize(mTypesettingContext.getLayoutParams().mFontSize);
            mTextBlock.setMaxWidth(dkPreformattedText.mMaxWidth);
        }

        @Override
        public TextAnchor getTextAnchor() {
            return mTextAnchor;
        }

        @Override
        public int getMaxWidth() {
            return mDkePreText.mMaxWidth;
        }

        @Override
        public RichTextBlock getTextBlock() {
            return mTextBlock;
        }
    }

    /**
     * Rich text laid out by an engine flex page. With null parameters it reads the page's
     * mRenderParams at render time, so later setRenderParams calls take effect.
     */
    private class EpubRichTextBlock extends RichTextBlock {
        private final EpubRenderParams mRenderParams;
        private final DkeFlexPage mDkeFlexPage;
        private final DkFlowRenderOption mDkRenderOption;

        protected EpubRichTextBlock(DkeFlexPage dkeFlexPage, EpubRenderParams renderParams) {
            mRenderParams = renderParams;
            mDkeFlexPage = dkeFlexPage;
            mDkRenderOption = new DkFlowRenderOption();
            setTextColor(0);
        }

        /**
         * Pushes every block setting to the engine before measuring, then rounds the layout size
         * up: 120.3 becomes 121.
         */
        @Override
        protected void doMeasure() {
            mDkeFlexPage.setPageWidth(getMaxWidth());
            mDkeFlexPage.setLineGap(getLineGap());
            mDkeFlexPage.setParaSpacing(getParaSpacing());
            mDkeFlexPage.setTabStop(getTabStop());
            mDkeFlexPage.setFirstLineIndent(getFirstLineIndent());
            mDkeFlexPage.setFontSize(getTextSize());
            mDkeFlexPage.measureSize();
            setMeasuredSize((int) Math.ceil(mDkeFlexPage.getLayoutWidth()),
                    (int) Math.ceil(mDkeFlexPage.getLayoutHeight()));
        }

        @Override
        protected void doLayout() {
            mDkeFlexPage.calcPageLayout();
        }

        /**
         * Lays the flex page from the origin and renders only the requested rectangle. The bitmap
         * is cleared from the reused option afterwards so the option does not keep it alive.
         */
        @Override
        protected void doRender(Bitmap bitmap, Rect rect) {
            DkPos topLeft = new DkPos();
            topLeft.mX = 0;
            topLeft.mY = 0;
            mDkeFlexPage.setPageTopLeft(topLeft);

            DkBox renderBox = new DkBox();
            renderBox.mX0 = rect.left;
            renderBox.mY0 = rect.top;
            renderBox.mX1 = rect.right;
            renderBox.mY1 = rect.bottom;

            // 未指定独立的渲染配置时使用页面的渲染配置
            if (mRenderParams == null) {
                prepareDkRenderOption(mDkRenderOption, bitmap, EpubSinglePageDrawable.this.mRenderParams);
            } else {
                prepareDkRenderOption(mDkRenderOption, bitmap, mRenderParams);
            }
            mDkeFlexPage.renderArea(mDkRenderOption, renderBox);
            mDkRenderOption.mBitmap = null;
        }
    }

    /**
     * Turns engine media info into media sources. Each source gets a MIME type from the engine
     * code, its URL, an embedded stream or an empty one, and a length read through available().
     * Poster bitmaps are decoded from embedded data, with null for missing entries.
     */
    private class EpubMediaImpl extends Media {
        private final MediaSource[] mMediaSources;
        private final String mTitle;
        private final Rect mPageBounds;
        private final Bitmap[] mPosterBitmaps;

        private EpubMediaImpl(DkeHitTestInfo testInfo) {
            mMediaSources = new MediaSource[testInfo.mMediaInfo.mMediaSources.length];
            for (int i = 0; i < mMediaSources.length; ++i) {
                mMediaSources[i] = new MediaSource();
                switch (testInfo.mMediaInfo.mMediaSources[i].mMimeType) {
                    case 1:
                        mMediaSources[i].mMediaType = "video/ogg";
                        break;
                    case 2:
                        mMediaSources[i].mMediaType = "video/mp4";
                        break;
                    case 3:
                        mMediaSources[i].mMediaType = "video/webm";
                        break;
                    case 4:
                        mMediaSources[i].mMediaType = "audio/ogg";
                        break;
                    case 5:
                        mMediaSources[i].mMediaType = "audio/mpeg";
                        break;
                    default:
                        mMediaSources[i].mMediaType = "";
                        break;
                }

                mMediaSources[i].mUri = testInfo.mMediaInfo.mMediaSources[i].mUrl;
                if (testInfo.mMediaInfo.mMediaSources[i].mStream != null) {
                    mMediaSources[i].mStream = new EmbeddedStream(mTypesettingContext.getAttachedContent(),
                            testInfo.mMediaInfo.mMediaSources[i].mStream);
                } else {
                    mMediaSources[i].mStream = new ByteArrayInputStream(new byte[0]);
                }

                // If available() throws, the error is printed and the stream length keeps its
                // default value.
                try {
                    mMediaSources[i].mStreamLength = mMediaSources[i].mStream.available();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            mTitle = testInfo.mMediaInfo.mTitle;
            mPageBounds = testInfo.mBoundingBox.toRect();

            mPosterBitmaps = new Bitmap[testInfo.mMediaInfo.mPosterData.length];
            for (int i = 0; i < mPosterBitmaps.length; ++i) {
                DkFileInfo dkPosterData = testInfo.mMediaInfo.mPosterData[i];
                if (dkPosterData != null) {
                    mPosterBitmaps[i] = BitmapUtils.decodeByteArray(DkApp.get(), dkPosterData.mData, 0,
                            dkPosterData.mData.length);
                } else {
                    mPosterBitmaps[i] = null;
                }
            }
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public MediaSource[] getMediaSources() {
            return mMediaSources;
        }

        @Override
        public Bitmap[] getPosterBitmaps() {
            return mPosterBitmaps;
        }

        @Override
        public boolean isAudio() {
            return matchMediaSourcesType("audio/");
        }

        @Override
        public boolean isVideo() {
            return matchMediaSourcesType("video/");
        }

        /**
         * Only the first source's type is checked: "video/mp4" makes isVideo true and isAudio
         * false. No sources or an empty type gives false for both.
         */
        private boolean matchMediaSourcesType(String matchString) {

            if (mMediaSources == null || mMediaSources.length <= 0) {
                return false;
            }
            String type = mMediaSources[0].mMediaType;
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(matchString)) {
                return false;
            }
            return type.startsWith(matchString);
        }
    }
}
