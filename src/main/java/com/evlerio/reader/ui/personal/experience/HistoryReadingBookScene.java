/*
 * Shows the logged-in user's recently read books as a paged list. Every request goes through
 * loadReadingHistory: the first activation asks for 20 entries, and each load-more call from the
 * list asks again starting at mStartReadTimestamp. A WebSession fetches the records, moves the
 * cursor to the read time of the last record, skips entries whose source id passes the audio
 * check, and on success appends the new renders to both mRenders and the adapter. A failed request
 * reports a loading error to the adapter instead.
 */
package com.evlerio.reader.ui.personal.experience;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.cloud.DkUserReadBookManager;
import com.evlerio.reader.domain.store.DkPersonalCenterService;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ListPager;
import com.evlerio.reader.ui.personal.common.Render;
import com.evlerio.reader.ui.personal.common.RenderListAdapter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * 最近阅读
 */
public class HistoryReadingBookScene extends Scene<SimpleHeader> {

    private final RenderListAdapter mAdapter;
    /**
     * Paging cursor in seconds. It starts at 0 and is moved forward in onSessionTry each time a
     * page is not empty.
     */
    private long mStartReadTimestamp = 0;
    /**
     * The scene's own copy of the loaded renders, used to turn a clicked position into its Render.
     */
    private List<Render> mRenders = new LinkedList<>();

    public HistoryReadingBookScene(ManagedContextBase context, SceneContext sceneContext) {
        super(context, sceneContext);

        final DkWebListView listView = new DkWebListView(getContext());
        listView.setBackgroundColor(Color.WHITE);
        listView.setNumColumns(1);

        mAdapter = new RenderListAdapter(getContext()) {
            @Override
            protected void onRefresh() {
                // The error view's refresh button reloads the list through the list view itself.
                listView.refresh(true);
            }

            @Override
            protected void onLoadMoreItems(int index) {
                // The value passed in by the list is used as the number of entries to request.
                loadReadingHistory(mStartReadTimestamp, index);
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView gridView, View view, int position) {
                // The position indexes mRenders, which is appended with the same renders and in
                // the same order as the adapter.
                mRenders.get(position).onItemClick();
            }
        });

        final ListPager pager = new ListPager(getContext());
        pager.setListView(listView);

        RelativeLayout rootView = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams pagerLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pagerLp.topMargin = -1;
        rootView.addView(pager, pagerLp);

        setContentView(rootView);
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        if (first) {
            // The first page asks for 20 entries from the initial cursor.
            loadReadingHistory(mStartReadTimestamp, 20);
        }
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText("最近阅读");
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop();
            }
        });
    }

    private void loadReadingHistory(final long startTimestamp, final int count) {
        new WebSession() {
            private LoadingDialog mLoadingDialog;
            // Set in onSessionTry and read in onSessionSucceeded.
            private boolean hasMore;
            // 本次请求新加载的条目
            private final List<Render> mNewRenders = new LinkedList<>();

            @Override
            protected void onSessionOpen() {
                super.onSessionOpen();
                // Created when the session opens; onSessionClosed closes it only if it is showing.
                mLoadingDialog = new LoadingDialog(HistoryReadingBookScene.this.getContext());
            }

            @Override
            protected void onSessionClosed() {
                super.onSessionClosed();
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.close();
                }
            }

            @Override
            protected void onSessionTry() throws Exception {
                final LoginAccountInfo loginAccountInfo = AccountManager.get().getLoginAccountInfo();
                DkPersonalCenterService personalCenterService = new DkPersonalCenterService(this, loginAccountInfo);
                WebQueryResult queryResult = personalCenterService.getMyReadBooks(startTimestamp, count);
                // A non-zero status throws an IOException carrying the code, so no renders are
                // built.
                if (queryResult.mStatusCode != 0) {
                    throw new IOException("fail load reading history. code = " + queryResult.mStatusCode);
                }
                // More pages exist only if the status message reads "true" in any letter case; any
                // other text, or null, gives false.
                hasMore = Boolean.parseBoolean(queryResult.mStatusMessage);
                DkUserReadBookManager.ReadBookInfo[] readBookInfos = (DkUserReadBookManager.ReadBookInfo[]) queryResult.mValue;
                // An empty page returns early, leaving the cursor unchanged and adding no renders.
                if (readBookInfos.length == 0) {
                    return;
                } else {
                    final DkUserReadBookManager.ReadBookInfo bookInfo = readBookInfos[readBookInfos.length - 1];
                    // The cursor moves before any filtering, so records skipped below still count.
                    // Integer division turns milliseconds into seconds: 1,234,567,890 ms becomes
                    // 1,234,567.
                    mStartReadTimestamp = bookInfo.mReadTime.getTimeInMillis() / 1000;
                }
                for (DkUserReadBookManager.ReadBookInfo readBookInfo : readBookInfos) {
                    // Entries that pass the audio check are skipped, so a page can yield fewer
                    // renders than it had records.
                    if (Book.checkAudioId(readBookInfo.mSourceId)) {
                        continue;
                    }
                    HistoryReadingBookRender render = new HistoryReadingBookRender(
                            HistoryReadingBookScene.this.getContext(), readBookInfo);
                    mNewRenders.add(render);
                }
            }

            @Override
            protected void onSessionSucceeded() {
                // The same new renders go to the scene list and the adapter in the same order,
                // which keeps click positions aligned.
                mRenders.addAll(mNewRenders);
                mAdapter.appendRenders(mNewRenders, hasMore);
            }

            @Override
            protected void onSessionFailed() {
                // Only the adapter is told about the failure; mRenders and the cursor are left as
                // they were.
                mAdapter.notifyLoadingError();
            }
        }.open();
    }

    /**
     * Render for one reading-history record, bound to the item layout it inflates.
     */
    private class HistoryReadingBookRender implements Render {
        /**
         * Tag set on each view this Render inflates, so isViewValid can recognise it when the view
         * is recycled.
         */
        private final String VIEW_TAG = getClass().getSimpleName();
        private final DkUserReadBookManager.ReadBookInfo mBookInfo;
        private final Context mContext;

        private HistoryReadingBookRender(Context context,
                                         final DkUserReadBookManager.ReadBookInfo bookInfo) {
            mContext = context;
            mBookInfo = bookInfo;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container) {
            View view = inflater.inflate(
                    R.layout.personal__reading_history__item_view, container, false);
            view.setTag(VIEW_TAG);
            return view;
        }

        @Override
        public void render(View view) {
            final ImageView bookCover = view.findViewById(R.id.personal__reading_history__item_view__cover);
            // The cover is loaded again on every bind, replacing the image a recycled view was
            // showing.
            Glide.with(mContext).load(mBookInfo.mCoverUri).into(bookCover);

            final TextView title = view.findViewById(R.id.personal__purchased__reading_history__view__book_name);
            title.setText(mBookInfo.mTitle);

            final TextView author = view.findViewById(R.id.personal__reading_history__item_view__author);
            final StringBuilder authorBuilder = new StringBuilder();
            // Author names are joined with a trailing space, so ["A","B"] becomes "A B ". An empty
            // list leaves the builder empty and the author line is hidden.
            for (String name : mBookInfo.mAuthors) {
                authorBuilder.append(name).append(" ");
            }
            if (authorBuilder.length() > 0) {
                author.setVisibility(View.VISIBLE);
                author.setText(authorBuilder.toString());
            } else {
                author.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean isViewValid(View view) {
            // A view with a different tag, or with no tag, is rejected, so the adapter inflates a
            // new view for it.
            return TextUtils.equals(VIEW_TAG, (CharSequence) view.getTag());
        }

        @Override
        public void onItemClick() {
            // Opens the book detail for this record's source id, using the scene's context.
            RouteUtils.routeToBookDetail(getContext(), mBookInfo.mSourceId);
        }
    }

}
