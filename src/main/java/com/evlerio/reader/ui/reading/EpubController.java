/*
 * Drives reading of EPUB books on top of the serial reading controller. An inner feature object
 * answers chapter, annotation, idea-count, audio-text and ad queries, and the controller pulls
 * missing chapter and media resources on demand. pullResources tracks resources that are in flight
 * in mPullingResSet, successes in mToRefreshResSet and failures in mPullingResErrorMap;
 * refreshDocIfNeccessary later reopens the document or re-renders pages for the successes.
 * Bookshelf-transfer and privilege listeners are registered in onReadingInit and removed in
 * onReadingUninit. Idea counts, chapter-end idea lists and inserted page counts are cached per
 * chapter index in maps shared by the feature and the layout code.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.ad.MimoAdManager;
import com.evlerio.reader.domain.audio.AudioPlayer;
import com.evlerio.reader.domain.audio.AudioPlayerService;
import com.evlerio.reader.domain.audio.PlayerStatus;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookContent;
import com.evlerio.reader.domain.bookshelf.BookDrmInfo;
import com.evlerio.reader.domain.bookshelf.BookLimitType;
import com.evlerio.reader.domain.bookshelf.BookPackageType;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.bookshelf.EpubBook;
import com.evlerio.reader.domain.bookshelf.Idea;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.cloud.DkCloudChapterIdeaCountItem;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.AudioText;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.RangeAnchor;
import com.evlerio.reader.domain.document.SinglePageDrawable;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.document.epub.EpubContentEntry;
import com.evlerio.reader.domain.document.epub.EpubCouplePageDrawable;
import com.evlerio.reader.domain.document.epub.EpubDocument;
import com.evlerio.reader.domain.document.epub.EpubDocumentListener;
import com.evlerio.reader.domain.document.epub.EpubLayoutParams;
import com.evlerio.reader.domain.document.epub.EpubPageDrawable;
import com.evlerio.reader.domain.document.epub.EpubRenderParams;
import com.evlerio.reader.domain.document.epub.EpubResource;
import com.evlerio.reader.domain.document.epub.EpubResourceType;
import com.evlerio.reader.domain.document.epub.EpubSinglePageDrawable;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.CloudSessionConfig;
import com.evlerio.reader.domain.store.DkCloudHotRange;
import com.evlerio.reader.domain.store.DkCloudIdeaItemInfo;
import com.evlerio.reader.domain.store.DkIdeaService;
import com.evlerio.reader.services.UserLimitedFree;
import com.evlerio.reader.services.UserVipStatus;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.reading.ad.BaseAdProvider;
import com.evlerio.reader.ui.store.FictionPurchaseHelper;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Reading controller for EPUB documents. epubDoc() and many other places cast mDocument to
 * EpubDocument and mReadingBook to EpubBook, so this controller must only be built for books whose
 * document is an EpubDocument.
 */
public class EpubController extends SerialController implements EpubDocumentListener {
    /**
     * Number of chapters after the current one that onCurrentPageIdle queues for prefetch in
     * linear books. With the current chapter at index 4 it queues 5 and 6, capped by the chapter
     * count.
     */
    private static final int MAX_PREPULL_LINEAR_CHAPTERS = 2;
    /**
     * Threshold that mTurnPages must reach before showPrivacyDialog may prompt. Calls 1 to 9 only
     * raise the counter from 0 to 9, so the prompt comes on the tenth qualifying forward turn.
     */
    private static final int MAX_TURN_PAGES = 9;
    /**
     * Ad slot id that queryAdView puts first in the id list when the ad factory allows video, and
     * that it preloads once over Wi-Fi.
     */
    public static final String VIDEO_AD_ID = "1.45.c.2";

    /**
     * Self-rescheduling callback that pulls queued prefetch resources one at a time. It is
     * non-null while a prefetch chain runs, and a callback that no longer matches this field does
     * nothing.
     */
    protected ParamRunnable<Map<EpubResource, Integer>> mRunningPrepull;

    // 记录最后一次播放的音频文本
    private TextAnchor mLastAudioTextAnchor = null;
    // 延迟执行音频文本和页面同步操作
    private Runnable mPendingReadingAudioSync = null;
    /**
     * Listener created once the controller becomes active for audio-text books; it is kept so that
     * onDocClosed can unregister it.
     */
    private AudioPlayer.AudioPlayerListener mAudioPlayerListener = null;

    /**
     * Chapter changes counted since the controller became active, reported in onDeactive. It
     * starts at 1 when activation changes the reading view status and at 0 otherwise.
     */
    private int mActiveTurnChapters = 0;
    /**
     * Cached hot ranges for comments and chapter-end ideas. getHotRange sets an empty placeholder
     * before its request so that only one fetch starts, and the server result replaces it later.
     */
    private DkCloudHotRange mHotRange = null;
    /**
     * Cleared after the first Wi-Fi preload of the video ad, so queryAdView preloads it at most
     * once per controller.
     */
    private boolean mPreloadVideoAd = true;

    /**
     * Feature object returned by newReadingFeature. It also acts as the bookshelf-transfer
     * listener and as both privilege listeners, so the casts in onReadingInit and onReadingUninit
     * depend on newReadingFeature returning this type.
     */
    protected class EpubReadingFeatureImpl extends SerialFeatureImpl implements EpubFeature, LocalBookshelf.OnBookTransferInProgressListener,
            DkUserPrivilegeManager.UserLimitedFreeChangedListener, DkUserPrivilegeManager.UserVipStatusChangedListener {
        protected EpubReadingFeatureImpl() {
            super();
        }

        @Override
        public boolean supportsChapterDownload() {
            // Serial books defer to the serial feature, linear books always allow chapter
            // download, and all other books do not.
            if (mReadingBook.isSerial()) {
                return super.supportsChapterDownload();
            } else if (mReadingBook.isLinear()) {
                return true;
            }
            return false;
        }

        /**
         * Fixed mode is not supported here: the setter does nothing and inFixedMode always reports
         * false.
         */
        @Override
        public void setFixedMode(boolean isFixedMode) {

        }

        @Override
        public boolean inFixedMode() {
            return false;
        }

        @Override
        public void reloadPages(boolean preserveReadingPos) {
            // Failed pulls are retried on reload. The error map is copied and then cleared first,
            // so getPullingResourceError reports no error and pullMissingResources stops skipping
            // those resources.
            if (!mPullingResErrorMap.isEmpty()) {
                List<EpubResource> resList = new ArrayList<EpubResource>(mPullingResErrorMap.keySet());
                mPullingResErrorMap.clear();
                pullResources(resList, null);
            }
            super.reloadPages(preserveReadingPos);
        }

        //==============================================================================================================
        // region UserLimitedFreeChangedListener
        //==============================================================================================================
        @Override
        public void onPrivilegeChanged(final UserLimitedFree currentFree) {
            // Picks the limited-free deadline that matches the book kind: serial comics first,
            // then other serials, then every other book.
            long limitTime;
            if (mReadingBook.isSerial() && mReadingBook.isComic()) {
                limitTime = currentFree.mComicLimitedTime;
            } else if (mReadingBook.isSerial()) {
                limitTime = currentFree.mFictionLimitedTime;
            } else {
                limitTime = currentFree.mBookLimitedTime;
            }

            // The DRM info is refreshed with null only while the free window is still open; once
            // limitTime has passed, nothing changes.
            if (System.currentTimeMillis() < limitTime) {
                ((EpubBook) mReadingBook).updateDrmInfo(null);
            }
        }
        // endregion

        //==============================================================================================================
        // region UserVipStatusChangedListener
        //==============================================================================================================
        @Override
        public void onPrivilegeChanged(UserVipStatus currentPrivilege) {
            // Only VIP-free books react, and only when the status differs from the cached
            // mUserVipStatus. The cache is updated before the DRM refresh, so repeated equal
            // notifications are ignored.
            if (mReadingBook == null) {
                return;
            }

            if (!mReadingBook.isVipFree()) {
                return;
            }

            if (mUserVipStatus.equals(currentPrivilege)) {
                return;
            }
            mUserVipStatus = currentPrivilege;
            ((EpubBook) mReadingBook).updateDrmInfo(null);
        }
        // endregion

        //==============================================================================================================
        // region EpubFeature
        //==============================================================================================================
        @Override
        public boolean ownsPage(PageAnchor anchor) {
            // Serial books use the serial rule. Other books own a page only if every chapter the
            // page spans is in range and, for OPF packages, no spanned chapter resource carries
            // DRM without a valid full certificate.
            if (mReadingBook.isSerial()) {
                return super.ownsPage(anchor);
            }

            // An empty anchor never belongs to the book.
            if (anchor.isEmpty()) {
                return false;
            }

            // Example: a page spanning chapters 3 and 4 in a book of 4 chapters has index 4 out of
            // range (4 >= 4), so the page is rejected.
            long[] chapterIndices = getChapterIndices(anchor);
            for (int i = 0; i < chapterIndices.length; ++i) {
                long index = chapterIndices[i];
                if (index < 0 || index >= epubDoc().getChapterCount()) {
                    return false;
                }

                EpubBook book = (EpubBook) mReadingBook;
                if (book.getPackageType() != BookPackageType.EPUB_OPF) {
                    continue;
                }

                EpubResource resource = epubDoc().getUnboundChapterResource(index);
                if (resource != null && resource.hasDrm() && !book.hasValidFullCert()) {
                    return false;
                }
            }
            return true;
        }


        @Override
        public void buyCmChapter(final long chapterIndex) {
            // The account query runs first. The chapter purchase flow starts only when the query
            // succeeds and the book is a Cm book; query errors are dropped.
            AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
                @Override
                public void onQueryAccountOk(Account account) {
                    if (mReadingBook.isCmBook()) {
                        FictionPurchaseHelper.feeChapterClick(EpubController.this.getContext(), (EpubFeature) mReadingFeature, chapterIndex);
                    }
                }

                @Override
                public void onQueryAccountError(Account account, String error) {
                    // nothing to do
                }
            });
        }

        @Override
        public long getChapterCount() {
            return epubDoc().getChapterCount();
        }

        @Override
        public long getChapterIndex(SinglePageDrawable page) {
            return ((EpubSinglePageDrawable) page).getChapterIndex();
        }

        @Override
        public long[] getChapterIndices(PageAnchor anchor) {
            // Weak anchors are resolved first. When the document cannot make the anchor strong, or
            // the wait fails, an empty array comes back, and callers have to handle zero chapters.
            if (!mDocument.makeAnchorStrong(anchor) || !anchor.waitForStrong()) {
                return new long[] {};
            }

            EpubCharAnchor startAnchor = (EpubCharAnchor) anchor.getStartAnchor();
            EpubCharAnchor endAnchor = (EpubCharAnchor) anchor.getEndAnchor();

            // Only the start and end chapters are reported: a page inside chapter 2 gives {2}, and
            // a page crossing from 2 to 3 gives {2, 3}.
            if (startAnchor.getChapterIndex() == endAnchor.getChapterIndex()) {
                return new long[] {startAnchor.getChapterIndex()};
            } else {
                return new long[] {startAnchor.getChapterIndex(), endAnchor.getChapterIndex()};
            }
        }

        @Override
        public String getChapterId(long chapterIndex) {
            return epubDoc().getChapterId(chapterIndex);
        }

        @Override
        public String getChapterName(long chapterIndex) {
            // A chapter with no table entry yields an empty name rather than null.
            ContentEntry entry = epubDoc().getContentTable().findChapterEntry(chapterIndex);
            return entry == null ? "" : entry.getTitle();
        }

        @Override
        public boolean hasTopChapterEntry(PageDrawable pageDrawable) {
            // A page that is not yet rendered is never reported as holding a top-level chapter
            // start.
            if (!pageDrawable.isReady()) {
                return false;
            }
            ContentEntry entry = epubDoc().getContentTable().findEntry(pageDrawable.getPageAnchor());
            // Only depth-0 table entries count, and only when a shown page is the first page of
            // its chapter (chapter page index 0). For couple drawables, either half qualifies.
            if (entry == null || entry.getDepth() > 0) {
                return false;
            }

            if (pageDrawable instanceof EpubSinglePageDrawable) {
                return ((EpubSinglePageDrawable) pageDrawable).getChapterPageIndex() == 0;
            }

            EpubCouplePageDrawable couplePageDrawable = (EpubCouplePageDrawable) pageDrawable;
            return couplePageDrawable.getFirstPageDrawable().getChapterPageIndex() == 0 ||
                    couplePageDrawable.getSecondPageDrawable().getChapterPageIndex() == 0;
        }

        @Override
        public boolean checkSerialChapterLoaded(long chapterIndex) {
            // A serial chapter counts as loaded when the pack URI the document uses for it equals
            // the name of the chapter file the book keeps for its id. Chapters without an id are
            // not loaded.
            EpubBook book = (EpubBook) mReadingBook;

            String id = getChapterId(chapterIndex);
            if (TextUtils.isEmpty(id)) {
                return false;
            }

            String pathName = epubDoc().getChapterPackUri(chapterIndex);
            String fileName = book.getSerialChapterFile(id).getName();
            return TextUtils.equals(pathName, fileName);
        }

        @Override
        public void requestReadablePageDrawable(final PageAnchor anchor, final boolean noImages, final ParamRunnable<PageDrawable> onDrawable) {
            if (mReadingBook.isSerial()) {
                super.requestReadablePageDrawable(anchor, noImages, onDrawable);
                return;
            }

            // Non-serial flow: render the page and deliver it if it is wholly readable. Otherwise
            // discard it, pull the unbound resources of its chapters, reload the pages and request
            // the same anchor again.
            requestPageDrawable(anchor, noImages, new ParamRunnable<PageDrawable>() {
                @Override
                public void run(final PageDrawable drawable) {
                    if (drawable == null) {
                        onDrawable.run(null);
                        return;
                    }

                    if (isWholeReadable(drawable)) {
                        onDrawable.run(drawable);
                        return;
                    }

                    // The anchor is read before discard so the drawable can be released before the
                    // network pull starts.
                    final PageAnchor anchor = drawable.getPageAnchor();
                    drawable.discard();
                    // A closed document, or a page the book does not own (out of range, or DRM
                    // without a certificate), ends with null instead of starting a pull.
                    if (mDocument.getIsClosed() || !ownsPage(anchor)) {
                        onDrawable.run(null);
                        return;
                    }

                    EpubBook book = (EpubBook) mReadingBook;
                    EpubDocument doc = epubDoc();

                    long[] indices = getChapterIndices(anchor);
                    if (indices.length < 1) {
                        onDrawable.run(null);
                        return;
                    }

                    // Only OPF packages have per-chapter resources to pull; every other package
                    // gives up with null.
                    if (book.getPackageType() != BookPackageType.EPUB_OPF) {
                        onDrawable.run(null);
                        return;
                    }

                    // push adds to the front of the list, so for chapters {2, 3} the resource of
                    // chapter 3 is listed first.
                    LinkedList<EpubResource> resList = new LinkedList<EpubResource>();
                    for (long index : indices) {
                        EpubResource resource = doc.getUnboundChapterResource(index);
                        if (resource != null) {
                            resList.push(resource);
                        }
                    }

                    pullResources(resList, new ParamRunnable<Map<EpubResource, Integer>>() {
                        @Override
                        public void run(Map<EpubResource, Integer> errorMap) {
                            // Any code other than 0 or 1 for any resource ends the request with
                            // null. Otherwise the pages reload while keeping the reading position,
                            // and the drawable is requested once more; an empty error map also
                            // leads to this retry.
                            for (int error : errorMap.values()) {
                                if (error != 0 && error != 1) {
                                    onDrawable.run(null);
                                    return;
                                }
                            }
                            reloadPages(true);
                            requestPageDrawable(anchor, noImages, onDrawable);
                        }
                    });
                }
            });
        }

        @Override
        public boolean isPullingResource(EpubResource resource) {
            return mPullingResSet.contains(resource);
        }

        @Override
        public int getPullingResourceError(EpubResource resource) {
            // A resource with no recorded failure reports 0, the same code that pullResources
            // treats as success.
            Integer error = mPullingResErrorMap.get(resource);
            return error == null ? 0 : error;
        }

        @Override
        public DkCloudChapterIdeaCountItem getIdeaCount(long chapter) {
            // Returns null both for chapters that were never fetched and for chapters whose fetch
            // is in flight, because getPageIdeaCount stores a null placeholder.
            return mIdeaCounts.get(chapter);
        }

        @Override
        public void addComment(final Comment comment, final LinkedList<Annotation> selected) {
            // For store books, a one-shot annotation listener is registered before the base call.
            // When the book reports the annotation change, the listener refetches the idea count
            // of the comment's chapter and then removes itself.
            if (getReadingBook().isDkStoreBook()) {
                Book.BookAnnotationListener bookAnnotationListener = new Book.BookAnnotationListener() {
                    @Override
                    public void onBookAnnotationChanged(Annotation[] annotations) {
                        getPageIdeaCount((EpubCharAnchor) comment.getStartAnchor(), (EpubCharAnchor) comment.getEndAnchor(), true);
                        mReadingBook.removeRefreshListener(this);
                    }
                };

                mReadingBook.addRefreshListener(bookAnnotationListener);
            }
            super.addComment(comment, selected);
        }

        @Override
        public void editComment(final Comment oldComment, final Comment newComment) {
            // Same one-shot refresh as addComment; the old comment's range picks the chapter.
            if (getReadingBook().isDkStoreBook()) {
                Book.BookAnnotationListener bookAnnotationListener = new Book.BookAnnotationListener() {
                    @Override
                    public void onBookAnnotationChanged(Annotation[] annotations) {
                        getPageIdeaCount((EpubCharAnchor) oldComment.getStartAnchor(), (EpubCharAnchor) oldComment.getEndAnchor(), true);
                        mReadingBook.removeRefreshListener(this);
                    }
                };

                mReadingBook.addRefreshListener(bookAnnotationListener);
            }
            super.editComment(oldComment, newComment);
        }

        @Override
        public void removeComment(final Comment comment, final Runnable onSuccess) {
            // Same one-shot refresh as addComment. For store books, this listener also runs
            // onSuccess after refreshing the count, besides passing onSuccess to the base
            // removeComment.
            if (getReadingBook().isDkStoreBook()) {
                Book.BookAnnotationListener bookAnnotationListener = new Book.BookAnnotationListener() {
                    @Override
                    public void onBookAnnotationChanged(Annotation[] annotations) {
                        getPageIdeaCount((EpubCharAnchor) comment.getStartAnchor(), (EpubCharAnchor) comment.getEndAnchor(), true);
                        mReadingBook.removeRefreshListener(this);
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }
                };

                mReadingBook.addRefreshListener(bookAnnotationListener);
            }
            super.removeComment(comment, onSuccess);
        }

        @Override
        public void addIdea(Idea idea, ParamRunnable<String> onSuccess) {
            // Creates the idea on the cloud first. Only on success is the server id set, the idea
            // stored on the book, the caller given the id and the chapter count refetched; an
            // error shows a toast only when it has a message.
            DkCloudStorage.get().createPageIdea(getReadingBook().getBookUuid(), idea.toJson(), new DkCloudStorage.CreateIdeaHandler() {

                @Override
                public void onCreateIdeaOk(int ideaId) {
                    idea.setServerId(String.valueOf(ideaId));
                    getReadingBook().addIdea(idea);
                    if (onSuccess != null) {
                        onSuccess.run(String.valueOf(ideaId));
                    }
                    EpubCharAnchor start = (EpubCharAnchor) idea.getStartAnchor();
                    EpubCharAnchor end = (EpubCharAnchor) idea.getEndAnchor();
                    getPageIdeaCount(start, end, true);
                    DkToast.makeText(EpubController.this.getContext(), R.string.reading__shared__idea_sent, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCreateIdeaError(String error) {
                    if (!TextUtils.isEmpty(error)) {
                        DkToast.makeText(EpubController.this.getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        @Override
        public void editIdea(Idea idea, Runnable onSuccess) {
            // The local idea is updated only after the server accepts the edit; unlike add and
            // remove, this does not refetch idea counts.
            DkCloudStorage.get().editIdea(idea.getServerId(), idea.toJson(), new DkCloudStorage.ReportErrorHandler() {

                @Override
                public void onReportErrorOk() {
                    getReadingBook().updateIdea(idea);
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                    DkToast.makeText(EpubController.this.getContext(), R.string.reading__shared__idea_edited, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onReportErrorError(String error) {
                    if (!TextUtils.isEmpty(error)) {
                        DkToast.makeText(EpubController.this.getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void removeIdea(final Idea idea, final Runnable onSuccess) {
            // Deletes the idea on the server by its server id. It then removes the idea locally
            // and refetches the count for the end anchor's chapter before calling onSuccess.
            DkCloudStorage.get().deleteIdea(idea.getServerId(), new DkCloudStorage.ReportErrorHandler() {

                @Override
                public void onReportErrorOk() {
                    getReadingBook().removeIdea(idea);
                    EpubCharAnchor start = (EpubCharAnchor) idea.getStartAnchor();
                    EpubCharAnchor end = (EpubCharAnchor) idea.getEndAnchor();
                    getPageIdeaCount(start, end, true);
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                    DkToast.makeText(EpubController.this.getContext(), R.string.reading__shared__idea_deleted, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onReportErrorError(String error) {
                    if (!TextUtils.isEmpty(error)) {
                        DkToast.makeText(EpubController.this.getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void showIdeaDialog(int anchor, EpubCharAnchor startAnchor, EpubCharAnchor endAnchor, int type) {
            // Shows the ideas as a floating page pushed onto this controller.
            IdeaPresentController dialog = new IdeaPresentController(EpubController.this.getContext(), anchor, startAnchor, endAnchor, type);
            EpubController.this.pushFloatingPage(dialog);
        }

        @Override
        public View queryAdView(final Context context) {
            // Builds the ad id list from the app's reading-page ids and reports the network state.
            // When the factory allows video, the video ad id goes first, so ids {a, b} become
            // {video, a, b}.
            final BaseAdProvider adFactory = mReadingFeature.getAdFactory();
            List<String> adIds = new ArrayList<>(Arrays.asList(DkApp.get().getReadingPageAdIds()));
            reportUserNetworkState();
            if (adFactory.showVideoAd()) {
                adIds.add(0, VIDEO_AD_ID);
            }
            View adView = adFactory.getPageAdView(context, null, adIds.toArray(new String[0]), getReadingHeight(), true);
            // The video ad is preloaded at most once and only over Wi-Fi. Without Wi-Fi the flag
            // stays set, so a later call may still preload it.
            if (mPreloadVideoAd && NetworkMonitor.get().isWifiConnected()) {
                MimoAdManager.get().getAdInfo(VIDEO_AD_ID, getReadingHeight(), false, false, null);
                mPreloadVideoAd = false;
            }
            return adView;
        }

        @Override
        public boolean allowsChsToCht() {
            // Both this and allowsTts depend only on whether the book detail lists the HK or TW
            // district.
            return mReadingBook.getBookDetail().hasDistrict("HK") || mReadingBook.getBookDetail().hasDistrict("TW");
        }
        @Override
        public boolean allowsTts() {
            return mReadingBook.getBookDetail().hasDistrict("HK") || mReadingBook.getBookDetail().hasDistrict("TW");
        }

        @Override
        public boolean supportsAd() {
            return mSupportsAd;
        }

        @Override
        public boolean vipFree() {
            return mIsVipFree;
        }

        @Override
        public void playAudioText(RangeAnchor anchor, boolean fromBegin) {
            // Unless playback starts from the given anchor or audio sync is on, it resumes from
            // the last played audio text. Failing that, it starts from the current page if that
            // page holds audio text; with neither, nothing plays.
            if (!fromBegin && !getReadingAudioSync()) {
                if (mLastAudioTextAnchor != null) {
                    anchor = mLastAudioTextAnchor;
                } else {
                    if (isCurrentPageHasAudioText()) {
                        anchor = getCurrentPageAnchor();
                    } else {
                        anchor = null;
                    }
                }
            }

            if (anchor == null) {
                return;
            }

            AudioPlayer audioPlayer = AudioPlayer.get();
            TextAnchor playingAnchor = audioPlayer.getPlayingAnchor();

            // 当前在播放的文字在页面范围内
            if (playingAnchor != null && anchor != null && anchor.contains(playingAnchor)) {
                // When the requested range already contains the text being played, the reading
                // mode switches as on the other playback paths and the player resumes instead of
                // restarting.
                EpubController.this.mReadingFeature.changeReadingMode(16, 0);
                audioPlayer.resume();
                return;
            }

            EpubCharAnchor startAnchor = (EpubCharAnchor) anchor.getStartAnchor();
            EpubCharAnchor endAnchor = (EpubCharAnchor) anchor.getEndAnchor();

            // Audio texts are queued per top-level table entry: first the start's entry, then the
            // end's entry only if it differs. A range wholly inside one entry therefore queues one
            // chapter.
            ContentEntry startChapterEntry = mDocument.getContentTable().findTopLevelEntry(startAnchor);
            ContentEntry endChapterEntry = mDocument.getContentTable().findTopLevelEntry(endAnchor);
            List<Integer> chapterIndexList = new ArrayList<>();
            if (startChapterEntry != null) {
                int chapterIndex = startChapterEntry.getTopLevelIndex();
                AudioText[] audioTexts = getAudioTexts(chapterIndex);
                audioPlayer.addAudioText(audioTexts, chapterIndex, getReadingBook().getItemId());
                chapterIndexList.add(chapterIndex);
            }

            if (endChapterEntry != null && endChapterEntry != startChapterEntry) {
                int chapterIndex = endChapterEntry.getTopLevelIndex();
                AudioText[] audioTexts = getAudioTexts(chapterIndex);
                audioPlayer.addAudioText(audioTexts, chapterIndex, getReadingBook().getItemId());
                chapterIndexList.add(chapterIndex);
            }
            // Nothing plays when neither end of the range falls under a top-level entry.
            if (chapterIndexList.size() <= 0) {
                return;
            }
            EpubController.this.mReadingFeature.changeReadingMode(16, 0);
            audioPlayer.play(anchor, chapterIndexList.toArray(new Integer[0]));
        }


        @Override
        public void pauseAudioText() {
            AudioPlayer.get().pause();
        }

        @Override
        public boolean isCurrentPageHasAudioText() {
            // epub
            EpubDocument doc = (EpubDocument) getDocument();
            // A page without a strong anchor cannot be mapped to chapters, so it reports no audio
            // text.
            PageAnchor pageAnchor = getCurrentPageAnchor();
            if (pageAnchor == null || !pageAnchor.getIsStrong()) {
                return false;
            }

            EpubCharAnchor startAnchor = (EpubCharAnchor) pageAnchor.getStartAnchor();
            EpubCharAnchor endAnchor = (EpubCharAnchor) pageAnchor.getEndAnchor();
            long[] indices;
            if (startAnchor.getChapterIndex() == endAnchor.getChapterIndex()) {
                indices = new long[] {startAnchor.getChapterIndex()};
            } else {
                indices = new long[] {startAnchor.getChapterIndex(), endAnchor.getChapterIndex()};
            }
            // Returns true as soon as any audio text of the page's start or end chapter intersects
            // the page range.
            for (long index : indices) {
                AudioText[] audioTexts = doc.getAudioTexts(index);
                if (audioTexts == null || audioTexts.length <= 0) {
                    continue;
                }
                for (AudioText audioText : audioTexts) {
                    if (pageAnchor.intersects(audioText.getTextAnchor())) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public TextAnchor getLastPlayAudioAnchor() {
            return mLastAudioTextAnchor;
        }

        //==============================================================================================================
        // region LocalBookshelf.OnBookTransferInProgressListener
        //==============================================================================================================
        @Override
        public void onBookTransferInProgress(Book book) {
            // Only transfers of the book being read, after init and before quit, matter. Linear
            // books without a download task then reload their pages in place.
            if (mReadingBook != book) {
                return;
            }
            if (!mInitDone || mQuit) {
                return;
            }

            if (mReadingBook.isLinear() && !mReadingBook.hasDownloadTask()) {
                reloadPages(true);
            }
        }
        // endregion

        @Override
        public void onItemChanged(final BookshelfItem book, final int changes) {
            // The base handler runs first; the remaining work for the reading book is deferred
            // until all pages are idle.
            super.onItemChanged(book, changes);
            if (book != mReadingBook) {
                return;
            }

            runOnAllPagesIdle(new Runnable() {
                @Override
                public void run() {
                    if (mQuit) {
                        return;
                    }

                    EpubDocument doc = epubDoc();

                    // The old type, limit type and expiry are captured before the fields are
                    // refreshed, so the branches below compare before and after. The expiry is
                    // refreshed only when change flag 128 is set.
                    BookType oldType = mReadingType;
                    BookLimitType oldLimitType = mReadingLimitType;
                    long oldExpiryTime = mReadingExpiryTime;

                    mReadingType = mReadingBook.getBookType();
                    mReadingLimitType = mReadingBook.getLimitType();
                    if (Book.checkAnyChanged(changes, 128)) {
                        mReadingExpiryTime = ((DkBook) mReadingBook).getCertExpiryTime();
                    }

                    // Branches on the type the book had before this change, so a trial book that
                    // has just become normal takes the trial branch.
                    if (oldType == BookType.SERIAL) {
                        // check chapter changes
                        if (DkBook.checkAnyChanged(changes, 2048)) {
                            // For serial books with flag 2048 and a changed chapter in the
                            // manifest: if the chapter count now differs from the book's, the
                            // document reopens and pages reload at once; if the count is the same,
                            // pages only reload on idle.
                            if (((EpubBook) mReadingBook).anySerialChapterChanged(doc.getManifest())) {
                                if (doc.getChapterCount() != ((EpubBook) mReadingBook).getSerialChapterCount()) {
                                    doc.open(null);
                                    reloadPages(true);
                                } else {
                                    reloadPagesOnIdle(true);
                                }
                            }
                        }

                        if (Book.checkAnyChanged(changes, 16)) {
                            reloadPagesOnIdle(true);
                        }
                    } else if (oldType == BookType.NORMAL) {
                        // Normal books reopen when the limit type changes or flag 128 is set. A
                        // time or VIP limit whose expiry has just changed to 0 first shows a
                        // notice that back and outside touches cannot dismiss.
                        if (oldLimitType != mReadingLimitType || Book.checkAnyChanged(changes, 128)) {
                            if ((mReadingLimitType == BookLimitType.TIME || mReadingLimitType == BookLimitType.VIP)
                                    && mReadingExpiryTime != oldExpiryTime && mReadingExpiryTime == 0) { // meets expiry
                                ConfirmDialogBox dlg = new ConfirmDialogBox(EpubController.this.getContext());
                                dlg.setOkLabel(R.string.general__shared__iknow);
                                dlg.setCancelOnBack(false);
                                dlg.setCancelOnTouchOutside(false);
                                dlg.setPrompt(mReadingLimitType == BookLimitType.TIME ? R.string.reading__shared__timeout : R.string.reading__shared__vip_timeout);
                                dlg.show();
                            }

                            doc.open(null);
                            reloadPages(true);
                        }
                    } else if (oldType == BookType.TRIAL) {
                        // A trial book that becomes normal reopens the document; otherwise flag
                        // 128 alone only reloads the pages.
                        if (mReadingType == BookType.NORMAL) {
                            doc.open(null);
                            reloadPages(true);
                        } else if (Book.checkAnyChanged(changes, 128)) {
                            reloadPages(true);
                        }
                    }
                }
            });
        }

        @Override
        public void onPageRenderFailed(Document document, PageDrawable pageDrawable) {
            super.onPageRenderFailed(document, pageDrawable);
            // Linear books try to fetch whatever the failed page was missing.
            if (mReadingBook.isLinear()) {
                pullMissingResources((EpubPageDrawable) pageDrawable);
            }
        }

        @Override
        public boolean getShowAllReadingIdeas() {
            // Books that are not store books never show all ideas, whatever the preference says.
            if (!getReadingBook().isDkStoreBook()) {
                return false;
            }
            return getPrefs().getShowAllReadingIdeas();
        }

        @Override
        public void setShowAllReadingIdeas(boolean show) {
            // The preference is committed at once and the pages are then redrawn.
            getPrefs().setShowAllReadingIdeas(show);
            getPrefs().commit();
            refreshPages();
        }

        @Override
        public int getPageIdeaCount(PageAnchor pageAnchorCompWeak) {
            // Returns 0 when ideas are hidden or no anchor is available; a null argument falls
            // back to the current page. The cached count is used and no refresh is forced.
            if (!getShowAllReadingIdeas()) {
                return 0;
            }
            if (pageAnchorCompWeak == null) {
                pageAnchorCompWeak = getCurrentPageAnchor();
            }
            if (pageAnchorCompWeak == null) {
                return 0;
            }
            EpubCharAnchor start = (EpubCharAnchor) pageAnchorCompWeak.getStartAnchor();
            EpubCharAnchor end = (EpubCharAnchor) pageAnchorCompWeak.getEndAnchor();
            return getPageIdeaCount(start, end, false);
        }


        @Override
        public Pair<Integer, Integer> estimateChapterEndIdeasHeight(long chapterIndex, int maxHeight) {
            // Returns the number of ideas that fit and their height in px. The result is (0, -1)
            // when the chapter has no ideas and (0, 0) when the space cannot hold one character.
            if (mIdeaItems.get(chapterIndex) == null || mIdeaItems.get(chapterIndex).isEmpty()) {
                return new Pair<>(0, -1);
            }
            // Characters per line are the space left after a 55dp margin divided by the 14sp text
            // size. Example: with 900px, 55dp = 165px and 14sp = 42px give (900 - 165) / 42 = 17.
            int extraHeight = Math.max(0, maxHeight - UiUtils.dip2px(EpubController.this.getContext(), 55));
            int textSize = UiUtils.sp2px(EpubController.this.getContext(), 14);
            int lineHeight = (int) (textSize * 1.4f);
            int charNum = extraHeight / textSize;
            if (charNum == 0) {
                return new Pair<>(0, 0);
            }

            int remainingHeight = UiUtils.dip2px(EpubController.this.getContext(), 250);
            int basicHeight = UiUtils.dip2px(EpubController.this.getContext(), 65);
            int itemPadding = UiUtils.dip2px(EpubController.this.getContext(), 54);
            LinkedList<DkCloudIdeaItemInfo> comments = mIdeaItems.get(chapterIndex);
            int index = 0;
            int height = basicHeight;
            // At most 3 ideas are measured. Each adds its line count times 1.4 times the text
            // size, plus 54dp of padding, to a 65dp base; once the total passes 250dp, the count
            // returned includes the idea that overflowed.
            while (index < Math.min(3, comments.size())) {
                DkCloudIdeaItemInfo commentItem = comments.get(index);
                int maxIdeaTextLine = 3;
                if (mReadingFeature.isLandscapeOriented()) {
                    // 横屏最多显示两行
                    maxIdeaTextLine = 2;
                }
                int textLine = Math.min(maxIdeaTextLine, commentItem.mIdeaContent.length() / charNum);
                int textHeight = textLine * lineHeight + itemPadding;
                height += textHeight;
                if (height > remainingHeight) {
                    return new Pair<>(index + 1, height);
                }
                index++;
            }
            return new Pair<>(Math.min(3, comments.size()), height);
        }

        @Override
        public ChapterEndIdeasView getChapterEndIdeasView(long chapterIndex, int maxRows) {
            // Returns null when the chapter has no cached ideas, which includes the null
            // placeholder left while a fetch is in flight.
            LinkedList<DkCloudIdeaItemInfo> comments = mIdeaItems.get(chapterIndex);
            if (comments == null || comments.isEmpty()) {
                return null;
            }
            return new ChapterEndIdeasView(EpubController.this.getContext(),comments, chapterIndex, maxRows);
        }


        @Override
        public int getInsertPageCount(long chapterIndex) {
            // Chapters without an entry have no inserted pages.
            if (!mInsertPageCounts.containsKey(chapterIndex)) {
                return 0;
            }

            return mInsertPageCounts.get(chapterIndex);
        }

        @Override
        public void setInsertPageCount(long chapterIndex, int count) {
            // An unchanged count returns early. A new count is stored, flows into fresh layout
            // params through initDocLayoutParams, and the pages are then redrawn.
            int oldCount = mInsertPageCounts.containsKey(chapterIndex) ? mInsertPageCounts.get(chapterIndex) : 0;
            if (oldCount == count) {
                return;
            }

            mInsertPageCounts.put(chapterIndex, count);
            adjustDocParams(newDocLayoutParams(), null);
            refreshPages(false);
        }

        @Override
        public boolean inCommentHotRange(int index) {
            // The first query starts the hot-range fetch and answers false. Later queries use the
            // cached range, which stays the empty placeholder until the server answers.
            if (mHotRange == null) {
                getHotRange();
                return false;
            }
            return mHotRange.inCommentRange(index);
        }

        @Override
        public boolean inChapterEndIdeasHotRange(int index) {
            // Same lazy fetch as inCommentHotRange, but checking the chapter-end ideas range.
            if (mHotRange == null) {
                getHotRange();
                return false;
            }
            return mHotRange.inHotRange(index);
        }

        /**
         * Counts are keyed by the end anchor's chapter. Without refresh, a cached entry answers
         * directly and a null placeholder gives 0; otherwise a fetch starts and 0 is returned at
         * once, with the real count shown after refreshPages.
         */
        private int getPageIdeaCount(final EpubCharAnchor start, final EpubCharAnchor end, final boolean refresh) {
            if (start == null || end == null) {
                return 0;
            }
            if (!refresh && mIdeaCounts.containsKey(end.getChapterIndex())) {
                DkCloudChapterIdeaCountItem ideaCountItem = getIdeaCount(end.getChapterIndex());
                if (ideaCountItem == null) {
                    return 0;
                }
                return ideaCountItem.getPageIdeaCount(start, end);
            }

            // A null placeholder marks the chapter as being fetched, so calls without refresh do
            // not start another request. On failure the placeholder is removed only if nothing was
            // cached before, so an older count survives a failed refresh.
            final DkCloudChapterIdeaCountItem oldItem = mIdeaCounts.get(end.getChapterIndex());
            if (oldItem == null) {
                mIdeaCounts.put(end.getChapterIndex(), null);
            }
            DkCloudStorage.get().getIdeaCounts(mReadingBook.getBookUuid(), end.getChapterIndex(), new DkCloudStorage.FetchReadingIdeaCountsHandler() {
                @Override
                public void onFetchReadingIdeaCountsOk(DkCloudChapterIdeaCountItem ideaCountItem) {
                    mIdeaCounts.put(end.getChapterIndex(), ideaCountItem);
                    // A successful count fetch also loads the chapter's idea list, and forces that
                    // load when this call was a refresh.
                    getChapterComments(refresh, end.getChapterIndex());
                    refreshPages(false);
                }

                @Override
                public void onFetchReadingIdeaCountsError(String error) {
                    if (oldItem == null) {
                        mIdeaCounts.remove(end.getChapterIndex());
                    }
                }
            });
            return 0;
        }

        /**
         * Uses the same placeholder scheme as idea counts. A cached list answers directly unless
         * refresh is asked; otherwise a fetch starts and null is returned, and the list arrives
         * later with a redraw. A failed fetch leaves the null placeholder in place.
         */
        private LinkedList<DkCloudIdeaItemInfo> getChapterComments(boolean refresh, final long chapterIndex) {
            if (!refresh && mIdeaItems.containsKey(chapterIndex)) {
                return mIdeaItems.get(chapterIndex);
            }
            if (mIdeaItems.get(chapterIndex) == null) {
                mIdeaItems.put(chapterIndex, null);
            }
            DkCloudStorage.get().getIdeaList(mReadingBook.getBookUuid(), chapterIndex, 2, 0, 3, new DkCloudStorage.FetchReadingIdeasHandler() {
                @Override
                public void onFetchReadingIdeasOk(LinkedList<DkCloudIdeaItemInfo> items) {
                    mIdeaItems.put(chapterIndex, items);
                    refreshPages(false);
                }

                @Override
                public void onFetchReadingIdeasError(String error) {

                }
            });
            return null;
        }

        /**
         * Checks mobile first, then Wi-Fi, else offline, and sends the result as a statistics
         * event each time an ad view is requested.
         */
        private void reportUserNetworkState() {
            String networkState;
            if (NetworkMonitor.get().isMobileConnected()) {
                networkState = "MOBILE";
            } else if (NetworkMonitor.get().isWifiConnected()) {
                networkState = "WIFI";
            } else {
                networkState = "OFFLINE";
            }
            UmengManager.get().onEvent("READING_AD_NETWORK_STATE", networkState);
        }

        // endregion
    }

    /**
     * Collects the audio texts of every document chapter under one top-level entry. For entries
     * starting at chapters 0, 3 and 7 in 10 chapters, index 1 gives chapters 3 to 6 and index 2
     * gives 7 to 9; entry 0 always starts at chapter 0, and an out-of-range index gives an empty
     * array.
     */
    private AudioText[] getAudioTexts(int chapterIndex) {
        List<AudioText> audioTexts = new ArrayList<>();
        ContentEntry[] entries = mDocument.getContentTable().getTopLevelEntries();
        long currentEntryIndex = -1;
        if (chapterIndex >= 0 && chapterIndex < entries.length) {
            EpubContentEntry entry = (EpubContentEntry) entries[chapterIndex];
            currentEntryIndex = entry.getChapterIndex();
            if (chapterIndex == 0) {
                currentEntryIndex = 0;
            }
        }
        long nextEntryIndex = -1;
        if (chapterIndex + 1 >= 0 && chapterIndex + 1 < entries.length) {
            EpubContentEntry entry = (EpubContentEntry) entries[chapterIndex + 1];
            if (entry.isValid()) {
                nextEntryIndex = entry.getChapterIndex();
            } else {
                nextEntryIndex = epubDoc().getChapterCount();
            }
        } else {
            // 当前章节是最后一章
            nextEntryIndex = epubDoc().getChapterCount();
        }
        if (currentEntryIndex < 0 || nextEntryIndex < 0) {
            return audioTexts.toArray(new AudioText[0]);
        }
        for (long i = currentEntryIndex; i < nextEntryIndex; i++) {
            AudioText[] texts = ((EpubDocument) mReadingFeature.getDocument()).getAudioTexts(i);
            if (texts != null && texts.length > 0) {
                for (AudioText text : texts) {
                    audioTexts.add(text);
                }
            }
        }
        return audioTexts.toArray(new AudioText[0]);
    }

    /**
     * Forward page turns counted toward the privacy prompt. It rises only when all the earlier
     * checks pass and is reset after each prompt.
     */
    private int mTurnPages = 0;

    /**
     * Per-chapter idea counts; a key mapped to null means a fetch is in flight.
     */
    private LinkedHashMap<Long, DkCloudChapterIdeaCountItem> mIdeaCounts = new LinkedHashMap<Long, DkCloudChapterIdeaCountItem>();
    /**
     * Per-chapter idea lists shown at chapter ends, with the same null-placeholder convention as
     * the counts.
     */
    protected LinkedHashMap<Long, LinkedList<DkCloudIdeaItemInfo>> mIdeaItems = new LinkedHashMap<>();
    /**
     * Extra pages to insert per chapter, copied into the layout params each time they are built.
     */
    private LinkedHashMap<Long, Integer> mInsertPageCounts = new LinkedHashMap<Long, Integer>();

    /**
     * Resources being pulled right now; each one leaves the set when its result arrives.
     */
    private final HashSet<EpubResource> mPullingResSet = new HashSet<EpubResource>();
    /**
     * Failure codes per resource. pullMissingResources skips these resources, and reloadPages
     * clears the map to retry them.
     */
    private final HashMap<EpubResource, Integer> mPullingResErrorMap = new HashMap<EpubResource, Integer>();
    /**
     * Resources pulled successfully that wait for refreshDocIfNeccessary to re-render pages or
     * reopen the document.
     */
    private final HashSet<EpubResource> mToRefreshResSet = new HashSet<EpubResource>();
    /**
     * Futures of pull tasks. Finished ones are pruned at each new pull, and the rest are cancelled
     * on detach.
     */
    private final LinkedList<Future<?>> mPullingTaskList = new LinkedList<Future<?>>();
    /**
     * Queue of next-chapter resources for the prefetch chain. It is cleared on every page change
     * and on detach, which stops the chain at its next step.
     */
    private final LinkedList<EpubResource> mPrepullingResList = new LinkedList<EpubResource>();
    /**
     * Last VIP status seen. The VIP listener compares against it to skip repeated notifications.
     */
    private UserVipStatus mUserVipStatus = DkUserPrivilegeManager.get().getUserVipStatus();
    /**
     * Read from the book once at construction, so later changes to the book do not affect ad
     * support or the VIP-free answer.
     */
    private final boolean mSupportsAd;
    private final boolean mIsVipFree;
    /**
     * Hot-range session while it is open. It becomes null when the session closes and is closed on
     * detach if still running.
     */
    private WebSession mWebSession;


    public EpubController(ManagedContextBase context, Book book, Anchor initialAnchor) {
        super(context, book, initialAnchor);
        mSupportsAd = mReadingBook.getHasAd();
        mIsVipFree = mReadingBook.isVipFree();
    }

    @Override
    protected boolean onBack() {
        return super.onBack();
    }

    @Override
    protected void syncDownReadingInfo() {
        super.syncDownReadingInfo();

        // Ideas are synced only for store books with an account. Only a stored annotation sync of
        // this book refreshes the annotations, and that waits until the controller is active.
        if (getReadingBook().isDkStoreBook() && AccountManager.get().hasUserAccount()) {
            mReadingBook.syncDownBookIdeaInfo(getReadingBook().getBookUuid(), new Book.SyncDownReadingInfoListener() {
                @Override
                public void onSyncDownBookProgressOk(Book book, boolean stored) {
                }

                @Override
                public void onSyncDownBookProgressError(Book book, String error) {
                }

                @Override
                public void onSyncDownBookAnnotationOk(Book book, boolean stored) {
                    if (book != mReadingBook || !stored) {
                        return;
                    }

                    runAfterActive(new Runnable() {
                        @Override
                        public void run() {
                            if (mQuit) {
                                return;
                            }

                            if (mInteractionController != null) {
                                mInteractionController.refreshAnnotations();
                            }
                        }
                    });
                }

                @Override
                public void onSyncDownBookAnnotationError(Book book, String error) {
                }

                @Override
                public void onLocalAnnotationsCalibrated(Book book) {
                }
            });
        }
    }

    @Override
    protected void onReadingInit() {
        // A temporary OPF book opened without an initial anchor starts at the document's leading
        // point.
        if (mInitialAnchor == null && mReadingBook.isTemporary() && mReadingBook.getPackageType() == BookPackageType.EPUB_OPF) {
            mReadingView.getShowingDocPresenter().gotoPage(mDocument.getLeadingPointAnchor());
        }

        // These are registered before the base init; the casts need the feature to be an
        // EpubReadingFeatureImpl.
        Bookshelf.get().addOnBookTransferInProgressListener((EpubReadingFeatureImpl) mReadingFeature);
        DkUserPrivilegeManager.get().addListener((EpubReadingFeatureImpl) mReadingFeature);
        DkUserPrivilegeManager.get().addVipListener((EpubReadingFeatureImpl) mReadingFeature);

        super.onReadingInit();

        // The last played audio anchor is restored from the reading position after the base init.
        mLastAudioTextAnchor = mReadingBook.getReadingPosition().getLastPlayAudioTextAnchor();
        if (mReadingBook.getBookContent() == BookContent.AUDIO_TEXT) {
            // For audio-text books, the player service starts and the player listener is attached
            // once the controller is active.
            runAfterActive(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getContext(), AudioPlayerService.class);
                    getContext().startService(intent);
                    mAudioPlayerListener = new AudioPlayer.AudioPlayerListener() {
                        @Override
                        public void onPlayerStatusChanged(PlayerStatus playerStatus) {
                            // An idle or paused player clears the highlighted text and switches
                            // the reading mode back; any other status switches it on.
                            if (playerStatus == PlayerStatus.IDLE || playerStatus == PlayerStatus.PAUSE) {
                                EpubController.this.mReadingFeature.setActiveColorText(null);
                                EpubController.this.mReadingFeature.changeReadingMode(0, 16);
                            } else {
                                EpubController.this.mReadingFeature.changeReadingMode(16, 0);
                            }
                        }

                        @Override
                        public void onPlayerAudioTextChanged(TextAnchor anchor) {
                            EpubController.this.mReadingFeature.changeReadingMode(16, 0);
                            EpubController.this.mReadingFeature.setActiveColorText(anchor);
                            PageAnchor currentPageAnchor = EpubController.this.mReadingFeature.getCurrentPageAnchor();
                            // 开启同步或当前页面与上次播放的音频文本重合时，平滑滚动到新的音频文本
                            boolean showAnimation = EpubController.this.mReadingFeature.getReadingAudioSync() ||
                                    (currentPageAnchor != null && !currentPageAnchor.getIsWeak() && mLastAudioTextAnchor != null && currentPageAnchor.intersects(mLastAudioTextAnchor));
                            if (showAnimation) {
                                EpubController.this.mReadingFeature.requestTextViewableSmoothly(anchor);
                            }
                            // This is recorded after the scroll check, so that check compares the
                            // page with the previous audio text.
                            mLastAudioTextAnchor = anchor;
                        }

                        @Override
                        public void onPlayerRequestMoreAudios(int fromIndex) {
                            // When the player runs out, the first top-level entry after fromIndex
                            // that has audio texts is queued and played from its first text. With
                            // none left, the last anchor is cleared so that the next play starts
                            // from the page.
                            ContentEntry[] entries = mDocument.getContentTable().getTopLevelEntries();
                            for (int i = fromIndex + 1; i < entries.length; i++) {
                                AudioText[] audioTexts = getAudioTexts(i);
                                if (audioTexts != null && audioTexts.length > 0) {
                                    AudioPlayer.get().addAudioText(audioTexts, i, getReadingBook().getItemId());
                                    AudioPlayer.get().play(audioTexts[0].getTextAnchor(), new Integer[]{i});
                                    return;
                                }
                            }
                            mLastAudioTextAnchor = null;
                        }
                    };
                    AudioPlayer.get().addAudioPlayerListener(mAudioPlayerListener);
                }
            });
        }
    }

    @Override
    protected void onReadingUninit() {
        // Removes the same three listeners that onReadingInit registered.
        Bookshelf.get().removeOnBookTransferInProgressListener((EpubReadingFeatureImpl) mReadingFeature);
        DkUserPrivilegeManager.get().removeListener((EpubReadingFeatureImpl) mReadingFeature);
        DkUserPrivilegeManager.get().removeVipListener((EpubReadingFeatureImpl) mReadingFeature);
        super.onReadingUninit();
    }

    @Override
    protected void onActive(boolean changeReadingViewStatus) {
        super.onActive(changeReadingViewStatus);
        if (changeReadingViewStatus) {
            mActiveTurnChapters = 1;
        } else {
            mActiveTurnChapters = 0;
        }
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();

        // send reading status
        if (mInitDone && mReadingFeature.supportsAd()) {
            // Reports the page turns and chapter turns since activation, the counters read through
            // the provider's and ad manager's pop methods, and whether the current page has a
            // non-empty tail area.
            BaseAdProvider provider = mReadingFeature.getAdFactory();
            PageDrawable page = mReadingFeature.getCurrentPageDrawable();
            boolean hasTailAd = page != null && !page.getTailBounds().isEmpty();
            DkReporter.get().logFictionAd(mReadingBook.getBookUuid(), mActiveTurnPages, mActiveTurnChapters,
                    provider.popViewedNum(), provider.popClickedNum(), provider.popDownloadNum(),
                    provider.popValidAdNum(), provider.popH5AdNum(), provider.popValidReturn(),
                    MimoAdManager.get().popAdRequestNum(), MimoAdManager.get().popNoAdNum(), MimoAdManager.get().popSpaceNotEnough(),
                    hasTailAd, ReaderEnv.get().onMiui());
        }
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        // Cancels the pull tasks in flight, closes an open hot-range session, and clears the task
        // and prefetch lists, so a running prefetch chain stops at its next step.
        for (Future<?> future : mPullingTaskList) {
            future.cancel(true);
        }
        if (mWebSession != null && !mWebSession.getIsClosed() && !mWebSession.isCancelling()) {
            mWebSession.close();
        }
        mPullingTaskList.clear();
        mPrepullingResList.clear();
    }

    @Override
    protected void onCurrentPageIdle(PagesView.PagePresenter page) {
        super.onCurrentPageIdle(page);

        EpubBook book = (EpubBook) mReadingBook;
        EpubDocument doc = (EpubDocument) mDocument;

        // For a non-serial book with a time or VIP limit, a positive expiry and no valid full
        // certificate, the DRM info is replaced by one that keeps both version fields with an
        // empty string and 0. The book is flushed, and prefetch is skipped for this idle.
        if (mReadingLimitType == BookLimitType.TIME && book.isTimeLimited() || mReadingLimitType == BookLimitType.VIP && book.isVipLimited()) {
            if (mReadingExpiryTime > 0 && !book.isSerial() && !book.hasValidFullCert()) {
                BookDrmInfo drmInfo = book.getDrmInfo();
                book.setDrmInfo(new BookDrmInfo(drmInfo.deviceIdVersion, drmInfo.bookCertVersion, "", 0));
                book.flush();
                return;
            }
        }

        if (book.isLinear()) {
            // Queues up to MAX_PREPULL_LINEAR_CHAPTERS following chapters whose resource exists,
            // is allowed by DRM, is not queued yet and is not yet available.
            EpubCharAnchor anchor = (EpubCharAnchor) ((DocPagePresenter) page).getPageAnchor().getStartAnchor();

            long start = anchor.getChapterIndex() + 1;
            long end = Math.min(start + MAX_PREPULL_LINEAR_CHAPTERS, doc.getChapterCount());
            for (long i = start; i < end; ++i) {
                EpubResource res = doc.getUnboundChapterResource(i);
                if (res == null || res.hasDrm() && !book.hasValidFullCert()) {
                    continue;
                }

                if (mPrepullingResList.contains(res)) {
                    continue;
                }

                if (!res.isAvailable()) {
                    mPrepullingResList.add(res);
                }
            }

            // Starts a chain only if none is running. Each run polls one resource and passes
            // itself as the pull callback, so the next pull starts after the previous one
            // finishes; the first run gets an empty map.
            if (mRunningPrepull == null && !mPrepullingResList.isEmpty()) {
                mRunningPrepull = new ParamRunnable<Map<EpubResource, Integer>>() {
                    @Override
                    public void run(Map<EpubResource, Integer> param) {
                        // A callback from a chain that has been replaced does nothing.
                        if (mRunningPrepull != this) {
                            return;
                        }

                        if (mQuit || mPrepullingResList.isEmpty()) {
                            mRunningPrepull = null;
                            return;
                        }

                        EpubResource res = mPrepullingResList.poll();
                        pullResources(Arrays.asList(res), this);
                    }
                };
                mRunningPrepull.run(Collections.emptyMap());
            }
        }
    }

    @Override
    protected void onCurrentPageChanged(DocPagePresenter oldPage, DocPagePresenter newPage) {
        super.onCurrentPageChanged(oldPage, newPage);

        // For audio-text books with sync on and audio playing, a page change schedules one check
        // for when all pages are idle, and the view stays locked visible until then. If the new
        // page no longer intersects the playing text, playback jumps to the page.
        if (mReadingBook.getBookContent() == BookContent.AUDIO_TEXT && mPendingReadingAudioSync == null &&
                mReadingFeature.getReadingAudioSync() && AudioPlayer.get().isPlaying() && isActive()) {
            mReadingFeature.lockVisible();
            mPendingReadingAudioSync = new Runnable() {
                @Override
                public void run() {
                    if (mQuit) {
                        return;
                    }

                    // Only the most recently scheduled sync runs.
                    if (this != mPendingReadingAudioSync) {
                        return;
                    }

                    PageAnchor pageAnchor = mReadingFeature.getCurrentPageAnchor();
                    TextAnchor audioAnchor = AudioPlayer.get().getPlayingAnchor();
                    mPendingReadingAudioSync = null;
                    if (pageAnchor == null || audioAnchor == null) {
                        mReadingFeature.unlockVisible();
                        return;
                    }

                    if (pageAnchor.intersects(audioAnchor)) {
                        mReadingFeature.unlockVisible();
                        return;
                    }

                    if (AudioPlayer.get().isPlaying()) {
                        mReadingFeature.playAudioText(pageAnchor, false);
                    }
                    mReadingFeature.unlockVisible();
                }
            };
            mReadingFeature.runOnAllPagesIdle(mPendingReadingAudioSync);
        }
        // 到新的页面后，清空预加载的资源列表
        mPrepullingResList.clear();
    }

    @Override
    protected void onCurrentPageReady(PagesView.PagePresenter page) {
        // Compares with the previous ready page: a chapter change counts toward the ad report, and
        // a forward move may trigger the privacy prompt.
        if (mLastReadyAnchor != null) {
            EpubCharAnchor last = (EpubCharAnchor) mLastReadyAnchor.getStartAnchor();
            EpubCharAnchor current = (EpubCharAnchor) ((DocPagePresenter) page).getPageAnchor().getStartAnchor();
            if (current.getChapterIndex() != last.getChapterIndex()) {
                mActiveTurnChapters += 1;
            }
            // 如果向后翻页
            if (current.isAfter(last)) {
                showPrivacyDialog();
            }
        }
        super.onCurrentPageReady(page);
    }

    @Override
    protected ReadingInteractionController newInteractionController() {
        return new EpubInteractionController(getContext(), getReadingFeature(), mReadingView);
    }

    @Override
    protected ReadingView newReadingView() {
        return new EpubView(getContext(), this);
    }

    @Override
    protected ReadingFeatureImpl newReadingFeature() {
        return new EpubReadingFeatureImpl();
    }

    @Override
    protected void initDocRenderParams(DocRenderParams params) {
        super.initDocRenderParams(params);

        EpubRenderParams p = (EpubRenderParams) params;
        // Tablets and landscape orientation show the chapter position using the pages-left
        // pattern.
        if (ReaderUi.checkTablet(getContext()) || getReadingFeature().isLandscapeOriented()) {
            p.mChapterPosPattern = getResources().getString(R.string.reading__shared__pages_left);
            p.mShowChapterPos = true;
        }
    }

    @Override
    protected void initDocLayoutParams(DocLayoutParams params) {
        super.initDocLayoutParams(params);

        EpubLayoutParams p = (EpubLayoutParams) params;
        for (long index : mInsertPageCounts.keySet()) {
            p.mChapterStuffingsMap.put(index, mInsertPageCounts.get(index));
        }

        // A gift cart adds one more page to chapter 0, so 2 inserted pages there become 3, and
        // none become 1.
        if (mReadingFeature.getGiftCart() != null) {
            // reserve 1 page for gift cart
            int numOfInsert = mInsertPageCounts.containsKey(0L) ? (1 + mInsertPageCounts.get(0L)) : 1;
            p.mChapterStuffingsMap.put(0L, numOfInsert);
        }
    }

    /**
     * Orientation is not applied by this controller.
     */
    @Override
    protected void applyReadingOrientation() {
    }

    @Override
    protected PageAnchor getPageAnchor(ContentEntry entry) {
        // Table-of-contents entries jump to a single-page anchor.
        return mDocument.getSinglePageAnchor(entry.getPageAnchor());
    }

    @Override
    protected DocLayoutParams newDocLayoutParams() {
        EpubLayoutParams params = new EpubLayoutParams();
        initDocLayoutParams(params);
        return params;
    }

    @Override
    protected DocRenderParams newDocRenderParams() {
        EpubRenderParams params = new EpubRenderParams();
        initDocRenderParams(params);
        return params;
    }

    @Override
    protected float getPagePercentPos(PageAnchor anchor) {
        EpubDocument doc = epubDoc();
        // OPF packages use the document's fractional position. Other packages use (page index + 1)
        // / page count when pages are counted, so index 49 of 200 gives 25, and fall back to the
        // fractional position otherwise; the result is clamped to 0..100.
        return Math.max(0, Math.min(100, mReadingBook.getPackageType() == BookPackageType.EPUB_OPF ?
                doc.getPagePosition(anchor) * 100 : doc.getPageCount() > 0 ?
                (float) (doc.getPageIndex(anchor) + 1) / doc.getPageCount() * 100 : doc.getPagePosition(anchor) * 100));
    }

    @Override
    public void onDocClosed(Document document) {
        // Unregisters the audio listener and stops the player and its service for audio-text
        // books. For temporary books it also deletes the downloaded files and sets the free
        // countdown to 0.
        super.onDocClosed(document);
        if (mAudioPlayerListener != null) {
            AudioPlayer.get().removeAudioPlayerListener(mAudioPlayerListener);
        }
        if (mReadingBook.getBookContent() == BookContent.AUDIO_TEXT) {
            AudioPlayer.get().stop();
            Intent intent = new Intent(getContext(), AudioPlayerService.class);
            getContext().stopService(intent);
        }
        if (mReadingBook.isTemporary()) {
            mReadingBook.clearDownloadedFiles();
            ReaderEnv.get().setGoToDkFreeCountdown(mReadingBook.getBookUuid(), 0);
        }
    }

    @Override
    protected boolean refreshDocIfNeccessary() {
        // Text, font or struct resources on a shown page force a document reopen and page reload,
        // and the method returns true. Other resource types only give fresh render params to the
        // pages that use them. The set is cleared either way, so resources not on a shown page are
        // dropped.
        if (super.refreshDocIfNeccessary()) {
            return true;
        }

        if (mReadingFeature.getCurrentPage() == null) {
            return false;
        }

        if (mToRefreshResSet.isEmpty()) {
            return false;
        }

        boolean needRefreshDoc = false;
        View[] pageViews = mReadingView.getShowingPagesView().getPageViews();
        if (!mToRefreshResSet.isEmpty()) {
            for (EpubResource res : mToRefreshResSet) {
                EpubResourceType type = res.getDescriptor().resourceType;
                for (int i = 0; i < pageViews.length; ++i) {
                    DocPageView pageView = (DocPageView) pageViews[i];
                    EpubPageDrawable epdPageDrawable = (EpubPageDrawable) pageView.getPageDrawable();
                    if (epdPageDrawable.listUnboundResources().contains(res)) {
                        // Anti-flicker is requested before any page using the resource is changed.
                        mReadingView.requestAntiPageFlickers();

                        if (type == EpubResourceType.TEXT || type == EpubResourceType.FONT || type == EpubResourceType.STRUCT) {
                            needRefreshDoc = true;
                        } else {
                            pageView.setRenderParams(mDocument.getRenderParams());
                        }
                    }
                }
            }
        }
        mToRefreshResSet.clear();

        if (needRefreshDoc) {
            mDocument.open(null);
            mReadingView.reloadPages();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called on forward page moves. It prompts only when privacy is not agreed, auto page turning
     * is off, the book is a store book, no prompt was shown today and enough forward turns have
     * been counted.
     */
    private void showPrivacyDialog() {
        // 若隐私政策已经同意，则无需后通知弹窗
        if (PrivacyManager.get().isPrivacyAgreed()) {
            return;
        }

        // 自动翻页打开状态下不进行强制弹窗
        if (mReadingFeature.isAutoPageTurningOn()) {
            return;
        }

        // 只有商店书才支持强制弹窗
        if (!mReadingBook.isDkStoreBook()) {
            return;
        }

        // 今天弹窗过，明天才可以再弹窗
        if (ReaderEnv.get().getReadingPageLastShowPrivacyDialogDay() == PersonalPrefs.localDayCount()) {
            return;
        }

        // 翻页9次后可以再弹窗
        if (mTurnPages < MAX_TURN_PAGES) {
            mTurnPages++;
            return;
        }

        // Today is recorded before asking, so the prompt appears at most once per day whatever the
        // answer.
        mTurnPages = 0;
        ReaderEnv.get().updateReadingPageLastShowPrivacyDialogDay();
        PrivacyManager.get().checkPrivacyAgreed(new PrivacyManager.PrivacyHandler() {
            @Override
            public void onNo() {
            }

            @Override
            public void onOk() {
            }

        }, "turn_page");
    }

    /**
     * Only OPF packages can pull. Resources already pulling, waiting for refresh or failed are
     * skipped. Resources that are not images or media are always pulled; images and media follow
     * the quality rule below.
     */
    private void pullMissingResources(final EpubPageDrawable epd) {
        if (mReadingFeature.getReadingBook().getPackageType() != BookPackageType.EPUB_OPF) {
            return;
        }

        boolean highQuality;
        // highQuality is false only on a non-Wi-Fi connection with the limited data plan on. Then
        // the low-quality version is pulled, or the high-quality one when it has no alternative.
        if (!NetworkMonitor.get().isWifiConnected() && mReadingFeature.getPrefs().getLimitedDataPlan()) {
            highQuality = false;
        } else {
            highQuality = true;
        }

        List<EpubResource> missingRes = epd.listMissingResources();
        LinkedList<EpubResource> toPull = new LinkedList<EpubResource>();
        for (EpubResource res : missingRes) {
            EpubResourceType type = res.getDescriptor().resourceType;
            if (mPullingResSet.contains(res) || mToRefreshResSet.contains(res) || mPullingResErrorMap.containsKey(res)) {
                continue;
            }

            if (type != EpubResourceType.IMAGE && type != EpubResourceType.MEDIA) {
                toPull.add(res);
            } else if (highQuality) {
                if (!res.isLowQuality()) {
                    toPull.add(res);
                }
            } else {
                if (res.isLowQuality()) {
                    toPull.add(res);
                } else {
                    if (res.getAlternative() == null) {
                        toPull.add(res);
                    }
                }
            }
        }

        pullResources(toPull, null);
    }

    /**
     * Prunes finished futures, marks the resources as pulling and starts the book's pull. On
     * completion each resource leaves the pulling set: codes 0 and 1 queue it for refresh, -1
     * drops it silently, and any other code is recorded once and redraws the pages.
     */
    private void pullResources(List<EpubResource> resList, final ParamRunnable<Map<EpubResource, Integer>> onFinish) {
        EpubBook book = (EpubBook) ((EpubFeature) mReadingFeature).getReadingBook();
        for (ListIterator<Future<?>> iter = mPullingTaskList.listIterator(); iter.hasNext(); ) {
            Future<?> future = iter.next();
            if (future.isDone()) {
                iter.remove();
            }
        }
        mPullingResSet.addAll(resList);
        final Future<?> task = book.pullResources(resList, new ParamRunnable<Map<EpubResource, Integer>>() {
            @Override
            public void run(final Map<EpubResource, Integer> errorMap) {
                for (Map.Entry<EpubResource, Integer> entry : errorMap.entrySet()) {
                    EpubResource res = entry.getKey();
                    int error = entry.getValue();

                    mPullingResSet.remove(res);
                    if (error == 0 || error == 1) {
                        mToRefreshResSet.add(res);
                    } else if (error != -1 && !mPullingResErrorMap.containsKey(res)) {
                        mPullingResErrorMap.put(res, error);
                        refreshPages(false);
                    }
                }
                // Two idle waits: the first refreshes the document with the pulled resources, and
                // the second hands the error map to onFinish after the resulting reload settles.
                mReadingFeature.runOnAllPagesIdle(new Runnable() {
                    @Override
                    public void run() {
                        refreshDocIfNeccessary();
                        mReadingFeature.runOnAllPagesIdle(new Runnable() {
                            @Override
                            public void run() {
                                if (onFinish != null) {
                                    onFinish.run(errorMap);
                                }
                            }
                        });
                    }
                });
            }
        });
        // The future is tracked so that onDetachFromStub can cancel it.
        mPullingTaskList.add(task);
    }

    private EpubDocument epubDoc() {
        return (EpubDocument) mDocument;
    }

    private void getHotRange() {
        if (mHotRange != null) {
            return;
        }

        // The empty placeholder is set before the request so that repeated callers do not open
        // another session; it stays in place if the request fails.
        mHotRange = new DkCloudHotRange(0, -1, 0, -1);
        mWebSession = new WebSession(CloudSessionConfig.VALUE) {

            private WebQueryResult<DkCloudHotRange> mResult = null;

            @Override
            public void onSessionSucceeded() {
                if (mResult != null) {
                    // The server range replaces the placeholder, and the pages redraw.
                    mHotRange = mResult.mValue;
                    refreshPages(false);
                }
            }

            @Override
            public void onSessionFailed() {

            }

            @Override
            public void onSessionTry() throws Exception {
                mResult = new DkIdeaService(this, AccountManager.get().getLoginAccountInfo()).getHotRange();
            }

            @Override
            protected void onSessionClosed() {
                super.onSessionClosed();
                // Clearing the field on close lets onDetachFromStub skip a session that has
                // already finished.
                mWebSession = null;
            }
        };
        mWebSession.open();
    }
}
