/*
 * Screen for one store category that shows a paged, single-column book list and a filter overlay
 * for choosing the sort rule and a subcategory. The constructor builds the pager, overlay and
 * list, then starts two web requests: the first page of books and the subcategory menu. Replies
 * accumulate in a shared CategoryListData. Picking a rule or subcategory clears the books and
 * fetches the first page again. Scrolling asks the adapter for more, which calls loadMore to fetch
 * the next page from the current list size. While active, a registered broadcast receiver also
 * re-requests the first page.
 */
package com.evlerio.home.category;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.CancelDialog;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.R;
import com.evlerio.home.SceneController;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.category.CategoryService;
import com.evlerio.home.domain.category.CategorySubmenuItem;
import com.evlerio.home.domain.category.CategoryUrlLoader;
import com.evlerio.home.domain.category.CategoryUrlLoader.RequestRule;
import com.evlerio.home.domain.store.StoreBookBaseInfo;
import com.evlerio.home.store.StoreDetailController;
import com.evlerio.home.store.adapter.StoreBookAdapter;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ListPager;

import java.util.List;

public class CategoryBookListController extends SceneController implements StoreBookAdapter.DataLoadListener {
    /**
     * Top-level category name, kept for requests made outside the constructor (broadcast refresh
     * and loadMore).
     */
    private final String mCategoryName;

    private boolean mIsShelfList = false; // true:书架列表 false:分类列表

    private DkWebListView mListView = null;

    /**
     * Shared state for all requests: loaded books, server total used by the pager, and submenu
     * items.
     */
    private CategoryListData mCategoryListData = new CategoryListData();

    /**
     * Current sort rule; sent with every book request and shown in the collapsed menu label.
     */
    private RequestRule mRule = RequestRule.HOT;

    /**
     * Subcategory part of the collapsed menu label; starts as the "全部" entry.
     */
    private String mSubCategoryName = "全部";

    private BroadcastReceiver refreshCategoryBroadcastReceiver;

    /**
     * Starts as the id passed to the constructor and is replaced when a submenu category is
     * picked; every book request uses it.
     */
    private String mSubCategoryId;

    private StoreBookAdapter mListAdapter;

    private ShelfFeature mShelfFeature;

    private FrameLayout mContentView;
    private CategorySubmenuView mSubmenu;
    private View mShowMenu;

    /**
     * secondTitle is only the page title; categoryName and categoryId drive the requests.
     */
    public CategoryBookListController(ManagedContextBase context, final String secondTitle, final String categoryName, final String categoryId) {
        super(context);
        this.mSubCategoryId = categoryId;
        this.mCategoryName = categoryName;

        setContentView(R.layout.category__category_book_list);

        TextView routeTitle = (TextView) findViewById(R.id.general__page_title);
        routeTitle.setText(secondTitle);

        View backView = findViewById(R.id.general__page_back);
        mShelfFeature = context.queryFeature(ShelfFeature.class);
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestDetach();
            }
        });

        // Page count comes from the server total once one is known, e.g. total 47 with 15 items
        // per page gives ceil(47 / 15) = 4; otherwise, or if no page size is known yet, the base
        // pager decides.
        final ListPager pager = new ListPager(getContext()) {
            @Override
            public int getPageCount() {
                if (mCategoryListData.mTotal != 0 && mListAdapter != null) {
                    if (getPageItemCount() <= 0)
                        return super.getPageCount();
                    return (int) Math.ceil((float)mCategoryListData.mTotal / (float)getPageItemCount());
                }
                else
                    return super.getPageCount();
            }
        };
        // Jump-to-first and jump-to-last buttons are hidden.
        pager.findViewById(R.id.general__list_view__goto_head).setVisibility(View.GONE);
        pager.findViewById(R.id.general__list_view__goto_end).setVisibility(View.GONE);

        mContentView = (FrameLayout) findViewById(R.id.search__list_view__content_view);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = 10;
        // Pager is added first so the submenu added later to the same FrameLayout lies over it.
        mContentView.addView(pager, layoutParams);


        // 子分类
        mSubmenu = new CategorySubmenuView(getContext());
        mSubmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the overlay itself closes it.
                submenuShow(false);
            }
        });
        mSubmenu.addSubmenuSelectedListener(new CategorySubmenuListener(){
            @Override
            public void menuRuleItemViewSelected(View view, RequestRule rule) {
                mRule = rule;
                // Books are cleared first so the first page of the new filter starts from an empty
                // list and a zero total.
                mCategoryListData.clearBookData();
                requestCategoryBookList(categoryName, mSubCategoryId, 0, DEFAULT_LIST_COUNT, mRule);
            }

            @Override
            public void menuCategoryItemViewSelected(View view, CategorySubmenuItem item) {
                mSubCategoryId = item.mCategoryId;
                mCategoryListData.clearBookData();
                requestCategoryBookList(categoryName, mSubCategoryId, 0, DEFAULT_LIST_COUNT, mRule);
                // Name changes only after the request starts; the label shows it on the next
                // submenuShow(false).
                mSubCategoryName = item.mTitle;
            }
        });
        // Rule choices come from the category's URL loader once; category choices are set each
        // time the overlay opens.
        mSubmenu.setupRuleItemView(CategoryUrlLoader.createCategoryUrlLoader(categoryName).getRequestRuleList());
        mSubmenu.setVisibility(View.GONE);
        FrameLayout.LayoutParams subparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mContentView.addView(mSubmenu, subparams);

        // 筛选分类
        mShowMenu = findViewById(R.id.category__book_list__show_menu);
        mShowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu button toggles the overlay.
                if (mSubmenu.getVisibility() == View.VISIBLE)
                    submenuShow(false);
                else
                    submenuShow(true);
            }
        });


        mListView = new DkWebListView(getContext());
        mListView.setBackgroundColor(getContext().getResources().getColor(R.color.home_general__grey__c1));
        mListView.setNumColumns(1);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setClipToPadding(false);
        pager.setListView(mListView);
        mListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            public void onItemClick(HatGridView parent, View view, int position) {
                // Ignores taps on positions past the loaded books.
                if (mCategoryListData.mBooksList.size() <= position)
                    return;
                StoreBookBaseInfo bookInfo = mCategoryListData.mBooksList.get(position);

                // Without a ShelfFeature in the context, taps do nothing.
                if (mShelfFeature != null) {
                    if (mIsShelfList) {
                        // Shelf mode opens the book directly, using its id for both ShelfBookId
                        // arguments; otherwise the store detail page is pushed.
                        RouteUtils.openBook(new ShelfBookId(bookInfo.mBookId, bookInfo.mBookId));
                    }
                    else {
                        StoreDetailController detailController = new StoreDetailController(getContext(),bookInfo.mBookId);
                        DkHomeFeature provider = getContext().queryFeature(DkHomeFeature.class);
                        provider.pushController(detailController);
                    }
                }
            }
        });
        // Passing this as DataLoadListener lets the adapter call loadMore when it needs more rows.
        mListAdapter = new StoreBookAdapter(getContext(), this);
        mListView.setAdapter(mListAdapter);

        // Initial load: first page with the constructor's id and HOT rule, plus the submenu list.
        requestCategoryBookList(categoryName, mSubCategoryId, 0, DEFAULT_LIST_COUNT, mRule);
        requestCategorySubmenuItems(categoryName,mSubCategoryId);

        if (EInkUtils.supportNavigationBar()) {
            ViewUtils.initNavigationBar(getContentView());
        }
    }


    /**
     * Page size for every book request and the pager's item count basis.
     */
    private static final int DEFAULT_LIST_COUNT = 15;
    /**
     * Opens the overlay and refreshes its category list from mCategoryListData, or closes it and
     * restores the label.
     */
    private void submenuShow( boolean show ) {
        if (mSubmenu == null || mShowMenu == null)
            return;

        TextView tv = (TextView) findViewById(R.id.category__book_list_menu_label);
        if (show) {
            mSubmenu.setVisibility(View.VISIBLE);
            mSubmenu.setupData(mCategoryListData.mSubmenuItems);
            mShowMenu.setSelected(true);
            tv.setText("收起");
        }
        else {
            mSubmenu.setVisibility(View.GONE);
            mShowMenu.setSelected(false);
            // Collapsed label is rule name, "·", subcategory name.
            tv.setText(mRule.getName() + "·" + mSubCategoryName);
        }
    }

    /**
     * Fetches subcategories for the menu; on success shows the menu button, on failure hides it.
     */
    private void requestCategorySubmenuItems(final String categoryName, final String categoryId) {
        final LoginAccountInfo loginAccountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            WebQueryResult<List<CategorySubmenuItem>> mWebQueryResult;
            @Override
            protected void onSessionTry() throws Exception {
                CategoryService service = new CategoryService(this, loginAccountInfo);
                mWebQueryResult = service.queryCategorySubmenuData(categoryName,categoryId);
            }

            @Override
            protected void onSessionSucceeded() {
                List<CategorySubmenuItem> submenuList = mWebQueryResult.mValue;
                // 留出一项给“全部”
                if (submenuList.size() > 19)
                    submenuList = submenuList.subList(0, 19);
                // "全部" uses the top-level id, so choosing it requests the unfiltered category
                // again.
                submenuList.add(0, new CategorySubmenuItem(categoryId, "全部"));


                // 通知显示数据
                mCategoryListData.setSubmenuItems(submenuList);

                // Menu button stays hidden until there are submenu items.
                if (mCategoryListData.mSubmenuItems.size() > 0)
                    mShowMenu.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onSessionFailed() {
                mShowMenu.setVisibility(View.GONE);

            }
        }.open();
    }

    /**
     * Shows a modal loading dialog, fetches count books from start with the given rule, and merges
     * them into mCategoryListData at start; the adapter is told whether loading finished or
     * failed.
     */
    private void requestCategoryBookList(final String categoryName, final String id, final int start, final int count, final RequestRule rule) {
        final LoginAccountInfo loginAccountInfo = AccountManager.get().getAccountInfo();
        final LoadingDialog dialog = new LoadingDialog(getContext());
        dialog.setCancelOnTouchOutside(false);
        dialog.open(new CancelDialog.OnCancelListener() {
            @Override
            public void onCancel(CancelDialog dlg) {
                // Cancelling reports a loading error to the adapter and closes the dialog.
                mListAdapter.notifyLoadingError();
                dialog.dismiss();
            }
        });

        new WebSession() {
            WebQueryResult<CategoryListData> mWebQueryResult;
            @Override
            protected void onSessionTry() throws Exception {
                CategoryService service = new CategoryService(this, loginAccountInfo);
                mWebQueryResult = service.queryCategoryBooks(categoryName, id, start, count,rule);
            }

            @Override
            protected void onSessionSucceeded() {
                // Only status code 0 with a result counts as success; otherwise the adapter gets a
                // loading error.
                if (mWebQueryResult != null && mWebQueryResult.mStatusCode == 0) {
                    mCategoryListData.mergeBookItems(mWebQueryResult.mValue.mBooksList, start);
                    // Total is taken only from a first-page reply; later pages keep it.
                    if (start == 0) {
                        mCategoryListData.setTotal(mWebQueryResult.mValue.mTotal);
                    }

                    // 通知显示数据
                    mListAdapter.setDataList(mCategoryListData.mBooksList);
                    if (mListAdapter != null) {
                        // Passes whether the list reached start + count, e.g. start 15, count 15
                        // and 30 books gives true, while a short page of 8 gives 23 and false.
                        mListAdapter.notifyLoadingDone(mCategoryListData.mBooksList.size() >= (start + count));
                    }
                } else if (mListAdapter != null) {
                    mListAdapter.notifyLoadingError();
                }

                dialog.dismiss();
            }

            @Override
            protected void onSessionFailed() {
                if (mListAdapter != null) {
                    mListAdapter.notifyLoadingError();
                    dialog.dismiss();
                }
            }
        }.open();
    }


    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
       // Registers a new receiver each time the screen becomes active; onDeactive unregisters it.
       regRefreshCategoryBookListBroadCast();
    }

    private void regRefreshCategoryBookListBroadCast() {
        refreshCategoryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Refresh broadcast re-requests the first page with the current filter.
                requestCategoryBookList(mCategoryName, mSubCategoryId, 0, DEFAULT_LIST_COUNT,mRule);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dangdang.reader.broadcast.refresh.categorybooklist");
        getContext().registerReceiver(refreshCategoryBroadcastReceiver, filter);
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        if (refreshCategoryBroadcastReceiver != null)
            getContext().unregisterReceiver(refreshCategoryBroadcastReceiver);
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

    @Override
    public void loadMore(int startIndex) {
        // Ignores startIndex and continues from the number of books already loaded.
        requestCategoryBookList(mCategoryName, mSubCategoryId, mCategoryListData.mBooksList.size(), DEFAULT_LIST_COUNT,mRule);
    }


}
