/*
 * Tracks whether the signed-in user has new store coupons and tells registered listeners when that
 * flag changes. Once the app is ready, the manager subscribes to account logoff, coupon push
 * wakeups, two shared-storage keys and privacy agreement. Push wakeups, writes to the dot key and
 * privacy agreement all call requestServiceInfo, which fetches the latest coupon and the claim
 * list. If either returned timestamp is newer than the one saved in PersonalPrefs, the newer value
 * is saved, the stored new-coupon flag is set and listeners are notified. Writing or removing the
 * coupon cache key clears the flag again, and logoff clears both keys.
 */
package com.evlerio.reader.domain.cloud;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.cloud.push.DkPushManager;
import com.evlerio.reader.domain.cloud.push.MessageWakeupListener;
import com.evlerio.reader.domain.store.DefaultSessionConfig;
import com.evlerio.reader.domain.store.DkStoreCouponClaimInfo;
import com.evlerio.reader.domain.store.DkStoreCouponInfo;
import com.evlerio.reader.domain.store.DkStoreOrderService;

import java.io.Serializable;
import java.util.LinkedList;

public class DkUserCouponsManager implements Singleton, DkSharedStorageManager.SharedStorageChangedListener, MessageWakeupListener, PrivacyManager.PrivacyAgreedListener {

    private static final SingletonWrapper<DkUserCouponsManager> sWrapper = new SingletonWrapper<>();

    /**
     * Creates the single instance that get() hands out, so get() is only meaningful after startUp
     * has run.
     */
    public static void startUp(AccountManager accountManager) {
        sWrapper.set(new DkUserCouponsManager(accountManager));
    }

    public static DkUserCouponsManager get() {
        return sWrapper.get();
    }

    //================================================================
    //  Fields
    //================================================================
    private final AccountManager mAccountManager;
    private final AccountListener mAccountListener;
    private final LinkedList<OnCouponsCountChangedListener> mListeners = new LinkedList<OnCouponsCountChangedListener>();

    /**
     * In-memory copy of the flag, set only through notifyCouponsStatus; hasNewCoupons ORs it with
     * the flag stored in PersonalPrefs.
     */
    private boolean mHasNewCoupons = false;

    //保存上一次对创建优惠券与领取优惠券的startTime
    private long mLastCouponCreateTime = 0;
    /**
     * Both are reloaded from PersonalPrefs at the start of every query, so results are always
     * compared with the last saved values rather than with earlier in-memory ones.
     */
    private long mLastClaimCouponStartTime = 0;

    //================================================================
    //  Init
    //================================================================
    private DkUserCouponsManager(AccountManager accountManager) {
        mAccountManager = accountManager;
        mAccountListener = new AccountListener() {
            @Override
            public void onAccountLoginedTopHalf(BaseAccount account) {
            }

            @Override
            public void onAccountLoginedBottomHalf(BaseAccount account) {
            }

            @Override
            public void onAccountLogoff(BaseAccount account) {
                DkSharedStorageManager.get().clearValue(DkSharedStorageManager.SharedKey.COUPONS_CACHE);
                DkSharedStorageManager.get().clearValue(DkSharedStorageManager.SharedKey.COUPONS_DOT_SHOW);
            }

            @Override
            public void onAccountDetailChanged(BaseAccount account) {
            }
        };

        // The first query is sent here only when both privacy agreement and web-access
        // confirmation hold; otherwise it waits for onPrivacyAgreed or another trigger.
        DkApp.get().runWhenAppReady(new Runnable() {
            public void run() {
                mAccountManager.addAccountListener(mAccountListener);

                DkPushManager.get().addWakeupListener(MessageSubType.COUPONS_UPDATE, DkUserCouponsManager.this);
                DkSharedStorageManager.get().addListener(
                        DkUserCouponsManager.this, DkSharedStorageManager.SharedKey.COUPONS_CACHE);
                DkSharedStorageManager.get().addListener(
                        DkUserCouponsManager.this, DkSharedStorageManager.SharedKey.COUPONS_DOT_SHOW);

                PrivacyManager.get().addOnPrivacyAgreedListener(DkUserCouponsManager.this);

                if (PrivacyManager.get().isPrivacyAgreed() && PrivacyManager.get().isWebAccessAgreeConfirmed())
                    requestServiceInfo();
            }
        });
    }

    public void requestServiceInfo() {
        new WebSession(DefaultSessionConfig.VALUE) {
            private WebQueryResult<DkStoreCouponInfo> couponsQueryResult = null;
            private WebQueryResult<DkStoreCouponClaimInfo> claimQueryResult = null;
            private DkStoreCouponInfo couponsResult = null;
            private DkStoreCouponClaimInfo claimInfo = null;
            private long createTime = 0;
            private long startTime = 0;

            @Override
            protected void onSessionTry() throws Exception {
                // The saved timestamps are read inside the session attempt, just before the two
                // service calls.
                DkStoreOrderService orderService = new DkStoreOrderService(
                        this,
                        new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class)));

                mLastCouponCreateTime = PersonalPrefs.get().getCouponsCreateTime();
                mLastClaimCouponStartTime = PersonalPrefs.get().getClaimCouponsStartTime();

                couponsQueryResult = orderService.getLatestCouponInfo();
                claimQueryResult = orderService.getCouponsClaimList();
            }

            @Override
            protected void onSessionSucceeded() {
                // Only a zero status code is used. A null value gives createTime 0, which cannot
                // exceed a saved time of 0 or more. Example: saved 1000 and server 1500 stores
                // 1500; a later reply of 1500 again is not newer.
                if (couponsQueryResult.mStatusCode == 0) {
                    couponsResult = couponsQueryResult.mValue;
                    createTime = couponsResult != null ? couponsResult.getCreateTime() : 0;
                    if (createTime > mLastCouponCreateTime) {
                        PersonalPrefs.get().setCouponsCreateTime(createTime);
                    }
                }

                if (claimQueryResult.mStatusCode == 0) {
                    claimInfo = claimQueryResult.mValue;
                    startTime = claimInfo != null ? claimInfo.getStartTime() : 0;
                    if (startTime > mLastClaimCouponStartTime) {
                        PersonalPrefs.get().setClaimCouponsStartTime(startTime);
                    }
                }

                // The set calls above do not change mLastCouponCreateTime or
                // mLastClaimCouponStartTime, so this still compares against the values read in
                // onSessionTry. A failed status leaves its time at 0. This path only ever reports
                // true and never clears the flag.
                boolean hasNewCoupons = createTime > mLastCouponCreateTime || startTime > mLastClaimCouponStartTime;
                if (hasNewCoupons) {
                    PersonalPrefs.get().setHasNewCoupons(true);
                    notifyCouponsStatus(true);
                }
            }

            @Override
            protected void onSessionFailed() {
            }

            @Override
            protected void onSessionClosed() {
            }
        }.open();
    }

    //================================================================
    //  interface
    //================================================================
    public interface OnCouponsCountChangedListener {
        public void onCouponsCountChanged();
    }

    public boolean hasNewCoupons() {
        // Stays true while either the memory flag or the stored flag is set, so clearing needs
        // resetCouponsState, which resets both.
        return mHasNewCoupons || PersonalPrefs.get().hasNewCoupons();
    }

    private void resetCouponsState() {
        PersonalPrefs.get().setHasNewCoupons(false);
        notifyCouponsStatus(false);
    }

    public void addListener(OnCouponsCountChangedListener couponsListener) {
        mListeners.add(couponsListener);
    }

    public void removeListener(OnCouponsCountChangedListener couponsListener) {
        mListeners.remove(couponsListener);
    }

    /**
     * Listeners receive no value; they are expected to call hasNewCoupons() to read the state,
     * which is why the field is set before the loop.
     */
    public void notifyCouponsStatus(boolean hasNewCoupons) {
        mHasNewCoupons = hasNewCoupons;
        for (OnCouponsCountChangedListener listener : mListeners) {
            listener.onCouponsCountChanged();
        }
    }

    @Override
    public void onWakeup(MessageSubType subType, Object data, boolean isWork) {
        // Only COUPONS_UPDATE is registered in the constructor; the check keeps other subtypes
        // from triggering a query.
        if (subType == MessageSubType.COUPONS_UPDATE) {
            requestServiceInfo();
        }
    }

    @Override
    public void onStorageDataChanged(DkSharedStorageManager.SharedKey key, Serializable data) {
        // Any write to the coupon cache key clears the new-coupon state, and a write to the dot
        // key starts a new server query instead.
        if (key == DkSharedStorageManager.SharedKey.COUPONS_CACHE) {
            // clear new coupon flag
            resetCouponsState();
        } else if (key == DkSharedStorageManager.SharedKey.COUPONS_DOT_SHOW) {
            requestServiceInfo();
        }
    }

    @Override
    public void onStorageDataRemoved(DkSharedStorageManager.SharedKey key) {
        // Only removal of the cache key resets the state. Removing the dot key, as logoff also
        // does, triggers nothing here.
        if (key == DkSharedStorageManager.SharedKey.COUPONS_CACHE) {
            resetCouponsState();
        }
    }

    @Override
    public void onPrivacyAgreed() {
        // Unlike the constructor, this does not check web-access confirmation before querying.
        requestServiceInfo();
    }
}
