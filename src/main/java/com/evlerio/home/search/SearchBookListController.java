/*
 * Shows a paged list of books from a shelf search and opens the book that is tapped. bindData
 * stores the ShelfSearchInfo from which the adapter reads counts, rows and click bounds, and tells
 * the adapter whether more results remain. When the list asks for more, the adapter hands the
 * current info to the runnable set through setRequestInfoRunnable; nothing loads if no runnable is
 * set. The isShelfList flag decides whether a tap opens the book in the reader or pushes a store
 * detail page. bindData must run before the list first asks for items, because the adapter reads
 * mSearchInfo without a null check.
 */
package com.evlerio.home.search;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.R;
import com.evlerio.home.SceneController;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.bookshelf.ShelfItemCover;
import com.evlerio.home.bookshelf.ShelfSearchInfo;
import com.evlerio.home.store.StoreDetailController;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.ListPager;

public class SearchBookListController extends SceneController
{
    /**
     * Replaced as a whole by bindData; row count, row content and click bounds all come from its
     * book list.
     */
    private ShelfSearchInfo mSearchInfo;
    private DkWebListView.ListAdapter mListAdapter;
    /**
     * Optional; while it is null, load-more requests do nothing.
     */
    private ParamRunnable<ShelfSearchInfo> mRequestInfoRunnable;

    /**
     * totalNum is the full result count and only drives the pager's page count; 0 makes the pager
     * fall back to its default count.
     */
    public SearchBookListController(ManagedContextBase context, String title, boolean isShelfList, final int totalNum)
    {
        super(context);
        mIsShelfList = isShelfList;
        setContentView(R.layout.search__list_view);
        ((TextView) findViewById(R.id.general__page_title)).setText(title);
        View btn = findViewById(R.id.general__page_back);
        // May be null, in which case item clicks are ignored entirely.
        mShelfFeature = context.queryFeature(ShelfFeature.class);

        btn.setOnClickListener
                (new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        requestDetach();
                    }
                }
                );

        ListPager mListPager = new ListPager(getContext())
        {
            public int getPageCount()
            {
                // mListAdapter stays null until it is assigned later in this constructor, so any
                // earlier call uses the default count.
                if (totalNum == 0 || mListAdapter == null)
                {
                    return super.getPageCount();
                } else
                {
                    // Prevents dividing by a zero or negative page size before the items per page
                    // are known.
                    if (getPageItemCount() <= 0)
                    {
                        return super.getPageCount();
                    }
                    // Rounds up total divided by items per page; for example, totalNum 23 with 10
                    // items per page gives ceil(2.3) = 3 pages, even when fewer books are loaded
                    // so far.
                    return (int) Math.ceil(totalNum / (float) getPageItemCount());
                }
            }
        };
        mListPager.findViewById(R.id.general__list_view__goto_head).setVisibility(View.GONE);
        mListPager.findViewById(R.id.general__list_view__goto_end).setVisibility(View.GONE);
        LinearLayout.LayoutParams pagerLayoutParam = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams
                        .MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        pagerLayoutParam.bottomMargin = 10;
        ((LinearLayout) getContentView()).addView(mListPager, pagerLayoutParam);

        mListView = new DkWebListView(getContext());
        mListView.setVerticalScrollBarEnabled(false);
        // The row divider is a horizontal line inset 25dp on the left and right.
        mListView.setRowDivider(new InsetDrawable(new HorzLineDrawable(getResources().getColor(R.color
                .home_general__grey__c7)), UiUtils
                .dip2px(getContext(), 25), 0, UiUtils.dip2px(getContext(), 25), 0));

        mListView.setBackgroundColor(getContext().getResources().getColor(R.color.home_general__grey__c1));
        mListView.setPullDownRefreshEnabled(true);
        mListPager.setListView(mListView);

        // 列表项点击响应
        mListView.setOnItemClickListener(new HatGridView.OnItemClickListener()
        {
            @Override
            public void onItemClick(HatGridView view, View child, int position)
            {
                // Taps on positions beyond the loaded books, or before any data is bound, are
                // ignored.
                if (mSearchInfo == null || mSearchInfo.getBookList().size() <= position)
                {
                    return;
                }

                ShelfBookItem item = mSearchInfo.getBookList().get(position);
                if (mShelfFeature != null)
                {
                    if (mIsShelfList)
                    {
                        // 拉起阅读器
                        RouteUtils.openBook(item.bookId);
                    } else
                    {
                        // In store mode, pushes a detail controller for the id returned by
                        // getValidBookId.
                        StoreDetailController detailController = new StoreDetailController(getContext(),
                                (item.bookId).getValidBookId());
                        getContext().queryFeature(DkHomeFeature.class).pushController(detailController);
                    }
                }
            }
        });

        // Adapter
        mListAdapter = new DkWebListView.ListAdapter()
        {
            @Override
            protected void onClearAllItems()
            {

            }

            @Override
            protected void onLoadMoreItems(int currentPageIndex)
            {
                // currentPageIndex is not used; the runnable receives the whole current search
                // info instead.
                if (mRequestInfoRunnable != null)
                {
                    mRequestInfoRunnable.run(mSearchInfo);
                }
            }

            @Override
            public int getItemCount()
            {
                return mSearchInfo.getBookList().size();
            }

            @Override
            public View getLoadingView(LayoutInflater inflater, View convertView, ViewGroup parent)
            {
                // Inflates a fresh view each time, ignoring convertView, and starts its animation
                // immediately.
                View view = inflater.inflate(R.layout.general__loading_view, parent, false);

                View animationView = view.findViewById(R.id.general__loading_animation__view);
                AnimationDrawable loadingDrawable = (AnimationDrawable) getContext().getResources().getDrawable(R
                        .drawable
                        .general__loading__animation);
                animationView.setBackground(loadingDrawable);
                loadingDrawable.start();
                return view;
            }

            @Override
            public View getEmptyView(View convertView, ViewGroup parent)
            {
                Log.v("StoreMore list", "empty view");
                return LayoutInflater.from(getContext()).inflate(R.layout.common__empty__view, parent, false);
            }


            @Override
            public Object getItem(int position)
            {
                return mSearchInfo.getBookList().get(position);
            }

            @Override
            //绑定 item view
            public View getItemView(int index, View convertView, ViewGroup parent)
            {
                // Reuses a recycled row when one is given; each field below is reset so nothing
                // from the row's previous book survives.
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.book__list_cell_view,
                            parent, false);
                }
                TextView title = (TextView) convertView.findViewById(R.id.shelf__list_cell__title);
                ShelfBookItem item = mSearchInfo.getBookList().get(index);
                title.setText(item.title);

                ShelfItemCover cover = (ShelfItemCover) convertView.findViewById(R.id.shelf__list_cell__book_cover);
                cover.setShelfBaseItem(item);

                TextView author = (TextView) convertView.findViewById(R.id.shelf__list_cell__author_label);
                if (item.author != null && item.author.length() > 0)
                {
                    author.setText(getString(R.string.home_book_cell__common_author_label) + item.author);
                } else
                {
                    // Cleared explicitly so a recycled row does not keep the previous book's
                    // author.
                    author.setText("");
                }

                return convertView;
            }
        };
        mListView.setAdapter(mListAdapter);

        // The navigation bar is set up only on devices that report support for it.
        if (EInkUtils.supportNavigationBar())
        {

            ViewUtils.initNavigationBar(getContentView());
        }
    }

    public void bindData(ShelfSearchInfo info)
    {
        mSearchInfo = info;
        // Passes false once the loaded count reaches mTotal (45 of 45), and true otherwise (20 of
        // 45).
        if (mSearchInfo.getBookList().size() >= mSearchInfo.mTotal)
        {
            mListAdapter.notifyLoadingDone(false);
        } else
        {
            mListAdapter.notifyLoadingDone(true);
        }
    }

    public void setRequestInfoRunnable(ParamRunnable<ShelfSearchInfo> requestInfoRunnable)
    {
        mRequestInfoRunnable = requestInfoRunnable;
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back and Home both close this page; returning true consumes every key, including keys
        // not handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
        {
            requestDetach();
        }
        return true;
    }

    @Override
    public boolean navigate(String destination, Object param, boolean animated, Runnable done)
    {
        // Accepts no navigation destinations; each navigate variant declines by returning false.
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination)
    {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination, Runnable done)
    {
        return false;
    }

    /**
     * Fixed at construction: true opens tapped books in the reader, and false pushes a store
     * detail page.
     */
    private boolean mIsShelfList = false;
    private ShelfFeature mShelfFeature;

    private DkWebListView mListView = null;
}
