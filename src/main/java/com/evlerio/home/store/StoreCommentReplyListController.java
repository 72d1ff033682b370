/*
 * Shows the replies to one store comment: a header with the comment itself, a paged reply list,
 * and an input box for posting a new reply. The constructor wires the views, builds a list adapter
 * over mStoreReplyListInfo and starts the first fetch. loadCommentList is the single path into the
 * data: the list's load-more and refresh hooks, the initial load and a successful reply commit all
 * go through it, and its callbacks tell the adapter when loading ends. The input box reports back
 * through commitCallback and cancelCallback, which update the prompt text on the reply bar.
 */
package com.evlerio.home.store;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.evlerio.common.ui.ErrorView;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.R;
import com.evlerio.home.SceneController;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.store.StoreCommentItem;
import com.evlerio.home.domain.store.StoreCommentListInfo;
import com.evlerio.home.domain.store.StoreService;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ListPager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class StoreCommentReplyListController extends SceneController implements InputBoxCallbackInterface {
    /**
     * Page size for every reply fetch, and also the limit used when reloading from offset 0.
     */
    static final int SUGGEST_REQUEST_NUMBER = 10;
    private StoreCommentListInfo mStoreReplyListInfo = new StoreCommentListInfo();
    private StoreCommentItem mCommentItem;
    private StoreService mStoreService = new StoreService();
    /**
     * Own copy of the caller's liked ids, filled by addAll in the constructor, so later changes to
     * the caller's set are not seen here; it is passed to the header each time the header is set
     * up.
     */
    private Set<String> mLikeSet = new HashSet<>();
    private DkWebListView.ListAdapter mListAdapter;

    private StoreCommentReplyHeaderView mHeaderView;
    final StoreCommentInputBox mInputBox;

    public StoreCommentReplyListController(ManagedContextBase context, StoreCommentItem commentItem, Set<String> likeSet) {
        super(context);
        mCommentItem = commentItem;
        setContentView(R.layout.store__reply_list__view);

        findViewById(R.id.store__reply_list__back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDetach();
            }
        });

        // Created before any click can reach it; the reply bar handler and both callbacks read
        // this box.
        mInputBox = new StoreCommentInputBox(getContext(), "", this);

        mLikeSet.addAll(likeSet);

        findViewById(R.id.store__reply_list__reply_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting needs a signed-in account; without one the user is sent to the login
                // route instead of seeing the input box.
                if (AccountManager.get().getAccountInfo() != null) {
                    mInputBox.show();
                } else {
                    RouteUtils.routeToLogin((ManagedActivity) getActivity());
                }

            }
        });

        ListPager listPager = (ListPager) findViewById(R.id.store__reply_list__view);
        final DkWebListView replyListView = new DkWebListView(getContext());
        replyListView.setBackgroundColor(Color.WHITE);
        replyListView.setNumColumns(1);
        listPager.setListView(replyListView);
        mHeaderView = (StoreCommentReplyHeaderView) findViewById(R.id.store__reply_list__header_view);
        // The header shows the comment being replied to, with its like state taken from mLikeSet.
        mHeaderView.setupData(mCommentItem, mLikeSet);

        mListAdapter = new DkWebListView.ListAdapter() {
            @Override
            protected void onClearAllItems() {

            }

            @Override
            protected void onLoadMoreItems(int itemIndex) {
                // The offset is the number of replies already held, so paging continues after
                // them: with 10 loaded, the next request asks for start 10 and limit 10, and
                // mergeData appends the result.
                loadCommentList(mStoreReplyListInfo.mItems.size(), SUGGEST_REQUEST_NUMBER, false);
            }

            @Override
            protected boolean onLoadItemUpdates() {
                // A refresh refetches the first page with reload set, so the old items are cleared
                // when the response arrives, not at this point.
                loadCommentList(0, SUGGEST_REQUEST_NUMBER, true);
                return true;
            }

            @Nullable
            @Override
            public View getLoadingView(LayoutInflater inflater, View convertView,
                                       ViewGroup parent) {
                View view = inflater.inflate(R.layout.general__loading_view, parent, false);
                View animationView = view.findViewById(R.id.general__loading_animation__view);
                AnimationDrawable animation = (AnimationDrawable) getContext().getResources()
                        .getDrawable(R.drawable.general__loading__animation);
                animationView.setBackground(animation);
                animation.start();

                return view;
            }

            @Nullable
            @Override
            public View getEmptyView(View convertView, ViewGroup parent) {
                Log.v("comment list", "empty view");
                return LayoutInflater.from(getContext())
                        .inflate(R.layout.common__empty__view, parent, false);

            }

            @Nullable
            @Override
            public View getErrorView(LayoutInflater inflater, View convertView,
                                     final ViewGroup parent) {

                // An error view already in place is reused, so the refresh listener is attached
                // only once.
                if (convertView instanceof ErrorView) {
                    return convertView;
                }

                ErrorView errorView = new ErrorView(getContext());
                errorView.getRefreshView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A retry goes back through the list's own refresh.
                        replyListView.refresh(true);
                    }
                });

                return errorView;
            }

            @Override
            public int getItemCount() {
                return mStoreReplyListInfo.mItems.size();
            }

            @Nullable
            @Override
            public Object getItem(int itemIndex) {
                return mStoreReplyListInfo.mItems.get(itemIndex);
            }

            @Nullable
            @Override
            public View getItemView(int itemIndex, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(getContext())
                        .inflate(R.layout.store__replay_list__cell, parent, false);
                TextView nickTitle = (TextView) view.findViewById(R.id.store__comment_cell__nick_title);
                StoreCommentItem item = mStoreReplyListInfo.mItems.get(itemIndex);
                if (nickTitle != null) {
                    nickTitle.setText(item.mNickName);
                }

                TextView contentText = (TextView) view.findViewById(R.id.store__comment_cell__content_text);


                // With empty content, the text view keeps whatever the cell layout sets.
                if (!TextUtils.isEmpty(item.mContent)) {
                    contentText.setText(item.mContent);

                }
                TextView timeText = (TextView) view.findViewById(R.id.store__comment_cell__time_text);
                // Create time is in seconds. The 1000L literal makes the product a long, because a
                // seconds value like 1,600,000,000 times 1000 would overflow int. A zero or
                // negative time leaves the field unset.
                if (item.mCreateTime > 0) {
                    timeText.setText(dateFormat(new Date(item.mCreateTime * 1000L)));
                }
                return view;
            }
        };

        replyListView.setAdapter(mListAdapter);

        // The first page is requested at once, so the list fills without waiting for a scroll or
        // refresh.
        loadCommentList(0, SUGGEST_REQUEST_NUMBER, true);
    }

    private String dateFormat(Date date) {
        // Formats in the device's default time zone and locale, as SimpleDateFormat does when
        // given neither.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date);
    }

    /**
     * Asynchronous: results arrive in the handler. reload empties the held items before merging,
     * so a refresh replaces the list instead of appending a second copy of page one. Either way
     * the adapter is told that loading finished, with hasMore deciding whether it may ask for
     * more, or that it failed.
     */
    private void loadCommentList(int start, int limit, final Boolean reload) {
        mStoreService.queryBookReply(mCommentItem.mCommentItemId, start, limit, new StoreService.FetchCommentListHandler() {
            @Override
            public void onFetchCommentListHandlerOk(StoreCommentListInfo commentListInfo) {
                if (reload) {
                    mStoreReplyListInfo.resetData();
                }
                mStoreReplyListInfo.mergeData(commentListInfo);
                mListAdapter.notifyLoadingDone(commentListInfo.mHasMore);
            }

            @Override
            public void onFetchCommentListHandlerError(String errString) {
                // The server's error text is shown to the user before the list switches to its
                // error state.
                Toast.makeText(getContext(), errString, Toast.LENGTH_LONG).show();
                mListAdapter.notifyLoadingError();
            }
        });
    }

    private void commitReply(String replyContent) {
        mStoreService.commitBookReply(mCommentItem.mCommentItemId, replyContent, new StoreService.CommitReplyHandler() {
            @Override
            public void commitReplyHandlerOk() {
                // After a successful post, the list is reloaded from the start and the header's
                // reply count is raised by one locally, instead of refetching the comment.
                loadCommentList(0, SUGGEST_REQUEST_NUMBER, true);
                mCommentItem.mReplyCount++;
                mHeaderView.setupData(mCommentItem, mLikeSet);
            }

            @Override
            public void commitReplyHandlerError(String errString) {
                DkToast.makeText(getContext(), errString, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void commitCallback(String editString) {
        // An empty submission is dropped: nothing is sent and the prompt stays as it was.
        if (TextUtils.isEmpty(editString)) {
            return;
        }
        commitReply(editString);
        TextView textView = (TextView) findViewById(R.id.store__reply__input_text_view);
        // After sending, the reply bar goes back to showing the hint instead of the sent text.
        textView.setText(getString(R.string.home_store__comment_reply__input__hint));
    }

    @Override
    public void cancelCallback() {
        TextView textView = (TextView) findViewById(R.id.store__reply__input_text_view);
        // On cancel, a non-empty draft stays visible on the reply bar as its label; an empty draft
        // leaves the current label in place.
        if (!TextUtils.isEmpty(mInputBox.getEditString())) {
            textView.setText(mInputBox.getEditString());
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
