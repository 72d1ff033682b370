/*
 * Charge home screen. It shows a live balance line, a recharge button and a three-row menu:
 * balance detail, bill list and coupons. The balance comes from the shared BookCoinSource. The
 * scene subscribes when activated and unsubscribes when deactivated. The menu rows need a
 * logged-in account. Without one, a dialog closes this scene and routes to login. The detail and
 * bill scenes get the same ChargeDataModelRepository, so the cached balance detail is shared
 * between them.
 */
package com.evlerio.reader.ui.personal.charge;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.common.ui.TipsDialog;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.ui.personal.charge.bill.BookCoinBillScene;
import com.evlerio.reader.ui.personal.charge.detail.BookCoinDetailScene;
import com.evlerio.reader.ui.personal.charge.payment.BookCoinChooseScene;
import com.evlerio.reader.ui.personal.charge.payment.CouponScene;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChargeHomeScene extends Scene<SimpleHeader> {

    /**
     * Rewrites the balance text each time BookCoinSource delivers a pair.
     */
    private BookCoinSource.Observable mObservable = new BookCoinSource.Observable() {
        @Override
        public void onValue(int coin, int reward) {
            String totalText;
            // The pair (-1, -1) comes from setCacheInvalid and means there is no value, so the
            // text is cleared.
            if (coin == -1 && reward == -1) {
                totalText = "";
            } else {
                // Each number is clamped to at least 0. For example, (120, 50) is shown as is,
                // while (-1, 30) is shown as 0 and 30.
                totalText = String.format(getString(R.string.eink_personal__personal_center_view__balance),
                        Integer.valueOf(Math.max(0, coin)),
                        Integer.valueOf(Math.max(0, reward)));
            }
            ((TextView) findViewById(R.id.payment__home__book_coin)).setText(totalText);
        }
    };

    public ChargeHomeScene(final ManagedContextBase managedContext, SceneContext sceneContext) {
        super(managedContext, sceneContext, R.layout.payment__home__view);

        // The recharge button opens the amount choice without the login check the menu rows use.
        findViewById(R.id.payment__home__charge_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                push(new BookCoinChooseScene(managedContext, getSceneContext()));
            }
        });

        ListView listView = ((ListView) findViewById(R.id.payment__home__list));
        // SimpleAdapter binds each row map's "title" entry to the item title view. The order of
        // createData decides the click positions below.
        listView.setAdapter(new SimpleAdapter(
                getContext(),
                createData(),
                R.layout.payment__home__list_item,
                new String[]{"title"},
                new int[]{R.id.payment__home__item_title}));

        // One repository for each scene instance, delivering on the main thread handler.
        final ChargeDataModel model = new ChargeDataModelRepository(getContext(), new RemoteChargeDataModel(), MainThread.mHandler);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Login is checked before any row opens. Without an account, confirming the dialog
                // closes this scene and then opens the login route.
                if (!AccountManager.get().hasUserAccount()) {
                    new TipsDialog(getContext(), getString(R.string.eink_account__shared__no_login)) {
                        @Override
                        protected void onConfirm() {
                            super.onConfirm();
                            ChargeHomeScene.this.exit();
                            RouteUtils.routeToLogin((ManagedActivity) getActivity());
                        }
                    }.show();
                    return;
                }

                // Positions follow createData: 0 detail, 1 bill, 2 coupons. Any other position
                // does nothing.
                switch (position) {
                    case 0:
                        push(new BookCoinDetailScene(managedContext, getSceneContext(), model));
                        break;
                    case 1:
                        push(new BookCoinBillScene(managedContext, getSceneContext(), model));
                        break;
                    case 2:
                        push(new CouponScene(managedContext, getSceneContext()));
                        break;
                }
            }
        });
    }

    @Override
    protected void onActive(boolean active) {
        super.onActive(active);
        // Each call subscribes whatever the flag's value. Subscribing also sends the cached
        // balance at once and starts a refetch.
        BookCoinSource.get().subscribe(mObservable);
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        // Removing the observer stops balance updates from reaching this scene's view while it is
        // inactive.
        BookCoinSource.get().unsubscribe(mObservable);
    }

    private List<Map<String, String>> createData() {
        List<Map<String, String>> rv = new ArrayList<>();
        rv.add(createItem(getString(R.string.eink_personal__balance_view__detail)));
        rv.add(createItem(getString(R.string.eink_personal__balance_view__list)));
        rv.add(createItem(getString(R.string.eink_personal__balance_view__coupon)));

        return rv;
    }

    /**
     * One single-entry map per row. The "title" key must match the from-array given to the
     * adapter.
     */
    private Map<String, String> createItem(String text) {
        Map<String, String> rv = new ArrayMap<>();
        rv.put("title", text);

        return rv;
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText(getString(R.string.eink_personal__balance_view__title));
        header.mSubTitle.setVisibility(View.GONE);
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }
}
