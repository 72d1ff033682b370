/*
 * Runs purchases of books, fictions and comics for the e-ink reader: each public entry point first
 * makes sure an account is signed in, then starts a web session against PaymentService. Whole-item
 * purchases go through PrePurchaseSession, which requests a pre-purchase order and, by its status
 * code, shows a coin-payment confirmation popup, starts a hybrid charge flow, or reports to the
 * PurchaseListener straight away. Single-chapter purchases pay without a popup. Multi-chapter
 * purchases first show a chapter chooser whose priced options come from fetched chapter lists.
 * Popups extend PaymentSceneContext, which stores the outcome and reports it to the listener when
 * the popup exits.
 */
package com.evlerio.einkreader.feature;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.einkreader.ReaderUIUtils;
import com.evlerio.einkreader.SceneStackImpl;
import com.evlerio.reader.common.features.PurchaseFeature;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.ScenePagesController;
import com.evlerio.reader.common.ui.SceneStack;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.common.webservices.WebQueryResultBase;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.ui.FrameFeature;
import com.evlerio.reader.ui.general.LoginDialogEink;
import com.evlerio.reader.ui.personal.account.AccountController;
import com.evlerio.reader.ui.personal.charge.payment.ChapterChooseScene;
import com.evlerio.reader.ui.personal.charge.payment.ChapterEntity;
import com.evlerio.reader.ui.personal.purchase.PaymentAction;
import com.evlerio.reader.ui.personal.purchase.PaymentActionFeature;
import com.evlerio.reader.ui.personal.purchase.PaymentDetailScene;
import com.evlerio.reader.ui.personal.purchase.PaymentService;
import com.evlerio.reader.ui.personal.purchase.pojo.ChapterDiscountStrategy;
import com.evlerio.reader.ui.personal.purchase.pojo.ChapterPojo;
import com.evlerio.reader.ui.personal.purchase.pojo.PrepurchasePojo;
import com.evlerio.reader.ui.personal.purchase.pojo.PurchaseOrderPojo;
import com.evlerio.reader.ui.personal.purchase.pojo.TocDetail;
import com.evlerio.reader.ui.personal.purchase.pojo.TocDetailsContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * PurchaseFeature for the e-ink UI. Popups are shown through the FrameFeature, and login and
 * loading dialogs are attached to the given Activity.
 */
public class EInkPurchaseFeature implements PurchaseFeature {
    private static final String TAG = "EinkPurchaseFeature";
    private final ManagedContextBase mContext;
    private final FrameFeature mFrameFeature;
    private final Activity mActivity;

    public EInkPurchaseFeature(ManagedContextBase context, Activity activity) {
        mContext = context;
        mActivity = activity;
        // FrameFeature is looked up once, at construction, so the context must already provide it
        // here; every popup and page in this class is shown through this reference.
        mFrameFeature = context.queryFeature(FrameFeature.class);
    }

    /**
     * Whole-book purchase. A zero status from the pre-purchase call opens a
     * BookCoinPaymentSceneContext popup that asks for confirmation before paying. A
     * missing-property status goes to the hybrid charge flow instead. Only the first entry of the
     * response's data list is used.
     */
    private void doPurchaseBook(Account account, final String id, String title, String channel, PurchaseListener listener) {
        Debugger.get().printLine(LogLevel.INFO, TAG, "purchase book: id [%s] title [%s] channel [%s]", id, title, channel);
        new PrePurchaseSession(account, id, listener) {
            @Override
            PrepurchasePojo onPrePurchase(PaymentService service) throws Exception {
                return service.createPrepurchaseBookOrder(id, channel);
            }

            @Override
            protected void displayOrderInformation(PrepurchasePojo pojo) {
                // mPojo is the same object as the pojo parameter, because PrePurchaseSession
                // passes its own field. get(0) assumes the response holds at least one data entry.
                PrepurchasePojo.Data data = mPojo.mData.get(0);
                PrePurchaseInfo prePurchaseInfo = new PrePurchaseInfo(data, id, null);
                BookCoinPaymentSceneContext sc = new BookCoinPaymentSceneContext(mContext, account, prePurchaseInfo, title, listener);
                mFrameFeature.showPopup(sc);
            }

            @Override
            protected void onPropertyLacked(PrepurchasePojo pojo) {
                PrepurchasePojo.Data data = pojo.mData.get(0);
                PrePurchaseInfo prePurchaseInfo = new PrePurchaseInfo(data, id, null);
                // No chapter list is given because the whole book is bought, so a success reported
                // from this flow carries a null chapter list.
                new HybridPaymentSession(account, prePurchaseInfo, title, channel, listener).open();
            }
        }.open();
    }

    /**
     * Same flow as doPurchaseBook, but the order is created as a whole-fiction order: true selects
     * the entire work and no chapter list is sent.
     */
    private void doPurchaseEntireFiction(Account account, final String id, String title, String channel, PurchaseListener listener) {
        Debugger.get().printLine(LogLevel.INFO, TAG, "purchase entire fiction: id [%s] title [%s] channel [%s]", id, title, channel);
        new PrePurchaseSession(account, id, listener) {
            @Override
            PrepurchasePojo onPrePurchase(PaymentService service) throws Exception {
                return service.createPrepurchaseFictionOrder(id, channel, true, null);
            }

            @Override
            protected void displayOrderInformation(PrepurchasePojo pojo) {
                PrepurchasePojo.Data data = mPojo.mData.get(0);
                PrePurchaseInfo prePurchaseInfo = new PrePurchaseInfo(data, id, null);
                BookCoinPaymentSceneContext context = new BookCoinPaymentSceneContext(mContext, account, prePurchaseInfo, title, listener);
                mFrameFeature.showPopup(context);
            }

            @Override
            protected void onPropertyLacked(PrepurchasePojo pojo) {
                PrepurchasePojo.Data data = pojo.mData.get(0);
                PrePurchaseInfo prePurchaseInfo = new PrePurchaseInfo(data, id, null);
                new HybridPaymentSession(account, prePurchaseInfo, title, channel, listener).open();
            }
        }.open();
    }

    /**
     * Buys one chapter without a confirmation popup. Once the pre-purchase succeeds, the order's
     * next request is sent at once and its status goes straight to the listener.
     */
    private void doPurchaseFictionAsSingleChapter(Account account, final String id, String title, final String chapter, String channel, PurchaseListener listener) {
        Debugger.get().printLine(LogLevel.INFO, TAG, "purchase fiction as single chapter: id [%s] title [%s] chapter [%s] channel [%s]", id, title, chapter, channel);
        new PrePurchaseSession(account, id, listener) {
            @Override
            PrepurchasePojo onPrePurchase(PaymentService service) throws Exception {
                // The service takes a list of chapter ids, so the single chapter is wrapped in a
                // one-element list and false marks the order as partial.
                List<String> chapters = new ArrayList<>();
                chapters.add(chapter);
                return service.createPrepurchaseFictionOrder(id, channel, false, chapters);
            }

            @Override
            protected void displayOrderInformation(PrepurchasePojo pojo) {
                // data.mNextRequest carries the URL and parameters of the follow-up payment call
                // that the pre-purchase response prepared.
                final PrepurchasePojo.Data data = pojo.mData.get(0);
                new LoadingSession() {

                    WebQueryResultBase mResult;

                    @Override
                    protected void onSessionTry() throws Exception {
                        mResult = new PaymentService(this, account)
                                .doPayment(data.mNextRequest.mUrl, data.mNextRequest.mParams);
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        int statusCode = mResult.mStatusCode;
                        // Status 10012 is reported as success along with 0. Any other status is
                        // passed on to the listener unchanged with the server's message.
                        if (statusCode == 0 || statusCode == 10012) {
                            listener.onPurchaseSuccess();
                        } else {
                            listener.onPurchaseFailure(mResult.mStatusCode, mResult.mStatusMessage);
                        }
                    }

                    @Override
                    protected void onSessionFailed() {
                        // -1 marks a failure with no server response, such as a network error, as
                        // opposed to a status returned by the server.
                        listener.onPurchaseFailure(-1, "购买失败，请检查网络连接");
                    }
                }.open();
            }

            @Override
            protected void onPropertyLacked(PrepurchasePojo pojo) {
                PrepurchasePojo.Data data = pojo.mData.get(0);
                // The chapter is kept in the PrePurchaseInfo so that a success from the hybrid
                // popup refers to this chapter.
                PrePurchaseInfo prePurchaseInfo = new PrePurchaseInfo(data, id, Arrays.asList(chapter));
                new HybridPaymentSession(account, prePurchaseInfo, title, channel, listener).open();
            }
        }.open();
    }

    /**
     * Shows a chapter chooser popup that starts at pos. The options offered skip the chapter ids
     * in paid, and the chosen range is bought through
     * AbsChapterEntityFactory.purchaseMultiChapters.
     */
    private void doPurchaseFictionAsMultiChapter(
            Account account,
            final String id,
            final String pos,
            final String title,
            final String channel,
            final String[] paid,
            final String hint,
            final PurchaseListener listener) {
        Debugger.get().printLine(LogLevel.INFO, TAG, "purchase fiction as multi chapter: id [%s] title [%s] pos [%s] channel [%s] paid [%s]", id, title, pos, channel, Arrays.toString(paid));
        PaymentSceneContext context = new PaymentSceneContext(mContext, listener) {
            @Override
            public Scene<? extends Header> getHomeScene(SceneContext sceneContext) {
                // The factory's two hooks select the fiction endpoints, one for listing chapters
                // and one for creating the order. All paging, pricing and purchase handling lives
                // in AbsChapterEntityFactory.
                return new ChapterChooseScene(getContext(), sceneContext, hint, new AbsChapterEntityFactory(this, account, id, pos, title, channel, paid, listener) {
                    @Override
                    protected ChapterPojo onFetchChapterInfo(PaymentService service, String id, String pos, int count) throws Exception {
                        return service.queryFictionChapterInfo(id, pos, count);
                    }

                    @Override
                    protected PrepurchasePojo onFetchPrepurchaseInfo(PaymentService service, String id, String channel, List<String> chapters) throws Exception {
                        return service.createPrepurchaseFictionOrder(id, channel, false, chapters);
                    }
                });
            }
        };
        // The PaymentSceneContext constructor already sets a SimpleHeader, so this replaces it
        // with a fresh one before the popup is shown.
        context.setHeader(new SimpleHeader());
        mFrameFeature.showPopup(context);
    }

    /**
     * Whole-comic counterpart of doPurchaseEntireFiction, creating a comic order with the entire
     * flag set.
     */
    private void doPurchaseEntireComic(Account account, final String id, String title, String channel, PurchaseListener listener) {
        Debugger.get().printLine(LogLevel.INFO, TAG, "purchase entire comic: id [%s] title [%s] channel [%s]", id, title, channel);
        new PrePurchaseSession(account, id, listener) {
            @Override
            PrepurchasePojo onPrePurchase(PaymentService service) throws Exception {
                return service.createPrepurchaseComicOrder(id, channel, true, null);
            }

            @Override
            protected void displayOrderInformation(PrepurchasePojo pojo) {
                PrepurchasePojo.Data data = mPojo.mData.get(0);
                PrePurchaseInfo prePurchaseInfo = new PrePurchaseInfo(data, id, null);
                BookCoinPaymentSceneContext sc = new BookCoinPaymentSceneContext(mContext, account, prePurchaseInfo, title, listener);
                mFrameFeature.showPopup(sc);
            }

            @Override
            protected void onPropertyLacked(PrepurchasePojo pojo) {
                PrepurchasePojo.Data data = pojo.mData.get(0);
                PrePurchaseInfo prePurchaseInfo = new PrePurchaseInfo(data, id, null);
                new HybridPaymentSession(account, prePurchaseInfo, title, channel, listener).open();
            }
        }.open();
    }

    /**
     * Comic counterpart of doPurchaseFictionAsSingleChapter. Here only status 0 counts as success,
     * and the session is a plain WebSession, so no loading dialog is shown while the payment runs.
     */
    private void doPurchaseComicAsSingleChapter(Account account, final String id, String title, final String chapter, String channel, PurchaseListener listener) {
        Debugger.get().printLine(LogLevel.INFO, TAG, "purchase comic as single chapter: id [%s] title [%s] chapter [%s] channel [%s]", id, title, chapter, channel);
        new PrePurchaseSession(account, id, listener) {
            @Override
            PrepurchasePojo onPrePurchase(PaymentService service) throws Exception {
                List<String> chapters = new ArrayList<>();
                chapters.add(chapter);
                return service.createPrepurchaseComicOrder(id, channel, false, chapters);
            }

            @Override
            protected void displayOrderInformation(PrepurchasePojo pojo) {
                final PrepurchasePojo.Data data = pojo.mData.get(0);
                // Because this is a WebSession rather than a LoadingSession, the screen stays
                // interactive during the payment request.
                new WebSession() {

                    WebQueryResultBase mResult;

                    @Override
                    protected void onSessionTry() throws Exception {
                        mResult = new PaymentService(this, account)
                                .doPayment(data.mNextRequest.mUrl, data.mNextRequest.mParams);
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        if (mResult.mStatusCode == 0) {
                            listener.onPurchaseSuccess();
                        } else {
                            listener.onPurchaseFailure(mResult.mStatusCode, mResult.mStatusMessage);
                        }
                    }

                    @Override
                    protected void onSessionFailed() {
                        listener.onPurchaseFailure(-1, "pay fiction as single chapter error.");
                    }
                }.open();
            }

            @Override
            protected void onPropertyLacked(PrepurchasePojo pojo) {
                PrepurchasePojo.Data data = pojo.mData.get(0);
                PrePurchaseInfo prePurchaseInfo = new PrePurchaseInfo(data, id, Arrays.asList(chapter));
                // As in the fiction variant, the single chapter goes into the PrePurchaseInfo used
                // by the hybrid flow.
                new HybridPaymentSession(account, prePurchaseInfo, title, channel, listener).
                        open();
            }
        }.open();
    }

    /**
     * Comic counterpart of doPurchaseFictionAsMultiChapter, differing only in the chapter-info and
     * order endpoints that the factory hooks call.
     */
    private void doPurchaseComicAsMultiChapter(
            Account account,
            final String id,
            final String pos,
            final String title,
            final String channel,
            final String[] paid,
            final String hint,
            final PurchaseListener listener) {
        Debugger.get().printLine(LogLevel.INFO, TAG, "purchase comic as multi chapter: id [%s] title [%s] pos [%s] channel [%s] paid [%s]", id, title, pos, channel, Arrays.toString(paid));
        PaymentSceneContext context = new PaymentSceneContext(mContext, listener) {
            @Override
            public Scene<? extends Header> getHomeScene(SceneContext sceneContext) {
                return new ChapterChooseScene(getContext(), sceneContext, hint, new AbsChapterEntityFactory(this, account, id, pos, title, channel, paid, listener) {
                    @Override
                    protected ChapterPojo onFetchChapterInfo(PaymentService service, String id, String pos, int count) throws Exception {
                        return service.queryComicChapterInfo(id, pos, count);
                    }

                    @Override
                    protected PrepurchasePojo onFetchPrepurchaseInfo(PaymentService service, String id, String channel, List<String> chapters) throws Exception {
                        return service.createPrepurchaseComicOrder(id, channel, false, chapters);
                    }
                });
            }
        };
        context.setHeader(new SimpleHeader());
        mFrameFeature.showPopup(context);
    }

    /**
     * Calls listener.onChecked with a usable account, or with null when the login dialog is
     * closed. With a signed-in account the callback runs synchronously. Otherwise it runs later,
     * from a login controller's exitWithAccount or from the dialog's close action, so callers must
     * not expect a result on return.
     */
    private void checkAccount(final OnAccountCheckListener listener) {
        AccountManager accountManager = AccountManager.get();
        Account account = accountManager.getUserAccount();
        // A non-null but empty account is treated the same as having no account.
        if (null == account || account.isEmpty()) {
            LoginDialogEink dialog = new LoginDialogEink(mActivity,
                    new LoginDialogEink.LoginDialogInterface() {
                        @Override
                        public void choseMiLogin() {
                            Intent intent = new Intent();
                            // The channel extra tells AccountController which login method to
                            // start. The string values must match what that controller reads.
                            intent.putExtra("channel", "mi_channel");
                            AccountController accountController = new AccountController(mContext, intent) {
                                @Override
                                protected void exitWithAccount(
                                        Account account) {
                                    listener.onChecked(account);
                                }
                            };
                            // This login controller opens as a popup, while the other login choice
                            // below is pushed as a page. Both forward the resulting account
                            // through exitWithAccount.
                            mFrameFeature.showPopup(accountController);
                        }

                        @Override
                        public void choseWeChatLogin() {
                            Intent intent = new Intent();
                            intent.putExtra("channel", "wechat_channel");
                            AccountController accountController = new AccountController(mContext, intent) {
                                @Override
                                protected void exitWithAccount(
                                        Account account) {
                                    listener.onChecked(account);
                                }
                            };
                            mFrameFeature.pushPage(accountController);
                        }

                        @Override
                        public void closeDialog() {
                            // Closing the dialog without logging in reports null, which every
                            // public purchase method turns into a -1 failure.
                            listener.onChecked(null);
                        }
                    });
            dialog.show();
        } else {
            listener.onChecked(account);
        }
    }

    @Override
    public void purchaseBook(final String bookUuid, final String bookTitle, final String channel, final PurchaseListener listener) {
        checkAccount(new OnAccountCheckListener() {
            @Override
            public void onChecked(Account account) {
                if (null == account) {
                    listener.onPurchaseFailure(-1, "账号未登录");
                } else {
                    doPurchaseBook(account, bookUuid, bookTitle, channel, listener);
                }
            }
        });
    }

    @Override
    public void purchaseFictionAsMultiChapter(final String id, final String title, final String channel, final String chapter, final String hint, final PurchaseListener listener) {
        checkAccount(new OnAccountCheckListener() {
            @Override
            public void onChecked(Account account) {
                if (null == account) {
                    listener.onPurchaseFailure(-1, "账号未登录");
                } else {
                    // Chapters already bought are read from the locally known purchased record. If
                    // none exists the empty array excludes nothing, and every valid chapter can be
                    // offered.
                    String[] paid = new String[0];
                    DkCloudPurchasedFiction fic = DkUserPurchasedFictionsManager.get().getFiction(id);
                    if (null != fic) {
                        paid = fic.getPaidChaptersId();
                    }
                    // Argument order differs from this method's signature: chapter is passed in
                    // the pos slot and title after it.
                    doPurchaseFictionAsMultiChapter(account, id, chapter, title, channel, paid, hint, listener);
                }
            }
        });
    }

    @Override
    public void purchaseFictionAsSingleChapter(final String id, final String title, final String channel, final String chapter, final PurchaseListener listener) {
        checkAccount(new OnAccountCheckListener() {
            @Override
            public void onChecked(Account account) {
                if (null == account) {
                    listener.onPurchaseFailure(-1, "账号未登录");
                } else {
                    doPurchaseFictionAsSingleChapter(account, id, title, chapter, channel, listener);
                }
            }
        });
    }

    @Override
    public void purchaseFictionAsEntire(final String id, final String title, final String channel, final PurchaseListener listener) {
        checkAccount(new OnAccountCheckListener() {
            @Override
            public void onChecked(Account account) {
                if (null == account) {
                    listener.onPurchaseFailure(-1, "账号未登录");
                } else {
                    doPurchaseEntireFiction(account, id, title, channel, listener);
                }
            }
        });
    }

    @Override
    public void purchaseComicAsMultiChapter(final String id, final String title, final String channel, final String chapter, final String hint, final PurchaseListener listener) {
        checkAccount(new OnAccountCheckListener() {
            @Override
            public void onChecked(Account account) {
                if (null == account) {
                    listener.onPurchaseFailure(-1, "账号未登录");
                } else {
                    String[] paid = new String[0];
                    // Paid chapter ids are looked up through DkUserPurchasedFictionsManager, the
                    // same lookup used for fictions, keyed by the comic id.
                    DkCloudPurchasedFiction fic = DkUserPurchasedFictionsManager.get().getFiction(id);
                    if (null != fic) {
                        paid = fic.getPaidChaptersId();
                    }
                    doPurchaseComicAsMultiChapter(account, id, chapter, title, channel, paid, hint, listener);
                }
            }
        });
    }

    @Override
    public void purchaseComicAsSingleChapter(final String id, final String title, final String channel, final String chapter, final PurchaseListener listener) {
        checkAccount(new OnAccountCheckListener() {
            @Override
            public void onChecked(Account account) {
                if (null == account) {
                    listener.onPurchaseFailure(-1, "账号未登录");
                } else {
                    doPurchaseComicAsSingleChapter(account, id, title, chapter, channel, listener);
                }
            }
        });
    }

    @Override
    public void purchaseComicAsEntire(final String id, final String title, final String channel, final PurchaseListener listener) {
        checkAccount(new OnAccountCheckListener() {
            @Override
            public void onChecked(Account account) {
                if (null == account) {
                    listener.onPurchaseFailure(-1, "账号未登录");
                } else {
                    doPurchaseEntireComic(account, id, title, channel, listener);
                }
            }
        });
    }

    /**
     * A loading session that creates a pre-purchase order through onPrePurchase and sends the
     * outcome by status. 0 goes to displayOrderInformation, 20020 to onPropertyLacked, 10013 and
     * 10008 count as success without any payment step, and anything else is a failure with the
     * server's code and message. Subclasses supply only the request and the two follow-up steps.
     */
    private abstract class PrePurchaseSession extends LoadingSession {

        /**
         * Set on the worker side in onSessionTry and read in onSessionSucceeded. Subclasses may
         * also read it directly, because it is the same object passed to their callbacks.
         */
        PrepurchasePojo mPojo;
        private final Account mAccount;
        private final String mBookId;
        private final PurchaseListener mListener;

        private PrePurchaseSession(Account account, final String bookId, final PurchaseListener listener) {
            mAccount = account;
            mBookId = bookId;
            mListener = listener;
        }

        @Override
        protected void onSessionTry() throws Exception {
            // A fresh PaymentService is created for each session, with the session itself passed
            // in as its first argument.
            mPojo = onPrePurchase(new PaymentService(this, mAccount));
        }

        @Override
        protected void onSessionSucceeded() {
            if (mPojo.mStatusCode == 0) {
                displayOrderInformation(mPojo);
            } else if (mPojo.mStatusCode == 20020) {
                // 缺少属性
                onPropertyLacked(mPojo);
            } else if (mPojo.mStatusCode == 10013) {
                mListener.onPurchaseSuccess();
            } else if (mPojo.mStatusCode == 10008) {
                mListener.onPurchaseSuccess();
            } else {
                mListener.onPurchaseFailure(mPojo.mStatusCode, mPojo.mStatusMessage);
            }
        }

        @Override
        protected void onSessionFailed() {
            // Reached when onSessionTry throws or the request fails, so no status from the server
            // is available and -1 is reported.
            mListener.onPurchaseFailure(-1, "购买失败，请检查网络连接");
        }

        abstract PrepurchasePojo onPrePurchase(PaymentService service) throws Exception;

        protected abstract void displayOrderInformation(PrepurchasePojo pojo);

        protected abstract void onPropertyLacked(PrepurchasePojo pojo);
    }

    /**
     * Immutable bundle of the chosen pre-purchase data entry, the item id and the chapter ids
     * (null for whole-item purchases), carried into the payment popups.
     */
    private static class PrePurchaseInfo {
        private final PrepurchasePojo.Data mData;
        private final String mBookId;
        private final List<String> mChapters;

        private PrePurchaseInfo(PrepurchasePojo.Data data, String bookId, List<String> chapters) {
            this.mData = data;
            this.mBookId = bookId;
            this.mChapters = chapters;
        }
    }

    /**
     * Pairs the pre-purchase info with the order returned by the follow-up request, whose
     * transaction id the hybrid popup needs.
     */
    private static class HybridPurchaseInfo {
        private final PrePurchaseInfo mPrePurchaseInfo;
        private final PurchaseOrderPojo mOrderPojo;

        private HybridPurchaseInfo(PrePurchaseInfo prePurchaseInfo, PurchaseOrderPojo orderPojo) {
            this.mPrePurchaseInfo = prePurchaseInfo;
            this.mOrderPojo = orderPojo;
        }
    }

    /**
     * Hybrid flow used when the pre-purchase reports the missing-property status. It sends the
     * pre-purchase's next request to create an order, then shows a HybridPaymentSceneContext built
     * from that order.
     */
    private class HybridPaymentSession extends LoadingSession {

        private final PrePurchaseInfo mPrePurchaseInfo;
        private final String mBookTitle;
        private final String mChannel;
        private final PurchaseListener mListener;
        private final Account mAccount;
        private PurchaseOrderPojo mOrderPojo;

        private HybridPaymentSession(Account account, PrePurchaseInfo prePurchaseInfo, String bookTitle, String channel, PurchaseListener listener) {
            this.mAccount = account;
            this.mPrePurchaseInfo = prePurchaseInfo;
            this.mBookTitle = bookTitle;
            this.mChannel = channel;
            this.mListener = listener;
        }

        @Override
        protected void onSessionTry() throws Exception {
            PaymentService service = new PaymentService(this, mAccount);
            PrepurchasePojo.NextRequest nextRequest = mPrePurchaseInfo.mData.mNextRequest;
            // Unlike the coin flow, this request runs before any popup, and its result is the
            // order that the popup displays rather than a final payment status.
            mOrderPojo = service.doPayment(nextRequest.mUrl, nextRequest.mParams);
        }

        @Override
        protected void onSessionSucceeded() {
            // The order's own status code is not checked here. Any completed request leads to the
            // hybrid popup.
            HybridPurchaseInfo prePurchaseInfo = new HybridPurchaseInfo(mPrePurchaseInfo, mOrderPojo);
            HybridPaymentSceneContext context = new HybridPaymentSceneContext(mContext, prePurchaseInfo, mBookTitle, mChannel, mListener);
            mFrameFeature.showPopup(context);
        }

        @Override
        protected void onSessionFailed() {
            mListener.onPurchaseFailure(-1, "购买失败，请检查网络连接");
        }
    }

    /**
     * Popup for the hybrid charge. It shows cost, total, balance and award from the pre-purchase
     * plus the order's transaction id. Completion arrives through PaymentActionFeature.onPayment,
     * not through a PaymentAction of its own.
     */
    private class HybridPaymentSceneContext extends PaymentSceneContext implements PaymentActionFeature {

        private final HybridPurchaseInfo mPurchaseInfo;
        private final String mBookTitle;
        private final String mChannel;

        public HybridPaymentSceneContext(ManagedContextBase context, HybridPurchaseInfo purchaseInfo, String bookTitle, String channel, PurchaseListener listener) {
            super(context, listener);
            this.mPurchaseInfo = purchaseInfo;
            this.mBookTitle = bookTitle;
            this.mChannel = channel;
        }

        @Override
        protected SceneStack onCreateSceneStack(ScenePagesController controller) {
            return new SceneStackImpl(controller);
        }

        @Override
        public Scene<? extends Header> getHomeScene(SceneContext context) {
            PrepurchasePojo.Data data = mPurchaseInfo.mPrePurchaseInfo.mData;
            String transId = mPurchaseInfo.mOrderPojo.mTransId;
            // "CHARGE" and the channel are passed through to the detail scene along with the
            // transaction id from the order.
            return PaymentDetailScene.ofHybridPaymentScene(getContext(), context, data.mCost, data.mTotal, data.mBalance, data.mAward, mBookTitle, "CHARGE", transId, mChannel);
        }

        @Override
        public void onPayment() {
            PrePurchaseInfo prePurchaseInfo = mPurchaseInfo.mPrePurchaseInfo;
            setSuccess(prePurchaseInfo.mBookId, prePurchaseInfo.mChapters);
            runLater(new Runnable() {
                @Override
                public void run() {
                    getSceneStack().exit();
                }
            }, 800);
        }
    }

    /**
     * Confirmation popup for paying with book coins. Nothing is charged until the user triggers
     * mPaymentAction in the detail scene, and the result is recorded and the popup closed once
     * that request completes.
     */
    private class BookCoinPaymentSceneContext extends PaymentSceneContext {

        private final PrePurchaseInfo mPurchaseInfo;
        private final Account mAccount;
        private final String mBookTitle;
        /**
         * Kept so that onExit can cancel a payment request still in flight when the popup is
         * closed.
         */
        private WebSession mPaySession;

        public BookCoinPaymentSceneContext(ManagedContextBase context, Account account, PrePurchaseInfo purchaseInfo, String bookTitle, PurchaseListener listener) {
            super(context, listener);
            this.mAccount = account;
            this.mPurchaseInfo = purchaseInfo;
            this.mBookTitle = bookTitle;
        }

        @Override
        public Scene<? extends Header> getHomeScene(SceneContext context) {
            // mPaymentAction is declared below, but as an instance field it is already set by the
            // time the scene is built, after construction.
            return PaymentDetailScene.ofBookCoinPaymentScene(getContext(), context, mPaymentAction, mBookTitle, mPurchaseInfo.mData.mCost, mPurchaseInfo.mData.mTotal, mPurchaseInfo.mData.mBalance, mPurchaseInfo.mData.mAward);
        }

        /**
         * Each trigger starts a new payment session and overwrites mPaySession, so only the most
         * recent session is cancelled on exit.
         */
        private PaymentAction mPaymentAction = new PaymentAction() {
            @Override
            public void doPayment() {
                mPaySession = new LoadingSession() {

                    private WebQueryResultBase mResult;

                    @Override
                    protected void onSessionTry() throws Exception {
                        mResult = new PaymentService(this, mAccount)
                                .doPayment(mPurchaseInfo.mData.mNextRequest.mUrl, mPurchaseInfo.mData.mNextRequest.mParams);
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        // Only status 0 counts as paid. In both branches the scene stack exits,
                        // which runs onExit and reports the recorded outcome to the listener.
                        if (mResult.mStatusCode == 0) {
                            setSuccess(mPurchaseInfo.mBookId, mPurchaseInfo.mChapters);
                        } else {
                            setFail(mResult.mStatusCode, mResult.mStatusMessage);
                        }
                        getSceneStack().exit();
                    }

                    @Override
                    protected void onSessionFailed() {
                        setFail(-1, "购买失败，请检查网络连接");
                        getSceneStack().exit();
                    }
                };
                mPaySession.open();
            }
        };

        @Override
        public void onExit() {
            super.onExit();
            // super.onExit runs first and reports the outcome. A session still running is then
            // closed so that its callbacks do not act on a popup that has already gone.
            if (null != mPaySession && !mPaySession.getIsClosed()) {
                mPaySession.close();
            }
        }
    }

    /**
     * Base popup that records the purchase outcome and reports it exactly when the scene exits. If
     * neither setSuccess nor setFail was called, for example when the user closes the popup, the
     * listener gets onPurchaseFailure with code 0 and a null message.
     */
    private abstract class PaymentSceneContext extends SceneContext {

        private int mFailCode;
        private String mFailMsg;
        private final PurchaseListener mListener;
        /**
         * Starts false, so leaving the popup without a recorded success always reports a failure.
         */
        private boolean isSuccess = false;

        public PaymentSceneContext(ManagedContextBase context, PurchaseListener listener) {
            super(context);
            this.mListener = listener;
            setHeader(new SimpleHeader());
        }

        @Override
        protected SceneStack onCreateSceneStack(ScenePagesController controller) {
            return new SceneStackImpl(controller);
        }

        /**
         * Only the flag is stored; the book id and chapter ids given by callers are not kept.
         */
        public void setSuccess(String bookId, List<String> chapters) {
            isSuccess = true;
        }

        /**
         * Stores the failure details without exiting. They are reported only when onExit runs, and
         * a later setSuccess overrides them.
         */
        public void setFail(int code, String msg) {
            mFailCode = code;
            mFailMsg = msg;
        }

        @Override
        public void onExit() {
            super.onExit();
            if (isSuccess) {
                mListener.onPurchaseSuccess();
            } else {
                mListener.onPurchaseFailure(mFailCode, mFailMsg);
            }
        }
    }

    /**
     * Builds the options of the chapter chooser and runs the purchase of the chosen range.
     * Subclasses supply only the two service calls, so fictions and comics share the paging,
     * pricing and purchase logic.
     */
    private abstract class AbsChapterEntityFactory implements ChapterChooseScene.ChapterEntityFactory {

        private final PaymentSceneContext mSceneContext;
        private final Account mAccount;
        private final String mId;
        private final String mPos;
        /**
         * Chapter ids the user already owns. They become the exclusion set that TocDetail.isValid
         * checks.
         */
        private final String[] mPaid;
        private final String mTitle;
        private final String mChannel;
        private final PurchaseListener mListener;

        private AbsChapterEntityFactory(PaymentSceneContext sc, Account account, String id, String pos, String title, String channel, String[] paid, PurchaseListener listener) {
            mSceneContext = sc;
            mAccount = account;
            mId = id;
            mPos = pos;
            mTitle = title;
            mChannel = channel;
            mPaid = paid;
            mListener = listener;
        }

        @Override
        public void onCreateChapterEntity(final ChapterChooseScene chooseScene) {
            new LoadingSession() {

                List<ChapterEntity> entities = new ArrayList<>();

                @Override
                protected void onSessionTry() throws Exception {
                    int ce = 150;
                    // Arrays.asList requires mPaid to be non-null. The public entry points pass an
                    // empty array when nothing has been bought.
                    Set<String> exclude = new HashSet<>(Arrays.asList(mPaid));
                    TocDetailsContainer tocDetailsContainer = new TocDetailsContainer();
                    ensureCapacityTocs(tocDetailsContainer, exclude, mPos, ce);
                    final ChapterDiscountStrategy strategy = tocDetailsContainer.getChapterDiscountStrategy();
                    final List<TocDetail> tocDetails = tocDetailsContainer.getTocDetails();

                    final int ts = tocDetails.size();
                    // Tier upper bounds. The last one matches ce, so the container always holds
                    // enough chapters for the largest tier when the server has them.
                    final int[] sps = new int[]{20, 50, 100, 150};
                    List<String> cIds = new ArrayList<>();
                    // Chapter ids and price accumulate over all ranges so far
                    int price = 0;
                    for (int i = 0, sps_len = sps.length; i < sps_len; i++) {
                        int start = (i == 0) ? 0 : sps[i - 1];
                        int end = sps[i];
                        // Clamping to ts keeps subList in range for the last tier. The break at
                        // the end of the loop ensures start never passes ts on a later pass. With
                        // 0 chapters, one option of 0 chapters costing 0 is still produced.
                        List<TocDetail> tocs = tocDetails.subList(start, Math.min(ts, end));
                        for (TocDetail toc : tocs) {
                            price += toc.getPrice();
                            cIds.add("" + toc.getChapterId());
                        }
                        // Each option gets its own copy, because cIds keeps growing on later
                        // passes.
                        final List<String> list = new ArrayList<>(cIds);
                        PaymentAction action = new PaymentAction() {
                            @Override
                            public void doPayment() {
                                // This wrapper is the listener of the nested purchase. It forwards
                                // success and real failures to the outer listener and closes the
                                // chooser. A failure with status 0, which a payment popup reports
                                // when closed without paying, is ignored, so the chooser stays
                                // open for another choice.
                                PurchaseListener listener = new PurchaseListener() {
                                    @Override
                                    public void onPurchaseSuccess() {
                                        mListener.onPurchaseSuccess();
                                        chooseScene.exit();
                                    }

                                    @Override
                                    public void onPurchaseFailure(int status, String message) {
                                        if (0 != status) {
                                            mListener.onPurchaseFailure(status, message);
                                            chooseScene.exit();
                                        }
                                    }
                                };
                                purchaseMultiChapters(list, listener);
                            }
                        };
                        int size = cIds.size();
                        int cost;
                        if (null != strategy) {
                            // The discount is applied to the summed price of the whole range and
                            // rounded up. For example, a price of 105 with getDiscount(size)
                            // returning 0.9 gives ceil(94.5) = 95.
                            cost = (int) Math.ceil(price * strategy.getDiscount(size));
                        } else {
                            cost = price;
                        }
                        // The label shows the chapter count at a larger text size between smaller
                        // text pieces, and the second string pairs the cost with a currency
                        // suffix.
                        ChapterEntity entity = new ChapterEntity(
                                new SpannableStringBuilder()
                                        .append(ReaderUIUtils.spanText("后 ", 20))
                                        .append(ReaderUIUtils.spanText("" + size, 30))
                                        .append(ReaderUIUtils.spanText(" 章", 20)),
                                cost + "书币",
                                cost,
                                action);
                        // The first and smallest range is preselected. onSessionSucceeded selects
                        // index 0 as well.
                        if (i == 0) {
                            entity.setSelected(true);
                        }
                        entities.add(entity);
                        if (end >= ts) {
                            break;
                        }
                    }
                }

                // Fills toContainer with up to toCount valid chapters, starting at offset toPos
                // and paging forward. Each request asks for 50 extra, because chapters failing
                // isValid (for example ones already paid) are dropped. The discount strategy is
                // taken from the first response that carries one.
                private void ensureCapacityTocs(TocDetailsContainer toContainer, Set<String> toExclude, String toPos, int toCount) throws Exception {
                    PaymentService service = new PaymentService(this, mAccount);
                    // Fetch a margin beyond the requested count; invalid tocs are dropped below.
                    final int CAPACITY_SAFETY = 50;
                    ChapterPojo pojo = onFetchChapterInfo(service, mId, toPos, toCount + CAPACITY_SAFETY);
                    if (pojo.mCode != 0) {
                        // A non-zero response code aborts the whole load, and the session then
                        // calls onSessionFailed, which shows the chooser's load error.
                        throw new Exception();
                    }
                    if (toContainer.getChapterDiscountStrategy() == null) {
                        ChapterPojo.DiscountStrategy sgy = pojo.mItem.mDiscountStrategy;
                        if (sgy != null) {
                            toContainer.setChapterDiscountStrategy(new ChapterDiscountStrategy(
                                    sgy.mMultiChaptersToDiscount,
                                    sgy.mExpiredTimestamp));
                        }
                    }
                    ArrayList<ChapterPojo.Toc> tocs = pojo.mItem.mTocs;
                    if (tocs.isEmpty()) {
                        return;
                    }
                    // Both the last chapter and the next offset are taken before filtering, so
                    // that the next page starts right after everything the server returned,
                    // including dropped entries.
                    final ChapterPojo.Toc latestToc = tocs.get(tocs.size() - 1);
                    // toPos must be a decimal integer string. Example: offset 0 with 200 chapters
                    // returned gives a next offset of 200.
                    final int nextOffset = Integer.parseInt(toPos) + tocs.size();
                    Iterator<ChapterPojo.Toc> itr = tocs.iterator();
                    while (itr.hasNext()) {
                        ChapterPojo.Toc toc = itr.next();
                        // Per-chapter discount data is looked up by chapter id and may be absent.
                        // TocDetail receives it along with the ad flag.
                        ChapterPojo.DiscountChapter discountChapter = pojo.mItem.mDiscountChapters.get(toc.mChapterId);
                        TocDetail tocDetail = new TocDetail(toc, discountChapter, pojo.mItem.mHasAd);
                        if (tocDetail.isValid(toExclude)) {
                            toContainer.addTocDetail(tocDetail);
                        } else {
                            // Dropped entries are removed from tocs so that tocs.size() below
                            // counts only the kept chapters.
                            itr.remove();
                        }
                    }
                    // Paging continues only while fewer than toCount were kept and the server's
                    // latest chapter lies beyond the last one returned. Example: 150 wanted, 200
                    // returned, 60 dropped, 140 kept; if more chapters exist, the next call
                    // fetches from offset 200 with a count of 10, which requests 60.
                    if (tocs.size() < toCount && latestToc.mChapterId < pojo.mItem.mLatestChapterId) {
                        // Each call is made only when some chapters are still missing, so the
                        // remaining count passed on is always positive.
                        ensureCapacityTocs(toContainer, toExclude, "" + nextOffset, toCount - tocs.size());
                    }
                }

                @Override
                protected void onSessionSucceeded() {
                    // Runs after the session closes on success. The selection is set before
                    // updateData hands the entities to the scene.
                    chooseScene.setSelectedItem(0);
                    chooseScene.updateData(entities);
                }

                @Override
                protected void onSessionFailed() {
                    chooseScene.loadError();
                }
            }.open();
        }

        /**
         * Buys the given chapter range through the same pre-purchase dispatch as the single-item
         * flows, with the chapter list kept in PrePurchaseInfo. Zero status opens the coin
         * confirmation popup, and the missing-property status opens the hybrid flow.
         */
        private void purchaseMultiChapters(final List<String> chapters, final PurchaseListener listener) {
            new PrePurchaseSession(mAccount, mId, listener) {
                @Override
                PrepurchasePojo onPrePurchase(PaymentService service) throws Exception {
                    // Pre-purchase requests go through the subclass hook, so the same code creates
                    // fiction or comic orders.
                    return onFetchPrepurchaseInfo(service, mId, mChannel, chapters);
                }

                @Override
                protected void displayOrderInformation(PrepurchasePojo pojo) {
                    PrepurchasePojo.Data data = mPojo.mData.get(0);
                    PrePurchaseInfo prePurchaseInfo = new PrePurchaseInfo(data, mId, chapters);
                    BookCoinPaymentSceneContext context = new BookCoinPaymentSceneContext(mContext, mAccount, prePurchaseInfo, mTitle, listener);
                    mFrameFeature.showPopup(context);
                }

                @Override
                protected void onPropertyLacked(PrepurchasePojo pojo) {
                    PrepurchasePojo.Data data = pojo.mData.get(0);
                    PrePurchaseInfo prePurchaseInfo = new PrePurchaseInfo(data, mId, chapters);
                    new HybridPaymentSession(mAccount, prePurchaseInfo, mTitle, mChannel, listener).open();
                }
            }.open();
        }

        protected abstract ChapterPojo onFetchChapterInfo(PaymentService service, String id, String pos, int count) throws Exception;

        protected abstract PrepurchasePojo onFetchPrepurchaseInfo(PaymentService service, String id, String channel, List<String> chapters) throws Exception;
    }

    /**
     * WebSession that shows a blocking LoadingDialog from session open until session close,
     * covering both success and failure paths.
     */
    private abstract class LoadingSession extends WebSession {

        /**
         * Created lazily in showLoading and set back to null by closeLoading, so each open of a
         * session builds a new dialog.
         */
        private LoadingDialog mLoadingDialog;

        @Override
        protected void onSessionOpen() {
            super.onSessionOpen();
            showLoading();
        }

        @Override
        protected void onSessionClosed() {
            super.onSessionClosed();
            closeLoading();
        }

        public void showLoading() {
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(mActivity);
                // Back and outside touches cannot dismiss the dialog. It goes away only when the
                // session closes.
                mLoadingDialog.setCancelOnBack(false);
                mLoadingDialog.setCancelOnTouchOutside(false);
            }
            mLoadingDialog.show();
        }

        public void closeLoading() {
            // The reference is cleared only when the dialog is showing. A dialog that was created
            // but never shown keeps its reference.
            if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                mLoadingDialog.close();
                mLoadingDialog = null;
            }
        }

    }

    /**
     * Callback of checkAccount. It receives a non-null account when one is available, and null
     * when the user closed the login dialog.
     */
    public interface OnAccountCheckListener {
        void onChecked(Account account);
    }
}
