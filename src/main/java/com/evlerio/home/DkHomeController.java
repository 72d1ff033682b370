/*
 * Builds the home screen: a main view with a bottom tab bar whose tabs switch between the shelf,
 * store, personal and category sub-controllers, plus a second bar for shelf book editing that can
 * replace it. Tab clicks arrive through tabbarItemViewSelect, which deactivates the previous
 * sub-controller, activates the chosen one and puts its content view into the main view. The tab
 * set is rebuilt whenever the stored teenager-mode flag changes, checked on each activation. On
 * first activation and on each account change it tries to claim a VIP reward over a web session,
 * recording the outcome in DkHomeEnv so later checks stop.
 */
package com.evlerio.home;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.EInkReaderEnv;
import com.evlerio.home.apps.AppsController;
import com.evlerio.home.bookdetail.BookCardDetailController;
import com.evlerio.home.bookshelf.DkShelfTabbarView;
import com.evlerio.home.bookshelf.ShelfController;
import com.evlerio.home.category.CategoryController;
import com.evlerio.home.common.DkSessionConfig;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.store.StoreHttpService;
import com.evlerio.home.personal.PersonalCenterController;
import com.evlerio.home.reward.RewardController;
import com.evlerio.home.search.SearchController;
import com.evlerio.home.store.StoreController;
import com.evlerio.home.utils.EInkUtils;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.ui.TipsDialog;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;
import com.evlerio.reader.services.ShelfBaseItem;

/**
 * 首页的controller
 */
public class DkHomeController extends SceneController implements
        DkHomeFeature, DkHomeTabbarListener, AccountManager.OnAccountInfoChanged {
    private DkHomeView mHomeView; // 主view
    private DkShelfTabbarView mShelfTabbarView;
    /**
     * Static, so getHomeTabbarView returns the bar of the most recently constructed controller,
     * shared across instances.
     */
    private static DkHomeTabbarView mHomeTabbarView;
    private ShelfController mShelfController; // 书架的controller
    private StoreController mStoreController; // 书城的controller
    private PersonalCenterController mPersonalController; //个人的controller
    private CategoryController mCategoryController; //分类的controller
    private AppsController mAppsController; //应用的controller

    /**
     * Compared by identity in tabbarItemViewSelect, so clicking the tab already shown does not
     * deactivate it before reactivating it; null until the first tab selection.
     */
    private Controller mLastShowController; //当前显示的controller
    public enum ShowViewTag { //显示的tab
        DK_HOME_SHOW_STORE,
        DK_HOME_SHOW_CATEGORY,
        DK_HOME_SHOW_SHELF,
        Dk_HOME_SHOW_APPS,
        DK_HOME_SHOW_PERSONAL
    }
    /**
     * The tab last selected, by setShowType, setShowTypeFocus or a tab click.
     */
    private ShowViewTag mShowViewTag = ShowViewTag.DK_HOME_SHOW_STORE; //枚举类型默认为显示书城
    /**
     * True while a claim session is open: set just before session.open() and cleared in
     * onSessionClosed, so an account change during a request does not start a second claim.
     */
    private boolean mIsClaiming = false;
    /**
     * Cached copy of ShareStorage's teenager flag; onActive compares it with the stored value to
     * decide when the tabs must be rebuilt.
     */
    private boolean mTeenagerMode = false;

    public DkHomeController(ManagedContextBase context) {
        super(context);
        mHomeView = new DkHomeView(getActivity());
        setHomeView(mHomeView);
        mShelfTabbarView = (DkShelfTabbarView) LayoutInflater.from(getContext()).inflate(R.layout.general__shelf__tabbar_view, null);
        mHomeTabbarView = (DkHomeTabbarView) LayoutInflater.from(getContext()).inflate(R.layout.general__home__tabbar_view, null);

        // Read before setupTabbarView so the very first build already omits the category and apps
        // tabs in teenager mode.
        mTeenagerMode = ShareStorage.get(getContext()).getTeenagerMode();
        setupTabbarView();
        mHomeTabbarView.setTabbarListenner(this);
        mHomeView.setTabbarView(mHomeTabbarView);
        // The tab controllers look up this feature while they are built.
        getContext().registerGlobalFeature(this);

        mShelfController = new ShelfController(getContext()); //实例化ShelfController书架的controller
        mStoreController = new StoreController(getContext()); //实例化StoreController书城的controller
        mPersonalController = new PersonalCenterController(getContext()); //实例化PersonController个人的controller
        mCategoryController = new CategoryController(getContext()); //实例化CategoryController分类的controller

        addSubController(mShelfController); //将书架的controller添加到集合中
        addSubController(mStoreController);
        addSubController(mPersonalController);
        addSubController(mCategoryController);

        // The shelf controller is registered both locally and globally; onDetachFromStub
        // unregisters both, and this controller's own global registration, before removing the
        // sub-controllers.
        getContext().registerLocalFeature(mShelfController); //添加到域中
        getContext().registerGlobalFeature(mShelfController);
        //默认选中书城
        mHomeTabbarView.setTabItemSelected(DkHomeController.ShowViewTag.DK_HOME_SHOW_STORE.ordinal());

        // 删除按钮的监听器
        mShelfTabbarView.findViewById(R.id.general__shelf__tabbar_delete_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both edit-bar buttons forward to the shelf controller, which acts on its own
                // current selection.
                mShelfController.deleteSelectedBook();
            }
        });
        //移动书籍
        mShelfTabbarView.findViewById(R.id.general__shelf__tabbar_move_book_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShelfController.moveSelectedBooks();
            }
        });
    }

    public static DkHomeTabbarView getHomeTabbarView() {
        return mHomeTabbarView;
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        // first is true only on the first activation, so the screen refresh and this reward check
        // run once here; later checks come from onAccountInfoChanged.
        if (first) {
            EInkUtils.requestRefreshScreen(); // 首次 active 刷新当前页面
            checkVipReward();
        }
        // Re-read on every activation because the setting can change while another page is shown;
        // on a change the tab bar is rebuilt and the shelf told, e.g. switching the flag on drops
        // the category and apps tabs.
        boolean teenagerMode = ShareStorage.get(getContext()).getTeenagerMode();
        if (mTeenagerMode != teenagerMode) {
            mTeenagerMode = teenagerMode;
            setupTabbarView();
            mShelfController.setTeenagerMode(mTeenagerMode);
        }
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();

        // Paired with the removal in onDetachFromStub, so account changes reach checkVipReward
        // only while attached.
        AccountManager.get().addAccountInfoChangedListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        // Features are unregistered and sub-controllers removed before super.onDetachFromStub
        // runs.
        getContext().unregisterGlobalFeature(mShelfController);
        getContext().unregisterLocalFeature(mShelfController);
        getContext().unregisterGlobalFeature(this);

        removeSubController(mShelfController);
        removeSubController(mStoreController);
        removeSubController(mPersonalController);
        removeSubController(mCategoryController);

        AccountManager.get().removeAccountInfoChangedListener(this);

        super.onDetachFromStub();
    }

    @Override
    public void showBookDetail(ShelfBaseItem info) { //打开书籍详情页
        // A null info fails the instanceof test, so no popup is shown for it.
        if (info instanceof ShelfBaseItem) {
            BookCardDetailController popupView = new BookCardDetailController(getContext(), info);
            showPopup(popupView);
        }
    }

    @Override
    public boolean navigate(String destination, Object param, boolean animated, Runnable done) {
        // Navigation requests are not handled here; false reports them as unhandled to the caller.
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

    @Override
    public boolean gotoLauncher() {
        // Moves the task to the background only when the top activity is the home activity and no
        // page is pushed above the home; otherwise false lets the caller handle it.
        Activity top = DkHomeApp.get().getTopActivity();
        if (top instanceof DkHomeActivity && getPageCount() == 0) {
            top.moveTaskToBack(false);
            return true;
        }

        return false;
    }

    @Override
    public void showSearchView() {
        SearchController controller = new SearchController(getContext());
        // Unlike showAwardView, the search page is also activated right after being pushed.
        pushController(controller);
        activate(controller);
    }

    @Override
    public void showAwardView() {
        RewardController rewardController = new RewardController(getContext());
        pushController(rewardController);
    }

    @Override
    public void showShelfTabbarView() {
        // Swaps the bottom bar for the shelf editing bar; showHomeTabbarView puts the tab bar
        // back.
        mHomeView.setTabbarView(mShelfTabbarView);
    }

    @Override
    public void showHomeTabbarView() {
        mHomeView.setTabbarView(mHomeTabbarView);
    }

    @Override
    public void pushController(Controller controller) {
        // A null controller is ignored rather than pushed.
        if (controller != null) {
            pushPage(controller);
        }
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home both end the app instead of reaching the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return showExitAppTip(); //退出应用
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean showExitAppTip() {
        // finish() closes the activity, then System.exit(0) ends the whole process.
        getActivity().finish();
        System.exit(0);
        return false;
    }

    @Override
    public void tabbarItemViewSelect(final DKHomeTabbarItemView itemview, String tag) {
        Controller showController = null;
        // tag is the string given to the item in setupTabbarView, so valueOf maps it back to the
        // enum; a string that names no constant throws IllegalArgumentException. Dk_HOME_SHOW_APPS
        // has no case here, so selecting it leaves showController null and the shown page
        // unchanged.
        ShowViewTag showType = ShowViewTag.valueOf(tag);
        mShowViewTag = showType;
        switch (showType) {
            case DK_HOME_SHOW_SHELF:
                showController = mShelfController;
                break;
            case DK_HOME_SHOW_STORE:
                showController = mStoreController;
                // The store's free tab is refreshed on every selection of the store tab, including
                // reselection.
                updateFreeTab();
                break;
            case DK_HOME_SHOW_PERSONAL:
                showController = mPersonalController;
                break;
            case DK_HOME_SHOW_CATEGORY:
                showController = mCategoryController;
                break;
            default:
                break;
        }
        if (showController != null) {
            // Example: going from shelf to store deactivates shelf, then activates store and adds
            // its view; clicking store again skips the deactivation and just reactivates and
            // re-adds its view.
            if (mLastShowController != null && mLastShowController != showController) {
                deactivate(mLastShowController);
            }
            mLastShowController = showController;
            activate(mLastShowController);
            mHomeView.addMainView(mLastShowController.getContentView());
            // 刷新屏幕
            EInkUtils.autoRefresh();
        }
    }

    @Override
    public void onAccountInfoChanged() {
        // Account changes, such as a login, retry the claim once the account info is no longer
        // empty.
        checkVipReward();
    }

    /**
     * Reselects only when the tag differs, so repeated calls with the current tab do nothing;
     * setShowTypeFocus always reselects. The item is found by its tag string rather than the
     * ordinal, so the index stays right when teenager mode omits tabs.
     */
    public void setShowType(ShowViewTag showCount) {
        if (mShowViewTag != showCount) { //如果不相等的时候设置mShowViewTag
            mShowViewTag = showCount;
            mHomeTabbarView.setTabItemSelected(mHomeTabbarView.indexOfChild(mHomeTabbarView.findViewWithTag(mShowViewTag.toString())));
        }
    }

    public void setShowTypeFocus(ShowViewTag showCount) {
        mShowViewTag = showCount;
        mHomeTabbarView.setTabItemSelected(mHomeTabbarView.indexOfChild(mHomeTabbarView.findViewWithTag(mShowViewTag.toString())));
    }

    private void setupTabbarView() {
        // All items are cleared and re-added in fixed order: store, category unless teenager mode,
        // shelf, apps only outside teenager mode and when ReaderEnv.supportThirdApp(), then
        // personal.
        mHomeTabbarView.removeAllViews();

        // Store is always added first, so its child index 0 equals DK_HOME_SHOW_STORE.ordinal(),
        // which the constructor uses as the initial selection; other ordinals need not match child
        // indexes.
        mHomeTabbarView.addItem("书城", R.drawable.home__main_view_bar__store,  ShowViewTag.DK_HOME_SHOW_STORE.toString());
        if (!mTeenagerMode) {
            mHomeTabbarView.addItem("分类", R.drawable.home__main_view_bar__category,  ShowViewTag.DK_HOME_SHOW_CATEGORY.toString());
        }
        mHomeTabbarView.addItem("书架", R.drawable.home__main_view_bar__shelf, ShowViewTag.DK_HOME_SHOW_SHELF.toString());
        if (!mTeenagerMode && ReaderEnv.supportThirdApp()) {
            mHomeTabbarView.addItem("应用", R.drawable.home__main_view_bar__apps, ShowViewTag.Dk_HOME_SHOW_APPS.toString());
        }
        mHomeTabbarView.addItem("个人", R.drawable.home__main_view_bar__personal, ShowViewTag.DK_HOME_SHOW_PERSONAL.toString());
    }

    private void checkVipReward() {
        // 需要先登录
        final LoginAccountInfo info = AccountManager.get().getAccountInfo();
        // Without an account, or with an empty one, no claim is attempted.
        if (info == null || info.isEmptyAccount()) {
            return;
        }
        // The persisted flag stops all later attempts once set; mIsClaiming stops overlapping
        // ones.
        if (DkHomeEnv.get().vipClaimed() || mIsClaiming) {
            return;
        }

        mIsClaiming = true;

        // 尝试领取 VIP
        final WebSession session = new WebSession(DkSessionConfig.VALUE) {
            // Starts empty and is replaced in onSessionTry by the request result, which
            // onSessionSucceeded then reads.
            WebQueryResult<Integer> mResult = new WebQueryResult<>();

            @Override
            protected void onSessionTry() throws Exception {
                final StoreHttpService storeHttpService = new StoreHttpService(this, info);
                mResult = storeHttpService.claimVip();
            }

            @Override
            protected void onSessionSucceeded() {
                // Status 0 shows the dialog with the returned day count and stores the flag; any
                // status other than 0 and the already-claimed one leaves the flag false, so the
                // next checkVipReward call tries again.
                if (mResult.mStatusCode == 0) {
                    // 首次领取成功
                    notifyVipClaimed(mResult.mValue);
                    DkHomeEnv.get().setVipClaimed(true);
                } else if (mResult.mStatusCode == 230001) {
                    // 之前领取过了
                    DkHomeEnv.get().setVipClaimed(true);
                }
            }

            @Override
            protected void onSessionClosed() {
                super.onSessionClosed();

                // Runs after both success and failure, so a failed attempt still releases the
                // guard.
                mIsClaiming = false;
            }

            @Override
            protected void onSessionFailed() {

            }
        };
        session.open();
    }

    private void notifyVipClaimed(int days) {
        // The title prefix is one of two string resources chosen by an EInkReaderEnv device check;
        // the title format takes that prefix and the body format takes days, e.g. 30 fills its
        // placeholder with 30.
        final String prefix = EInkReaderEnv.isMiReaderPro() ?
                getString(R.string.home_general__shared__mi_reader_pro) :
                getString(R.string.home_general__shared__mi_reader);
        final String title = String.format(getString(R.string.home_general__shared__vip_title), prefix);
        final String text = String.format(getString(R.string.home_general__shared__vip_claimed), days);
        final String confirm = getString(R.string.home_general__shared__vip_button);

        new TipsDialog(getContext(), text, title, confirm, true).show();
    }

    private void updateFreeTab() {
        if (mStoreController != null) {
            mStoreController.updateFreeTab();
        }
    }
}
