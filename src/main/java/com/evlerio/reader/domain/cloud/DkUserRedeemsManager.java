/*
 * Keeps the signed-in user's redeem-fund records: it fetches them a page at a time, buys a new one
 * for a book, and edits the message attached to one. Each operation first resolves the account
 * through AccountManager.queryUserAccount. It then runs a web session on CloudSessionConfig.VALUE
 * that calls DkStoreOrderService, and reports the outcome to a caller-supplied handler from the
 * interfaces at the bottom. A purchase runs as a chain: account, waiting dialog, payment method
 * chooser, order creation, then payment through the listener given to setStoreListener. get
 * returns the instance that startup stored, so startup has to run first.
 */
package com.evlerio.reader.domain.cloud;

import android.content.Context;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.payment.PaymentMethod;
import com.evlerio.reader.domain.payment.PaymentOrder;
import com.evlerio.reader.domain.payment.PaymentResult;
import com.evlerio.reader.domain.store.CloudSessionConfig;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreBookPrice;
import com.evlerio.reader.domain.store.DkStoreCallback;
import com.evlerio.reader.domain.store.DkStoreListener;
import com.evlerio.reader.domain.store.DkStoreOrder;
import com.evlerio.reader.domain.store.DkStoreOrderInfo;
import com.evlerio.reader.domain.store.DkStoreOrderService;
import com.evlerio.reader.domain.store.DkStoreRedeemFundInfo;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.reader.ui.store.DkSeller;
import com.evlerio.reader.ui.store.PaymentMethodChooser;
import com.evlerio.readercore.R;

public class DkUserRedeemsManager implements Singleton {
    /**
     * Holds the single instance that startup creates and get returns.
     */
    private static final SingletonWrapper<DkUserRedeemsManager> sWrapper = new SingletonWrapper<>();
    private final Context mContext;
    private final AccountManager mAccountManager;
    /**
     * Handles payments in doPayOrder; while it is null, every purchase that reaches payment ends
     * through cancelPayStoreOrder with an empty message.
     */
    private DkStoreListener mStoreListener = null;

    private DkUserRedeemsManager(Context context, AccountManager accountManager) {
        this.mContext = context;
        this.mAccountManager = accountManager;
    }

    public static void startup(Context context, AccountManager accountManager) {
        DkUserRedeemsManager.sWrapper.set(new DkUserRedeemsManager(context, accountManager));
    }

    public static DkUserRedeemsManager get() {
        return sWrapper.get();
    }

    public void setStoreListener(DkStoreListener listener) {
        mStoreListener = listener;
    }

    //查询兑稿费页面的数据
    public void queryRedeemFund( final boolean refreshAll, final int startIndex, final int maxCount, final FetchRedeemsHandler handler) {
        // The request runs when refreshAll is true, when no account is cached, or when the cached
        // account is not empty. Only a non-refresh request for an empty account is refused, with
        // an empty error message.
        Account account = this.mAccountManager.getUserAccount();
        if (refreshAll || account == null || !account.isEmpty()) {
            // The argument order differs from this method's own: doGetUserNotes takes the refresh
            // flag third.
            doGetUserNotes(startIndex, maxCount, refreshAll, handler);
        } else {
            handler.onFetchRedeemsError("");
        }
    }


    //稿费链接在此购买
    public void purchaseRedeemFund(final DkStoreBookDetail bookDetail, final PurchasedRedeemHandler handler){
        // The dialog is only built here; doPurchased shows it once the account is resolved. Back
        // and outside touches cannot dismiss it while an order is being created.
        final WaitingDialogBox progressDialog = new WaitingDialogBox(DkApp.get().getTopActivity());
        progressDialog.setMessage(this.mContext.getString(R.string.bookcity_store__shared__creating_order));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelOnBack(false);
        progressDialog.setCancelOnTouchOutside(false);

        // Wraps the caller's handler so that each result dismisses the dialog first; errors are
        // also shown to the user through DkSeller.showPurchaseError.
        final PurchasedRedeemHandler innerHandler = new PurchasedRedeemHandler() {
            public void onPurchasedRedeemOk(DkCloudRedeemFund redeemFund) {
                progressDialog.dismiss();
                handler.onPurchasedRedeemOk(redeemFund);
            }

            public void onPurchasedRedeemError(String error) {
                progressDialog.dismiss();
                handler.onPurchasedRedeemError(error);
                DkSeller.showPurchaseError(error);
            }
        };
        // With an account already present, the purchase goes straight on; otherwise the account is
        // queried first. doPurchased queries the account again in either case.
        if (AccountManager.get().hasUserAccount()) {
            this.doPurchased(bookDetail, innerHandler, progressDialog);
        } else {
            AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {

                public void onQueryAccountOk(Account acct) {
                    DkUserRedeemsManager.this.doPurchased(bookDetail, innerHandler, progressDialog);
                }

                public void onQueryAccountError(Account acct, String error) {

                }
            });
        }
    }


    //修改留言
    public void updateRedeemFundMessage(final DkCloudRedeemFund redeemFund, final String newMsg, final UpdateMessageHandler handler) {
        this.mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            public void onQueryAccountOk(Account acct) {
                final Account account = acct;
                final String accountUuid = acct.getAccountUuid();

                // The session is keyed by the account uuid, so it can sign in again and repeat
                // onTry.
                new ReloginSession(accountUuid, CloudSessionConfig.VALUE) {
                    // Carries the service result from onTry to onSucceed and retryOnCondition.
                    private WebQueryResult<Void> mResult = null;

                    @Override
                    public void onTry() throws Exception {
                        // The fund's link url identifies the record on the server.
                        mResult = new DkStoreOrderService(this, account).updateRedeemMessage(redeemFund.getLinkUrl(), newMsg);
                    }

                    @Override
                    public void onSucceed() {
                        // Only status 0 changes the local message, so the object passed to
                        // onUpdateMessageOk matches what the server accepted.
                        if (mResult != null && mResult.mStatusCode == 0) {
                            redeemFund.setMessage(newMsg);
                            handler.onUpdateMessageOk(redeemFund);
                        } else {
                            handler.onUpdateMessageError(mResult.mStatusMessage);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        handler.onUpdateMessageError(error);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        // Returning true for status 1001, 1002 or 1003 asks the ReloginSession to
                        // try the request again; any other status ends in onSucceed.
                        return mResult.mStatusCode == 1001
                                || mResult.mStatusCode == 1002
                                || mResult.mStatusCode == 1003;
                    }
                }.open();
            }

            public void onQueryAccountError(Account account, String error) {
                handler.onUpdateMessageError(error);
            }
        });
    }

    /**
     * Resolves the account, shows the dialog, and lets the user pick a payment method. It then
     * creates a redeem order in a ReloginSession and passes the order to doPayOrder. Each exit
     * path calls the given handler, which purchaseRedeemFund's wrapper turns into a dialog
     * dismissal.
     */
    private void doPurchased(final DkStoreBookDetail bookDetail, final PurchasedRedeemHandler handler, final WaitingDialogBox progressDialog) {
        this.mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            public void onQueryAccountOk(Account acct) {
                final Account account = acct;
                progressDialog.show();
                final String accountUuid = acct.getAccountUuid();
                // The price snapshot is shared by the chooser and the DkStoreOrder built after the
                // order is created.
                final DkStoreBookPrice bookPrice = new DkStoreBookPrice();
                bookPrice.mBookUuid = bookDetail.getBook().getBookUuid();
                bookPrice.mBookTitle = bookDetail.getBook().getTitle();
                bookPrice.mNewPrice = bookDetail.getBook().getNewPrice();
                bookPrice.mPrice = bookDetail.getBook().getPrice();
                PaymentMethodChooser chooser = new PaymentMethodChooser(DkUserRedeemsManager.this.mContext, null, bookPrice);
                chooser.choosePaymentMethod(DkApp.get().getTopActivity(), new PaymentMethodChooser.PaymentMethodChooseListener(){

                    @Override
                    public void onChoosed(final PaymentMethod paymentMethod) {
                        final String paymentMethodName = paymentMethod.getMethodName();

                        new ReloginSession(accountUuid, CloudSessionConfig.VALUE) {
                            private WebQueryResult<DkStoreOrderInfo> mResult = null;

                            @Override
                            public void onTry() throws Exception {
                                // The order is made for the book uuid with the name of the chosen
                                // payment method.
                                mResult = new DkStoreOrderService(this, account).createRedeemOrder(paymentMethodName, bookPrice.mBookUuid);
                            }

                            @Override
                            public void onSucceed() {
                                // Status 0 pairs the returned order info with the price and hands
                                // the pair to payment; any other status reports the code in the
                                // formatted message. For example, status 7 fills the message's
                                // placeholder with 7.
                                if (mResult.mStatusCode == 0) {
                                    DkStoreOrder storeOrder = new DkStoreOrder((DkStoreOrderInfo)mResult.mValue, bookPrice);
                                    DkUserRedeemsManager.this.doPayOrder(storeOrder, paymentMethodName, new DkStoreCallback() {

                                        public void finishPayStoreOrder(PaymentOrder order, PaymentResult result) {
                                            // A verified payment builds the fund record from the
                                            // book detail plus the order response.
                                            // VERIFIED_NOT_ENOUGH reports the not-enough message.
                                            if (result == PaymentResult.VERIFIED_OK) {
                                                DkStoreRedeemFundInfo info = new DkStoreRedeemFundInfo();
                                                info.mBookUuid = bookDetail.getBook().getBookUuid();
                                                info.mBookCover = bookDetail.getBook().getCoverUri();
                                                info.mBookTitle = bookDetail.getBook().getTitle();
                                                info.mAuthor = bookDetail.getBook().getAuthorLine();
                                                info.mEditor = bookDetail.getBook().getEditorLine();
                                                // The word field comes from the order response's
                                                // status message, and the link url from the order
                                                // info's mBookUuid.
                                                info.mWords = mResult.mStatusMessage;
                                                info.mLinkUrl = ((DkStoreOrderInfo)mResult.mValue).mBookUuid;

                                                DkCloudRedeemFund redeemFund = new DkCloudRedeemFund(info);
                                                handler.onPurchasedRedeemOk(redeemFund);
                                            } else if (result == PaymentResult.VERIFIED_NOT_ENOUGH) {
                                                handler.onPurchasedRedeemError(mContext.getString(R.string.store__shared__pay_not_enough));
                                            }
                                        }

                                        public void cancelPayStoreOrder(PaymentOrder order, String errMsg) {
                                            handler.onPurchasedRedeemError(errMsg);
                                        }

                                        public void abortPayStoreOrder(PaymentOrder order, String errMsg, DkStoreCallback.AbortPayErrorCode errCode) {
                                            handler.onPurchasedRedeemError(errMsg);
                                        }
                                    });
                                } else {
                                    handler.onPurchasedRedeemError(String.format(mContext.getString(R.string.bookcity_store__shared__fail_to_create_order_as_error), mResult.mStatusCode));
                                }
                            }
                            @Override
                            public void onFail(String error) {
                                // The session's own error text is dropped; the caller always gets
                                // the fixed network-error message.
                                handler.onPurchasedRedeemError(mContext.getString(R.string.bookcity_store__shared__fail_to_create_order_as_network_error));
                            }

                            @Override
                            public boolean retryOnCondition() {
                                return mResult.mStatusCode == 1001
                                        || mResult.mStatusCode == 1002
                                        || mResult.mStatusCode == 1003;
                            }

                        }.open();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the chooser reports an empty error, which still dismisses the
                        // dialog through the wrapping handler.
                        handler.onPurchasedRedeemError("");
                    }

                });
            }

            public void onQueryAccountError(Account account, String error) {
                handler.onPurchasedRedeemError(error);
            }
        });
    }

    /**
     * Payment is delegated to the store listener together with the callback that completes the
     * purchase. Without a listener, the callback is cancelled at once with an empty message.
     */
    protected void doPayOrder(DkStoreOrder order, String paymentMethod, DkStoreCallback callback) {
        if (this.mStoreListener != null) {
            this.mStoreListener.onPayStoreOrder(order, paymentMethod, callback);
        } else {
            callback.cancelPayStoreOrder(order, "");
        }
    }



    /**
     * Uses a plain WebSession rather than a ReloginSession, so a failed fetch is not retried with
     * a new sign-in.
     */
    private void doGetUserNotes(int startIndex, int count, final boolean doUpdateAll, final FetchRedeemsHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                // The service works from a LoginAccountInfo built from the resolved account.
                final LoginAccountInfo loginAccountInfo = new LoginAccountInfo(account);
                WebSession session = new WebSession(CloudSessionConfig.VALUE) {
                    // The defaults stand for an empty page: no items, no more pages and status 0.
                    private boolean mHasMore = false;
                    private DkCloudRedeemFund[] mResultNotes = new DkCloudRedeemFund[0];
                    private int mStatusCode = 0;
                    private String mStatusMessage = null;

                    @Override
                    protected void onSessionTry() throws Exception {
                        DkStoreOrderService notesService = new DkStoreOrderService(this, loginAccountInfo);
                        WebQueryResult<DkStoreRedeemFundInfo[]> result = notesService.listRedeemOrder(startIndex, count, null);
                        // A non-zero status is kept and reported as an error by onSessionSucceeded.
                        // A null value with status 0 delivers an empty array with hasMore false.
                        if (result.mStatusCode != 0 || result.mValue == null) {
                            mStatusCode = result.mStatusCode;
                            mStatusMessage = result.mStatusMessage;
                            return;
                        }
                        // The server reports whether more pages exist in the status message.
                        // Boolean.parseBoolean gives true only for "true" in any letter case, so
                        // any other text means no more pages.
                        mHasMore = Boolean.parseBoolean(result.mStatusMessage);
                        DkStoreRedeemFundInfo[] infos = result.mValue;
                        mResultNotes = new DkCloudRedeemFund[infos.length];
                        for (int i = 0; i < infos.length; i++) {
                            mResultNotes[i] = new DkCloudRedeemFund(infos[i]);
                        }
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        if (mStatusCode != 0) {
                            handler.onFetchRedeemsError(mStatusMessage);
                            return;
                        }
                        handler.onFetchRedeemsOk(mResultNotes, mHasMore);
                    }

                    @Override
                    protected void onSessionFailed() {
                        // Failures of the session itself report the generic network-error string,
                        // not the server's message.
                        handler.onFetchRedeemsError(mContext.getString(R.string.general__shared__network_error));
                    }
                };
                session.open();
            }

            @Override
            public void onQueryAccountError(Account account, String err) {
                handler.onFetchRedeemsError(err);
            }
        });
    }





    /**
     * Receives one page of funds; hasMore tells the caller whether to request the next page.
     */
    public interface FetchRedeemsHandler {
        void onFetchRedeemsOk(DkCloudRedeemFund[] redeemFunds, boolean hasMore);
        void onFetchRedeemsError(String error);
    }

    public interface PurchasedRedeemHandler {
        void onPurchasedRedeemOk(DkCloudRedeemFund redeemFund);
        void onPurchasedRedeemError(String error);
    }

    public interface UpdateMessageHandler {
        void onUpdateMessageOk(DkCloudRedeemFund redeemFund);
        void onUpdateMessageError(String error);
    }

}
