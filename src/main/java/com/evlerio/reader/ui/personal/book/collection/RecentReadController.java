/*
 * Shows the recent-reading list in a single-column paged list and answers searches over it. Data
 * comes from RecentBookLoader when the controller is reactivated or the adapter asks for more
 * items. Each successful fetch replaces all renders with one RecentBookRender per entry, in both
 * the adapter and mReaderList. Because mReaderList holds the same renders in the same order as the
 * adapter, a click at position i goes to the render at index i, and queryBook filters that same
 * list.
 */
package com.evlerio.reader.ui.personal.book.collection;

import android.graphics.Color;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.R;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.ListPager;
import com.evlerio.reader.ui.personal.common.Render;
import com.evlerio.reader.ui.personal.common.RenderListAdapter;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecentReadController extends Controller implements BookCollectionSearchInterface {

    private final RecentBookLoader dataLoader;

    /**
     * Copy-on-write, so the loop in queryBook works on a snapshot even if a fetch clears and
     * refills the list meanwhile.
     */
    private final List<BookCollectionRender> mReaderList;

    private final DkWebListView mListView;

    private final RenderListAdapter mAdapter;

    public RecentReadController(ManagedContextBase context) {
        super(context);
        dataLoader = new RecentBookLoader();
        mReaderList = new CopyOnWriteArrayList();
        mListView = new DkWebListView(getContext());
        mListView.setBackgroundColor(Color.WHITE);
        // The row divider is a grey horizontal line inset 25 dp on the left and right.
        mListView.setRowDivider(new InsetDrawable(new HorzLineDrawable(getResources().getColor(R.color.eink_general__grey__c7)),
                UiUtils.dip2px(getContext(), 25), 0, UiUtils.dip2px(getContext(), 25), 0));
        mListView.setNumColumns(1);
        mAdapter = new RenderListAdapter(getContext()) {
            @Override
            protected void onRefresh() {
                mListView.refresh(true);
            }

            @Override
            protected void onLoadMoreItems(int i) {
                // Any load-more request refetches the full recent list and ignores the index. The
                // result replaces every render.
                loadRecentReadData();
            }
        };
        mListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView hatGridView, View view, int i) {
                // Position i indexes mReaderList, which matches the adapter because both are
                // filled in the same loop.
                Render render = (Render) mReaderList.get(i);
                render.onItemClick();
            }
        });
        mListView.setAdapter(mAdapter);

        ListPager listPager = new ListPager(getContext());
        listPager.setListView(mListView);
        listPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The -1 top margin shifts the pager up by one pixel inside the layout.
        lp.topMargin = -1;
        relativeLayout.addView(listPager, lp);
        setContentView(relativeLayout);
    }

    @Override
    protected void onActive(boolean reacquire) {
        super.onActive(reacquire);
        // Only a reacquiring activation fetches; other activations keep the current list.
        if (reacquire) {
            loadRecentReadData();
        }
    }

    private void loadRecentReadData() {
        dataLoader.queryRecentBooks(new RecentBookLoader.FetchRecentBooksHandler() {
            @Override
            public void onFetchRecentBooksOk(List<RecentBookInfo> recentBookInfos) {
                // Clearing first makes each fetch a replacement rather than an append. An empty
                // result leaves both lists empty.
                mReaderList.clear();
                List<Render> renderList = new LinkedList();
                for (int i = 0; i < recentBookInfos.size(); i++) {
                    RecentBookInfo recentBookInfo = recentBookInfos.get(i);
                    RecentBookRender render = new RecentBookRender(getContext(), recentBookInfo);
                    renderList.add(render);
                    mReaderList.add(render);
                }
                mAdapter.setRenders(renderList);
            }

            @Override
            public void onFetchRecentBooksError(String errorMsg) {
                // On error the adapter is only told about the failure, and the renders from the
                // last successful fetch stay in place.
                mAdapter.notifyLoadingError();
            }
        });
    }

    @Override
    public List<BookCollectionRender> queryBook(String searchTarget) {
        List<BookCollectionRender> searchResult = new LinkedList<>();
        // An empty or null target returns an empty list, not every render.
        if(TextUtils.isEmpty(searchTarget)){
            return searchResult;
        }
        for (BookCollectionRender render : mReaderList) {
            if (render.matchingString(searchTarget)) {
                searchResult.add(render);
            }
        }
        return searchResult;
    }
}
