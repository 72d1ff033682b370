/*
 * Sells and delivers store books from the UI side. Downloads of purchased cloud books pass through
 * a store detail fetch, a kernel version check, a manifest fetch and an optional data plan size
 * prompt before the book goes to the bookshelf, and shelf books are upgraded through the same
 * detail, version and manifest steps. As the store listener, it pays store orders, first asking
 * the user to confirm a changed price. It also auto pays single serial or audio chapters through a
 * web session and then marks them purchased locally. A shared set of book uuids records which
 * books have an operation in flight, and the singleton must be created with startup before get is
 * used.
 */
package com.evlerio.reader.ui.store;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.AccountManager.QueryAccountListener;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.bookshelf.EpubBook;
import com.evlerio.reader.domain.bookshelf.ReadingStatistics.TraceInfo;
import com.evlerio.reader.domain.cloud.DkCloudBookManifest;
import com.evlerio.reader.domain.cloud.DkCloudFictionChapter.ChapterState;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.cloud.DkCloudStorage.FetchBookManifestHandler;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.cloud.DkUserRedeemsManager;
import com.evlerio.reader.domain.downloadcenter.DownloadCenter;
import com.evlerio.reader.domain.payment.PaymentManager;
import com.evlerio.reader.domain.store.CloudSessionConfig;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStore.FetchBookDetailHandler;
import com.evlerio.reader.domain.store.DkStore.PurchaseFictionHandler;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreBookDetailInfo;
import com.evlerio.reader.domain.store.DkStoreBookPrice;
import com.evlerio.reader.domain.store.DkStoreBookUuid;
import com.evlerio.reader.domain.store.DkStoreCallback;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreItem;
import com.evlerio.reader.domain.store.DkStoreListener;
import com.evlerio.reader.domain.store.DkStoreOrder;
import com.evlerio.reader.domain.store.DkStoreOrderInfo;
import com.evlerio.reader.domain.store.DkStoreOrderService;
import com.evlerio.reader.domain.store.PriceDialog;
import com.evlerio.reader.ui.bookshelf.BookTransferPrompter;
import com.evlerio.reader.ui.general.CommonDialogBox;
import com.evlerio.reader.ui.general.CommonDialogBox.OnButtonClickedListener;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.FileTransferPrompter.FlowChargingTransferChoice;
import com.evlerio.reader.ui.general.FileTransferPrompter.IFileTransferChoiceListener;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Acts as the DkStoreListener for both the store and the redeems manager, so their payment
 * requests arrive in onPayStoreOrder.
 */
public class DkSeller implements Singleton, DkStoreListener {
    /**
     * Holds the single instance; startup fills it and get reads it, so startup must run before any
     * caller uses get.
     */
    private static final SingletonWrapper<DkSeller> sWrapper = new SingletonWrapper<>();
    private final Context mContext;
    private final DkStore mDkStore;
    private final DkCloudStorage mDkCloud;
    private final Bookshelf mBookshelf;

    /**
     * Builds the instance from the given services and stores it in the wrapper.
     */
    public static void startup(Context context, DkStore store, DkCloudStorage cloud, NetworkMonitor networkMonitor, DownloadCenter downloadCenter, Bookshelf bookshelf) {
        sWrapper.set(new DkSeller(context, store, cloud, networkMonitor, downloadCenter, bookshelf));
    }

    public static DkSeller get() {
        return sWrapper.get();
    }

    /**
     * Uuids of books with a detail fetch, download or upgrade in flight. Membership is not
     * counted: adding a uuid twice is a no-op, and one remove clears it even if two operations
     * added it. It is a plain HashSet with no locking.
     */
    private final HashSet<String> mTradingBookSet = new HashSet<>();

    /**
     * True while the uuid is in the trading set, whether it was added by prepareTrading or by this
     * class's own download and update paths.
     */
    public boolean isBookTrading(String bookUuid) {
        return mTradingBookSet.contains(bookUuid);
    }

    /**
     * A uuid added here is removed only by cancelTrading or by the end of a download or update of
     * the same book, so the caller owns the matching cancel.
     */
    public void prepareTrading(String bookUuid) {
        mTradingBookSet.add(bookUuid);
    }

    /**
     * Removing a uuid that is absent does nothing.
     */
    public void cancelTrading(String bookUuid) {
        mTradingBookSet.remove(bookUuid);
    }

    /**
     * Registers this instance as the store listener for both the store and the redeems manager, so
     * their payment requests reach onPayStoreOrder. The registration runs inside the Runnable
     * given to DkApp.runPreReady, not directly in the constructor.
     */
    private DkSeller(Context context, DkStore store, DkCloudStorage cloud, NetworkMonitor networkMonitor, DownloadCenter downloadCenter, Bookshelf bookshelf) {
        mContext = context;
        mDkStore = store;
        mDkCloud = cloud;
        mBookshelf = bookshelf;
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                mDkStore.setStoreListener(DkSeller.this);
                DkUserRedeemsManager.get().setStoreListener(DkSeller.this);
            }
        });
    }

    /**
     * Upgrades a shelf book from its cloud manifest. It marks the uuid as trading, fetches the
     * store detail, runs the kernel version check and, if allowed, fetches the manifest and
     * upgrades the book. Each of the four end paths removes the uuid before calling the handler,
     * so a failure never leaves the book marked busy. All outcomes go through the manifest
     * handler, including a detail fetch error and a kernel cancel.
     */
    public void updateBook(final Book book, final DkCloudStorage.FetchBookManifestHandler handler, final FlowChargingTransferChoice choiceAtDataPlan) {
        mTradingBookSet.add(book.getBookUuid());
        mDkStore.fetchBookDetail(book.getBookUuid(), false, new FetchBookDetailHandler() {
            @Override
            public void onFetchBookDetailOk(DkStoreItem item) {
                // Precondition: the item fetched for this uuid must be a DkStoreBookDetail, or the
                // cast throws ClassCastException.
                DkStoreBookDetail bookDetail = (DkStoreBookDetail) item;
                //验证版本
                isKernelSupport(bookDetail.getMinKernelVersion(), new KernelSupportHandler() {
                    @Override
                    public void onContinue() {
                        mDkCloud.fetchBookManifest(book.getBookUuid(), new DkCloudStorage.FetchBookManifestHandler() {
                            @Override
                            public void onFetchBookManifestOk(String result, DkCloudBookManifest manifest) {
                                // The uuid is cleared before the upgrade starts. The upgrade needs
                                // the book to be an EpubBook and takes the data plan choice as its
                                // wifiOnly flag.
                                mTradingBookSet.remove(book.getBookUuid());
                                ((EpubBook) book).upgrade(manifest, choiceAtDataPlan.wifiOnly());
                                handler.onFetchBookManifestOk(result, manifest);
                            }

                            @Override
                            public void onFetchBookManifestError(DkStoreBookDetailInfo info, String error) {
                                mTradingBookSet.remove(book.getBookUuid());
                                handler.onFetchBookManifestError(info, error);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        mTradingBookSet.remove(book.getBookUuid());
                        // A user cancel of the kernel prompt is reported as a manifest error with
                        // null info and an empty message, so handlers that show the message get
                        // nothing to show here.
                        handler.onFetchBookManifestError(null, "");
                    }
                });
            }

            @Override
            public void onFetchBookDetailError(String error) {
                mTradingBookSet.remove(book.getBookUuid());
                handler.onFetchBookManifestError(null, error);
            }
        });
    }

    public void purchaseCmFiction(final ManagedContextBase context, final DkStoreFictionDetail fiction, boolean discountPrice, final String[] chapterCloudIds, final float price, final PurchaseFictionHandler handler) {
        new DkStoreBookUuid(fiction.getFiction().getBookUuid()).getOwnerId();
    }

    /**
     * Outcome callbacks for downloadCloudBook; the end of a download attempt is reported through
     * one of these.
     */
    public interface DownloadCloudBookHandler {
        void onDownloadCloudBookStarted();

        void onDownloadCloudBookCanceled();

        void onDownloadCloudBookError(String error);
    }

    /**
     * Convenience form. With no detail, the detail is fetched first, and the Default choice lets
     * the size prompt appear when an activity is on top.
     */
    public void downloadCloudBook(String bookUuid, final DownloadCloudBookHandler handler) {
        downloadCloudBook(bookUuid, null, handler, FlowChargingTransferChoice.Default);
    }

    /**
     * When a detail is supplied, or no activity can host a dialog, the waiting dialog is skipped.
     * A missing detail is fetched first, and the detail is then passed straight to the version check.
     */
    public void downloadCloudBook(final String bookUuid, DkStoreBookDetail detail, final DownloadCloudBookHandler handler, final FlowChargingTransferChoice choiceAtDataPlan) {
        // The top activity is read once here and decides whether UI can be shown. The same
        // activity also hosts the waiting dialog below.
        final Activity activity = DkApp.get().getTopActivity();
        // With neither a detail nor an activity, only the detail is fetched, and the method calls
        // itself with it. That second call takes the next branch because the detail is no longer
        // null, and adding the uuid again there is a no-op.
        if (detail == null && activity == null) {
            mTradingBookSet.add(bookUuid);
            mDkStore.fetchBookDetail(bookUuid, false, new FetchBookDetailHandler() {
                @Override
                public void onFetchBookDetailOk(DkStoreItem item) {
                    downloadCloudBook(bookUuid, (DkStoreBookDetail) item, handler, choiceAtDataPlan);
                }

                @Override
                public void onFetchBookDetailError(String error) {
                    mTradingBookSet.remove(bookUuid);
                    handler.onDownloadCloudBookError(error);
                }
            });
            return;
        }
        // Reached with a detail in hand: the branch above already handled a null detail with no
        // activity, so activity == null here always comes with a non-null detail. The wrapper
        // clears the trading uuid before forwarding each outcome, and this path shows no waiting
        // dialog and no purchase error dialog.
        if (detail != null || activity == null) {
            mTradingBookSet.add(bookUuid);
            downloadCloudBookVerificationVersion(bookUuid, detail, new DownloadCloudBookHandler() {
                @Override
                public void onDownloadCloudBookStarted() {
                    mTradingBookSet.remove(bookUuid);
                    handler.onDownloadCloudBookStarted();
                }

                public void onDownloadCloudBookCanceled() {
                    mTradingBookSet.remove(bookUuid);
                    handler.onDownloadCloudBookCanceled();
                }

                @Override
                public void onDownloadCloudBookError(String error) {
                    mTradingBookSet.remove(bookUuid);
                    handler.onDownloadCloudBookError(error);
                }
            }, choiceAtDataPlan);
            return;
        }
        // Remaining case: an activity is on top and no detail was given. A waiting dialog covers
        // the detail fetch, and with touch-outside and back cancel both turned off it only closes
        // through dismiss in the callbacks below.
        mTradingBookSet.add(bookUuid);
        final WaitingDialogBox progressDialog = new WaitingDialogBox(activity);
        progressDialog.setMessage(mContext.getString(R.string.bookcity_store__shared__creating_order));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelOnTouchOutside(false);
        progressDialog.setCancelOnBack(false);
        progressDialog.show();
        mDkStore.fetchBookDetail(bookUuid, false, new FetchBookDetailHandler() {
            @Override
            public void onFetchBookDetailOk(DkStoreItem item) {
                // Each outcome dismisses the waiting dialog and clears the uuid before the
                // caller's handler runs. Errors also go to showPurchaseError, which stays silent
                // for an empty message.
                downloadCloudBookVerificationVersion(bookUuid, (DkStoreBookDetail) item, new DownloadCloudBookHandler() {
                    @Override
                    public void onDownloadCloudBookStarted() {
                        progressDialog.dismiss();
                        mTradingBookSet.remove(bookUuid);
                        handler.onDownloadCloudBookStarted();
                    }

                    public void onDownloadCloudBookCanceled() {
                        progressDialog.dismiss();
                        mTradingBookSet.remove(bookUuid);
                        handler.onDownloadCloudBookCanceled();
                    }

                    @Override
                    public void onDownloadCloudBookError(String error) {
                        progressDialog.dismiss();
                        showPurchaseError(error);
                        mTradingBookSet.remove(bookUuid);
                        handler.onDownloadCloudBookError(error);
                    }
                }, choiceAtDataPlan);
            }

            @Override
            public void onFetchBookDetailError(String error) {
                // On a detail fetch failure, the error dialog is requested before the waiting
                // dialog is dismissed. The handler still receives the same error text.
                showPurchaseError(error);
                progressDialog.dismiss();
                mTradingBookSet.remove(bookUuid);
                handler.onDownloadCloudBookError(error);
            }
        });
    }

    /**
     * First gate of the download: the book's minimum kernel version. A user cancel, or no usable
     * activity while a prompt is needed, becomes onDownloadCloudBookCanceled rather than an error.
     */
    private void downloadCloudBookVerificationVersion(final String bookUuid, final DkStoreBookDetail bookDetail, final DownloadCloudBookHandler handler, final FlowChargingTransferChoice choiceAtDataPlan) {
        isKernelSupport(bookDetail.getMinKernelVersion(), new KernelSupportHandler() {
            @Override
            public void onContinue() {
                downloadCloudBookVerificationSize(bookUuid, bookDetail, handler, choiceAtDataPlan);
            }

            @Override
            public void onCancel() {
                handler.onDownloadCloudBookCanceled();
            }
        });
    }

    /**
     * Second gate: it fetches the manifest, then decides whether the user must confirm the
     * download size. The prompt appears only when the caller passed Default and an activity is on
     * top. Any explicit choice, or Default with no activity, goes straight to
     * downloadPurchasedBook with that choice.
     */
    private void downloadCloudBookVerificationSize(final String bookUuid, final DkStoreBookDetail bookDetail, final DownloadCloudBookHandler handler, final FlowChargingTransferChoice choiceAtDataPlan) {
        DkCloudStorage.get().fetchBookManifest(bookUuid, new FetchBookManifestHandler() {
            @Override
            public void onFetchBookManifestOk(String result, final DkCloudBookManifest bookManifest) {
                Activity activity = DkApp.get().getTopActivity();
                if ((choiceAtDataPlan == FlowChargingTransferChoice.Default) && (activity != null)) {
                    // The prompt is sized from the store detail's epub size. The choice the user
                    // picks, not the Default passed in, reaches the bookshelf, and declining is
                    // reported as a cancel.
                    BookTransferPrompter.promptBookSizeForDownload(activity, bookDetail.getEpubSize(), new IFileTransferChoiceListener() {
                        @Override
                        public void onChoice(boolean commit, FlowChargingTransferChoice choice) {
                            if (commit) {
                                downloadPurchasedBook(bookDetail, bookManifest, choice, new DownloadCloudBookHandler() {
                                    @Override
                                    public void onDownloadCloudBookStarted() {
                                        handler.onDownloadCloudBookStarted();
                                    }

                                    @Override
                                    public void onDownloadCloudBookCanceled() {
                                        handler.onDownloadCloudBookCanceled();
                                    }

                                    @Override
                                    public void onDownloadCloudBookError(String error) {
                                        handler.onDownloadCloudBookError(error);
                                    }
                                });
                            } else {
                                handler.onDownloadCloudBookCanceled();
                            }
                        }
                    });
                } else {
                    // Without a prompt, the given choice is used as is, so a Default here yields
                    // whatever Default.wifiOnly() returns.
                    downloadPurchasedBook(bookDetail, bookManifest, choiceAtDataPlan, new DownloadCloudBookHandler() {
                        @Override
                        public void onDownloadCloudBookStarted() {
                            handler.onDownloadCloudBookStarted();
                        }

                        @Override
                        public void onDownloadCloudBookCanceled() {
                            handler.onDownloadCloudBookCanceled();
                        }

                        @Override
                        public void onDownloadCloudBookError(String error) {
                            handler.onDownloadCloudBookError(error);
                        }
                    });
                }
            }

            @Override
            public void onFetchBookManifestError(DkStoreBookDetailInfo info, String error) {
                // A manifest failure is shown as a long toast on the stored context, which needs
                // no activity, and is then reported as an error.
                DkToast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                handler.onDownloadCloudBookError(error);
            }
        });
    }

    /**
     * Result of isKernelSupport: onContinue when no warning is needed or the user accepts it, and
     * onCancel otherwise.
     */
    public interface KernelSupportHandler {
        void onContinue();

        void onCancel();
    }

    /**
     * Static, so any caller can run the same gate. An empty required version skips the check and
     * calls onContinue at once, before returning. Otherwise, when DkPublic.isVersionLessorThen
     * returns true for the running kernel version against the required one, a confirm dialog
     * decides. With no top activity, or one that is finishing, the handler gets onCancel
     * immediately because no dialog can be shown.
     */
    public static void isKernelSupport(String kernelVersion, final KernelSupportHandler handler) {
        if (!TextUtils.isEmpty(kernelVersion) && DkPublic.isVersionLessorThen(ReaderEnv.get().getKernelVersion(), kernelVersion)) {
            Activity activity = DkApp.get().getTopActivity();
            if (activity == null || activity.isFinishing()) {
                handler.onCancel();
                return;
            }
            // Both overrides call super before the handler, so the dialog's own handling runs
            // before the follow-up work starts.
            ConfirmDialogBox dlgBox = new ConfirmDialogBox(activity) {
                @Override
                protected void onOk() {
                    super.onOk();
                    handler.onContinue();
                }

                @Override
                protected void onCancel() {
                    super.onCancel();
                    handler.onCancel();
                }
            };
            dlgBox.setTitle(R.string.store__kernel_support_view__title);
            dlgBox.setPrompt(R.string.store__kernel_support_view__message);
            dlgBox.setCancelLabel(R.string.general__shared__cancel);
            dlgBox.setOkLabel(R.string.store__kernel_support_view__continue_download);
            dlgBox.show();
        } else {
            handler.onContinue();
        }
    }

    /**
     * Asks the user to accept a changed order price before paying. Continue goes on to
     * doPayStoreOrder with the same order, method name and callback. A cancel, or having no usable
     * activity, reports cancelPayStoreOrder with an empty message, so a changed price is never
     * paid without confirmation.
     */
    private void doCheckOrder(final DkStoreOrder provideOrder, final String paymentMethodName, final DkStoreCallback callback) {
        Activity activity = DkApp.get().getTopActivity();
        if (activity != null && !activity.isFinishing()) {
            PriceDialog dialog = new PriceDialog(activity) {
                @Override
                public void onContinue() {
                    super.onContinue();
                    doPayStoreOrder(provideOrder, paymentMethodName, callback);
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    callback.cancelPayStoreOrder(provideOrder, "");
                }
            };
            String priceVariationString, priceVariationMessage, discountDetail = "";
            // Only the first client price entry is shown, so the message names one book even if
            // the order holds more.
            DkStoreBookPrice bookPrice = provideOrder.getClientPrice()[0];
            // Integer prices are divided by 100 and shown with two decimals after the yuan label.
            // For example, a new price of 1990 shows as 19.90, and an order price of 2500 as
            // 25.00.
            priceVariationString = String.format(mContext.getString(R.string.store__price_changed_item_view__content),
                    bookPrice.mBookTitle,
                    mContext.getString(R.string.store__shared__yuan) + String.format("%.2f", (float) bookPrice.mNewPrice / 100),
                    mContext.getString(R.string.store__shared__yuan) + String.format("%.2f", (float) provideOrder.getPrice() / 100));
            // Each discount adds a leading space and one filled template, so two discounts named A
            // and B give " A B" ahead of the price text. With no discounts the string stays empty
            // and the price text is used alone.
            for (int i = 0; i < provideOrder.getDiscountSize(); i++) {
                discountDetail += " " + String.format(mContext.getString(R.string.store__shopping_cart_payment_view__discount_template), provideOrder.getDiscountName(i), provideOrder.getDiscountValue(i));
            }
            if (!TextUtils.isEmpty(discountDetail)) {
                priceVariationMessage = discountDetail + priceVariationString;
            } else {
                priceVariationMessage = priceVariationString;
            }
            dialog.setTitle(R.string.bookcity_store__shared__book_price_changed_title);
            dialog.setMessage(priceVariationMessage);
            dialog.setCancelLabel(R.string.general__shared__cancel);
            dialog.show();
        } else {
            callback.cancelPayStoreOrder(provideOrder, "");
        }
    }

    /**
     * Payment needs the personal account, so that is queried first. On success PaymentManager
     * takes over and reports through the same store callback. An account failure aborts the order
     * with the query's status text and the NORMAL code.
     */
    private void doPayStoreOrder(final DkStoreOrder order, final String billingMethodType, final DkStoreCallback callback) {
        AccountManager.get().queryAccount(PersonalAccount.class, new QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                PaymentManager.get().pay(account, order, billingMethodType, callback);
            }

            @Override
            public void onQueryAccountError(Account account, String statusDesc) {
                callback.abortPayStoreOrder(order, statusDesc, DkStoreCallback.AbortPayErrorCode.NORMAL);
            }
        });
    }

    /**
     * Used by both chapter purchase methods. errorCode carries the server status when the order
     * call returned a status other than 0, and it is null for account, session or local marking
     * failures.
     */
    public interface PurchaseSerialChapterListener {
        void onPurchaseSerialChapterOk(String bookUuid, String chapterCloudId);

        void onPurchaseSerialChapterError(String bookUuid, String chapterCloudId, Integer errorCode);
    }

    /**
     * Hands a purchased book to the bookshelf based on what the shelf already holds for its uuid.
     * A null result from addAndDownloadPurchasedBook is the only error reported here, with an
     * empty message. Every other path reports onDownloadCloudBookStarted, even states that start
     * no work, and the method never reports a cancel.
     */
    private void downloadPurchasedBook(DkStoreBookDetail bookDetail, DkCloudBookManifest bookManifest, FlowChargingTransferChoice choice, final DownloadCloudBookHandler handler) {
        Book book = Bookshelf.get().findBookByUuid(bookDetail.getBook().getBookUuid());
        if (book == null) {
            book = Bookshelf.get().addAndDownloadPurchasedBook(bookDetail, bookManifest, choice.wifiOnly());
            if (book != null) {
                handler.onDownloadCloudBookStarted();
            } else {
                handler.onDownloadCloudBookError("");
            }
            return;
        }
        // A book that is already downloading is left alone, except for a trial copy, which is
        // removed and replaced by a new purchased download.
        if (book.getBookState() == BookState.DOWNLOADING) {
            if (book.getBookType() == BookType.TRIAL) {
                Bookshelf.get().removeBook(book, true);
                book = Bookshelf.get().addAndDownloadPurchasedBook(bookDetail, bookManifest, choice.wifiOnly());
                if (book != null) {
                    handler.onDownloadCloudBookStarted();
                } else {
                    handler.onDownloadCloudBookError("");
                }
                return;
            }
            handler.onDownloadCloudBookStarted();
            return;
        } else if (book.getBookState() == BookState.CLOUD_ONLY || (book.getBookState() == BookState.NORMAL && !book.fileExists())) {
            Bookshelf.get().downloadPurchasedBook(bookDetail, bookManifest, choice.wifiOnly());
        } else if (book.getBookState() == BookState.NORMAL) {
            ((EpubBook) book).upgrade(bookManifest, choice.wifiOnly());
        } else if (book.getBookState() == BookState.UPDATING) {
        }
        // UPDATING and any other state start nothing and still fall through to this started
        // report.
        handler.onDownloadCloudBookStarted();
    }

    /**
     * Called by the store or the redeems manager once the constructor has registered this object.
     * Cart orders are paid straight away even when the two prices differ.
     */
    @Override
    public void onPayStoreOrder(DkStoreOrder order, String paymentMethodName, DkStoreCallback callback) {
        // 非购物车订单且价格有变动时先让用户确认
        if (!order.isCartOrder() && order.getPrice() != order.getTotalPrice()) {
            doCheckOrder(order, paymentMethodName, callback);
        } else {
            doPayStoreOrder(order, paymentMethodName, callback);
        }
    }

    /**
     * Auto pays one serial chapter. After the personal account query, a WebSession makes the order
     * call in onSessionTry and checks the result in onSessionSucceeded. Only status 0 counts as
     * paid, and the listener hears success only after the chapter has also been marked purchased
     * in DkUserPurchasedFictionsManager, so local state is updated before callers react.
     */
    public void purchaseSerialChapter(final String bookUuid, final String chapterCloudId, final boolean chapterDiscount, final TraceInfo trace, final PurchaseSerialChapterListener listener) {
        AccountManager.get().queryAccount(PersonalAccount.class, new QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                class ActualSession extends WebSession {
                    /**
                     * Set by onSessionTry and read in onSessionSucceeded.
                     */
                    private WebQueryResult<DkStoreOrderInfo> mResult;

                    public ActualSession() {
                        super(CloudSessionConfig.VALUE);
                    }

                    @Override
                    protected void onSessionTry() throws Exception {
                        mResult = new DkStoreOrderService(this, account).autoPayForSerialChapter(bookUuid, chapterCloudId, chapterDiscount, trace);
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        // A non-zero status is passed on as errorCode, so callers can tell server
                        // refusals apart from other failures, which all pass null.
                        if (mResult.mStatusCode == 0) {
                            DkUserPurchasedFictionsManager.get().markFictionChapterPurchased(bookUuid, Arrays.asList(chapterCloudId), new AsyncOperationCallback<DkCloudPurchasedFiction>() {

                                @Override
                                public void onSucceeded(DkCloudPurchasedFiction result) {
                                    listener.onPurchaseSerialChapterOk(bookUuid, chapterCloudId);
                                }

                                @Override
                                public void onFailed(int errorCode, String message) {
                                    // If the server accepted the order but the local mark fails or
                                    // is cancelled, the listener still gets an error with a null
                                    // code.
                                    listener.onPurchaseSerialChapterError(bookUuid, chapterCloudId, null);
                                }

                                @Override
                                public void onCanceled() {
                                    listener.onPurchaseSerialChapterError(bookUuid, chapterCloudId, null);
                                }
                            });
                        } else {
                            listener.onPurchaseSerialChapterError(bookUuid, chapterCloudId, mResult.mStatusCode);
                        }
                    }

                    @Override
                    protected void onSessionFailed() {
                        listener.onPurchaseSerialChapterError(bookUuid, chapterCloudId, null);
                    }
                }
                new ActualSession().open();
            }

            @Override
            public void onQueryAccountError(Account account, String statusDesc) {
                listener.onPurchaseSerialChapterError(bookUuid, chapterCloudId, null);
            }
        });
    }

    /**
     * Same flow as purchaseSerialChapter; only the order call differs, using
     * autoPayForAudioChapter with the isQingTing flag instead of the discount flag. Results go to
     * the same listener type, with the same rules for a status code versus null.
     */
    public void purchaseAudioChapter(final String bookUuid, final String chapterCloudId, final boolean isQingTing, final TraceInfo trace, final PurchaseSerialChapterListener listener) {
        AccountManager.get().queryAccount(PersonalAccount.class, new QueryAccountListener() {
            @Override
            public void onQueryAccountOk(final Account account) {
                class ActualSession extends WebSession {
                    private WebQueryResult<DkStoreOrderInfo> mResult;

                    public ActualSession() {
                        super(CloudSessionConfig.VALUE);
                    }

                    @Override
                    protected void onSessionTry() throws Exception {
                        mResult = new DkStoreOrderService(this, account).autoPayForAudioChapter(bookUuid, chapterCloudId, isQingTing, trace);
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        if (mResult.mStatusCode == 0) {
                            DkUserPurchasedFictionsManager.get().markFictionChapterPurchased(bookUuid, Arrays.asList(chapterCloudId), new AsyncOperationCallback<DkCloudPurchasedFiction>() {

                                @Override
                                public void onSucceeded(DkCloudPurchasedFiction result) {
                                    listener.onPurchaseSerialChapterOk(bookUuid, chapterCloudId);
                                }

                                @Override
                                public void onFailed(int errorCode, String message) {
                                    listener.onPurchaseSerialChapterError(bookUuid, chapterCloudId, null);
                                }

                                @Override
                                public void onCanceled() {
                                    listener.onPurchaseSerialChapterError(bookUuid, chapterCloudId, null);
                                }
                            });
                        } else {
                            listener.onPurchaseSerialChapterError(bookUuid, chapterCloudId, mResult.mStatusCode);
                        }
                    }

                    @Override
                    protected void onSessionFailed() {
                        listener.onPurchaseSerialChapterError(bookUuid, chapterCloudId, null);
                    }
                }
                new ActualSession().open();
            }

            @Override
            public void onQueryAccountError(Account account, String statusDesc) {
                listener.onPurchaseSerialChapterError(bookUuid, chapterCloudId, null);
            }
        });
    }

    /**
     * Fetches a fiction's store detail and prepares it before the caller sees it. When the
     * purchased fictions manager reports the fiction as hidden, its chapter info is refreshed
     * first. Success, failure and cancel of that refresh all continue the same way, so the refresh
     * can delay the result but never turns it into an error. Only a store fetch failure reaches
     * onFetchBookDetailError.
     */
    @Deprecated
    public void fetchFictionDetail(final String bookUuid, boolean ignoreCache, final boolean seeAll, final FetchBookDetailHandler handler) {
        mDkStore.fetchFictionDetail(bookUuid, ignoreCache, seeAll, new FetchBookDetailHandler() {
            @Override
            public void onFetchBookDetailOk(final DkStoreItem item) {
                final DkStoreFictionDetail detail = (DkStoreFictionDetail) item;
                if (DkUserPurchasedFictionsManager.get().fictionInHide(bookUuid)) {
                    DkUserPurchasedFictionsManager.get().updateFictionChapterInfo(bookUuid, new AsyncOperationCallback<DkCloudPurchasedFiction>() {
                        @Override
                        public void onSucceeded(DkCloudPurchasedFiction value) {
                            notifyFetchOk(detail);
                        }

                        @Override
                        public void onFailed(int errorCode, String message) {
                            notifyFetchOk(detail);
                        }

                        @Override
                        public void onCanceled() {
                            notifyFetchOk(detail);
                        }

                    });
                } else {
                    notifyFetchOk(detail);
                }
            }

            @Override
            public void onFetchBookDetailError(String error) {
                handler.onFetchBookDetailError(error);
            }

            // Runs on every success path. A DkBook on the shelf with this uuid gets the serial
            // info copied in and flushed, and chapter purchase states are marked on the detail.
            // Only then does the caller's handler receive the already marked detail.
            private void notifyFetchOk(DkStoreFictionDetail detail) {
                Book book = mBookshelf.findBookByUuid(bookUuid);
                if (book instanceof DkBook) {
                    ((DkBook) book).updateSerialInfo(detail);
                    book.flush();
                }
                doMarkFictionChapterState(detail);
                handler.onFetchBookDetailOk(detail);
            }
        });
    }

    /**
     * Marks purchased chapters in the detail's own toc, changing the detail in place. It returns
     * without changes when the owner id parsed from the uuid is 1. Otherwise FictionPurchaseHelper
     * gets the uuid, the free-read flag and an iterator over the toc, and each index it returns
     * has its chapter state set to ORDER. The indices must lie within the toc, since they index it
     * directly.
     */
    public static void doMarkFictionChapterState(final DkStoreFictionDetail fictionDetail) {
        DkStoreBookUuid storeBookUuid = new DkStoreBookUuid(fictionDetail.getFiction().getBookUuid());
        int longId = storeBookUuid.getOwnerId();
        if (longId == 1) {
            return;
        }
        final Integer[] purchasedIndex = FictionPurchaseHelper.getPurchasedChapterIndex(fictionDetail.getFiction().getBookUuid(), fictionDetail.allowFreeRead(), new FictionPurchaseHelper.FictionChapterIterator() {

            @Override
            public String getChapterId(int index) {
                return fictionDetail.getToc()[index].getCloudId();
            }

            @Override
            public int getChapterCount() {
                return fictionDetail.getToc().length;
            }
        });
        for (int i = 0; i < purchasedIndex.length; i++) {
            fictionDetail.getToc()[purchasedIndex[i]].setChapterState(ChapterState.ORDER);
        }
    }

    /**
     * Shows an error message in a one-button dialog on the top activity. Nothing is shown when
     * there is no top activity, when it is finishing, or when the message is empty or null, so
     * callers can pass any error string. The button listener is attached after show and only
     * dismisses the dialog.
     */
    public static void showPurchaseError(String error) {
        Activity activity = DkApp.get().getTopActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!TextUtils.isEmpty(error)) {
            final CommonDialogBox alert = new CommonDialogBox(activity);
            alert.setPrompt(error);
            alert.addButtonView(R.string.general__shared__confirm);
            alert.show();
            alert.setOnButtonClickedListener(new OnButtonClickedListener() {
                @Override
                public void onButtonClicked(int which) {
                    alert.dismiss();
                }
            });
        }
    }
}
