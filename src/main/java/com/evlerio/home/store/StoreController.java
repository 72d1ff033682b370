/*
 * Hosts the store's tabbed screen: a header of tabs above a content frame that shows one child
 * controller at a time. A tab click arrives in clickHeaderItem with its index, which picks a load
 * method. Each load method creates its child controller on first use, deactivates every child,
 * swaps that child's view into the frame and activates it. mLastSelectIndex remembers the tab so
 * onActive can restore it, except that teenager mode pins tab 6. While attached, the controller
 * registers itself as a local feature, and its appendPage and removePage put extra pages on top of
 * the main view.
 */
package com.evlerio.home.store;

import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.R;
import com.evlerio.home.SceneController;
import com.evlerio.home.common.AppendPageFeature;
import com.evlerio.home.utils.ShareStorage;

public class StoreController extends SceneController implements AppendPageFeature, StoreHeaderItemClickListener {

    private StoreMainView mMainView = null;
    private StoreHeaderView mHeaderView = null;
    private FrameLayout mContentView = null;

    /**
     * Tab controllers, each null until its tab is first chosen and then kept, so returning to a
     * tab reuses its controller instead of building a new one.
     */
    private EInkStoreController mDangDangController;
    private EInkStoreController mFreeListController;
    private EInkStoreController mDiscountController;
    private EInkStoreController mVipController;
    private StoreRankController mRankController;
    private EInkStoreController mRecommendController;
    private EInkStoreController mTeenagerTicketController;

    /**
     * Index of the last chosen tab; it starts at 0, the recommend tab.
     */
    private int mLastSelectIndex = 0;

    @Override
    public void appendPage(Controller controller) {
        addSubController(controller);
        activate(controller);
        mMainView.addView(controller.getContentView());
    }

    @Override
    public void removePage(Controller controller) {

        // Reverse of appendPage: the controller is deactivated and detached, then its view is
        // dropped.
        deactivate(controller);
        removeSubController(controller);
        mMainView.removeView(controller.getContentView());
    }

    public StoreController(ManagedContextBase context) {
        super(context);

        mMainView = new StoreMainView(context);

        setContentView(mMainView);
        mHeaderView = (StoreHeaderView) mMainView.findViewById(R.id.store__content__header_view);
        mHeaderView.setItemClickListener(this);
        mContentView = (FrameLayout) mMainView.findViewById(R.id.shelf__main_view__content_view);
        // The search button is optional in the header layout, so a missing view is skipped instead
        // of dereferenced.
        View searchButton = mHeaderView.findViewById(R.id.store__main_view__search);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DkHomeApp.get().queryFeature(DkHomeFeature.class).showSearchView();
                }
            });
        }
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Registered only between attach and detach, so the feature is not offered once this
        // controller leaves its stub.
        getContext().registerLocalFeature(this);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        getContext().unregisterLocalFeature(this);
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        // Teenager mode forces tab 6 on every activation. Otherwise the last tab is restored, but
        // 6 maps to 0, so leaving teenager mode returns to recommend: a last index of 3 restores
        // 3, and a last index of 6 restores 0.
        if (ShareStorage.get(getContext()).getTeenagerMode()) {
            mHeaderView.onClickItem(6);
        } else {
            mHeaderView.onClickItem(mLastSelectIndex != 6 ? mLastSelectIndex : 0);
        }
        // Item views are set up after the selection, on every activation and not only the first.
        mHeaderView.setupItemView();
    }


    @Override
    public void clickHeaderItem(View view, int index) {
        // The index is stored before dispatch, even one outside 0 to 6, which loads nothing.
        mLastSelectIndex = index;
        if (index == 0) {
            loadRecommendAdapter();
        } else if (index == 1) {
            loadRankAdapter();
        } else if (index == 2) {
            loadDiscountListAdapter();
        } else if (index == 3) {
            loadVipAdapter();
        } else if (index == 4) {
            loadFreeAdapter();
        } else if (index == 5) {
            loadDangDangAdapter();
        } else if (index == 6) {
            loadTeenagerAdapter();
        }
    }

    /**
     * 加载推荐榜单adapter
     */
    private void loadRecommendAdapter() {
        // Created once and added as a sub-controller; later calls reuse it. The other load methods
        // follow the same pattern.
        if (mRecommendController == null) {
            mRecommendController = new EInkStoreController(getContext(), null, StoreConifg.STORE_RECOMMEND);
            addSubController(mRecommendController);
        }

        // Clearing the frame and deactivating every child first means only the chosen child is
        // visible and active afterwards.
        mContentView.removeAllViews();
        deactiveAllController();
        // Full-size layout params make the child fill the frame.
        mContentView.addView(mRecommendController.getContentView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activate(mRecommendController);
    }

    /**
     * 加载排行榜列表adapter
     */
    private void loadRankAdapter() {
        if (mRankController == null) {
            mRankController = new StoreRankController(getContext());
            addSubController(mRankController);
        }
        mContentView.removeAllViews();
        deactiveAllController();
        mContentView.addView(mRankController.getContentView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activate(mRankController);
    }

    /**
     * 加载VIP列表adapter
     */
    private void loadVipAdapter() {
        if (mVipController == null) {
            mVipController = new EInkStoreController(getContext(), null, StoreConifg.STORE_VIP);
            addSubController(mVipController);
        }
        deactiveAllController();
        mContentView.removeAllViews();
        mContentView.addView(mVipController.getContentView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activate(mVipController);
    }

    /**
     * 加载免费列表adapter
     */
    private void loadFreeAdapter() {
        if (mFreeListController == null) {
            mFreeListController = new EInkStoreController(getContext(), null, StoreConifg.STORE_FREE);
            addSubController(mFreeListController);
        }
        deactiveAllController();
        mContentView.removeAllViews();
        mContentView.addView(mFreeListController.getContentView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activate(mFreeListController);
    }

    private void loadDangDangAdapter() {
        if (mDangDangController == null) {
            mDangDangController = new EInkStoreController(getContext(), null, StoreConifg.STORE_DD);
            addSubController(mDangDangController);
        }
        deactiveAllController();
        mContentView.removeAllViews();
        mContentView.addView(mDangDangController.getContentView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activate(mDangDangController);
    }

    /**
     * 加载低折list adapter
     */
    private void loadDiscountListAdapter() {
        if (mDiscountController == null) {
            mDiscountController = new EInkStoreController(getContext(), null, StoreConifg.STORE_DISCOUNT);
            addSubController(mDiscountController);
        }
        mContentView.removeAllViews();
        deactiveAllController();
        mContentView.addView(mDiscountController.getContentView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activate(mDiscountController);
    }

    /**
     * 加载未成年人list adapter
     */
    private void loadTeenagerAdapter() {
        if (mTeenagerTicketController == null) {
            mTeenagerTicketController = new EInkStoreController(getContext(), null, StoreConifg.STORE_TEENAGER);
            addSubController(mTeenagerTicketController);
        }
        mContentView.removeAllViews();
        deactiveAllController();
        mContentView.addView(mTeenagerTicketController.getContentView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activate(mTeenagerTicketController);
    }

    /**
     * Deactivates every child created so far; children that were never created are null and
     * skipped.
     */
    private void deactiveAllController() {
        if (mRecommendController != null) {
            deactivate(mRecommendController);
        }
        if (mVipController != null) {
            deactivate(mVipController);
        }
        if (mDiscountController != null) {
            deactivate(mDiscountController);
        }
        if (mRankController != null) {
            deactivate(mRankController);
        }
        if (mFreeListController != null) {
            deactivate(mFreeListController);
        }

        if (mDangDangController != null) {
            deactivate(mDangDangController);
        }

        if (mTeenagerTicketController != null) {
            deactivate(mTeenagerTicketController);
        }
    }

    /**
     * The null check guards calls made while there is no header; the header then refreshes its
     * free tab item.
     */
    public void updateFreeTab() {
        if (mHeaderView != null) {
            mHeaderView.updateFreeItem();
        }
    }

    @Override
    public boolean navigate(String destination, Object param, boolean animated, Runnable done) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination, Runnable done) {
        return false;
    }
}
