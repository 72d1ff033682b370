/*
 * Manages the store's row of seven tabs. After the first layout pass it finds each tab view by id
 * and shows or hides it according to the stored teenager mode. It then wires every tab so that a
 * tap clears all selections, marks that tab and reports it with its index to the listener. The
 * tabs are kept in itemViews in index order, matching the *_PAGE_INDEX constants, so onClickItem
 * can select a tab from code. The free tab's visibility comes first from the ad manager's current
 * value and is then replaced by the server's answer.
 */
package com.evlerio.home.store;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.R;
import com.evlerio.home.domain.store.HomeServerUriConfig;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.reader.domain.ad.DkAdManager;

import java.util.LinkedList;

public class StoreHeaderView extends LinearLayout {
    public static final int RECOMMEND_PAGE_INDEX = 0;
    public static final int LIST_PAGE_INDEX = 1;
    public static final int SPECIAL_OFFER_PAGE_INDEX = 2;
    public static final int VIP_PAGE_INDEX = 3;
    public static final int FREE_PAGE_INDEX = 4;
    public static final int DANGDANG_PAGE_INDEX = 5;
    public static final int TEENAGER_PAGE_INDEX = 6;
    /**
     * Filled by setupItemView in the order recommend, list, special offer, vip, free, and so on
     * through teenager, so a tab's position equals its *_PAGE_INDEX constant; onClickItem and
     * clearSelectedState rely on this order.
     */
    private LinkedList<TextView> itemViews = new LinkedList<TextView>();
    TextView freeItem;
    /**
     * Read from ShareStorage when setupItemView runs and false until then; updateFreeItem also
     * checks it.
     */
    boolean teenagerMode;
    private StoreHeaderItemClickListener mItemClickListener;

    /**
     * Unlike the two-argument constructor, this one does not call setupItemView, so no tab is
     * bound until that is called.
     */
    public StoreHeaderView(Context context) {
        super(context);
    }

    public StoreHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupItemView();
    }

    public void setupItemView() {
        // Deferred with runAfterLayout, which lets findViewById reach the child tabs once the view
        // has been laid out.
        UiUtils.runAfterLayout(this, new Runnable() {
            @Override
            public void run() {
                teenagerMode = ShareStorage.get(getContext()).getTeenagerMode();

                final TextView recommentView = (TextView) findViewById(R.id.store__main_view_header__recommend_item);
                if (teenagerMode) {
                    recommentView.setVisibility(GONE);
                } else {
                    recommentView.setVisibility(VISIBLE);
                }
                recommentView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing every tab first keeps exactly one tab selected; the index 0
                        // passed on is RECOMMEND_PAGE_INDEX.
                        clearSelectedState();
                        recommentView.setSelected(true);
                        if (mItemClickListener != null) {
                            mItemClickListener.clickHeaderItem(recommentView, 0);
                        }
                    }
                });
                itemViews.add(recommentView);

                final TextView listItem = (TextView) findViewById(R.id.store__main_view_header__list_item);
                if (teenagerMode) {
                    listItem.setVisibility(GONE);
                } else {
                    listItem.setVisibility(VISIBLE);
                }
                listItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearSelectedState();
                        listItem.setSelected(true);
                        if (mItemClickListener != null) {
                            mItemClickListener.clickHeaderItem(listItem, 1);
                        }
                    }
                });
                itemViews.add(listItem);

                // item special price
                final TextView specialOfferItem = (TextView) findViewById(R.id.store__main_view_header__special_price_item);
                if (teenagerMode) {
                    specialOfferItem.setVisibility(GONE);
                } else {
                    specialOfferItem.setVisibility(VISIBLE);
                }
                specialOfferItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearSelectedState();
                        specialOfferItem.setSelected(true);
                        if (mItemClickListener != null) {
                            mItemClickListener.clickHeaderItem(specialOfferItem, 2);
                        }
                    }
                });
                itemViews.add(specialOfferItem);

                //item vip
                final TextView vip = (TextView) findViewById(R.id.store__main_view_header__vip_item);
                if (teenagerMode) {
                    vip.setVisibility(GONE);
                } else {
                    vip.setVisibility(VISIBLE);
                }
                vip.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearSelectedState();
                        vip.setSelected(true);
                        if (mItemClickListener != null) {
                            mItemClickListener.clickHeaderItem(vip, 3);
                        }
                    }
                });
                itemViews.add(vip);

                //item free
                freeItem = (TextView) findViewById(R.id.store__main_view_header__free_item);
                // Called only after freeItem is assigned, because updateFreeItem returns early
                // while the field is null.
                updateFreeItem();
                freeItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearSelectedState();
                        freeItem.setSelected(true);
                        if (mItemClickListener != null) {
                            mItemClickListener.clickHeaderItem(freeItem, 4);
                        }
                    }
                });
                itemViews.add(freeItem);

                //item dangdang
                final TextView dangdangItem = (TextView) findViewById(R.id.store__main_view_header__dangdang_item);
                if (teenagerMode) {
                    dangdangItem.setVisibility(GONE);
                } else {
                    dangdangItem.setVisibility(VISIBLE);
                }
                dangdangItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearSelectedState();
                        dangdangItem.setSelected(true);
                        if (mItemClickListener != null) {
                            mItemClickListener.clickHeaderItem(dangdangItem, 5);
                        }
                    }
                });
                itemViews.add(dangdangItem);

                //item teenager
                final TextView teenagerItem = (TextView) findViewById(R.id.store__main_view_header__Teenager);
                // This tab is the inverse of the others: visible only in teenager mode, while the
                // tabs above are hidden in that mode.
                if (teenagerMode) {
                    teenagerItem.setVisibility(VISIBLE);
                } else {
                    teenagerItem.setVisibility(GONE);
                }
                teenagerItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearSelectedState();
                        teenagerItem.setSelected(true);
                        if (mItemClickListener != null) {
                            mItemClickListener.clickHeaderItem(teenagerItem, 6);
                        }
                    }
                });
                itemViews.add(teenagerItem);
            }
        });
    }

    public void setItemClickListener(StoreHeaderItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Also deferred until after layout, so it can run once itemViews has been filled. For example,
     * index 4 selects freeItem and reports it even if that tab is GONE. An index at or past the
     * list size is ignored, and so is any index while the list is still empty.
     */
    public void onClickItem(final int index) {
        UiUtils.runAfterLayout(this, new Runnable() {
            public void run() {
                if (index >= itemViews.size()) {
                    return;
                }
                final TextView item = itemViews.get(index);
                if (item != null) {
                    clearSelectedState();
                    item.setSelected(true);
                    if (mItemClickListener != null) {
                        mItemClickListener.clickHeaderItem(item, index);
                    }
                }
            }
        });
    }

    /**
     * Hides the free tab in teenager mode. Otherwise it sets the tab's visibility from
     * DkAdManager's current flag, then asks the server and replaces that choice with the answer.
     * Both callbacks apply the change through MainThread.run. A failed request hides the tab even
     * if the flag had shown it.
     */
    public void updateFreeItem() {
        if (freeItem == null) {
            return;
        }
        //teenagerModel
        if (teenagerMode) {
            freeItem.setVisibility(GONE);
            return;
        }

        freeItem.setVisibility(DkAdManager.get().isShowFreeTab() ? VISIBLE : GONE);
        DkAdManager.get().isShowFreeTabFromServer(HomeServerUriConfig.get().getBaseUri(), HomeServerUriConfig.get().isOnlineServer(), new DkAdManager.OnLoadIsShowFreeTabsListener() {
            @Override
            public void onSuccess(boolean isOpenFreeTab) {
                MainThread.run(() -> freeItem.setVisibility(isOpenFreeTab ? VISIBLE : GONE));
            }

            @Override
            public void onFailed() {
                MainThread.run(() -> freeItem.setVisibility(GONE));
            }
        });
    }

    /**
     * Resets the typeface as well as the selected flag, so a tab styled elsewhere returns to the
     * default face.
     */
    private void clearSelectedState() {
        for (TextView itemView : itemViews) {
            itemView.setTypeface(Typeface.DEFAULT);
            itemView.setSelected(false);
        }
    }
}
