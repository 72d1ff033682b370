/*
 * Keeps the signed-in user's purchased books in memory, backed by a per-account database list
 * cache and refreshed from the store's order service. Readers see the PurchasedBooks snapshot held
 * in mPurchasedBooks. Loads and cloud refreshes build a new snapshot and swap it in, while
 * single-book updates patch the current one; listeners are then notified. Loading has two tiers:
 * essentials (core properties only) first, then full items, and each tier merges concurrent
 * requests into one composite callback. Every asynchronous operation captures the login info when
 * it starts and drops its result if another account is current when it finishes.
 */
package com.evlerio.reader.domain.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ThreadSafe;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.common.async.callback.AsyncOperationCompositeCallback;
import com.evlerio.reader.common.async.callback.AsyncOperationEmptyCallback;
import com.evlerio.reader.common.cache.BackupedDatabaseListCache;
import com.evlerio.reader.common.cache.DataItemGsonHelper;
import com.evlerio.reader.common.cache.ListCache;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;
import com.evlerio.reader.common.webservices.WebSessionFailException;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.store.DkCloudPurchasedBookInfo;
import com.evlerio.reader.domain.store.DkStoreBookDetailInfo;
import com.evlerio.reader.domain.store.DkStoreBookService;
import com.evlerio.reader.domain.store.DkStoreBookSourceType;
import com.evlerio.reader.domain.store.DkStoreOrderService;
import com.evlerio.reader.domain.store.DkStoreRedeemBenefitInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton: startup() installs the instance and get() returns it. Public reads delegate to the
 * current snapshot and never block on the network. The one exception is getBook, which may read
 * the database on the calling thread.
 */
public class DkUserPurchasedBooksManager implements Singleton, ThreadSafe {
   private static final SingletonWrapper<DkUserPurchasedBooksManager> sWrapper = new SingletonWrapper();
   private final Context mContext;
   private final AccountManager mAccountManager;
   /**
    * Copy-on-write, so each notify loop walks a snapshot of the list. A listener that adds or
    * removes listeners during a callback does not disturb the loop in progress.
    */
   private final CopyOnWriteArrayList<DkUserPurchasedBooksListener> mListeners;
   /**
    * Non-empty while an essentials load is in flight. Later requests join it instead of opening a
    * second session, and the callback is cleared after each outcome so the next request starts
    * fresh.
    */
   private final AsyncOperationCompositeCallback<Void> mEssentialsLoadCallback;
   /**
    * Same merging role as mEssentialsLoadCallback, but for the full-item load. That load always
    * goes through the essentials load first.
    */
   private final AsyncOperationCompositeCallback<Void> mBooksLoadCallback;
   private final AccountListener mAccountListener;
   /**
    * Swapped wholesale by loads, refreshes and account changes, and patched in place through
    * putBook for single-book updates. A swap discards any patch made to the old snapshot after the
    * session that built the new one began.
    */
   private PurchasedBooks mPurchasedBooks;

   private DkUserPurchasedBooksManager(Context context, AccountManager accountManager) {
      this.mListeners = new CopyOnWriteArrayList<>();
      this.mEssentialsLoadCallback = new AsyncOperationCompositeCallback<>();
      this.mBooksLoadCallback = new AsyncOperationCompositeCallback<>();
      this.mPurchasedBooks = new PurchasedBooks();
      this.mContext = context;
      this.mAccountManager = accountManager;
      this.mAccountListener = new AccountListener() {
         // Resets to an empty snapshot with both loaded flags false. The next load call therefore
         // reads the new account's cache instead of answering from the previous account's flags.
         public void onAccountLoginedTopHalf(BaseAccount account) {
            PurchasedBooks purchasedBooks = new PurchasedBooks();
            DkUserPurchasedBooksManager.this.mPurchasedBooks = purchasedBooks;
         }

         // Starts a full, non-incremental refresh for the newly signed-in account. With forceQuery
         // false, it fails at once if no PersonalAccount exists.
         public void onAccountLoginedBottomHalf(BaseAccount account) {
            DkUserPurchasedBooksManager.this.refreshBooksFromCloud(false, false);
         }

         // Sets both flags to true on an empty snapshot. Load calls made after logoff then succeed
         // immediately with no books, instead of opening a cache for an empty account.
         public void onAccountLogoff(BaseAccount account) {
            PurchasedBooks purchasedBooks = new PurchasedBooks();
            purchasedBooks.mEssentialLoadedFromCache = true;
            purchasedBooks.mLoadedFromCache = true;
            DkUserPurchasedBooksManager.this.mPurchasedBooks = purchasedBooks;
            DkUserPurchasedBooksManager.this.notifyBooksChanged();
         }

         public void onAccountDetailChanged(BaseAccount account) {
         }
      };
      // Registers the account listener only once the app reports it is ready. Login or logoff
      // events before that point do not reach this manager.
      DkApp.get().runWhenAppReady(new Runnable() {
         public void run() {
            DkUserPurchasedBooksManager.this.mAccountManager.addAccountListener(mAccountListener);
         }
      });
   }

   /**
    * Installs a new instance in the wrapper. Calling it again replaces the instance that get()
    * returns.
    */
   public static void startup(Context context, AccountManager manager) {
      sWrapper.set(new DkUserPurchasedBooksManager(context, manager));
   }

   public static DkUserPurchasedBooksManager get() {
      return sWrapper.get();
   }

   /**
    * Ignores null and listeners already registered, so each listener receives a notification at
    * most once.
    */
   public void addListener(DkUserPurchasedBooksManager.DkUserPurchasedBooksListener listener) {
      if (listener != null && !this.mListeners.contains(listener)) {
         this.mListeners.add(listener);
      }

   }

   /**
    * Ignores null. Removing a listener that was never added has no effect.
    */
   public void removeListener(DkUserPurchasedBooksManager.DkUserPurchasedBooksListener listener) {
      if (listener != null) {
         this.mListeners.remove(listener);
      }

   }

   /**
    * Items may carry only core properties if just the essentials are loaded. The order follows
    * hash-map iteration, not purchase time; callers sort if they need order.
    */
   public List<DkCloudPurchasedBook> getVisibleBookEssentials() {
      return this.mPurchasedBooks.listVisibleBookEssentials();
   }

   /**
    * Same content rules as getVisibleBookEssentials, but returns only the hidden entries.
    */
   public List<DkCloudPurchasedBook> getHideBookEssentials() {
      return this.mPurchasedBooks.listHiddenBookEssentials();
   }

   /**
    * True when the snapshot has no entries, whether or not it has been loaded yet.
    */
   public boolean isEmpty() {
      return this.mPurchasedBooks.isEmpty();
   }

   public DkCloudPurchasedBook getBookEssential(String bookUuid) {
      return this.mPurchasedBooks.queryBookEssential(bookUuid);
   }

   /**
    * Returns an empty list until the full-item load has set mLoadedFromCache. After that it
    * returns the same visible entries as getVisibleBookEssentials.
    */
   public List<DkCloudPurchasedBook> getVisibleBooks() {
      return this.mPurchasedBooks.listVisibleBooks();
   }

   /**
    * If the in-memory entry lacks full data, this opens the database on the calling thread (see
    * PurchasedBooks.queryBook).
    */
   public DkCloudPurchasedBook getBook(String bookUuid) {
      return this.mPurchasedBooks.queryBook(bookUuid);
   }

   /**
    * Runs only when book.markGifted() reports a change. It then makes sure the essentials are
    * loaded and copies the book's new source type onto the cached record. On success for the same
    * account, it replaces the in-memory entry with the full cached record and fires
    * onGiftBooksPulled. Failures, cancellations and account errors are silently ignored.
    */
   public void markGifted(final DkCloudPurchasedBook book) {
      this.mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
         public void onQueryAccountOk(Account account) {
            if (book.markGifted()) {
               DkUserPurchasedBooksManager.this.loadBookEssentialsFromCache(new AsyncOperationCallback<Void>() {
                  public void onSucceeded(Void result) {
                     LoginAccountInfo ai = DkUserPurchasedBooksManager.loginAccountInfo();
                     (new WebSession(DkUserPurchasedBooksManager.PrivateSessionConfig.VALUE) {
                        private DkCloudPurchasedBook mUpdatedBook = null;

                        protected void onSessionTry() throws Exception {
                           // Each cache is keyed by the account uuid. upgradeVersion is called
                           // before any query, here and in every other session.
                           DkUserPurchasedBooksManager.UserPurchasedBooksCache cache = new DkUserPurchasedBooksManager.UserPurchasedBooksCache(ai);
                           cache.upgradeVersion();
                           this.mUpdatedBook = cache.queryItem(book.getBookUuid());
                           if (this.mUpdatedBook != null) {
                              this.mUpdatedBook.setBookSourceType(book.getBookSourceType());
                              cache.updateItem(this.mUpdatedBook);
                           }

                        }

                        protected void onSessionSucceeded() {
                           LoginAccountInfo current = DkUserPurchasedBooksManager.loginAccountInfo();
                           // ai was captured before the session started. If another account signed
                           // in meanwhile, the update stays in the old account's cache and memory
                           // is left untouched.
                           if (ai.isSameAccount(current)) {
                              if (this.mUpdatedBook != null) {
                                 DkUserPurchasedBooksManager.this.mPurchasedBooks.putBook(this.mUpdatedBook);
                                 DkUserPurchasedBooksManager.this.notifyGiftBooksPulled();
                              }

                           }
                        }

                        protected void onSessionFailed() {
                        }
                     }).open();
                  }

                  public void onFailed(int code, String message) {
                  }

                  public void onCanceled() {
                  }
               });
            }

         }

         public void onQueryAccountError(Account account, String message) {
         }
      });
   }

   /**
    * Reads the redeem message from the in-memory essential only. Returns null when the book is not
    * in memory or has no message.
    */
   public DkCloudRedeemBenefit getBookGiftCart(String bookUuid) {
      DkCloudPurchasedBook book = this.getBookEssential(bookUuid);
      return book != null ? book.getRedeemMessage() : null;
   }

   /**
    * Acts only on books in memory whose source type is GIFT or GIFTED, and only for a user
    * account. Every other case does nothing and reports nothing.
    */
   public void updateBookGiftCart(final String bookUuid) {
      this.loadBookEssentialsFromCache(new AsyncOperationCallback<Void>() {
         public void onSucceeded(Void result) {
            LoginAccountInfo ai = DkUserPurchasedBooksManager.loginAccountInfo();
            DkCloudPurchasedBook book = DkUserPurchasedBooksManager.this.mPurchasedBooks.queryBookEssential(bookUuid);
            if (book != null) {
               if (book.getBookSourceType() == DkStoreBookSourceType.GIFT || book.getBookSourceType() == DkStoreBookSourceType.GIFTED) {
                  if (ai.isUserAccount()) {
                     (new WebSession(DkUserPurchasedBooksManager.PrivateSessionConfig.VALUE) {
                        private DkCloudPurchasedBook mUpdatedBook = null;
                        private DkCloudRedeemBenefit benefit = null;

                        protected void onSessionTry() throws Exception {
                           DkUserPurchasedBooksManager.UserPurchasedBooksCache cache = new DkUserPurchasedBooksManager.UserPurchasedBooksCache(ai);
                           cache.upgradeVersion();
                           this.mUpdatedBook = cache.queryItem(bookUuid);
                           if (this.mUpdatedBook != null) {
                              // fetch the gift message again when it is missing or the giver has no nickname yet
                              if (this.mUpdatedBook.getRedeemMessage() == null || DkPublic.isXiaomiId(this.mUpdatedBook.getRedeemMessage().getGiver().mUserId) && TextUtils.isEmpty(this.mUpdatedBook.getRedeemMessage().getGiver().mNickName)) {
                                 // The order service is built with this session and the captured
                                 // login.
                                 DkStoreOrderService service = new DkStoreOrderService(this, ai);
                                 WebQueryResult<DkStoreRedeemBenefitInfo> redeemMessage = service.getRedeemMessage(this.mUpdatedBook.getBookUuid());
                                 if (redeemMessage.mStatusCode == 0) {
                                    this.benefit = new DkCloudRedeemBenefit((DkStoreRedeemBenefitInfo)redeemMessage.mValue);
                                    this.mUpdatedBook.setRedeemMessage(this.benefit);
                                    cache.updateItem(this.mUpdatedBook);
                                 }
                              }

                           }
                        }

                        // Puts the cached record into memory even when no new message was fetched.
                        // This upgrades the entry from essentials to the full cached item, and no
                        // listener is notified.
                        protected void onSessionSucceeded() {
                           LoginAccountInfo current = DkUserPurchasedBooksManager.loginAccountInfo();
                           if (ai.isSameAccount(current)) {
                              if (this.mUpdatedBook != null) {
                                 DkUserPurchasedBooksManager.this.mPurchasedBooks.putBook(this.mUpdatedBook);
                              }

                           }
                        }

                        protected void onSessionFailed() {
                        }
                     }).open();
                  }

               }
            }
         }

         public void onFailed(int code, String message) {
         }

         public void onCanceled() {
         }
      });
   }

   /**
    * Hops to the main thread, so the check and add on mEssentialsLoadCallback always run on one
    * thread. For example, if two calls land before the first session ends, the first adds its
    * callback and opens the session, and the second only adds its callback. Both then receive the
    * single outcome, after which the composite is cleared.
    */
   public void loadBookEssentialsFromCache(final AsyncOperationCallback<Void> callback) {
      MainThread.runLater(new Runnable() {
         public void run() {
            if (!DkUserPurchasedBooksManager.this.mEssentialsLoadCallback.isEmpty()) {
               DkUserPurchasedBooksManager.this.mEssentialsLoadCallback.addCallback(callback);
            } else {
               DkUserPurchasedBooksManager.this.mEssentialsLoadCallback.addCallback(callback);
               // Already loaded: the callback is answered on this main-thread pass without opening
               // a session.
               if (DkUserPurchasedBooksManager.this.mPurchasedBooks.mEssentialLoadedFromCache) {
                  DkUserPurchasedBooksManager.this.mEssentialsLoadCallback.onSucceeded(null);
                  DkUserPurchasedBooksManager.this.mEssentialsLoadCallback.clear();
               } else {
                  final LoginAccountInfo ai = DkUserPurchasedBooksManager.loginAccountInfo();
                  (new WebSession(DkUserPurchasedBooksManager.PrivateSessionConfig.VALUE) {
                     // Books are collected into a new snapshot, not the live one, so readers never
                     // see a half-filled map.
                     private final DkUserPurchasedBooksManager.PurchasedBooks mLoadedBooks = new DkUserPurchasedBooksManager.PurchasedBooks();
                     private DkUserPurchasedBooksManager.UserPurchasedBooksCache mCache = null;

                     protected void onSessionTry() throws Exception {
                        // No signed-in account: the empty result is marked fully loaded, for both
                        // tiers.
                        if (ai.isEmpty()) {
                           this.mLoadedBooks.mLoadedFromCache = true;
                           this.mLoadedBooks.mEssentialLoadedFromCache = true;
                        } else {
                           this.mCache = new DkUserPurchasedBooksManager.UserPurchasedBooksCache(ai);
                           this.mCache.upgradeVersion();
                           // Although the list is sorted by purchase time, putBooks stores it in a
                           // hash map, so the order is not kept.
                           this.mLoadedBooks.putBooks(DkUserPurchasedBooksManager.this.queryBookEssentialsFromCache(this.mCache));
                           this.mLoadedBooks.mEssentialLoadedFromCache = true;
                        }

                     }

                     protected void onSessionSucceeded() {
                        LoginAccountInfo current = DkUserPurchasedBooksManager.loginAccountInfo();
                        // The account changed while the cache was being read. Every waiting
                        // callback fails with -1 and the current snapshot is kept.
                        if (!ai.isSameAccount(current)) {
                           DkUserPurchasedBooksManager.this.mEssentialsLoadCallback.onFailed(-1, "");
                           DkUserPurchasedBooksManager.this.mEssentialsLoadCallback.clear();
                        } else {
                           // Swap first, then notify, then answer the callbacks. Listeners and
                           // callbacks therefore read the new snapshot.
                           DkUserPurchasedBooksManager.this.mPurchasedBooks = this.mLoadedBooks;
                           DkUserPurchasedBooksManager.this.notifyBooksChanged();
                           DkUserPurchasedBooksManager.this.mEssentialsLoadCallback.onSucceeded(null);
                           DkUserPurchasedBooksManager.this.mEssentialsLoadCallback.clear();
                        }
                     }

                     protected void onSessionFailed() {
                        DkUserPurchasedBooksManager.this.mEssentialsLoadCallback.onFailed(-1, "");
                        DkUserPurchasedBooksManager.this.mEssentialsLoadCallback.clear();
                     }

                     // Logs the error and wipes this account's cached info and items, so a bad
                     // record is not read again. The base class decides whether to retry.
                     protected boolean onSessionException(Exception e, int retryCount) {
                        Debugger.get().printThrowable(LogLevel.ERROR, "pm", "unexpected error while partial-loading purchased books.", e);
                        if (this.mCache != null) {
                           this.mCache.clearInfo();
                           this.mCache.clearItems();
                        }

                        return super.onSessionException(e, retryCount);
                     }
                  }).open();
               }
            }
         }
      });
   }

   /**
    * Full-item counterpart of loadBookEssentialsFromCache, using the same main-thread merging. It
    * chains the essentials load first, so a full load also sets the essentials flag.
    */
   public void loadBooksFromCache(final AsyncOperationCallback<Void> callback) {
      MainThread.runLater(new Runnable() {
         public void run() {
            if (!DkUserPurchasedBooksManager.this.mBooksLoadCallback.isEmpty()) {
               DkUserPurchasedBooksManager.this.mBooksLoadCallback.addCallback(callback);
            } else {
               DkUserPurchasedBooksManager.this.mBooksLoadCallback.addCallback(callback);
               if (DkUserPurchasedBooksManager.this.mPurchasedBooks.mLoadedFromCache) {
                  DkUserPurchasedBooksManager.this.mBooksLoadCallback.onSucceeded(null);
                  DkUserPurchasedBooksManager.this.mBooksLoadCallback.clear();
               } else {
                  DkUserPurchasedBooksManager.this.loadBookEssentialsFromCache(new AsyncOperationCallback<Void>() {
                     public void onSucceeded(Void result) {
                        final LoginAccountInfo ai = DkUserPurchasedBooksManager.loginAccountInfo();
                        (new WebSession(DkUserPurchasedBooksManager.PrivateSessionConfig.VALUE) {
                           private final PurchasedBooks mLoadedBooks = new PurchasedBooks();
                           private UserPurchasedBooksCache mCache = null;

                           protected void onSessionTry() throws Exception {
                              if (ai.isEmpty()) {
                                 this.mLoadedBooks.mLoadedFromCache = true;
                                 this.mLoadedBooks.mEssentialLoadedFromCache = true;
                              } else {
                                 this.mCache = new UserPurchasedBooksCache(ai);
                                 this.mCache.upgradeVersion();
                                 // Reads every stored item in full and sorts it, which costs more
                                 // than the core-property read used for essentials.
                                 this.mLoadedBooks.putBooks(DkUserPurchasedBooksManager.this.queryBooksFromCacheSoSlowly(this.mCache));
                                 this.mLoadedBooks.mEssentialLoadedFromCache = true;
                                 this.mLoadedBooks.mLoadedFromCache = true;
                              }

                           }

                           protected void onSessionSucceeded() {
                              LoginAccountInfo current = DkUserPurchasedBooksManager.loginAccountInfo();
                              if (!ai.isSameAccount(current)) {
                                 DkUserPurchasedBooksManager.this.mBooksLoadCallback.onFailed(-1, "");
                                 DkUserPurchasedBooksManager.this.mBooksLoadCallback.clear();
                              } else {
                                 DkUserPurchasedBooksManager.this.mPurchasedBooks = this.mLoadedBooks;
                                 DkUserPurchasedBooksManager.this.notifyBooksChanged();
                                 DkUserPurchasedBooksManager.this.mBooksLoadCallback.onSucceeded(null);
                                 DkUserPurchasedBooksManager.this.mBooksLoadCallback.clear();
                              }
                           }

                           protected void onSessionFailed() {
                              DkUserPurchasedBooksManager.this.mBooksLoadCallback.onFailed(-1, "");
                              DkUserPurchasedBooksManager.this.mBooksLoadCallback.clear();
                           }

                           protected boolean onSessionException(Exception e, int retryCount) {
                              Debugger.get().printThrowable(LogLevel.ERROR, "pm", "unexpected error while full-loading purchased books.", e);
                              if (this.mCache != null) {
                                 this.mCache.clearInfo();
                                 this.mCache.clearItems();
                              }

                              return super.onSessionException(e, retryCount);
                           }
                        }).open();
                     }

                     // A failed or cancelled essentials load is passed to every full-load callback
                     // waiting on mBooksLoadCallback.
                     public void onFailed(int code, String message) {
                        DkUserPurchasedBooksManager.this.mBooksLoadCallback.onFailed(code, message);
                        DkUserPurchasedBooksManager.this.mBooksLoadCallback.clear();
                     }

                     public void onCanceled() {
                        DkUserPurchasedBooksManager.this.mBooksLoadCallback.onCanceled();
                        DkUserPurchasedBooksManager.this.mBooksLoadCallback.clear();
                     }
                  });
               }
            }
         }
      });
   }

   /**
    * Picks the load tier. essentialsOnly true loads only core properties, and false loads full
    * items, with the essentials first.
    */
   public void loadFromCache(boolean essentialsOnly, AsyncOperationCallback<Void> callback) {
      if (essentialsOnly) {
         this.loadBookEssentialsFromCache(callback);
      } else {
         this.loadBooksFromCache(callback);
      }

   }

   /**
    * Inserts a local placeholder record for a book the user just acquired, if the cache does not
    * hold it yet. An existing record is left as it is but still put into memory, and listeners are
    * notified.
    */
   public void addPurchasedInfo(final String bookUuid, final AsyncOperationCallback<Void> callback) {
      // With no PersonalAccount, the callback fails synchronously, before any query.
      if (!this.mAccountManager.hasAccount(PersonalAccount.class)) {
         callback.onFailed(-1, "");
         return;
      }

      this.mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
         public void onQueryAccountOk(Account account) {
            DkUserPurchasedBooksManager.this.loadBookEssentialsFromCache(new AsyncOperationCallback<Void>() {
               public void onSucceeded(Void result) {
                  final LoginAccountInfo ai = DkUserPurchasedBooksManager.loginAccountInfo();
                  (new WebSession(DkUserPurchasedBooksManager.PrivateSessionConfig.VALUE) {
                     private DkCloudPurchasedBook mUpdatedBook = null;

                     protected void onSessionTry() throws Exception {
                        DkUserPurchasedBooksManager.UserPurchasedBooksCache cache = new DkUserPurchasedBooksManager.UserPurchasedBooksCache(ai);
                        cache.upgradeVersion();
                        this.mUpdatedBook = cache.queryItem(bookUuid);
                        if (this.mUpdatedBook == null) {
                           DkCloudPurchasedBookInfo info = new DkCloudPurchasedBookInfo();
                           info.mBookUuid = bookUuid;
                           // The order uuid is set to the book uuid, because no real order record
                           // exists for this placeholder.
                           info.mOrderUuid = bookUuid;
                           // Converts milliseconds to whole seconds; for example 123_456 ms
                           // becomes 123 s. The update time uses the same value.
                           info.setPurchaseTimeInSeconds(System.currentTimeMillis() / 1000L);
                           info.mUpdateTime = info.getPurchaseTimeInSeconds();
                           info.mAd = false;
                           info.mType = DkStoreBookSourceType.NORMAL;

                           WebQueryResult<DkStoreBookDetailInfo> bookDetail;
                           // getBookDetail's status is not checked. Any throw, including the one
                           // raised when mValue is null, leaves blank title, cover and empty
                           // author and editor arrays.
                           try {
                              DkStoreBookService bookService = new DkStoreBookService(this, null);
                              bookDetail = bookService.getBookDetail(bookUuid, false);
                              info.mTitle = ((DkStoreBookDetailInfo)bookDetail.mValue).mBookInfo.mTitle;
                              info.mCoverUri = ((DkStoreBookDetailInfo)bookDetail.mValue).mBookInfo.mCoverUri;
                              info.mAuthors = ((DkStoreBookDetailInfo)bookDetail.mValue).mBookInfo.mAuthors;
                              info.mEditors = ((DkStoreBookDetailInfo)bookDetail.mValue).mBookInfo.mEditors;
                           } catch (Throwable e) {
                              info.mTitle = "";
                              info.mCoverUri = "";
                              info.mAuthors = new String[0];
                              info.mEditors = new String[0];
                           }

                           this.mUpdatedBook = new DkCloudPurchasedBook(info);
                           cache.insertItem(this.mUpdatedBook);
                        }

                     }

                     // Fails with -1 if another account signed in meanwhile. Otherwise it succeeds
                     // even when nothing was inserted.
                     protected void onSessionSucceeded() {
                        LoginAccountInfo current = DkUserPurchasedBooksManager.loginAccountInfo();
                        if (!ai.isSameAccount(current)) {
                           callback.onFailed(-1, "");
                        } else {
                           if (this.mUpdatedBook != null) {
                              DkUserPurchasedBooksManager.this.mPurchasedBooks.putBook(this.mUpdatedBook);
                              DkUserPurchasedBooksManager.this.notifyBooksChanged();
                           }

                           callback.onSucceeded(null);
                        }
                     }

                     protected void onSessionFailed() {
                        callback.onFailed(-1, "");
                     }

                     protected boolean onSessionException(Exception e, int retryCount) {
                        Debugger.get().printThrowable(LogLevel.ERROR, "pm", String.format("unexpected error while marking a book purchased(bookUuid: %s).", bookUuid), e);
                        return super.onSessionException(e, retryCount);
                     }
                  }).open();
               }

               public void onFailed(int code, String message) {
                  callback.onFailed(code, message);
               }

               public void onCanceled() {
                  callback.onCanceled();
               }
            });
         }

         public void onQueryAccountError(Account account, String message) {
            callback.onFailed(-1, "");
         }
      });
   }

   /**
    * Loads full items from the cache, then refreshes from the cloud. forceQuery true skips the
    * early hasAccount check and goes straight to queryAccount.
    */
   public void queryBooks(final boolean forceQuery, final boolean incremental, final AsyncOperationCallback<Void> callback) {
      if (!forceQuery && !this.mAccountManager.hasAccount(PersonalAccount.class)) {
         callback.onFailed(-1, "");
      } else {
         this.mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            public void onQueryAccountOk(Account account) {
               DkUserPurchasedBooksManager.this.loadBooksFromCache(new AsyncOperationCallback<Void>() {
                  public void onSucceeded(Void result) {
                     DkUserPurchasedBooksManager.this.refreshBooksFromCloud(forceQuery, incremental, callback);
                  }

                  public void onFailed(int code, String message) {
                     callback.onFailed(code, message);
                  }

                  public void onCanceled() {
                     callback.onCanceled();
                  }
               });
            }

            public void onQueryAccountError(Account account, String message) {
               callback.onFailed(-1, "");
            }
         });
      }
   }

   /**
    * Incremental by default, with no caller callback.
    */
   public void refreshBooksFromCloud(boolean forceQuery) {
      this.refreshBooksFromCloud(forceQuery, true);
   }

   /**
    * Uses the shared empty callback, so outcomes, including the early failure when there is no
    * account, go nowhere.
    */
   public void refreshBooksFromCloud(boolean forceQuery, boolean incremental) {
      this.refreshBooksFromCloud(forceQuery, incremental, AsyncOperationEmptyCallback.instance);
   }

   /**
    * Downloads orders since a cut-off, pages until the server reports no more, and merges or
    * replaces the snapshot and the cache. It also updates the stored refresh marks. The session
    * outcome is reported through callback.
    */
   public void refreshBooksFromCloud(final boolean forceQuery, final boolean incremental, final AsyncOperationCallback callback) {
      if (!forceQuery && !this.mAccountManager.hasAccount(PersonalAccount.class)) {
         callback.onFailed(-1, "");
      } else {
         this.mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
            public void onQueryAccountOk(Account account) {
               DkUserPurchasedBooksManager.this.loadBookEssentialsFromCache(new AsyncOperationCallback<Void>() {
                  public void onSucceeded(Void result) {
                     final LoginAccountInfo ai = DkUserPurchasedBooksManager.loginAccountInfo();
                     (new ReloginSession(ai.mAccountUuid, DkUserPurchasedBooksManager.PrivateSessionConfig.VALUE) {
                        private DkUserPurchasedBooksManager.PurchasedBooks mOldPurchasedBooks = null;
                        private WebQueryResult<DkCloudPurchasedBookInfo[]> mServerResult = null;
                        private DkUserPurchasedBooksManager.PurchasedBooks mUpdatedBooks = null;
                        private List<DkCloudStoreBook> newBooks = new ArrayList<>();

                        public void onTry() throws Exception {
                           // mOldPurchasedBooks stays null when onSessionOpen found another
                           // account current. Throwing WebSessionFailException then ends the
                           // session as a failure.
                           if (this.mOldPurchasedBooks == null) {
                              throw new WebSessionFailException();
                           } else {
                              DkUserPurchasedBooksManager.UserPurchasedBooksCache cache = new DkUserPurchasedBooksManager.UserPurchasedBooksCache(ai);
                              cache.upgradeVersion();
                              DkUserPurchasedBooksManager.DkUserPurchasedBooksInfo info = cache.queryInfo();
                              DkStoreOrderService service = new DkStoreOrderService(this, ai);
                              long currentTime = System.currentTimeMillis();
                              long since;
                              if (incremental) {
                                 // mLatestFullRefreshTime is stored in milliseconds and
                                 // mLatestPurchaseTime in seconds, so the first is divided by
                                 // 1000. For example, 9_000_000 ms and 9_500 s give since =
                                 // max(9_000, 9_500) = 9_500.
                                 since = Math.max(info.mLatestFullRefreshTime / 1000L, info.mLatestPurchaseTime);
                              } else {
                                 since = 0L;
                              }

                              LinkedList<DkCloudPurchasedBook> books = new LinkedList<>();
                              long queryTime = since;

                              while(true) {
                                 this.mServerResult = service.listOrders(queryTime);
                                 if (this.mServerResult.mStatusCode != 0) {
                                    // A non-zero status leaves onTry without touching the cache or
                                    // snapshot. onSucceed then reports that status, and
                                    // retryOnCondition may ask for another try.
                                    return;
                                 }

                                 // Walking the page backwards with addFirst keeps the page's own
                                 // order and puts it ahead of earlier pages. For example, page [a,
                                 // b, c] yields c, then b, then a at the front, giving [a, b, c,
                                 // ...older pages].
                                 for(int i = this.mServerResult.mValue.length - 1; i >= 0; --i) {
                                    books.addFirst(new DkCloudPurchasedBook(this.mServerResult.mValue[i]));
                                 }

                                 // the status message tells whether more orders remain to be fetched
                                 boolean hasMore = Boolean.valueOf(this.mServerResult.mStatusMessage);
                                 // A page that returned nothing ends the loop. A status message
                                 // other than "true" (ignoring case), null included, also ends it.
                                 if (this.mServerResult.mValue.length == 0 || !hasMore) {
                                    break;
                                 }

                                 // The next page starts one second after the update time of the
                                 // first item of the newest page. For example, 1_200 leads to
                                 // 1_201.
                                 queryTime = books.get(0).getUpdateTimeInSeconds() + 1L;
                              }

                              // An incremental refresh over a non-empty snapshot starts from a
                              // copy and overlays the fetched books. Otherwise a fresh, fully
                              // flagged snapshot is built, so books the server no longer returns
                              // are dropped.
                              if (!this.mOldPurchasedBooks.isEmpty() && since > 0L) {
                                 this.mUpdatedBooks = new DkUserPurchasedBooksManager.PurchasedBooks(this.mOldPurchasedBooks);
                              } else {
                                 this.mUpdatedBooks = new DkUserPurchasedBooksManager.PurchasedBooks();
                                 this.mUpdatedBooks.mLoadedFromCache = true;
                                 this.mUpdatedBooks.mEssentialLoadedFromCache = true;
                              }

                              if (!books.isEmpty()) {
                                 // When nothing was known before, every fetched book counts as
                                 // new, hidden ones included. Otherwise only visible books absent
                                 // from the old snapshot count.
                                 if (this.mOldPurchasedBooks.isEmpty()) {
                                    this.newBooks.addAll(books);
                                 } else {
                                    for (DkCloudPurchasedBook book : books) {
                                       if (!book.isHidden() && this.mOldPurchasedBooks.queryBookEssential(book.getBookUuid()) == null) {
                                          this.newBooks.add(book);
                                       }
                                    }
                                 }
                              }

                              this.mUpdatedBooks.putBooks(books);
                              // An incremental refresh updates just the fetched rows, and a full
                              // one replaces all rows. This keeps the cache consistent with the
                              // snapshot chosen above.
                              if (since > 0L) {
                                 cache.updateItems(books);
                              } else {
                                 cache.replaceWithItems(books);
                              }

                              // The full-refresh mark is stored in milliseconds, and only after a
                              // refresh that started from 0.
                              if (since <= 0L) {
                                 info.mLatestFullRefreshTime = currentTime;
                              }

                              if (!this.mUpdatedBooks.isEmpty()) {
                                 // Stores the newest update time in the snapshot plus one second.
                                 // For example, a newest update of 5_000 stores 5_001, which the
                                 // next incremental refresh uses as a lower bound for since.
                                 info.mLatestPurchaseTime = this.mUpdatedBooks.listOrderedBookEssentials().get(0).getUpdateTimeInSeconds() + 1L;
                              }

                              cache.updateInfo(info);
                           }
                        }

                        // Fails with -1 on an account change, or with the server's status and
                        // message on a non-zero status. Otherwise it swaps in the new snapshot,
                        // notifies changed and then added (only if any new books exist), and
                        // succeeds.
                        public void onSucceed() {
                           LoginAccountInfo current = DkUserPurchasedBooksManager.loginAccountInfo();
                           if (!ai.isSameAccount(current)) {
                              callback.onFailed(-1, "");
                           } else if (this.mServerResult.mStatusCode != 0) {
                              callback.onFailed(this.mServerResult.mStatusCode, this.mServerResult.mStatusMessage);
                           } else {
                              DkUserPurchasedBooksManager.this.mPurchasedBooks = this.mUpdatedBooks;
                              DkUserPurchasedBooksManager.this.notifyBooksChanged();
                              if (!this.newBooks.isEmpty()) {
                                 DkUserPurchasedBooksManager.this.notifyBookAdded(this.newBooks);
                              }

                              callback.onSucceeded(null);
                           }
                        }

                        public void onFail(String message) {
                           callback.onFailed(-1, message);
                        }

                        // Asks for a retry only when forceQuery is set and the status is 1001,
                        // 1002 or 1003.
                        public boolean retryOnCondition() {
                           boolean retry;
                           if (this.mServerResult.mStatusCode != 1001 && this.mServerResult.mStatusCode != 1002 && this.mServerResult.mStatusCode != 1003 || !forceQuery) {
                              retry = false;
                           } else {
                              retry = true;
                           }

                           return retry;
                        }

                        public void onException(Exception e) {
                           Debugger.get().printThrowable(LogLevel.ERROR, "pm", "unexpected error while updating purchased books.", e);
                        }

                        // Captures the live snapshot as the merge base and the reference for
                        // spotting new books. This happens only if the captured login is still
                        // current.
                        protected void onSessionOpen() {
                           super.onSessionOpen();
                           LoginAccountInfo current = DkUserPurchasedBooksManager.loginAccountInfo();
                           if (ai.isSameAccount(current)) {
                              this.mOldPurchasedBooks = DkUserPurchasedBooksManager.this.mPurchasedBooks;
                           }
                        }
                     }).open();
                  }

                  public void onFailed(int code, String message) {
                     callback.onFailed(code, message);
                  }

                  public void onCanceled() {
                     callback.onCanceled();
                  }
               });
            }

            public void onQueryAccountError(Account account, String message) {
               callback.onFailed(-1, message);
            }
         });
      }
   }

   /**
    * Asks the server to hide the given books. On success it marks each cached record hidden,
    * silently skipping uuids with no cached record. Listeners are told only if at least one record
    * changed, and onCloudBooksHided then receives every requested uuid, not just the ones updated.
    */
   public void hideBook(final AsyncOperationCallback<Void> callback, final String... bookUuids) {
      this.mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
         public void onQueryAccountOk(Account account) {
            DkUserPurchasedBooksManager.this.loadBookEssentialsFromCache(new AsyncOperationCallback<Void>() {
               public void onSucceeded(Void result) {
                  final LoginAccountInfo ai = DkUserPurchasedBooksManager.loginAccountInfo();
                  (new ReloginSession(ai.mAccountUuid, DkUserPurchasedBooksManager.PrivateSessionConfig.VALUE) {
                     private WebQueryResult<Void> mResult = null;
                     private LinkedList<DkCloudPurchasedBook> mUpdatedBookList = new LinkedList<>();

                     public void onTry() throws Exception {
                        DkStoreOrderService service = new DkStoreOrderService(this, ai);
                        // The cache is touched only after the server accepts the request, so a
                        // failed call leaves local state as it was.
                        this.mResult = service.hidePurchasedOrders(true, bookUuids);
                        if (this.mResult.mStatusCode == 0) {
                           DkUserPurchasedBooksManager.UserPurchasedBooksCache cache = new DkUserPurchasedBooksManager.UserPurchasedBooksCache(ai);
                           cache.upgradeVersion();
                           String[] uuids = bookUuids;
                           int count = uuids.length;

                           for(int i = 0; i < count; ++i) {
                              String uuid = uuids[i];
                              DkCloudPurchasedBook book = cache.queryItem(uuid);
                              if (book != null) {
                                 book.setHidden(true);
                                 cache.updateItem(book);
                                 this.mUpdatedBookList.add(book);
                              }
                           }

                        }
                     }

                     public void onSucceed() {
                        LoginAccountInfo current = DkUserPurchasedBooksManager.loginAccountInfo();
                        if (!ai.isSameAccount(current)) {
                           callback.onFailed(-1, "");
                        } else if (this.mResult.mStatusCode != 0) {
                           callback.onFailed(this.mResult.mStatusCode, this.mResult.mStatusMessage);
                        } else {
                           if (!this.mUpdatedBookList.isEmpty()) {
                              DkUserPurchasedBooksManager.this.mPurchasedBooks.putBooks(this.mUpdatedBookList);
                              DkUserPurchasedBooksManager.this.notifyBooksChanged();
                              DkUserPurchasedBooksManager.this.notifyBooksHidden(bookUuids);
                           }

                           callback.onSucceeded(null);
                        }
                     }

                     // Reports -1 on an account change, otherwise the session's failure message.
                     public void onFail(String message) {
                        LoginAccountInfo current = DkUserPurchasedBooksManager.loginAccountInfo();
                        if (!ai.isSameAccount(current)) {
                           callback.onFailed(-1, "");
                        } else {
                           callback.onFailed(-1, message);
                        }
                     }

                     // Unlike the cloud refresh, this retries on 1001, 1002 or 1003 without
                     // needing forceQuery.
                     public boolean retryOnCondition() {
                        return this.mResult.mStatusCode == 1001 || this.mResult.mStatusCode == 1002 || this.mResult.mStatusCode == 1003;
                     }
                  }).open();
               }

               public void onFailed(int code, String message) {
                  callback.onFailed(code, message);
               }

               public void onCanceled() {
                  callback.onCanceled();
               }
            });
         }

         public void onQueryAccountError(Account account, String message) {
            callback.onFailed(-1, message);
         }
      });
   }

   /**
    * Acts only when an account exists and the in-memory entry is hidden. An unknown uuid does
    * nothing, and the outcome is discarded.
    */
   public void tryRevealBook(String bookUuid) {
      if (this.mAccountManager.hasAccount(PersonalAccount.class)) {
         if (this.mPurchasedBooks.isHiddenBook(bookUuid)) {
            this.doRevealBook(bookUuid, AsyncOperationEmptyCallback.instance);
         }

      }
   }

   /**
    * The single-book reverse of hideBook: it sends false to hidePurchasedOrders and clears the
    * hidden flag in the cache and memory. Only the changed notification fires.
    */
   private void doRevealBook(final String bookUuid, final AsyncOperationCallback<Void> callback) {
      this.mAccountManager.queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {
         public void onQueryAccountOk(Account account) {
            DkUserPurchasedBooksManager.this.loadBookEssentialsFromCache(new AsyncOperationCallback<Void>() {
               public void onSucceeded(Void result) {
                  final LoginAccountInfo ai = DkUserPurchasedBooksManager.loginAccountInfo();
                  (new ReloginSession(ai.mAccountUuid, DkUserPurchasedBooksManager.PrivateSessionConfig.VALUE) {
                     private WebQueryResult<Void> mResult = null;
                     private DkCloudPurchasedBook mUpdatedBook = null;

                     public void onTry() throws Exception {
                        DkStoreOrderService service = new DkStoreOrderService(this, ai);
                        this.mResult = service.hidePurchasedOrders(false, bookUuid);
                        if (this.mResult.mStatusCode == 0) {
                           DkUserPurchasedBooksManager.UserPurchasedBooksCache cache = new DkUserPurchasedBooksManager.UserPurchasedBooksCache(ai);
                           cache.upgradeVersion();
                           DkCloudPurchasedBook book = cache.queryItem(bookUuid);
                           if (book != null) {
                              book.setHidden(false);
                              cache.updateItem(book);
                              this.mUpdatedBook = book;
                           }
                        }

                     }

                     public void onSucceed() {
                        LoginAccountInfo current = DkUserPurchasedBooksManager.loginAccountInfo();
                        if (!ai.isSameAccount(current)) {
                           callback.onFailed(-1, "");
                        } else if (this.mResult.mStatusCode != 0) {
                           callback.onFailed(this.mResult.mStatusCode, this.mResult.mStatusMessage);
                        } else {
                           if (this.mUpdatedBook != null) {
                              DkUserPurchasedBooksManager.this.mPurchasedBooks.putBook(this.mUpdatedBook);
                              DkUserPurchasedBooksManager.this.notifyBooksChanged();
                           }

                           callback.onSucceeded(null);
                        }
                     }

                     public void onFail(String message) {
                        LoginAccountInfo current = DkUserPurchasedBooksManager.loginAccountInfo();
                        if (!ai.isSameAccount(current)) {
                           callback.onFailed(-1, "");
                        } else {
                           callback.onFailed(-1, message);
                        }
                     }

                     public boolean retryOnCondition() {
                        return this.mResult.mStatusCode == 1001 || this.mResult.mStatusCode == 1002 || this.mResult.mStatusCode == 1003;
                     }
                  }).open();
               }

               public void onFailed(int code, String message) {
                  callback.onFailed(code, message);
               }

               public void onCanceled() {
                  callback.onCanceled();
               }
            });
         }

         public void onQueryAccountError(Account account, String message) {
            callback.onFailed(-1, message);
         }
      });
   }

    /**
     * Reads every item in full and sorts them newest purchase first.
     */
    private List<DkCloudPurchasedBook> queryBooksFromCacheSoSlowly(UserPurchasedBooksCache cache) {
      ArrayList<DkCloudPurchasedBook> list = new ArrayList(cache.queryItems());
      Collections.sort(list, new DkUserPurchasedBookComparator());
      return list;
   }

   /**
    * Reads only the core properties, which deserializeCorePropertiesFromJson rebuilds into partial
    * books, sorted newest purchase first.
    */
   private List<DkCloudPurchasedBook> queryBookEssentialsFromCache(UserPurchasedBooksCache cache) {
      ArrayList list = new ArrayList(cache.queryCorePropertiesOfItems());
      Collections.sort(list, new DkUserPurchasedBookComparator());
      return list;
   }

   /**
    * Runs on whatever thread calls it, which is the thread delivering the session or account
    * callback.
    */
   private void notifyBooksChanged() {
      Iterator<DkUserPurchasedBooksManager.DkUserPurchasedBooksListener> iterator = this.mListeners.iterator();

      while(iterator.hasNext()) {
         DkUserPurchasedBooksManager.DkUserPurchasedBooksListener listener = iterator.next();
         listener.onCloudBooksChanged();
      }

   }

   /**
    * Passes the same list to each listener, so a listener that changes it affects the listeners
    * after it.
    */
   private void notifyBookAdded(List<DkCloudStoreBook> books) {
      Iterator<DkUserPurchasedBooksManager.DkUserPurchasedBooksListener> iterator = this.mListeners.iterator();

      while(iterator.hasNext()) {
         DkUserPurchasedBooksManager.DkUserPurchasedBooksListener listener = iterator.next();
         listener.onCloudBooksAdded(books);
      }

   }

   private void notifyGiftBooksPulled() {
      Iterator<DkUserPurchasedBooksManager.DkUserPurchasedBooksListener> iterator = this.mListeners.iterator();

      while(iterator.hasNext()) {
         DkUserPurchasedBooksManager.DkUserPurchasedBooksListener listener = iterator.next();
         listener.onGiftBooksPulled();
      }

   }

   /**
    * Passes the caller's array as it is, so the uuids may include ones that had no cached record.
    */
   private void notifyBooksHidden(String[] bookUuids) {
      Iterator<DkUserPurchasedBooksManager.DkUserPurchasedBooksListener> iterator = this.mListeners.iterator();

      while(iterator.hasNext()) {
         DkUserPurchasedBooksManager.DkUserPurchasedBooksListener listener = iterator.next();
         listener.onCloudBooksHided(bookUuids);
      }

   }

   /**
    * Builds a fresh value from AccountManager.get() on each call, not from mAccountManager. The
    * sessions compare these values with isSameAccount to detect an account switch.
    */
   private static LoginAccountInfo loginAccountInfo() {
      return new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
   }

   /**
    * Negates the book's purchase-time comparison to get descending order. For example, purchase
    * times 10 and 20 sort as 20, then 10.
    */
   private static class DkUserPurchasedBookComparator implements Comparator<DkCloudPurchasedBook> {
      private DkUserPurchasedBookComparator() {
      }

      public int compare(DkCloudPurchasedBook first, DkCloudPurchasedBook second) {
         return -first.comparePurchaseTimeTo(second);
      }
   }

   /**
    * Per-account cache metadata. mLatestFullRefreshTime is in milliseconds and mLatestPurchaseTime
    * is in seconds; both start at 0, which makes the first incremental refresh a full one.
    */
   private static class DkUserPurchasedBooksInfo implements Serializable {
      public String mAccountUuid = null;
      public String mAccountName = null;
      public long mLatestFullRefreshTime = 0L;
      public long mLatestPurchaseTime = 0L;
   }

   /**
    * Serializes the metadata and items for the list cache. Items are keyed by book uuid and stored
    * as full JSON text plus a separate core-properties JSON.
    */
   private static class DkUserPurchasedBooksCacheHelper extends ListCache.ListCacheHelperBase<DkUserPurchasedBooksInfo, DkCloudPurchasedBook, String> {
      private DkUserPurchasedBooksCacheHelper() {
      }

      public JSONObject serializeInfoToJson(DkUserPurchasedBooksInfo info) {
         return DkPublic.serializeToJson(info);
      }

      public DkUserPurchasedBooksInfo deserializeInfoFromJson(JSONObject json) {
         return DkPublic.<DkUserPurchasedBooksInfo>deserializeFromJson(json, new DkUserPurchasedBooksInfo(), DkUserPurchasedBooksInfo.class);
      }

      public String getUniqueId(DkCloudPurchasedBook book) {
         return book.getBookUuid();
      }

      /**
       * oldJson is ignored, so each write replaces the stored text entirely.
       */
      public String serializeItemToJson(DkCloudPurchasedBook book, String oldJson) {
         return DkPublic.<DkCloudPurchasedBook>serializeToJsonText(book);
      }

      public DkCloudPurchasedBook deserializeItemFromJson(String uniqueId, String jsonText) {
         return DkPublic.<DkCloudPurchasedBook>deserializeFromJsonText(jsonText, DkCloudPurchasedBook.class);
      }

      /**
       * Returns null for empty text or text that is not valid JSON. Otherwise it wraps the parsed
       * essential in a partial book.
       */
      @Override
      public DkCloudPurchasedBook deserializeCorePropertiesFromJson(String uniqueId, String jsonText) {
         try {
            DkCloudPurchasedBook.PurchasedBookEssential essential;
            if (!TextUtils.isEmpty(jsonText)) {
               essential = new DkCloudPurchasedBook.PurchasedBookEssential(new JSONObject(jsonText));
               return new DkCloudPurchasedBook(essential);
            }
         } catch (JSONException e) {
         }
         return null;
      }

      /**
       * Writes the subset that deserializeCorePropertiesFromJson reads back, through the same
       * PurchasedBookEssential type.
       */
      @Override
      public String serializeItemCorePropertiesToJson(DkCloudPurchasedBook item) {
         return new DkCloudPurchasedBook.PurchasedBookEssential(item).convertToJson().toString();
      }

   }

   /**
    * Combines the prefix with the account uuid, so each account's books live under their own cache
    * name.
    */
   private static class UserPurchasedBooksCache extends DkUserPurchasedBooksManager.UserPurchasedBooksCacheBase {
      private static final String CACHE_KEY_PREFIX = "UserPurchasedBooksCache";
      private static final int CURRENT_VERSION = 12;

      public UserPurchasedBooksCache(LoginAccountInfo info) {
         super(info, "UserPurchasedBooksCache");
      }

      public void upgradeVersion() {
         // Passes version 12, the same value as CURRENT_VERSION.
         this.upgradeVersion(12);
      }
   }

   /**
    * Every session in this class is built with this config, so all of them share one queue name,
    * the class name.
    */
   private static class PrivateSessionConfig {
      private static final WebSessionConfig VALUE = (new WebSessionConfig.Builder()).queueName(DkUserPurchasedBooksManager.PrivateSessionConfig.class.getName()).build();

      private PrivateSessionConfig() {
      }
   }

   /**
    * One immutable-by-convention view of the user's books. It pairs a uuid-keyed concurrent map
    * with flags recording which cache tier has been loaded into it. Putting a book with a uuid
    * already present replaces the old entry.
    */
   private static class PurchasedBooks {
      private boolean mEssentialLoadedFromCache = false;
      private boolean mLoadedFromCache = false;
      private final ConcurrentHashMap<String, DkCloudPurchasedBook> mBookMap = new ConcurrentHashMap();

      public PurchasedBooks() {
      }

      /**
       * Copies map entries and flags. The book objects themselves are shared with the source
       * snapshot.
       */
      public PurchasedBooks(DkUserPurchasedBooksManager.PurchasedBooks books) {
         this.mBookMap.putAll(books.mBookMap);
         this.mEssentialLoadedFromCache = books.mEssentialLoadedFromCache;
         this.mLoadedFromCache = books.mLoadedFromCache;
      }

      public DkCloudPurchasedBook queryBookEssential(String bookUuid) {
         return this.mBookMap.get(bookUuid);
      }

      /**
       * Returns the in-memory book if it has full data. Otherwise it reads the current account's
       * cache synchronously and returns that result, which may be null. Any throw during the read
       * yields null.
       */
      public DkCloudPurchasedBook queryBook(String bookUuid) {
         DkCloudPurchasedBook book = this.mBookMap.get(bookUuid);
         if (book != null && book.hasFullData()) {
            return book;
         } else {
            try {
               DkUserPurchasedBooksManager.UserPurchasedBooksCache cache = new DkUserPurchasedBooksManager.UserPurchasedBooksCache(DkUserPurchasedBooksManager.loginAccountInfo());
               cache.upgradeVersion();
               book = cache.queryItem(bookUuid);
               return book;
            } catch (Throwable e) {
               return null;
            }
         }
      }

      public List<DkCloudPurchasedBook> listVisibleBookEssentials() {
         ArrayList<DkCloudPurchasedBook> list = new ArrayList<>(this.mBookMap.size());
         Iterator<DkCloudPurchasedBook> iterator = this.mBookMap.values().iterator();

         while(iterator.hasNext()) {
            DkCloudPurchasedBook book = iterator.next();
            if (!book.isHidden()) {
               list.add(book);
            }
         }

         return list;
      }

      public List<DkCloudPurchasedBook> listVisibleBooks() {
         // Empty until full items are loaded, so callers never get a partial list labelled as
         // complete.
         return !this.mLoadedFromCache ? Collections.<DkCloudPurchasedBook>emptyList() : this.listVisibleBookEssentials();
      }

      public List<DkCloudPurchasedBook> listHiddenBookEssentials() {
         ArrayList<DkCloudPurchasedBook> list = new ArrayList<>(this.mBookMap.size());
         Iterator<DkCloudPurchasedBook> iterator = this.mBookMap.values().iterator();

         while(iterator.hasNext()) {
            DkCloudPurchasedBook book = iterator.next();
            if (book.isHidden()) {
               list.add(book);
            }
         }

         return list;
      }

      /**
       * Same gating as listVisibleBooks, for hidden entries.
       */
      public List<DkCloudPurchasedBook> listHiddenBooks() {
         return !this.mLoadedFromCache ? Collections.<DkCloudPurchasedBook>emptyList() : this.listHiddenBookEssentials();
      }

      /**
       * Sorted newest update time first. The refresh reads element 0 as the newest update to set
       * mLatestPurchaseTime.
       */
      public List<DkCloudPurchasedBook> listOrderedBookEssentials() {
         ArrayList list = new ArrayList(this.mBookMap.values());
         Collections.sort(list, new Comparator<DkCloudPurchasedBook>() {
            public int compare(DkCloudPurchasedBook first, DkCloudPurchasedBook second) {
               return -first.compareUpdateTimeTo(second);
            }
         });
         return list;
      }

      public boolean isHiddenBook(String bookUuid) {
         DkCloudPurchasedBook book = this.mBookMap.get(bookUuid);
         // Unknown uuids count as not hidden.
         return book == null ? false : book.isHidden();
      }

      public boolean isEmpty() {
         return this.mBookMap.isEmpty();
      }

      /**
       * The key comes from the book itself, so a book with a null uuid would be rejected by the
       * concurrent map.
       */
      public void putBook(DkCloudPurchasedBook book) {
         this.mBookMap.put(book.getBookUuid(), book);
      }

      public void putBooks(List<DkCloudPurchasedBook> books) {
         Iterator<DkCloudPurchasedBook> iterator = books.iterator();

         while(iterator.hasNext()) {
            DkCloudPurchasedBook book = iterator.next();
            this.mBookMap.put(book.getBookUuid(), book);
         }

      }
   }

   /**
    * Binds a backed-up database list cache to one login. The cache name, for example
    * "UserPurchasedBooksCache_" plus the account uuid, keeps accounts apart.
    */
   private abstract static class UserPurchasedBooksCacheBase extends BackupedDatabaseListCache<DkUserPurchasedBooksManager.DkUserPurchasedBooksInfo, DkCloudPurchasedBook, String> {
      private final LoginAccountInfo mLoginAccountInfo;

      protected UserPurchasedBooksCacheBase(LoginAccountInfo loginAccountInfo, String prefix) {
         super(prefix + "_" + loginAccountInfo.mAccountUuid, DataItemGsonHelper.Default, new DkUserPurchasedBooksCacheHelper(), 0);
         this.mLoginAccountInfo = loginAccountInfo;
      }

      /**
       * On the first read, fills in the account uuid and login name and writes them back, so later
       * reads find them set.
       */
      public DkUserPurchasedBooksManager.DkUserPurchasedBooksInfo queryInfo() {
         DkUserPurchasedBooksManager.DkUserPurchasedBooksInfo info = super.queryInfo();
         if (TextUtils.isEmpty(info.mAccountUuid)) {
            info.mAccountUuid = this.mLoginAccountInfo.mAccountUuid;
            info.mAccountName = this.mLoginAccountInfo.mAccountLoginName;
            this.updateInfo(info);
         }

         return info;
      }
   }

   /**
    * Callbacks are fired by the notify methods on the thread that finished the triggering
    * operation. onCloudBooksChanged comes before onCloudBooksAdded or onCloudBooksHided for the
    * same update.
    */
   public interface DkUserPurchasedBooksListener {
      void onCloudBooksAdded(List<DkCloudStoreBook> books);

      void onCloudBooksChanged();

      void onCloudBooksHided(String[] bookUuids);

      void onGiftBooksPulled();
   }
}
