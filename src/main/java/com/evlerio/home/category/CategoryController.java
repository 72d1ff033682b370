/*
 * Category home screen: it loads category groups, shows one equal-width tab per group, and shows
 * the selected group's items. requestData first shows cached groups through MainThread.run. It
 * then queries the server, but applies the server reply only when the cache was empty. The error
 * view appears when the request fails with no cache or when a list is empty, and tapping its
 * refresh button or reactivating the screen retries. Picking an item pushes a
 * CategoryBookListController for it.
 */
package com.evlerio.home.category;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.common.ui.ErrorView;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.ItemsView;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.R;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.category.CategoryGroupData;
import com.evlerio.home.domain.category.CategoryItem;
import com.evlerio.home.domain.category.CategoryService;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import java.util.List;

public class CategoryController extends Controller {
    private LinearLayout mTabContent;
    private CategoryTabItemContentView mTabItemContent;
    /**
     * Tab currently highlighted; null until the first setDate.
     */
    private CategoryTabView mSelectedTabView = null;
    private ErrorView mErrorView;

    public CategoryController(ManagedContextBase context) {
        super(context);
        setContentView(R.layout.category__main__view);
        TextView comNavigationTitle = (TextView) findViewById(R.id.category__header__title_label);
        comNavigationTitle.setText("分类");

        mErrorView = (ErrorView) findViewById(R.id.category__error__view);
        mErrorView.getRefreshView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestData();
            }
        });

        mTabContent = (LinearLayout) findViewById(R.id.category__main__tab_content_view);
        mTabItemContent = (CategoryTabItemContentView) findViewById(R.id.category__main__tab_item_content_view);
        requestData();
    }


    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        // Retries only while the error view is showing.
        if (mErrorView.getVisibility() == View.VISIBLE)
            requestData();
    }

    /**
     * Shows cached groups first, then fetches fresh groups; errors are shown only when nothing
     * could be shown from the cache.
     */
    private void requestData() {
        final LoginAccountInfo loginAccountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            WebQueryResult<List<CategoryGroupData>> mWebQueryResult;
            // Records whether the cache gave nothing, so the success and failure callbacks know if
            // anything has been shown.
            boolean cacheEmpty = false;
            @Override
            protected void onSessionTry() throws Exception {
                CategoryService service = new CategoryService(this, loginAccountInfo);
                final List<CategoryGroupData> dataList = service.queryCategoryCacheData();
                // 先从缓存去取
                if (dataList.size() > 0) {
                    cacheEmpty = false;
                    // Cached data reaches the views through MainThread.run rather than being
                    // applied inside onSessionTry.
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            setDate(dataList);
                        }
                    });
                } else {
                    cacheEmpty = true;
                }

                // Server query runs even after a cache hit, but its reply is applied only when
                // cacheEmpty is true.
                mWebQueryResult = service.queryCategoryData();
            }

            @Override
            protected void onSessionSucceeded() {
                if (mWebQueryResult.mStatusCode == 0 &&
                        mWebQueryResult.mValue.size() > 0 &&
                        cacheEmpty) {
                    setDate(mWebQueryResult.mValue);
                }
            }

            @Override
            protected void onSessionFailed() {
                if (cacheEmpty) { // 缓存为空才提示断网
                    mErrorView.setVisibility(View.VISIBLE);
                    mTabItemContent.setVisibility(View.GONE);
                    mTabContent.setVisibility(View.GONE);
                }
            }
        }.open();
    }

    /**
     * Rebuilds all tabs from the list and selects the first; an empty list shows the error view
     * instead.
     */
    private void setDate( List<CategoryGroupData> list ) {
        if (list.size() > 0) {
            mTabItemContent.setVisibility(View.VISIBLE);
            mTabContent.setVisibility(View.VISIBLE);
            mErrorView.setVisibility(View.GONE);


            // Old tabs are removed so repeated calls (cache, then server) don't duplicate them.
            mTabContent.removeAllViews();
            for (final CategoryGroupData data : list) {
                final CategoryTabView tabView = new CategoryTabView(getContext(), data.mCategoryName, data.mSubTitle);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                // Width 0 with weight 1 gives every tab an equal share of the row.
                layoutParams.weight = 1;

                mTabContent.addView(tabView, layoutParams);
                tabView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedTabView(tabView, data);
                    }
                });

                // First group is selected by default, which also fills the item area.
                if (list.indexOf(data) == 0) {
                    setSelectedTabView(tabView, data);
                }
            }
        } else {
            mErrorView.setVisibility(View.VISIBLE);
            mTabItemContent.setVisibility(View.GONE);
            mTabContent.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the highlight to view and loads its group; choosing the tab already selected does
     * nothing.
     */
    private void setSelectedTabView( CategoryTabView view, CategoryGroupData  categoryGroupData) {
        if (view == mSelectedTabView)
            return;

        if (mSelectedTabView != null)
            mSelectedTabView.setSelectFlag(false);
        mSelectedTabView = view;
        mSelectedTabView.setSelectFlag(true);

        setTabItemContentView(categoryGroupData);
    }

    /**
     * Shows the group's items and sets the click handler that opens a book list for the clicked
     * item.
     */
    private void setTabItemContentView(final CategoryGroupData categoryGroupData) {
        mTabItemContent.setOnItemClickListener(new ItemsView.OnItemClickListener() {
            @Override
            public void onItemClick(ItemsView parent, View view, int position) {
                // Clamps the position to the last item, e.g. 5 items and position 7 gives 4; an
                // empty group gives -1 and returns.
                if (position >= categoryGroupData.mCategoryItemList.size())
                    position = categoryGroupData.mCategoryItemList.size() - 1;
                if (position < 0)
                    return;
                CategoryItem categoryItem = categoryGroupData.mCategoryItemList.get(position);
                DkHomeFeature provider = getContext().queryFeature(DkHomeFeature.class);
                if (provider != null) {
                    String categoryId = categoryItem.mCategoryId;
                    // For the "漫画" group the item title is sent as the category id instead of
                    // mCategoryId.
                    if (TextUtils.equals(categoryGroupData.mCategoryName, "漫画")) {
                        categoryId = categoryItem.mTitle;
                    }

                    // Item title becomes the page title and the group name the category name for
                    // the book list.
                    CategoryBookListController categoryBookListController = new CategoryBookListController(getContext(),
                            categoryItem.mTitle, categoryGroupData.mCategoryName, categoryId);
                    provider.pushController(categoryBookListController);
                }
            }
        });

        mTabItemContent.setCategoryGroupData(categoryGroupData);
    }

}
