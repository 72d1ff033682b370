/*
 * Wraps the cloud services used by the reader (book manifests, reading-progress and annotation
 * sync, shared ideas and their comments, and error reports) behind one singleton. Most public
 * methods first ask AccountManager for an account. They then open a WebSession or ReloginSession:
 * the try step calls a store, sync or idea service and keeps the WebQueryResult in a field, and
 * the success or failure step turns that result into calls on a caller-supplied handler. Sync runs
 * as a chain, reading progress first and annotations second, with a fresh DkCloudReadingInfo
 * collecting what each step returns. startup must run before get(), because startup launches the
 * per-user data managers and only then stores the instance.
 */
package com.evlerio.reader.domain.cloud;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.Coming;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.xml.XmlHelper;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.DdEpubHelper;
import com.evlerio.reader.domain.bookshelf.ReadingStatistics;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.store.CloudSessionConfig;
import com.evlerio.reader.domain.store.DkCloudIdeaInfo;
import com.evlerio.reader.domain.store.DkCloudIdeaItemInfo;
import com.evlerio.reader.domain.store.DkCommentReply;
import com.evlerio.reader.domain.store.DkCommonService;
import com.evlerio.reader.domain.store.DkIdeaService;
import com.evlerio.reader.domain.store.DkStoreBookDetailInfo;
import com.evlerio.reader.domain.store.DkStoreBookService;
import com.evlerio.reader.domain.store.DkStoreCertification;
import com.evlerio.reader.domain.store.DkStoreOrderService;
import com.evlerio.reader.domain.store.DkSyncService;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Singleton front for cloud calls; it holds no per-request state, so every request lives inside
 * its own anonymous session object and reports back only through its handler.
 */
public class DkCloudStorage implements Singleton {

    /**
     * Holds the single instance; startup fills it and get reads it, so get is only meaningful
     * after startup has run.
     */
    private static final SingletonWrapper<DkCloudStorage> sWrapper = new SingletonWrapper<>();

    /**
     * Used in this class only to resolve string resources: the network and order error messages
     * and the build name sent with error reports.
     */
    private final Context mContext;

    /**
     * Source of the account for every call: queryAccount or queryUserAccount for signed-in
     * requests, and getLoginAccountInfo or getAccount for the idea and error-report queries that
     * do not go through a relogin session.
     */
    private final AccountManager mAccountManager;

    /**
     * Private so that the only instance is the one startup builds and stores in sWrapper.
     */
    private DkCloudStorage(Context context, AccountManager accountManager) {
        mContext = context;
        mAccountManager = accountManager;
    }

    /**
     * Callback contract for resolving a download link: one branch for an error on an unpaid
     * chapter, one success branch carrying the link plus the epub and serial digests, and one
     * error branch that also says whether a local cached copy is usable and gives its epub digest.
     */
    private interface GetDownloadLinkHandler {

        void onGetUnpayChapterError(String errMsg);

        void onGetDownloadLinkOk(String download_link, String epubMd5, String serialMd5);

        void onGetDownloadLinkError(String error, boolean isCacheOk, String localEpubMd5);
    }

    /**
     * Looks the uuid up among purchased books first and falls back to the purchased fictions
     * manager only when that lookup returns null, so a book known to both managers is always
     * returned from the books manager.
     */
    public DkCloudStoreBook getPurchasedBook(String bookUuid) {
        DkCloudStoreBook cloudStoreBook = DkUserPurchasedBooksManager.get().getBook(bookUuid);
        if (cloudStoreBook == null) {
            cloudStoreBook = DkUserPurchasedFictionsManager.get().getFiction(bookUuid);
        }
        return cloudStoreBook;
    }

    /**
     * Receives the outcome of fetchBookManifest; the error branch carries the book detail when it
     * was fetched, so the caller can still show book data even when the certificate step failed.
     */
    public interface FetchBookManifestHandler {

        void onFetchBookManifestOk(String bookUuid, DkCloudBookManifest manifest);

        void onFetchBookManifestError(DkStoreBookDetailInfo bookInfo, String error);
    }

    /**
     * Builds a DkCloudBookManifest in two steps inside one WebSession: fetch the book detail, then
     * get a certificate by one of two routes chosen from the book level. The handler gets a
     * manifest only when both steps return status 0; otherwise it gets an order error or a network
     * error message. The gift-cart update at the end runs right after the account query is issued,
     * whatever the outcome of that query.
     */
    public void fetchBookManifest(final String bookUuid, final FetchBookManifestHandler handler) {
        mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                new WebSession(CloudSessionConfig.VALUE) {
                    // Written by onSessionTry and read by the completion callbacks; it stays null
                    // if the session fails before the first detail request returns.
                    private WebQueryResult<DkStoreBookDetailInfo> mBookResult = null;
                    // Stays null when both detail attempts return no value; onSessionSucceeded
                    // never reads it in that case, because it checks mBookResult first.
                    private WebQueryResult<DkStoreCertification> mOrderResult = null;

                    @Override
                    protected void onSessionTry() throws Exception {
                        DkStoreBookService service = new DkStoreBookService(this, account);
                        mBookResult = service.getBookDetail(bookUuid, false);
                        // A detail result with no value gets exactly one retry after a 100 ms
                        // pause; if the second try is also empty, the method returns early and
                        // onSessionSucceeded reports a network error.
                        if (mBookResult.mValue == null) {
                            Thread.sleep(100);
                            mBookResult = service.getBookDetail(bookUuid, false);
                            if (mBookResult.mValue == null) {
                                return;
                            }
                        }

                        // Books at level 1 get their certificate through DdEpubHelper.queryCert
                        // instead of the order service, and a certification result is built
                        // locally from that answer.
                        if (mBookResult.mValue.mBookLevel == 1) {
                            // Bridges the callback-style certificate query into this try step; the
                            // error callback supplies an empty string so that a reader of
                            // comingCert always gets a value.
                            final Coming<String> comingCert = new Coming<>();
                            DdEpubHelper.queryCert(mBookResult.mValue.mOutBookId, true,
                                    new DdEpubHelper.OnQueryCertResult() {
                                        @Override
                                        public void onQueryCertOk(boolean isForRead, String cert) {
                                            comingCert.receive(cert);
                                        }

                                        @Override
                                        public void onQueryCertError() {
                                            comingCert.receive("");
                                        }
                                    });

                            // A locally made result stands in for a server answer so that
                            // onSessionSucceeded can treat both routes the same way through
                            // mStatusCode and mValue.
                            mOrderResult = new WebQueryResult<>();
                            // An empty certificate, which is what the error callback supplies,
                            // sets status -1 and leads to the order error message; a non-empty one
                            // builds a certification with version 3 whose first part joins a fixed
                            // scheme prefix with the out-book id and whose second part is the
                            // certificate text.
                            if (!comingCert.get().isEmpty()) {
                                mOrderResult.mStatusCode = 0;
                                mOrderResult.mValue = new DkStoreCertification();
                                mOrderResult.mValue.mVersion = 3;
                                mOrderResult.mValue.mPart1 = "dangdang-cert://full/" + mBookResult.mValue.mOutBookId;
                                mOrderResult.mValue.mPart2 = comingCert.get();
                            } else {
                                mOrderResult.mStatusCode = -1;
                            }
                        } else {
                            // All other book levels ask the order service for a certificate tied
                            // to the book uuid and the revision just read from the detail.
                            DkStoreOrderService orderService = new DkStoreOrderService(this, account);
                            mOrderResult = orderService.certificate(bookUuid, mBookResult.mValue.mRevision);
                        }
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        // The detail check comes first, so the order result is only dereferenced
                        // once the detail step is known to have succeeded.
                        if (mBookResult.mStatusCode == 0 && mBookResult.mValue != null) {
                            if (mOrderResult.mStatusCode == 0) {
                                // The manifest takes revision, epub uri, epub digest and opf uri
                                // from the detail, an empty string for its sixth argument, and the
                                // certification from whichever route ran.
                                DkCloudBookManifest manifest = new DkCloudBookManifest(
                                        bookUuid,
                                        mBookResult.mValue.mRevision, mBookResult.mValue.mEpubUri, mBookResult.mValue.mEpubMd5,
                                        mBookResult.mValue.mOpfUri, "",
                                        mOrderResult.mValue);

                                handler.onFetchBookManifestOk(bookUuid, manifest);
                            } else {
                                handler.onFetchBookManifestError(mBookResult.mValue,
                                        mContext.getString(R.string.general__shared__order_error));
                            }
                        } else {
                            handler.onFetchBookManifestError(mBookResult.mValue,
                                    mContext.getString(R.string.general__shared__network_error));
                        }
                    }

                    @Override
                    protected void onSessionFailed() {
                        // mBookResult may still be null here when the session failed before the
                        // first detail request completed, so the null check keeps the error
                        // callback from throwing.
                        handler.onFetchBookManifestError(mBookResult == null ? null : mBookResult.mValue,
                                mContext.getString(R.string.general__shared__network_error));
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                // No book detail exists yet at this point, so the error is reported with null.
                handler.onFetchBookManifestError(null, error);
            }
        });

        // Runs on every call, before any network work has completed.
        DkUserPurchasedBooksManager.get().updateBookGiftCart(bookUuid);
    }

    /**
     * Read only by doSyncDownAnnotations, where it picks the server annotations, the local ones,
     * or localReadingInfo.merge of the two; any value other than the first two falls into the
     * merge branch.
     */
    public enum ConflictStrategy {MERGE, TAKE_SERVER_VERSION, TAKE_LOCAL_VERSION}

    /**
     * Each sync step reports the local info it started from, the combined result built so far, and
     * the caller's syncTag unchanged, so the caller can match answers to its requests.
     */
    public interface SyncDownReadingInfoHandler {

        void onSyncDownReadingProgressError(DkCloudReadingInfo readingInfo, String error, String syncTag);

        void onSyncDownReadingProgressOk(DkCloudReadingInfo readingInfo, DkCloudReadingInfo serverReadingInfo, String syncTag);

        void onSyncDownAnnotationsError(DkCloudReadingInfo readingInfo, String error, String syncTag);

        void onSyncDownAnnotationsOk(DkCloudReadingInfo readingInfo, DkCloudReadingInfo serverReadingInfo, String syncTag);
    }

    /**
     * Syncs reading progress and then annotations down from the server. When
     * justSyncDownAnnotations is true, only annotations are synced, and only when the local info
     * has annotations; if it has none, no callback fires at all. Otherwise progress runs first
     * and, after either outcome, annotations follow when the local info carries any. Both steps
     * write into one shared result object.
     */
    public void syncDownReadingInfo(final DkCloudReadingInfo localReadingInfo,
                                    final ConflictStrategy conflictStrategy,
                                    final String syncTag,
                                    final boolean justSyncDownAnnotations,
                                    final SyncDownReadingInfoHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {

            @Override
            public void onQueryAccountOk(final Account account) {
                // The combined result starts with the local ids, device and revision data, cloud
                // version -1, and no progress or annotations; each step that succeeds fills in its
                // own part.
                final DkCloudReadingInfo finalReadingInfo = new DkCloudReadingInfo(
                        localReadingInfo.getCloudId(), localReadingInfo.getBookName(),
                        localReadingInfo.getIsEvlerioBook(),
                        -1,
                        localReadingInfo.getDeviceId(),
                        localReadingInfo.getBookRevision(),
                        localReadingInfo.getKernelVersion(),
                        null,
                        null);

                if (justSyncDownAnnotations) {
                    if (localReadingInfo.getAnnotations() != null) {
                        doSyncDownAnnotations(finalReadingInfo, account, localReadingInfo,
                                conflictStrategy, syncTag, handler);
                    }
                } else {
                    // The wrapper handler forwards each progress outcome to the caller and only
                    // then starts the annotation step, so the caller always hears about progress
                    // before annotations.
                    doSyncDownReadingProgress(finalReadingInfo, account, localReadingInfo, syncTag,
                            new SyncDownReadingInfoHandler() {
                                @Override
                                public void onSyncDownReadingProgressError(DkCloudReadingInfo readingInfo, String error, String syncTag) {
                                    handler.onSyncDownReadingProgressError(readingInfo, error, syncTag);
                                    // The annotation step also runs after a progress error, so a
                                    // progress failure does not block annotation sync.
                                    if (readingInfo.getAnnotations() != null) {
                                        doSyncDownAnnotations(finalReadingInfo, account, readingInfo,
                                                conflictStrategy, syncTag, handler);
                                    }
                                }

                                @Override
                                public void onSyncDownReadingProgressOk(DkCloudReadingInfo readingInfo, DkCloudReadingInfo serverReadingInfo, String syncTag) {
                                    handler.onSyncDownReadingProgressOk(readingInfo, serverReadingInfo, syncTag);

                                    if (readingInfo.getAnnotations() != null) {
                                        doSyncDownAnnotations(finalReadingInfo, account, readingInfo,
                                                conflictStrategy, syncTag, handler);
                                    }
                                }

                                // These stay empty because doSyncDownAnnotations is given the
                                // caller's handler directly and reports annotation outcomes to it
                                // without passing through this wrapper.
                                @Override
                                public void onSyncDownAnnotationsError(DkCloudReadingInfo readingInfo, String error, String syncTag) {
                                    // do nothing
                                }

                                @Override
                                public void onSyncDownAnnotationsOk(DkCloudReadingInfo readingInfo, DkCloudReadingInfo serverReadingInfo, String syncTag) {
                                    // do nothing
                                }
                            });
                }
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                // Without an account neither step can run, so both error callbacks fire with the
                // same message.
                handler.onSyncDownReadingProgressError(localReadingInfo, error, syncTag);
                handler.onSyncDownAnnotationsError(localReadingInfo, error, syncTag);
            }
        });
    }

    /**
     * Fetches the server copy of the book's reading info without a cloud version, parses it with
     * version 0, and merges it into the local info. Only the merged reading progress is copied
     * into finalReadingInfo. An answer that fails to parse, or that has no progress, is reported
     * as an error with an empty message.
     */
    private void doSyncDownReadingProgress(
            final DkCloudReadingInfo finalReadingInfo,
            final Account account, final DkCloudReadingInfo localReadingInfo,
            final String syncTag,
            final SyncDownReadingInfoHandler handler) {
        new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
            private WebQueryResult<Node> mResult = null;

            @Override
            public void onTry() throws Exception {
                DkSyncService service = new DkSyncService(this, account);
                // This overload passes no cloud version, unlike the annotation step, which sends
                // the local version.
                mResult = service.syncDown(localReadingInfo.getCloudId(),
                        localReadingInfo.getIsEvlerioBook());
            }

            @Override
            public void onSucceed() {
                if (mResult.mStatusCode == 0) {
                    DkCloudReadingInfo readingInfo;
                    // Parsing the server node may throw; the exception is printed and turned into
                    // an error callback, so the handler is still called.
                    try {
                        readingInfo = new DkCloudReadingInfo(localReadingInfo.getIsEvlerioBook(),
                                localReadingInfo.getBookName(), mResult.mValue, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.onSyncDownReadingProgressError(localReadingInfo, "", syncTag);
                        return;
                    }

                    if (readingInfo.getReadingProgress() == null) {
                        handler.onSyncDownReadingProgressError(localReadingInfo, "", syncTag);
                        return;
                    }

                    // merge works on the two full infos, but only its progress is kept here;
                    // annotations are left to the separate annotation step.
                    DkCloudReadingInfo mergeResult = localReadingInfo.merge(readingInfo);
                    finalReadingInfo.setReadingProgress(mergeResult.getReadingProgress());
                    handler.onSyncDownReadingProgressOk(localReadingInfo, finalReadingInfo, syncTag);
                } else {
                    handler.onSyncDownReadingProgressError(localReadingInfo, mResult.mStatusMessage, syncTag);
                }
            }

            @Override
            public void onFail(String error) {
                handler.onSyncDownReadingProgressError(localReadingInfo,
                        mContext.getString(R.string.general__shared__network_error), syncTag);
            }

            @Override
            public boolean retryOnCondition() {
                // ReloginSession retries the request when the service answers with status 3.
                return mResult.mStatusCode == 3;
            }
        }.open();
    }

    /**
     * Callbacks for the upload direction; the Ok branches pass the shared result object that the
     * upload filled in, next to the local info that was sent.
     */
    public interface SyncUpReadingInfoHandler {

        void onSyncUpReadingProgressOk(DkCloudReadingInfo localReadingInfo, DkCloudReadingInfo latestReadingInfo, String syncTag);

        void onSyncUpReadingProgressError(DkCloudReadingInfo localBookInfo, String error, String syncTag);

        void onSyncUpAnnotationsOk(DkCloudReadingInfo localReadingInfo, DkCloudReadingInfo latestReadingInfo, String syncTag);

        void onSyncUpAnnotationsError(DkCloudReadingInfo localReadingInfo, String error, String syncTag);
    }

    /**
     * Uploads the local progress as JSON together with reading statistics. The progress is sent
     * multiplied by 100 and the read time is sent in whole seconds, for example progress 42 is
     * sent as 4200 and 90500 ms as 90. On status 0 the local progress is copied into
     * latestReadingInfo before the handler is told.
     */
    private void doSyncUpReadingProgress(int readingProgress, ReadingStatistics statistics,
                                         final DkCloudReadingInfo latestReadingInfo,
                                         final Account account, final DkCloudReadingInfo localReadingInfo,
                                         final String syncTag,
                                         final SyncUpReadingInfoHandler handler) {
        new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
            private WebQueryResult<Void> mResult = null;

            @Override
            public void onTry() throws Exception {
                DkSyncService service = new DkSyncService(this, account);
                JSONObject jsonObject = new JSONObject();
                localReadingInfo.fillJsonObjectWithReadingProgress(jsonObject);
                mResult = service.syncUpReadingProgress(localReadingInfo.getCloudId(),
                        localReadingInfo.getBookName(),
                        localReadingInfo.getIsEvlerioBook(),
                        readingProgress * 100,
                        (int) (statistics.readMillis / 1000),
                        statistics.readChars,
                        statistics.getTraceInfo(),
                        jsonObject);
            }

            @Override
            public void onSucceed() {
                if (mResult.mStatusCode == 0) {
                    latestReadingInfo.setReadingProgress(localReadingInfo.getReadingProgress());
                    handler.onSyncUpReadingProgressOk(localReadingInfo, latestReadingInfo, syncTag);
                } else {
                    handler.onSyncUpReadingProgressError(localReadingInfo, mResult.mStatusMessage, syncTag);
                }
            }

            @Override
            public void onFail(String error) {
                handler.onSyncUpReadingProgressError(localReadingInfo, error, syncTag);
            }

            @Override
            public boolean retryOnCondition() {
                return mResult.mStatusCode == 3;
            }
        }.open();
    }

    /**
     * Uploads progress and then annotations. When the local info has progress, the annotation
     * upload starts only after progress succeeds, and a progress error is also reported as an
     * annotation error. When it has no progress but has annotations, only the annotation upload
     * runs. When it has neither, no callback fires.
     */
    public void syncUpReadingInfo(final int readingProgress, final ReadingStatistics statistics,
                                  final DkCloudReadingInfo localReadingInfo,
                                  final ConflictStrategy conflictStrategy,
                                  final String syncTag,
                                  final SyncUpReadingInfoHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {

            @Override
            public void onQueryAccountOk(final Account account) {
                // Same empty starting point as in the download path: cloud version -1, with
                // progress and annotations left to be filled by the steps that succeed.
                final DkCloudReadingInfo finalReadingInfo = new DkCloudReadingInfo(
                        localReadingInfo.getCloudId(), localReadingInfo.getBookName(),
                        localReadingInfo.getIsEvlerioBook(),
                        -1,
                        localReadingInfo.getDeviceId(),
                        localReadingInfo.getBookRevision(),
                        localReadingInfo.getKernelVersion(),
                        null,
                        null);

                if (localReadingInfo.getReadingProgress() != null) {
                    doSyncUpReadingProgress(readingProgress, statistics,
                            finalReadingInfo, account, localReadingInfo, syncTag, new SyncUpReadingInfoHandler() {
                                @Override
                                public void onSyncUpReadingProgressOk(DkCloudReadingInfo localReadingInfo, DkCloudReadingInfo latestReadingInfo, String syncTag) {
                                    handler.onSyncUpReadingProgressOk(localReadingInfo, latestReadingInfo, syncTag);

                                    // The check uses the local info handed back by the progress
                                    // step, which is the same localReadingInfo object passed into
                                    // doSyncUpReadingProgress.
                                    if (localReadingInfo.getAnnotations() != null) {
                                        doSyncUpAnnotations(latestReadingInfo, account, localReadingInfo,
                                                conflictStrategy, syncTag, handler);
                                    }
                                }

                                @Override
                                public void onSyncUpReadingProgressError(DkCloudReadingInfo localReadingInfo, String error, String syncTag) {
                                    handler.onSyncUpReadingProgressError(localReadingInfo, error, syncTag);
                                    // Annotations are not uploaded after a progress failure, so
                                    // their error is reported here so the caller still gets an
                                    // outcome for both parts.
                                    handler.onSyncUpAnnotationsError(localReadingInfo, error, syncTag);
                                }

                                // Left empty because doSyncUpAnnotations reports to the caller's
                                // handler directly rather than through this wrapper.
                                @Override
                                public void onSyncUpAnnotationsOk(DkCloudReadingInfo localReadingInfo, DkCloudReadingInfo latestReadingInfo, String syncTag) {

                                }

                                @Override
                                public void onSyncUpAnnotationsError(DkCloudReadingInfo localReadingInfo, String error, String syncTag) {

                                }
                            });
                } else if (localReadingInfo.getAnnotations() != null) {
                    doSyncUpAnnotations(finalReadingInfo, account, localReadingInfo,
                            conflictStrategy, syncTag, handler);
                }
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onSyncUpReadingProgressError(localReadingInfo, error, syncTag);
                handler.onSyncUpAnnotationsError(localReadingInfo, error, syncTag);
            }
        });
    }

    /**
     * Downloads annotations by sending the local cloud version. Status 7 carries a server copy,
     * which is parsed, checked against the local book revision, and resolved with the chosen
     * ConflictStrategy. Status 8 keeps the local annotations as the result. Any other non-zero
     * status is an error. Status 0 matches none of the branches, so no callback fires in that
     * case.
     */
    private void doSyncDownAnnotations(final DkCloudReadingInfo finalReadingInfo,
                                       final Account account, final DkCloudReadingInfo localReadingInfo,
                                       final ConflictStrategy conflictStrategy, final String syncTag,
                                       final SyncDownReadingInfoHandler handler) {
        new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
            private WebQueryResult<Node> mResult = null;
            private WebQueryResult<LinkedList<DkCloudIdeaItemInfo>> mIdeaResult = null;

            @Override
            public void onTry() throws Exception {
                DkSyncService service = new DkSyncService(this, account);
                mResult = service.syncDown(localReadingInfo.getCloudId(),
                        localReadingInfo.getIsEvlerioBook(),
                        localReadingInfo.getCloudVersion());
            }

            @Override
            public void onSucceed() {
                if (mResult.mStatusCode == 7) {
                    DkCloudReadingInfo readingInfo;
                    try {
                        Node node = XmlHelper.getTag(mResult.mValue, "result");
                        // The server's latest version is read from the result node before the full
                        // info is built, so that version becomes the server copy's cloud version
                        // and can win through the conflict strategy.
                        long serverCloudVersion = XmlHelper.getTagLong(node, "latestversion");
                        readingInfo = new DkCloudReadingInfo(localReadingInfo.getIsEvlerioBook(),
                                localReadingInfo.getBookName(), mResult.mValue, serverCloudVersion);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.onSyncDownAnnotationsError(localReadingInfo, "", syncTag);
                        return;
                    }

                    // A server copy made for a newer book revision, where compareTo is greater
                    // than zero, is refused with an empty error message; if either revision is
                    // null, the check is skipped and the copy is used.
                    if (readingInfo.getBookRevision() != null && localReadingInfo.getBookRevision() != null
                            && readingInfo.getBookRevision().compareTo(localReadingInfo.getBookRevision()) > 0) {
                        handler.onSyncDownAnnotationsError(localReadingInfo, "", syncTag);
                        return;
                    }

                    DkCloudReadingInfo mergeResult;
                    // For example, TAKE_LOCAL_VERSION keeps the local annotations and the local
                    // cloud version, so the next upload still sends the old version number.
                    switch (conflictStrategy) {
                        case TAKE_SERVER_VERSION:
                            mergeResult = readingInfo;
                            break;
                        case TAKE_LOCAL_VERSION:
                            mergeResult = localReadingInfo;
                            break;
                        case MERGE:
                        default:
                            mergeResult = localReadingInfo.merge(readingInfo);
                            break;
                    }

                    finalReadingInfo.setAnnotations(mergeResult.getAnnotations());
                    // Copying the version together with the annotations keeps the two in step, so
                    // a later upload of this result sends the version that the chosen annotations
                    // belong to.
                    finalReadingInfo.setCloudVersion(mergeResult.getCloudVersion());

                    // The per-book comment and idea counters are refreshed from the result before
                    // the caller is told.
                    updateNoteCache(finalReadingInfo);

                    handler.onSyncDownAnnotationsOk(localReadingInfo, finalReadingInfo, syncTag);
                } else if (mResult.mStatusCode == 8) {
                    // With status 8 only the annotations are copied, so finalReadingInfo keeps the
                    // cloud version of -1 it was created with.
                    finalReadingInfo.setAnnotations(localReadingInfo.getAnnotations());
                    handler.onSyncDownAnnotationsOk(localReadingInfo, finalReadingInfo, syncTag);
                } else if (mResult.mStatusCode != 0) {
                    handler.onSyncDownAnnotationsError(localReadingInfo, mResult.mStatusMessage, syncTag);
                }
            }

            @Override
            public void onFail(String error) {
                handler.onSyncDownAnnotationsError(localReadingInfo, error, syncTag);
            }

            @Override
            public boolean retryOnCondition() {
                return mResult.mStatusCode == 3;
            }
        }.open();
    }

    /**
     * Counts the annotations of each kind and stores the counts in DkUserReadingNotesManager under
     * the book's cloud id. For example, three DkCloudComment objects and one DkCloudIdea store 3
     * and 1. The two instanceof tests are independent, so an object that passed both would be
     * counted in both totals.
     */
    private void updateNoteCache(DkCloudReadingInfo cloudInfo) {
        DkCloudAnnotation[] annotations = cloudInfo.getAnnotations();
        int commentCount = 0;
        int ideaCount = 0;
        for (DkCloudAnnotation annotation : annotations) {
            if (annotation instanceof DkCloudComment) {
                commentCount++;
            }

            if (annotation instanceof DkCloudIdea) {
                ideaCount++;
            }
        }
        DkUserReadingNotesManager.get().updateNoteCache(cloudInfo.getCloudId(), commentCount);
        DkUserReadingNotesManager.get().updateIdeaCache(cloudInfo.getCloudId(), ideaCount);
    }

    /**
     * Uploads every local annotation as a BookInfo XML tree together with the local cloud version.
     * Status 0 returns the new server version, which is stored with the local annotations in
     * latestReadingInfo before the caches are refreshed. Status 7 and any other non-zero status
     * are both reported as errors with the server's message.
     */
    private void doSyncUpAnnotations(final DkCloudReadingInfo latestReadingInfo,
                                     final Account account,
                                     final DkCloudReadingInfo localReadingInfo,
                                     final ConflictStrategy conflictStrategy,
                                     final String syncTag,
                                     final SyncUpReadingInfoHandler handler) {
        new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
            private WebQueryResult<Node> mResult = null;

            @Override
            public void onTry() throws Exception {
                DkSyncService service = new DkSyncService(this, account);
                // A new root is built on each try, so a retried request sends a fresh tree instead
                // of appending the annotations to the earlier one.
                Element element = XmlHelper.newRoot("BookInfo");
                localReadingInfo.fillXmlNodeWithAnnotations(element);

                mResult = service.syncUp(localReadingInfo.getCloudId(),
                        localReadingInfo.getBookName(), localReadingInfo.getIsEvlerioBook(),
                        element,
                        localReadingInfo.getCloudVersion());
            }

            @Override
            public void onSucceed() {
                if (mResult.mStatusCode == 7) {
                    handler.onSyncUpAnnotationsError(localReadingInfo, mResult.mStatusMessage, syncTag);
                } else if (mResult.mStatusCode == 0) {
                    Node node = XmlHelper.getTag(mResult.mValue, "result");
                    // The version the server assigned after accepting the upload; storing it lets
                    // the next download or upload start from this version.
                    long latestcloudversion = XmlHelper.getTagLong(node, "latestversion");
                    latestReadingInfo.setAnnotations(localReadingInfo.getAnnotations());
                    latestReadingInfo.setCloudVersion(latestcloudversion);
                    updateNoteCache(latestReadingInfo);
                    handler.onSyncUpAnnotationsOk(localReadingInfo, latestReadingInfo, syncTag);
                } else {
                    handler.onSyncUpAnnotationsError(localReadingInfo, mResult.mStatusMessage, syncTag);
                }
            }

            @Override
            public void onFail(String error) {
                handler.onSyncUpAnnotationsError(localReadingInfo, error, syncTag);
            }

            @Override
            public boolean retryOnCondition() {
                return mResult.mStatusCode == 3;
            }
        }.open();
    }

    /**
     * Removes annotations by uploading the full set without them. The instance initializer filters
     * and sorts the annotations into newReadingInfo once, when the session is created. Status 7
     * means the server holds another copy: it is parsed, checked against the book revision, and
     * used as the base for a new call with the same deletions. Status 0 stores the filtered set
     * and the returned version in finalReadingInfo.
     */
    private void doDeleteAnnotations(
            final DkCloudReadingInfo finalReadingInfo,
            final Account account,
            final DkCloudReadingInfo latestReadingInfo,
            final DkCloudAnnotation[] deletedAnnotations,
            final String syncTag,
            final SyncUpReadingInfoHandler handler) {
        new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
            private WebQueryResult<Node> mResult = null;

            @Override
            public void onTry() throws Exception {
                DkSyncService service = new DkSyncService(this, account);
                Element element = XmlHelper.newRoot("BookInfo");
                // newReadingInfo already holds the filtered annotations and the base info's cloud
                // version, so the upload is the whole set minus the deleted ones.
                newReadingInfo.fillXmlNodeWithAnnotations(element);

                mResult = service.syncUp(newReadingInfo.getCloudId(),
                        newReadingInfo.getBookName(), newReadingInfo.getIsEvlerioBook(),
                        element,
                        newReadingInfo.getCloudVersion());
            }

            @Override
            public void onSucceed() {
                if (mResult.mStatusCode == 7) {
                    DkCloudReadingInfo serverReadingInfo;
                    try {
                        Node node = XmlHelper.getTag(mResult.mValue, "result");
                        long serverCloudVersion = XmlHelper.getTagLong(node, "latestversion");
                        // The server copy is built with the version read from the result node, so
                        // the repeated call uploads against the server's current version.
                        serverReadingInfo = new DkCloudReadingInfo(latestReadingInfo.getIsEvlerioBook(),
                                latestReadingInfo.getBookName(), mResult.mValue, serverCloudVersion);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.onSyncUpAnnotationsError(latestReadingInfo, "", syncTag);
                        return;
                    }

                    // The same revision guard as in the download path: a server copy for a newer
                    // revision ends the deletion with an empty error message.
                    if (serverReadingInfo.getBookRevision() != null && latestReadingInfo.getBookRevision() != null
                            && serverReadingInfo.getBookRevision().compareTo(latestReadingInfo.getBookRevision()) > 0) {
                        handler.onSyncUpAnnotationsError(latestReadingInfo, "", syncTag);
                        return;
                    }

                    // The call starts over with the server copy as the base, so annotations that
                    // exist only on the server survive and the listed ones are removed from that
                    // set as well.
                    doDeleteAnnotations(finalReadingInfo, account, serverReadingInfo, deletedAnnotations, syncTag, handler);
                } else if (mResult.mStatusCode == 0) {
                    Node node = XmlHelper.getTag(mResult.mValue, "result");
                    long latestcloudversion = XmlHelper.getTagLong(node, "latestversion");
                    // finalReadingInfo is the object created in deleteAnnotations and is shared
                    // through every repeated call, so the last successful upload decides its
                    // annotations and version.
                    finalReadingInfo.setAnnotations(newReadingInfo.getAnnotations());
                    finalReadingInfo.setCloudVersion(latestcloudversion);
                    // The first argument is the base this call started from, which after a
                    // conflict is the server copy rather than the caller's original info.
                    handler.onSyncUpAnnotationsOk(latestReadingInfo, finalReadingInfo, syncTag);
                } else {
                    handler.onSyncUpAnnotationsError(latestReadingInfo, mResult.mStatusMessage, syncTag);
                }
            }

            @Override
            public void onFail(String error) {
                handler.onSyncUpAnnotationsError(latestReadingInfo, error, syncTag);
            }

            @Override
            public boolean retryOnCondition() {
                return mResult.mStatusCode == 3;
            }

            // Set in the instance initializer below, which runs when the session object is
            // created.
            final private DkCloudReadingInfo newReadingInfo;

            {
                // Keeps each annotation whose cloud id matches none of the deleted ones; this
                // compares every pair, for example ids a, b, c with b deleted leaves a and c.
                // Duplicate ids in the deleted array have no extra effect.
                final LinkedList<DkCloudAnnotation> newAnnotations = new LinkedList<>();
                for (DkCloudAnnotation oldAnnotation : latestReadingInfo.getAnnotations()) {
                    boolean found = false;
                    for (DkCloudAnnotation deletedAnnotation : deletedAnnotations) {
                        if (oldAnnotation.getCloudId().equals(deletedAnnotation.getCloudId())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        newAnnotations.add(oldAnnotation);
                    }
                }

                // Sorts by start position; Collections.sort is stable, so annotations with equal
                // starts keep their order from the filter.
                Collections.sort(newAnnotations, new Comparator<DkCloudAnnotation>() {
                    @Override
                    public int compare(DkCloudAnnotation lhs, DkCloudAnnotation rhs) {
                        if (lhs.getStartPos().isBefore(rhs.getStartPos())) {
                            return -1;
                        } else if (lhs.getStartPos().isAfter(rhs.getStartPos())) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });

                // All fields except the annotations are copied from the base, including its
                // progress and cloud version, so the upload is tied to the base's version.
                newReadingInfo = new DkCloudReadingInfo(latestReadingInfo.getCloudId(),
                        latestReadingInfo.getBookName(), latestReadingInfo.getIsEvlerioBook(),
                        latestReadingInfo.getCloudVersion(),
                        latestReadingInfo.getDeviceId(),
                        latestReadingInfo.getBookRevision(),
                        latestReadingInfo.getKernelVersion(),
                        latestReadingInfo.getReadingProgress(),
                        newAnnotations.toArray(new DkCloudAnnotation[0]));
            }
        }.open();
    }

    /**
     * Public entry for deletion. It creates an empty result object with cloud version -1 and runs
     * doDeleteAnnotations. On success it refreshes the note caches, tells
     * DkUserReadingNotesManager which annotations were deleted, and then forwards the result. A
     * progress error from the chain is reported as an annotation error, since only annotations are
     * touched here.
     */
    public void deleteAnnotations(DkCloudReadingInfo latestReadingInfo,
                                  final DkCloudAnnotation[] deletedAnnotations,
                                  String syncTag,
                                  final SyncUpReadingInfoHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {

            @Override
            public void onQueryAccountOk(Account account) {
                final DkCloudReadingInfo finalReadingInfo = new DkCloudReadingInfo(
                        latestReadingInfo.getCloudId(), latestReadingInfo.getBookName(),
                        latestReadingInfo.getIsEvlerioBook(),
                        -1,
                        latestReadingInfo.getDeviceId(),
                        latestReadingInfo.getBookRevision(),
                        latestReadingInfo.getKernelVersion(),
                        null,
                        null);

                doDeleteAnnotations(finalReadingInfo, account, latestReadingInfo, deletedAnnotations, syncTag, new SyncUpReadingInfoHandler() {
                    @Override
                    public void onSyncUpReadingProgressOk(DkCloudReadingInfo localReadingInfo, DkCloudReadingInfo latestReadingInfo, String syncTag) {
                        handler.onSyncUpReadingProgressOk(localReadingInfo, latestReadingInfo, syncTag);
                    }

                    @Override
                    public void onSyncUpReadingProgressError(DkCloudReadingInfo localBookInfo, String error, String syncTag) {
                        handler.onSyncUpAnnotationsError(localBookInfo, error, syncTag);
                    }

                    @Override
                    public void onSyncUpAnnotationsOk(DkCloudReadingInfo localReadingInfo, DkCloudReadingInfo latestReadingInfo, String syncTag) {
                        // Done here and not in doDeleteAnnotations, so the caches and the deletion
                        // notice are updated once, after the final successful upload rather than
                        // after each conflict round.
                        updateNoteCache(latestReadingInfo);
                        DkUserReadingNotesManager.get().notifyAnnotationDeleted(
                                latestReadingInfo.getCloudId(), deletedAnnotations);
                        handler.onSyncUpAnnotationsOk(localReadingInfo, latestReadingInfo, syncTag);
                    }

                    @Override
                    public void onSyncUpAnnotationsError(DkCloudReadingInfo localReadingInfo, String error, String syncTag) {
                        handler.onSyncUpAnnotationsError(localReadingInfo, error, syncTag);
                    }
                });
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onSyncUpAnnotationsError(latestReadingInfo, error, syncTag);
            }
        });
    }

    /**
     * Sends only the changes, edited annotations and deleted ids, as JSON, and gets back a
     * DkCloudReadingInfo from the service. On status 0 the local annotation list is rebuilt and
     * placed on the returned info. A status error passes the caller's retry flag through; a
     * session or account failure always passes false.
     */
    public void editAnnotations(final DkCloudReadingInfo latestReadingInfo,
                                final DkCloudAnnotation[] editAnnotations,
                                final String[] deleteAnnotations,
                                final String syncTag,
                                final boolean retry,
                                final SyncUpAnnotationsHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<DkCloudReadingInfo> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        DkSyncService service = new DkSyncService(this, account);
                        JSONObject jsonObject = new JSONObject();
                        latestReadingInfo.fillJsonObjectWithAnnotations(jsonObject, editAnnotations, deleteAnnotations);
                        // The service is given the whole latest info plus the JSON string of edits
                        // and deletions.
                        mResult = service.syncUp(latestReadingInfo, jsonObject.toString());
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0) {
                            // Keyed by cloud id in insertion order: existing annotations first,
                            // then edits that replace entries with the same id or append new ones,
                            // then removal of deleted ids. For example existing a, b, edit b2 with
                            // id b and new c, delete a, gives b2 and c before sorting.
                            LinkedHashMap<String, DkCloudAnnotation> newAnnotationsMap = new LinkedHashMap<>();
                            // Either input array may be null, and each loop is skipped in that
                            // case.
                            if (latestReadingInfo.getAnnotations() != null) {
                                for (DkCloudAnnotation annotation : latestReadingInfo.getAnnotations()) {
                                    newAnnotationsMap.put(annotation.getCloudId(), annotation);
                                }
                            }
                            if (editAnnotations != null) {
                                for (DkCloudAnnotation annotation : editAnnotations) {
                                    newAnnotationsMap.put(annotation.getCloudId(), annotation);
                                }
                            }
                            if (deleteAnnotations != null) {
                                for (String annotationId : deleteAnnotations) {
                                    newAnnotationsMap.remove(annotationId);
                                }
                            }
                            // Orders by start position; equal starts compare as 0, so the stable
                            // sort keeps them in map order.
                            Comparator<DkCloudAnnotation> comparator = new Comparator<DkCloudAnnotation>() {
                                @Override
                                public int compare(DkCloudAnnotation lhs, DkCloudAnnotation rhs) {
                                    if (lhs.getStartPos().isBefore(rhs.getStartPos())) {
                                        return -1;
                                    } else if (lhs.getStartPos().isAfter(rhs.getStartPos())) {
                                        return 1;
                                    } else {
                                        return 0;
                                    }
                                }
                            };
                            List<DkCloudAnnotation> newAnnotations = new ArrayList<>(newAnnotationsMap.values());
                            Collections.sort(newAnnotations, comparator);
                            // The server's returned info is changed in place and handed to the
                            // caller as the latest info.
                            mResult.mValue.setAnnotations(newAnnotations.toArray(new DkCloudAnnotation[0]));
                            handler.onSyncUpAnnotationsOk(latestReadingInfo, mResult.mValue, syncTag);
                        } else {
                            // Here the retry argument is the caller's own flag; the failure
                            // branches below always pass false.
                            handler.onSyncUpAnnotationsError(latestReadingInfo, mResult.mStatusMessage, retry);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onSyncUpAnnotationsError(latestReadingInfo, error, false);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onSyncUpAnnotationsError(latestReadingInfo, error, false);
            }
        });
    }

    public interface SyncUpAnnotationsHandler {

        void onSyncUpAnnotationsOk(DkCloudReadingInfo localReadingInfo, DkCloudReadingInfo latestReadingInfo, String syncTag);

        void onSyncUpAnnotationsError(DkCloudReadingInfo localReadingInfo, String error, boolean retry);
    }

    /**
     * Gives the parsed server reading info for a book, or an error message.
     */
    public interface FetchReadingNoteInfoHandler {

        void onFetchReadingNoteInfoOk(DkCloudReadingInfo readingNoteInfo);

        void onFetchReadingNoteInfoError(String error);
    }

    /**
     * Fetches the full server copy of a book's reading info by sending cloud version 0. Both
     * status 0 and status 7 are treated as success and parsed with the latestversion value from
     * the result node. Because the success callback sits inside the try, an exception thrown by
     * the handler's Ok method also leads to the error callback with an empty message.
     */
    public void getNoteInfo(final String bookUuid, final String bookName, final boolean isEvlerioBook,
                            final FetchReadingNoteInfoHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<Node> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        DkSyncService service = new DkSyncService(this, account);
                        // Version 0 is sent instead of any local version, so the answer describes
                        // the server copy without reference to local state.
                        mResult = service.syncDown(bookUuid, isEvlerioBook, 0);
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0 || mResult.mStatusCode == 7) {
                            DkCloudReadingInfo readingNoteInfo;
                            try {
                                Node node = XmlHelper.getTag(mResult.mValue, "result");
                                long serverCloudVersion = XmlHelper.getTagLong(node, "latestversion");
                                readingNoteInfo = new DkCloudReadingInfo(isEvlerioBook, bookName,
                                        mResult.mValue, serverCloudVersion);
                                handler.onFetchReadingNoteInfoOk(readingNoteInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.onFetchReadingNoteInfoError("");
                                return;
                            }
                        } else {
                            handler.onFetchReadingNoteInfoError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onFetchReadingNoteInfoError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onFetchReadingNoteInfoError(error);
            }
        });
    }

    /**
     * Requests per-chapter idea counts for a book starting at startChapterIndex. It uses a plain
     * WebSession with the login account info read at try time, so no relogin retry happens. Any
     * non-zero status and any session failure are reported as an empty error string.
     */
    public void getIdeaCounts(final String bookUuid,
                              final long startChapterIndex, final FetchReadingIdeaCountsHandler handler) {
        new WebSession(CloudSessionConfig.VALUE) {
            private WebQueryResult<DkCloudChapterIdeaCountItem> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                mResult = new DkIdeaService(this, mAccountManager.getLoginAccountInfo()).getBookCommentCounts(bookUuid, startChapterIndex);
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.onFetchReadingIdeaCountsOk(mResult.mValue);
                } else {
                    handler.onFetchReadingIdeaCountsError("");
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchReadingIdeaCountsError("");
            }
        }.open();
    }

    /**
     * Receives the chapter idea count item returned by the idea service, or an error message.
     */
    public interface FetchReadingIdeaCountsHandler {

        void onFetchReadingIdeaCountsOk(DkCloudChapterIdeaCountItem chapterIdeaCountItem);

        void onFetchReadingIdeaCountsError(String error);
    }

    /**
     * Lists ideas between two character anchors. Each anchor is passed as its chapter, paragraph
     * and atom indexes. The service call receives sortField, a fixed 1, then count before start,
     * so callers give start and count in the opposite order to the service.
     */
    public void getIdeaList(final String bookUuid,
                            final EpubCharAnchor startAnchor, final EpubCharAnchor endAnchor,
                            final int sortField, final int start, final int count,
                            final FetchReadingIdeasHandler handler) {
        new WebSession(CloudSessionConfig.VALUE) {
            private WebQueryResult<LinkedList<DkCloudIdeaItemInfo>> mResult = null;

            @Override
            public void onSessionTry() throws Exception {
                mResult = new DkIdeaService(this, mAccountManager.getLoginAccountInfo()).getBookIdeas(bookUuid,
                        startAnchor.getChapterIndex(), startAnchor.getParaIndex(), startAnchor.getAtomIndex(),
                        endAnchor.getChapterIndex(), endAnchor.getParaIndex(), endAnchor.getAtomIndex(),
                        sortField, 1, count, start);
            }

            @Override
            public void onSessionSucceeded() {
                // A non-zero status reports the server's status message; only session failure
                // reports an empty string.
                if (mResult != null && mResult.mStatusCode == 0) {
                    handler.onFetchReadingIdeasOk(mResult.mValue);
                } else {
                    handler.onFetchReadingIdeasError(mResult.mStatusMessage);
                }
            }

            @Override
            public void onSessionFailed() {
                handler.onFetchReadingIdeasError("");
            }
        }.open();
    }

    /**
     * Same as the anchor version but covers a whole chapter; again count is passed to the service
     * before start.
     */
    public void getIdeaList(final String bookUuid,
                            final long chapterIndex,
                            final int sortField, final int start, final int count,
                            final FetchReadingIdeasHandler handler) {
        new WebSession(CloudSessionConfig.VALUE) {
            private WebQueryResult<LinkedList<DkCloudIdeaItemInfo>> mResult = null;

            @Override
            public void onSessionTry() throws Exception {
                mResult = new DkIdeaService(this, mAccountManager.getLoginAccountInfo()).getBookIdeas(bookUuid, chapterIndex,
                        sortField, count, start);
            }

            @Override
            public void onSessionSucceeded() {
                if (mResult != null && mResult.mStatusCode == 0) {
                    handler.onFetchReadingIdeasOk(mResult.mValue);
                } else {
                    handler.onFetchReadingIdeasError(mResult.mStatusMessage);
                }
            }

            @Override
            public void onSessionFailed() {
                handler.onFetchReadingIdeasError("");
            }
        }.open();
    }

    /**
     * Posts a comment on an idea identified by noteId. It reports through ReportErrorHandler,
     * whose Ok and Error callbacks serve as the generic success and failure signals for idea
     * operations. Status 3 makes the relogin session retry, status 0 is success, and any other
     * status returns the server's message.
     */
    public void createIdeaComment(final String noteId, final String content,
                                  final ReportErrorHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<Void> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        mResult = new DkIdeaService(this, account).createIdeaComment(noteId, content);
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0) {
                            handler.onReportErrorOk();
                        } else {
                            handler.onReportErrorError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onReportErrorError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onReportErrorError(error);
            }
        });
    }

    /**
     * Replies to a comment under an idea. quoteContent is sent with the reply text, and the
     * outcome is reported the same way as createIdeaComment.
     */
    public void replyIdeaComment(final String noteId,
                                 final String content, final String quoteContent,
                                 final ReportErrorHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<Void> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        mResult = new DkIdeaService(this, account).replyIdeaComment(noteId, content, quoteContent);
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0) {
                            handler.onReportErrorOk();
                        } else {
                            handler.onReportErrorError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onReportErrorError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onReportErrorError(error);
            }
        });
    }

    /**
     * Deletes a comment. The type string is passed unchanged to the service, and any non-zero
     * status is reported with the server's message.
     */
    public void deleteIdeaComment(final String commentId, final String type,
                                  final ReportErrorHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<Void> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        mResult = new DkIdeaService(this, account).deleteIdeaComment(commentId, type);
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0) {
                            handler.onReportErrorOk();
                        } else {
                            handler.onReportErrorError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onReportErrorError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onReportErrorError(error);
            }
        });
    }

    /**
     * Reports a comment by id and type string. It follows the same account, relogin and status-3
     * retry pattern as the other comment operations.
     */
    public void reportIdeaComment(final String commentId, final String type, final ReportErrorHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<Void> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        mResult = new DkIdeaService(this, account).reportIdeaComment(commentId, type);
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0) {
                            handler.onReportErrorOk();
                        } else {
                            handler.onReportErrorError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onReportErrorError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onReportErrorError(error);
            }
        });
    }

    /**
     * Gets the integer id the service returns for a newly created idea, or an error message.
     */
    public interface CreateIdeaHandler {


        void onCreateIdeaOk(int id);


        void onCreateIdeaError(String error);
    }

    /**
     * Creates an idea for a whole book, with no anchor, from plain content. On status 0 the
     * Integer value is unboxed into onCreateIdeaOk, so a null value there would throw inside
     * onSucceed.
     */
    public void createPageIdea(String bookUuid, String content, CreateIdeaHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<Integer> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        mResult = new DkIdeaService(this, account).createIdea(bookUuid, content);
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0) {
                            handler.onCreateIdeaOk(mResult.mValue);
                        } else {
                            handler.onCreateIdeaError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onCreateIdeaError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onCreateIdeaError(error);
            }
        });
    }

    /**
     * Adds the like when isAdd is true and removes it when false, with one service call in both
     * cases.
     */
    public void updateLikeStatus(String ideaId, boolean isAdd, ReportErrorHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<Void> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        mResult = new DkIdeaService(this, account).updateLikeStatus(ideaId, isAdd);
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0) {
                            handler.onReportErrorOk();
                        } else {
                            handler.onReportErrorError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onReportErrorError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onReportErrorError(error);
            }
        });
    }

    /**
     * Gives the list of idea info objects that the service returns for the current user, or an
     * error message.
     */
    public interface FetchUserIdeasHandler {
        void onFetchUserIdeasError(String error);

        void onFetchUserIdeasOk(LinkedList<DkCloudIdeaInfo> items);
    }

    /**
     * Fetches the current user's ideas for a book. The type value is passed unchanged to the
     * service, and the list from the result is handed to the handler as is.
     */
    public void getUserIdeas(final String bookUuid, final int type, final FetchUserIdeasHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<LinkedList<DkCloudIdeaInfo>> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        mResult = new DkIdeaService(this, account).getUserAllBookIdeas(bookUuid, type);
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0) {
                            handler.onFetchUserIdeasOk(mResult.mValue);
                        } else {
                            handler.onFetchUserIdeasError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onFetchUserIdeasError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onFetchUserIdeasError(error);
            }
        });
    }

    /**
     * Replaces an idea's content by id through the service's updateIdea call.
     */
    public void editIdea(final String ideaId, final String content, ReportErrorHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<Void> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        mResult = new DkIdeaService(this, account).updateIdea(ideaId, content);
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0) {
                            handler.onReportErrorOk();
                        } else {
                            handler.onReportErrorError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onReportErrorError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onReportErrorError(error);
            }
        });
    }

    /**
     * Deletes a single idea by id; for a batch with partial-success reporting, see deleteIdeas.
     */
    public void deleteIdea(final String ideaId, ReportErrorHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<Void> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        mResult = new DkIdeaService(this, account).deleteIdea(ideaId);
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0) {
                            handler.onReportErrorOk();
                        } else {
                            handler.onReportErrorError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onReportErrorError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onReportErrorError(error);
            }
        });
    }

    /**
     * The error branch gets the ideas that were deleted before the failure, or null when the
     * session or account query failed as a whole.
     */
    public interface DeleteUserIdeasHandler {

        void onDeleteUserIdeasOk();

        void onDeleteUserIdeasError(String error, LinkedList<DkCloudIdea> succ);
    }

    /**
     * Deletes several ideas one by one inside a single WebSession and reports success only when
     * every deletion returned status 0. For example, five ideas with three deleted gives an error
     * carrying those three. An empty list sends no requests and reports success, since 0 equals 0.
     * No relogin retry applies here.
     */
    public void deleteIdeas(final LinkedList<DkCloudIdea> ideas, final DeleteUserIdeasHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                new WebSession(CloudSessionConfig.VALUE) {
                    // Collects each idea whose deletion returned status 0, so the error callback
                    // can tell the caller which ones are gone.
                    LinkedList<DkCloudIdea> deletedIdeas = new LinkedList<>();

                    @Override
                    public void onSessionTry() throws Exception {
                        DkIdeaService service = new DkIdeaService(this, account);
                        for (DkCloudIdea idea : ideas) {
                            if (service.deleteIdea(idea.getServerId()).mStatusCode == 0) {
                                deletedIdeas.add(idea);
                            }
                        }
                    }

                    @Override
                    public void onSessionSucceeded() {
                        if (deletedIdeas.size() == ideas.size()) {
                            handler.onDeleteUserIdeasOk();
                        } else {
                            handler.onDeleteUserIdeasError("", deletedIdeas);
                        }
                    }

                    @Override
                    public void onSessionFailed() {
                        handler.onDeleteUserIdeasError("", null);
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onDeleteUserIdeasError(error, null);
            }
        });
    }

    /**
     * Reports an idea by id, with the same relogin session and status-3 retry as the other idea
     * operations.
     */
    public void reportIdea(final String ideaId, final ReportErrorHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                new ReloginSession(account.getAccountUuid(), CloudSessionConfig.VALUE) {
                    private WebQueryResult<Void> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        mResult = new DkIdeaService(this, account).reportIdea(ideaId);
                    }

                    @Override
                    public void onSucceed() {
                        if (mResult.mStatusCode == 0) {
                            handler.onReportErrorOk();
                        } else {
                            handler.onReportErrorError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onReportErrorError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        return mResult.mStatusCode == 3;
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                handler.onReportErrorError(error);
            }
        });
    }

    /**
     * Gives the idea items returned by the two getIdeaList variants, or an error message.
     */
    public interface FetchReadingIdeasHandler {
        void onFetchReadingIdeasOk(LinkedList<DkCloudIdeaItemInfo> result);

        void onFetchReadingIdeasError(String error);
    }

    /**
     * Gets the total reply count separately from the page of replies, so a caller can page with
     * start and count.
     */
    public interface FetchIdeaRepliesHandler {

        void onFetchIdeaRepliesOk(int total, LinkedList<DkCommentReply> replies);

        void onFetchIdeaRepliesError(String error);
    }

    /**
     * Fetches one page of replies to an idea. A freshly constructed LoginAccountInfo is passed
     * instead of the manager's account, and no account query is made first. The Pair from the
     * service gives the total as first and the replies as second.
     */
    public void getIdeaReplies(final String ideaId,
                               final int start, final int count, final FetchIdeaRepliesHandler handler) {
        new WebSession(CloudSessionConfig.VALUE) {
            private WebQueryResult<Pair<Integer, LinkedList<DkCommentReply>>> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                mResult = new DkIdeaService(this, new LoginAccountInfo()).getIdeaReplies(ideaId, start, count);
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.onFetchIdeaRepliesOk(mResult.mValue.first, mResult.mValue.second);
                } else {
                    handler.onFetchIdeaRepliesError(mResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                // mResult may be null when the session fails before the service call returns, so
                // the message falls back to an empty string.
                handler.onFetchIdeaRepliesError(mResult == null ? "" : mResult.mStatusMessage);
            }
        }.open();
    }

    /**
     * Besides error reports, this is the success and failure callback pair for most idea and
     * comment operations in this class.
     */
    public interface ReportErrorHandler {

        void onReportErrorOk();

        void onReportErrorError(String error);
    }

    /**
     * Sends a text-error report for a passage. The account is read from the manager at call time,
     * before the session opens. The anchor is formatted as a position string, for example chapter
     * 3, paragraph 12, atom 40 becomes (3, 12, 40). The client label joins the build name and the
     * version name with a space.
     */
    public void reportError(final Book book, final EpubCharAnchor anchor,
                            final String chapterName, final String selectTxt,
                            final String errContent, final boolean isCht,
                            final ReportErrorHandler handler) {
        final LoginAccountInfo account = new LoginAccountInfo(mAccountManager.getAccount(PersonalAccount.class));

        // Unlike the other sessions in this class, this one uses the default WebSession
        // configuration instead of CloudSessionConfig.VALUE.
        new WebSession() {
            WebQueryResult<Void> mResult;

            @Override
            protected void onSessionTry() throws Exception {
                DkCommonService service = new DkCommonService(this, account);

                String position = String.format("(%d, %d, %d)",
                        anchor.getChapterIndex(),
                        anchor.getParaIndex(),
                        anchor.getAtomIndex());

                String cv = mContext.getString(R.string.app__shared__build_name) + " " + ReaderEnv.get().getVersionName();

                // Serial books send a fixed marker in place of a revision; every other book type
                // sends its own revision string.
                String bookRevision = book.getBookType() == BookType.SERIAL ? "LianZai" : book.getBookRevision();
                mResult = service.reportError(cv, book.getBookUuid(),
                        book.getItemName(), bookRevision,
                        position, chapterName, selectTxt, errContent, isCht,
                        account.mAccountLoginName
                );
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.onReportErrorOk();
                } else {
                    handler.onReportErrorError(mResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                // A failed session always reports the generic network error string, not a server
                // message.
                handler.onReportErrorError(mContext.getString(R.string.general__shared__network_error));
            }
        }.open();
    }


    /**
     * True only when the calling thread is the one that owns the main Looper.
     */
    private boolean checkAccess() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Starts the per-user data managers, each with the AccountManager and some also with the
     * context or env, and only then creates and stores the instance. Callers of get therefore see
     * a storage whose managers have already been started.
     */
    public static void startup(final Context context,
                               final AccountManager accountManager,
                               final ReaderEnv env) {
        DkUserPurchasedBooksManager.startup(context, accountManager);
        DkUserPurchasedFictionsManager.startup(context, accountManager);
        DkUserReadingNotesManager.startup(accountManager);
        DkUserFavouriteManager.startup(context, accountManager);
        DkUserReadBookManager.startup(context, accountManager, env);
        DkUserRedeemsManager.startup(context, accountManager);
        DkUserShoppingCartManager.startup(accountManager);
        DkUserCouponsManager.startUp(accountManager);

        sWrapper.set(new DkCloudStorage(context, accountManager));
    }

    /**
     * Returns the instance stored by startup.
     */
    public static DkCloudStorage get() {
        return sWrapper.get();
    }
}
