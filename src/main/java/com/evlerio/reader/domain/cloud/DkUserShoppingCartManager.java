/*
 * Follows the item count of the cart cached in DkSharedStorageManager under CART_CACHE and drives
 * a three-state machine: NoneCartState, SingleCartState and BothCartState. Storage callbacks feed
 * count changes to the current state, and showPersonal and showShoppingCart feed user actions.
 * setState saves a changed state in ReaderEnv as 0, 1 or 2 and notifies each registered listener.
 * Logging off clears the cached cart.
 */
package com.evlerio.reader.domain.cloud;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.account.AccountListener;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.cloud.DkSharedStorageManager.SharedKey;
import com.evlerio.reader.domain.cloud.DkSharedStorageManager.SharedStorageChangedListener;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DkUserShoppingCartManager implements Singleton, SharedStorageChangedListener {
    private static final SingletonWrapper<DkUserShoppingCartManager> sWrapper = new SingletonWrapper<>();
    private final AccountManager mAccountManager;
    private final AccountListener mAccountListener;
    /**
     * Listeners are notified in registration order on each real state change.
     */
    private final LinkedList<ShoppingCartChangedListener> mListeners = new LinkedList();
    private ShoppingCartState mState = new DkUserShoppingCartManager.NoneCartState();
    /**
     * The last count read from the cached cart JSON; it is used to tell growth from shrinkage.
     */
    private int mCount = 0;

    private DkUserShoppingCartManager(AccountManager accountManager) {
        this.mAccountManager = accountManager;
        this.mAccountListener = new AccountListener() {
            public void onAccountLoginedTopHalf(BaseAccount loginedAccount) {
            }

            public void onAccountLoginedBottomHalf(BaseAccount loginedAccount) {
            }

            public void onAccountDetailChanged(BaseAccount account) {
            }

            public void onAccountLogoff(BaseAccount detachedAccount) {
                DkSharedStorageManager.get().clearValue(SharedKey.CART_CACHE);
            }
        };
        // Registration with the account manager and shared storage is deferred through
        // runPreReady, while the cached count below is read at once.
        DkApp.get().runPreReady(new Runnable() {
            public void run() {
                DkUserShoppingCartManager.this.mAccountManager.addAccountListener(DkUserShoppingCartManager.this.mAccountListener);
                DkSharedStorageManager.get().addListener(DkUserShoppingCartManager.this, SharedKey.CART_CACHE);
            }
        });
        String json = (String) DkSharedStorageManager.get().getValue(SharedKey.CART_CACHE);
        this.mCount = this.getCartCount(json);
        // Restores the saved state with the same codes setState writes: 0 is Both, 1 is Single,
        // anything else is None.
        switch (ReaderEnv.get().getShoppingCartSituation()) {
            case 0:
                this.mState = new DkUserShoppingCartManager.BothCartState();
                break;
            case 1:
                this.mState = new DkUserShoppingCartManager.SingleCartState();
                break;
            default:
                this.mState = new DkUserShoppingCartManager.NoneCartState();
        }
    }

    public static void startup(AccountManager accountManager) {
        sWrapper.set(new DkUserShoppingCartManager(accountManager));
    }

    public static DkUserShoppingCartManager get() {
        return (DkUserShoppingCartManager) sWrapper.get();
    }

    public DkUserShoppingCartManager.ShoppingCartState getState() {
        return this.mState;
    }

    public void addListener(ShoppingCartChangedListener listener) {
        this.mListeners.add(listener);
    }

    public void removeListener(ShoppingCartChangedListener listener) {
        this.mListeners.remove(listener);
    }

    public void showPersonal() {
        this.mState.handleShowPersonal(this);
    }

    public void showShoppingCart() {
        this.mState.handleShowShoppingCart(this);
    }

    public void onStorageDataChanged(SharedKey key, Serializable value) {
        if (key == SharedKey.CART_CACHE) {
            int count = this.getCartCount((String) value);
            if (this.mCount != count) {
                // Only a rise or a drop to zero reaches the state; a drop to a non-zero count just
                // updates mCount. For example, 3 to 5 and 2 to 0 are forwarded, but 5 to 2 is not.
                if (count > this.mCount || count == 0) {
                    this.mState.handleCount(this, count);
                }

                this.mCount = count;
            }
        }

    }

    public void onStorageDataRemoved(SharedKey key) {
        if (key == SharedKey.CART_CACHE) {
            this.mCount = 0;
            // Removing the cache counts as an empty cart.
            this.mState.handleCount(this, this.mCount);
        }

    }

    private void setState(DkUserShoppingCartManager.ShoppingCartState state) {
        // The state classes compare equal by class, so a new instance of the current state changes
        // nothing: nothing is saved and no listener is called.
        if (!this.mState.equals(state)) {
            this.mState = state;
            // Codes match the constructor's switch: Both is 0, Single is 1, None is 2.
            int flag = 2;
            if (this.mState instanceof DkUserShoppingCartManager.BothCartState) {
                flag = 0;
            } else if (this.mState instanceof DkUserShoppingCartManager.SingleCartState) {
                flag = 1;
            }

            ReaderEnv.get().setShoppingCartSituation(flag);
            Iterator iterator = this.mListeners.iterator();

            while (iterator.hasNext()) {
                DkUserShoppingCartManager.ShoppingCartChangedListener listener = (DkUserShoppingCartManager.ShoppingCartChangedListener) iterator.next();
                listener.onStateChange(this.mState);
            }
        }

    }

    /**
     * Expects {"__data__":{"items":[...]}}. A null or unparsable string, or a missing key, ends in
     * the catch and yields 0.
     */
    private int getCartCount(String json) {
        int count = 0;

        try {
            JSONObject object = new JSONObject(json);
            JSONObject arr = object.optJSONObject("__data__");
            JSONArray data = arr.optJSONArray("items");
            return data.length();
        } catch (Exception e) {
            return count;
        }
    }

    /**
     * Each state decides the next state from a new count or a user action; handlers that change
     * nothing leave the state as it is.
     */
    public abstract class ShoppingCartState {
        abstract void handleCount(DkUserShoppingCartManager manager, int count);

        abstract void handleShowPersonal(DkUserShoppingCartManager manager);

        abstract void handleShowShoppingCart(DkUserShoppingCartManager manager);
    }

    public class NoneCartState extends DkUserShoppingCartManager.ShoppingCartState {
        public NoneCartState() {
            super();
        }

        void handleCount(DkUserShoppingCartManager manager, int count) {
            // A cart that gains items moves from None to Both.
            if (count > 0) {
                manager.setState(new DkUserShoppingCartManager.BothCartState());
            }

        }

        void handleShowPersonal(DkUserShoppingCartManager manager) {
        }

        void handleShowShoppingCart(DkUserShoppingCartManager manager) {
        }

        public boolean equals(Object o) {
            return o instanceof DkUserShoppingCartManager.NoneCartState;
        }
    }

    public class SingleCartState extends DkUserShoppingCartManager.ShoppingCartState {
        public SingleCartState() {
            super();
        }

        void handleCount(DkUserShoppingCartManager manager, int count) {
            // Any count moves Single on: zero to None, otherwise to Both.
            if (count < 1) {
                manager.setState(new DkUserShoppingCartManager.NoneCartState());
            } else {
                manager.setState(new DkUserShoppingCartManager.BothCartState());
            }

        }

        void handleShowPersonal(DkUserShoppingCartManager manager) {
        }

        /**
         * Opening the cart from Single clears to None.
         */
        void handleShowShoppingCart(DkUserShoppingCartManager manager) {
            manager.setState(new DkUserShoppingCartManager.NoneCartState());
        }

        public boolean equals(Object o) {
            return o instanceof DkUserShoppingCartManager.SingleCartState;
        }
    }

    public class BothCartState extends DkUserShoppingCartManager.ShoppingCartState {
        public BothCartState() {
            super();
        }

        void handleCount(DkUserShoppingCartManager manager, int count) {
            // A positive count keeps Both, which setState treats as no change; zero moves to None.
            manager.setState(count > 0 ? new DkUserShoppingCartManager.BothCartState() : new DkUserShoppingCartManager.NoneCartState());
        }

        void handleShowPersonal(DkUserShoppingCartManager manager) {
            // Showing the personal page from Both leaves Single.
            manager.setState(new DkUserShoppingCartManager.SingleCartState());
        }

        void handleShowShoppingCart(DkUserShoppingCartManager manager) {
            manager.setState(new DkUserShoppingCartManager.NoneCartState());
        }

        public boolean equals(Object o) {
            return o instanceof DkUserShoppingCartManager.BothCartState;
        }
    }

    public interface ShoppingCartChangedListener {
        void onStateChange(DkUserShoppingCartManager.ShoppingCartState state);
    }
}
