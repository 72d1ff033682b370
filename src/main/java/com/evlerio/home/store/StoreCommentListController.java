/*
 * Shows the full list of reviews for one book, with a book header row followed by one row per
 * review. The constructor fetches the book detail first, and only its success calls setupView.
 * setupView builds the pager, list, adapter and handlers, then starts the first page load and the
 * lookup of the user's own review. mStoreCommentInfo holds the loaded items and the set of liked
 * review ids. ownerCommentItem holds the user's own review. After each change (closing a reply
 * page, deleting, grading, pull-down refresh), loadCommentList from offset 0 and queryOwnerComment
 * run together so the list and the sub-title label stay in step.
 */
package com.evlerio.home.store;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.common.ui.ErrorView;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.home.ContentController;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.home.common.CommonSelectDialog;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.shelf.BookDetail;
import com.evlerio.home.domain.store.OwnerCommentItem;
import com.evlerio.home.domain.store.StoreCommentItem;
import com.evlerio.home.domain.store.StoreCommentListInfo;
import com.evlerio.home.domain.store.StoreService;
import com.evlerio.home.grade.GradeController;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.ui.LoginDialog;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ListPager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StoreCommentListController extends ContentController {

    /**
     * Page size for every comment request, used for the first page, reloads and load-more.
     */
    static final int SUGGEST_REQUEST_NUMBER = 10;
    /**
     * Accumulates the loaded review items and mLikeSet. A reload resets it and each fetched page
     * merges into it. The same like set is handed to the reply page, so likes toggled there show
     * here too.
     */
    private StoreCommentListInfo mStoreCommentInfo = new StoreCommentListInfo();
    private DkWebListView mListView;
    private String mBookId;
    private StoreService mStoreService = new StoreService();
    private BookDetail mBookDetail;
    /**
     * Null until queryOwnerComment answers, and null when the user has no review of this book. It
     * decides whether the delete option appears and is passed to GradeController as the review to
     * edit.
     */
    private OwnerCommentItem ownerCommentItem = null;
    private DkWebListView.ListAdapter mListAdapter;
    /**
     * Set only through setBackRunnable; until then the back button does nothing.
     */
    private Runnable mBackRunnable;


    /**
     * The list is not built here. setupView waits for the book detail, so mBookDetail is already
     * set whenever the header row is drawn.
     */
    public StoreCommentListController(ManagedContextBase context, String bookId) {
        super(context);
        mBookId = bookId;
        setHomeView(R.layout.store__comment__list_view);
        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackRunnable != null) {
                    mBackRunnable.run();
                }
            }
        });
        TextView textView = (TextView) findViewById(R.id.general__page_title);
        textView.setText("全部书评");
        mStoreService.queryBookDetail(bookId, false, new StoreService.FetchBookDetailHandler() {
            @Override
            public void onFetchBookDetailOk(BookDetail book) {
                mBookDetail = book;
                setupView();
            }

            @Override
            public void onFetchBookDetailError(int status, String info) {
                // On failure the page shows a toast and detaches itself, so no list is ever built.
                Toast.makeText(getContext(), getContext().getString(R.string.home_http_request__request_book_info_error), Toast.LENGTH_LONG).show();
                requestDetach();
            }
        });
    }

    /**
     * The list view and pager are created only on the first call, but the listeners and adapter
     * are rebound on every call.
     */
    private void setupView() {
        if (null == mListView) {
            final ListPager pager = (ListPager) findViewById(R.id.store__comment__list_pager);

            TextView pageUp = (TextView) pager.findViewById(R.id.general__list_view__goto_head);
            pageUp.setText(R.string.reading__shared__page_up);
            pageUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.pageUp();
                }
            });

            TextView pageDown = (TextView) pager.findViewById(R.id.general__list_view__goto_end);
            pageDown.setText(R.string.reading__shared__page_down);
            pageDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.pageDown();
                }
            });
            final TextView pageNum = (TextView) pager.findViewById(R.id.general__list_view__page_num);
            pager.setOnPageListener(new ListPager.OnPageListener() {
                @Override
                public void onGetPageCount(int pageCount) {
                    // Shows the current page number rather than the pageCount passed in.
                    pageNum.setText("" + pager.getCurrentPageNum());
                }
            });
            mListView = new DkWebListView(getContext());
            mListView.setBackgroundColor(getContext().getResources().getColor(R.color.home_general__grey__c1));
            mListView.setPullDownRefreshEnabled(true);
            pager.setListView(mListView);
        }

        mListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView parent, View v, int position) {
                // Row 0 is the book header, so list positions are shifted by one. Tapping position
                // 1 opens mItems.get(0), while tapping the header gives -1 and the range check
                // skips it.
                position = position - 1;
                if (position < mStoreCommentInfo.mItems.size() && position >= 0) {
                    final StoreCommentItem item = mStoreCommentInfo.mItems.get(position);
                    StoreCommentReplyListController controller = new StoreCommentReplyListController(
                            getContext(), item, mStoreCommentInfo.mLikeSet) {
                        @Override
                        protected void onDeactive() {
                            super.onDeactive();
                            loadCommentList(0, SUGGEST_REQUEST_NUMBER, true);
                            queryOwnerComment();
                        }
                    };
                    pushPage(controller);
                }
            }
        });

        mListView.setOnItemLongPressListener(new HatGridView.OnItemLongPressListener() {
            @Override
            public void onItemLongPress(HatGridView parent, View v, int position) {
                // Same one-row shift as the click handler; long-pressing the header does nothing.
                position = position - 1;
                if (position < mStoreCommentInfo.mItems.size() && position >= 0) {
                    final StoreCommentItem item = mStoreCommentInfo.mItems.get(position);
                    final CommonSelectDialog dialog = new CommonSelectDialog(getContext());
                    // Delete is offered only when the pressed review's id matches the user's own
                    // review id.
                    if (ownerCommentItem != null && item != null && TextUtils.equals(item.mCommentItemId, ownerCommentItem.mId)) {
                        dialog.addItemView("删除", new ParamRunnable<View>() {
                            @Override
                            public void run(View param) {
                                mStoreService.deleteComment(item.mCommentItemId, new ParamRunnable<Boolean>() {
                                    @Override
                                    public void run(Boolean success) {
                                        // The list refreshes only after the server confirms the
                                        // delete; a failure leaves it as it was.
                                        if (success) {
                                            loadCommentList(0, SUGGEST_REQUEST_NUMBER, true);
                                            queryOwnerComment();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    dialog.addItemView("举报", new ParamRunnable<View>() {
                        @Override
                        public void run(View param) {
                            // Reporting needs a signed-in account; otherwise a login dialog is
                            // shown instead of the report choices.
                            if (null != AccountManager.get().getAccountInfo()) {
                                showReportDialog(item.mCommentItemId);
                            } else {
                                new LoginDialog(getContext()).show();
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });

        mListAdapter = new DkWebListView.ListAdapter() {
            @Override
            public View getLoadingView(LayoutInflater inflater, View convertView, ViewGroup parent) {
                // A new loading view with a freshly started frame animation is inflated each time;
                // convertView is not reused.
                final View view = inflater.inflate(R.layout.general__loading_view, parent, false);
                final View animView = view.findViewById(R.id.general__loading_animation__view);
                final AnimationDrawable animDrawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.general__loading__animation);
                animView.setBackground(animDrawable);
                animDrawable.start();
                return view;
            }

            @Override
            public View getEmptyView(View convertView, ViewGroup parent) {
                Log.v("comment list", "empty view");
                return LayoutInflater.from(getContext()).inflate(R.layout.common__empty__view, parent, false);
            }

            @Override
            public View getErrorView(LayoutInflater inflater, View convertView, ViewGroup parent) {
                // An existing ErrorView is reused, so its refresh listener is attached only once.
                if (convertView instanceof ErrorView) {
                    return convertView;
                } else {
                    final ErrorView errorView = new ErrorView(getContext());
                    errorView.getRefreshView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retrying forces the list to refresh, which ends in
                            // onLoadItemUpdates.
                            mListView.refresh(true);
                        }
                    });
                    return errorView;
                }
            }

            @Override
            protected void onLoadMoreItems(int startIndex) {
                // The offset comes from the number of items already held, not from startIndex.
                // With 10 items loaded this requests items 10 to 19, and reload is false so they
                // are merged after the existing ones.
                loadCommentList(mStoreCommentInfo.mItems.size(), SUGGEST_REQUEST_NUMBER, false);
            }

            @Override
            public int getItemCount() {
                // One extra row for the book header, so an empty review list still reports a count
                // of 1.
                return mStoreCommentInfo.mItems.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                // Shifted by one like the click handlers; position 0 is the header and has no
                // backing item.
                return mStoreCommentInfo.mItems.get(position - 1);
            }

            @Override
            protected void onClearAllItems() {
            }

            // convertView is replaced by a fresh inflate on every call, for both the header and
            // the review rows.
            @Override
            public View getItemView(final int position, View convertView, ViewGroup parent) {
                if (position == 0) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.store__list_view__book_cell, parent, false);
                    TextView titleView = (TextView) convertView.findViewById(R.id.comment__list_cell__title);
                    if (null != titleView)
                        titleView.setText(mBookDetail.mTitle);

                    TextView authorView = (TextView) convertView.findViewById(R.id.comment__list_cell__author_label);
                    if (null != authorView)
                        authorView.setText(mBookDetail.mAuthor);

                    ImageView coverView = (ImageView) convertView.findViewById(R.id.comment__list_cell__book_cover);
                    if (null != coverView)
                        Glide.with(DkHomeApp.get()).load(Uri.parse(mBookDetail.mCoverUri)).dontAnimate().into(coverView);

                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.store__list_view__comment_cell, parent, false);
                    TextView nickView = (TextView) convertView.findViewById(R.id.store__comment_cell__nick_title);
                    final StoreCommentItem item = mStoreCommentInfo.mItems.get(position - 1);

                    if (null != nickView) {
                        nickView.setText(item.mNickName);
                        // If the nickname is empty, the author id is shown in its place.
                        if (TextUtils.isEmpty(item.mNickName)) {
                            nickView.setText(item.mAuthorId);
                        }
                    }
                    StoreDetailGradeView gradeView = (StoreDetailGradeView) convertView.findViewById(R.id.store__comment_cell__grade_view);
                    // A negative rate leaves the grade view untouched. Otherwise the rate is
                    // doubled before display, so a rate of 4 is passed as "8".
                    if (item.mRate >= 0) {
                        gradeView.setScore(Integer.toString(item.mRate * 2), false);
                    }
                    TextView contentView = (TextView) convertView.findViewById(R.id.store__comment_cell__content_text);
                    if (!TextUtils.isEmpty(item.mContent)) {
                        contentView.setText(item.mContent);
                    }
                    TextView timeView = (TextView) convertView.findViewById(R.id.store__comment_cell__time_text);

                    if (item.mCreateTime > 0) {
                        // mCreateTime is in seconds, and Date expects milliseconds. A value of 0
                        // or below leaves the time text unset.
                        timeView.setText(dateFormat(new Date(item.mCreateTime * 1000)));
                    }
                    final TextView likeView = (TextView) convertView.findViewById(R.id.store__comment_list_cell__like_icon);
                    TextView replyCountView = (TextView) convertView.findViewById(R.id.store__comment_cell__reply_count);
                    // When replies exist, the content is cut to one line to make room for the
                    // reply count; otherwise it may use two lines.
                    if (item.mReplyCount > 0) {
                        replyCountView.setVisibility(View.VISIBLE);
                        contentView.setMaxLines(1);
                        replyCountView.setText(String.format("共%d条回复", item.mReplyCount));
                    } else {
                        replyCountView.setVisibility(View.GONE);
                        contentView.setMaxLines(2);
                    }
                    // Redraws the like count, icon and text colour from the current like set. It
                    // runs once at bind time and again after each successful toggle.
                    final Runnable setUpLikeView = new Runnable() {
                        @Override
                        public void run() {
                            Drawable drawable = getResources().getDrawable(R.drawable.store__comment__unlike_icon);
                            likeView.setText(String.valueOf(item.mLikeCount));
                            likeView.setTextColor(getResources().getColor(R.color.home_general__grey__c8));
                            if (mStoreCommentInfo.mLikeSet.contains(item.mCommentItemId)) {
                                drawable = getResources().getDrawable(R.drawable.store__comment__like_icon);
                                likeView.setTextColor(getResources().getColor(R.color.home_general__grey__c16));
                            }
                            likeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        }
                    };

                    // A one-element array lets the inner classes change the flag. It blocks a
                    // second tap while a request is in flight and is cleared when the callback
                    // arrives, whether or not the request succeeded.
                    final boolean[] likePending = new boolean[] { false };
                    final Runnable doLikeRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (likePending[0]) {
                                return;
                            }
                            likePending[0] = true;
                            // The requested state is the opposite of current membership. An id not
                            // in the set sends a like, and on success the count goes up by one and
                            // the id is added.
                            final boolean likeState = !mStoreCommentInfo.mLikeSet.contains(item.mCommentItemId);
                            mStoreService.setCommentLikeStation(item.mCommentItemId,
                                    likeState, new ParamRunnable<Boolean>() {
                                        @Override
                                        public void run(Boolean success) {
                                            likePending[0] = false;
                                            // The local count and set change only after the server
                                            // reports success, so a failed request leaves the row
                                            // as it was.
                                            if (success) {
                                                if (likeState) {
                                                    item.mLikeCount++;
                                                    mStoreCommentInfo.mLikeSet.add(item.mCommentItemId);
                                                } else {
                                                    item.mLikeCount--;
                                                    mStoreCommentInfo.mLikeSet.remove(item.mCommentItemId);
                                                }
                                                setUpLikeView.run();
                                            }
                                        }
                                    });
                        }
                    };

                    likeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != AccountManager.get().getAccountInfo()) {
                                doLikeRunnable.run();
                            } else {
                                // Without an account, the like button routes to the login page
                                // instead of sending a request.
                                RouteUtils.routeToLogin((ManagedActivity) getActivity());
                            }
                        }
                    });
                    setUpLikeView.run();
                }
                return convertView;
            }

            @Override
            protected boolean onLoadItemUpdates() {
                loadCommentList(0, SUGGEST_REQUEST_NUMBER, true);
                queryOwnerComment();
                return true;
            }
        };

        mListView.setAdapter(mListAdapter);

        TextView commentView = (TextView) findViewById(R.id.general__page_sub_title);
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing or editing a review needs an account. GradeController receives
                // ownerCommentItem, which is null when the user has no review yet.
                if (AccountManager.get().getAccountInfo() == null) {
                    new LoginDialog(getContext()).show();
                    return;
                }
                GradeController controller = new GradeController(getContext(), ownerCommentItem, mBookDetail);
                controller.setCommentSuccessRunnable(new ParamRunnable<Boolean>() {
                    @Override
                    public void run(final Boolean success) {
                        // After a successful save, the list and the sub-title label are refreshed
                        // so the new or edited review shows up.
                        if (success) {
                            loadCommentList(0, SUGGEST_REQUEST_NUMBER, true);
                            queryOwnerComment();
                        }
                    }
                });
                pushPage(controller);
            }
        });

        // The initial load runs from offset 0 with reload set, alongside the own-review lookup
        // that sets the sub-title label.
        loadCommentList(0, SUGGEST_REQUEST_NUMBER, true);
        queryOwnerComment();
        // The navigation bar is set up only on devices that EInkUtils reports as supporting it.
        if (EInkUtils.supportNavigationBar()) {
            ViewUtils.initNavigationBar(getContentView());
        }
    }

    /**
     * A null argument is ignored, and any runnable set earlier is kept.
     */
    public void setBackRunnable(final Runnable runnable) {
        if (null != runnable) {
            mBackRunnable = runnable;
        }
    }

    /**
     * Builds a dialog of report reasons, each mapped to a type code from 0 to 4 that is sent to
     * reportComment. The cancel entry does no work, and the result is reported with a toast.
     */
    private void showReportDialog(final String commentId) {
        final CommonSelectDialog dialog = new CommonSelectDialog(getContext());
        final ParamRunnable<Integer> reportRunnable = new ParamRunnable<Integer>() {
            @Override
            public void run(Integer type) {
                mStoreService.reportComment(commentId, type, new ParamRunnable<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        if (result) {
                            Toast.makeText(getContext(), "举报成功", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), "网络错误", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        };
        dialog.addItemView("广告推广", new ParamRunnable<View>() {
            @Override
            public void run(View param) {
                reportRunnable.run(0);
            }
        });
        dialog.addItemView("色情低俗", new ParamRunnable<View>() {
            @Override
            public void run(View param) {
                reportRunnable.run(1);
            }
        });
        dialog.addItemView("政治敏感", new ParamRunnable<View>() {
            @Override
            public void run(View param) {
                reportRunnable.run(2);
            }
        });
        dialog.addItemView("人身攻击", new ParamRunnable<View>() {
            @Override
            public void run(View param) {
                reportRunnable.run(3);
            }
        });
        dialog.addItemView("其他理由", new ParamRunnable<View>() {
            @Override
            public void run(View param) {
                reportRunnable.run(4);
            }
        });
        dialog.addItemView("取消", new ParamRunnable<View>() {
            @Override
            public void run(View param) {

            }
        });
        dialog.show();
    }

    /**
     * A new formatter is created on each call, using the default locale and time zone.
     */
    private String dateFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * Stores the user's own review for this book and switches the sub-title label between the edit
     * text and the write text. It does nothing if the sub-title view is missing or the book id is
     * empty.
     */
    private void queryOwnerComment() {
        final TextView commentView = (TextView) findViewById(R.id.general__page_sub_title);
        if (null == commentView || TextUtils.isEmpty(mBookId))
            return;
        mStoreService.queryOwnerComment(mBookId, new ParamRunnable<OwnerCommentItem>() {
            @Override
            public void run(final OwnerCommentItem param) {
                ownerCommentItem = param;
                if (null != param) {
                    commentView.setText("修改评论");
                } else {
                    commentView.setText("写书评");
                }
            }
        });
    }

    /**
     * With reload set, the old items are cleared only inside the success callback, so they stay
     * visible until the response arrives. A null result merges nothing and reports that there are
     * no more items. On error the loaded items are kept, and the adapter is put into its error
     * state.
     */
    private void loadCommentList(int offset, int count, final Boolean reload) {
        mStoreService.queryBookComment(mBookId, offset, count, new StoreService.FetchCommentListHandler() {
            @Override
            public void onFetchCommentListHandlerOk(StoreCommentListInfo result) {
                if (reload)
                    mStoreCommentInfo.resetData();
                if (null != result)
                    mStoreCommentInfo.mergeData(result);
                mListAdapter.notifyLoadingDone(result == null ? false : result.mHasMore);
            }

            @Override
            public void onFetchCommentListHandlerError(String info) {
                Toast.makeText(getContext(), info, Toast.LENGTH_LONG).show();
                mListAdapter.notifyLoadingError();
            }
        });
    }

    /**
     * This page handles no navigation targets; each navigate call returns false.
     */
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
