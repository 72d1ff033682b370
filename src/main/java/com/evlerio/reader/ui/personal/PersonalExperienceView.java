/*
 * Shows the books the user has read, grouped by the year and month they were read, under a header
 * with reading totals and ranking. The adapter's reload and load-more callbacks both call
 * refreshView, which fetches a page from DkUserReadBookManager. It then runs refreshHeader, which
 * updates the statistics and only afterwards appends the books, rebuilds mBookGroups and tells the
 * adapter whether more pages exist. mBooks is the flat list the adapter indexes by position, and
 * mBookGroups must be rebuilt from it after every change. A switch in the header toggles sync and
 * schedules or cancels a bookshelf refresh.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.DkTextUtils;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.cloud.DkUserReadBookManager;
import com.evlerio.reader.ui.bookshelf.BookActionAssistant;
import com.evlerio.reader.ui.bookshelf.BookActionView;
import com.evlerio.reader.ui.bookshelf.ListSelectionAdapter;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.reader.ui.store.comment.DkCommentScoreView;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class PersonalExperienceView extends WebListBaseView {
    private static final int SUGGESTED_COUNT = 30;
    private final Context mContext;
    private final View mDataSyncView;
    private final LinearLayout mHatBodyView;
    /**
     * Flat, ordered list of loaded books; the adapter's positions and the group sizes both index
     * into it.
     */
    private final LinkedList<DkUserReadBookManager.ReadBook> mBooks;
    /**
     * Derived from mBooks by generateBookGroup; the sizes of its lists add up to mBooks.size().
     */
    private final LinkedList<List<DkUserReadBookManager.ReadBook>> mBookGroups;
    /**
     * Cutoff for grouping: books whose group starts before this moment are not split by month and
     * are titled with the cutoff's year and month.
     */
    private final Calendar mNewVersionTime;
    private final ReaderFeature mReaderFeature;
    private final TextView mRankingTotalText;
    private final ReadingStatisticsContext mReadingStatisticsContext;
    private final PersonalExperienceAdapter mAdapter;
    /**
     * Set to !hasMore after each successful page, so it is true once the server reports no further
     * pages.
     */
    private boolean loadingDone;

    public PersonalExperienceView(Context context, ReadingStatisticsContext readingStatisticsContext, Selectable selectable) {
        super(context, selectable);
        this.mBooks = new LinkedList<>();
        this.mBookGroups = new LinkedList<>();
        this.mContext = context;
        this.mNewVersionTime = Calendar.getInstance();
        this.mNewVersionTime.set(2015, 6, 1);
        this.loadingDone = false;
        this.mReaderFeature = ManagedContext.of(context).queryFeature(ReaderFeature.class);
        this.mReadingStatisticsContext = readingStatisticsContext;
        this.mHeaderView.setTitleTextColor(getResources().getColor(R.color.general__shared__ffffff));
        this.mHeaderView.setBackgroundColor(getResources().getColor(R.color.general__shared__1b314a));
        this.mHeaderView.setBottomLineHeight(0);
        this.mHeaderView.setDarkTitle(false);
        this.mSearchView.setVisibility(View.GONE);
        this.mHatBodyView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.personal__readed_books_view, null);
        this.mDataSyncView = this.mHatBodyView.findViewById(R.id.personal__readed_books_view__sync);
        this.mDataSyncView.setClickable(true);
        View syncSwitcher = this.mHatBodyView.findViewById(R.id.personal__readed_books_view__sync_switcher);
        // Message 0 refreshes the bookshelf only if bookshelf sync is still enabled when the
        // message is delivered; other messages are left unhandled.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what != 0 || !PersonalPrefs.get().getSyncBookshelfEnabled()) {
                    return false;
                }
                Bookshelf.get().refresh(true, true);
                return true;
            }
        });
        syncSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the sync preference, then redraws the sync prompt from the current
                // preference values.
                PersonalPrefs.get().setSyncEnabled(!PersonalPrefs.get().getSyncEnabled());
                PersonalExperienceView.this.refreshSyncView();
                if (PersonalPrefs.get().getSyncBookshelfEnabled()) {
                    // Delay the bookshelf refresh so quick repeated toggles don't each trigger one
                    handler.sendMessageDelayed(Message.obtain(handler, 0), 1000);
                    return;
                }
                // When bookshelf sync is off, any pending delayed refresh is dropped and a refresh
                // already running is cancelled.
                handler.removeMessages(0);
                Bookshelf.get().cancelRefresh();
            }
        });
        this.mRankingTotalText = (TextView) this.mHatBodyView.findViewById(R.id.personal__readed_books_view__ranking_total);
        this.mAdapter = new PersonalExperienceAdapter();
        this.mWebListView.setHatBodyView(this.mHatBodyView);
        View hatBackgroundView = new View(getContext());
        hatBackgroundView.setBackgroundColor(getResources().getColor(R.color.general__shared__1b314a));
        this.mWebListView.setHatBackgroundView(hatBackgroundView);
        setAdapter(this.mAdapter);
    }

    private void refreshSyncView() {
        // The sync prompt is shown only while bookshelf sync is disabled.
        this.mDataSyncView.setVisibility(!PersonalPrefs.get().getSyncBookshelfEnabled() ? View.VISIBLE : View.GONE);
    }

    public void refresh() {
        this.mWebListView.refresh();
    }

    public void refreshView(final int startIndex, int count) {
        // The first argument asks the manager for the user's read books; results arrive through
        // the handler below.
        DkUserReadBookManager.get().getMyReadBooks(true, new DkUserReadBookManager.ListUserReadBookHandler() {
            @Override
            public void onListUserReadBookOk(final DkUserReadBookManager.ReadBook[] books, final boolean hasMore, boolean unusedFlag) {
                // Recorded before the header refresh, so the footer sees the new state when the
                // list is redrawn.
                PersonalExperienceView.this.loadingDone = !hasMore;
                PersonalExperienceView.this.refreshHeader(new Runnable() {
                    public void run() {
                        // A request from index 0 replaces the list; any other start index appends
                        // the new page to the books already loaded.
                        if (startIndex == 0) {
                            PersonalExperienceView.this.mBooks.clear();
                        }
                        if (books.length > 0) {
                            PersonalExperienceView.this.mBooks.addAll(Arrays.asList(books));
                        }
                        PersonalExperienceView.this.generateBookGroup();
                        // In edit mode the selection UI is refreshed too, so it reflects the new
                        // item set.
                        if (PersonalExperienceView.this.mAdapter.getViewMode() == ViewMode.Edit && PersonalExperienceView.this.mWebListEditController != null) {
                            PersonalExperienceView.this.mWebListEditController.refreshUi();
                        }
                        PersonalExperienceView.this.getAdapter().notifyLoadingDone(hasMore);
                        PersonalExperienceView.this.refreshSyncView();
                    }
                });
            }

            @Override
            public void onListUserReadBookError(String error) {
                // After an error the list is treated as not fully loaded, so the footer's
                // remaining-count line stays hidden.
                PersonalExperienceView.this.loadingDone = false;
                PersonalExperienceView.this.getAdapter().notifyLoadingError();
            }
        }, startIndex == 0 ? 0 : (this.mBooks.getLast().getReadTime().getTimeInMillis() / 1000) - 1, count);
    }

    // Groups books by year and month of reading; everything read before mNewVersionTime goes into one group
    private void generateBookGroup() {
        this.mBookGroups.clear();
        if (!this.mBooks.isEmpty()) {
            List<DkUserReadBookManager.ReadBook> list = null;
            Calendar readTime = this.mBooks.getFirst().getReadTime();
            for (int i = 0; i < this.mBooks.size(); i++) {
                if (this.mBookGroups.isEmpty() || (!readTime.before(this.mNewVersionTime) && (readTime.get(1) != this.mBooks.get(i).getReadTime().get(1) || readTime.get(2) != this.mBooks.get(i).getReadTime().get(2)))) {
                    list = new LinkedList();
                    this.mBookGroups.add(list);
                    list.add(this.mBooks.get(i));
                    readTime = this.mBooks.get(i).getReadTime();
                } else {
                    this.mBookGroups.getLast().add(this.mBooks.get(i));
                }
            }
        }
    }

    public void refreshHeader(final Runnable runnable) {
        // The runnable runs whether the statistics refresh succeeds or fails, so list updates
        // never depend on the header loading.
        this.mReadingStatisticsContext.refresh(getContext(), new ReadingStatisticsContext.RefreshListener() {
            @Override
            public void onRefreshOk() {
                PersonalExperienceView.this.mHeaderView.setLeftTitle(String.format(DkApp.get().getString(R.string.personal__readed_books_view__title), Long.valueOf(PersonalExperienceView.this.mReadingStatisticsContext.getTotalReadingBooks())));
                // A ranking ratio of exactly zero shows a fixed text instead of a highlighted
                // percentage.
                if (PersonalExperienceView.this.mReadingStatisticsContext.getRankingRatio() == 0.0d) {
                    PersonalExperienceView.this.mRankingTotalText.setText(PersonalExperienceView.this.mContext.getString(R.string.personal__experience_view__ranking_total_low));
                } else {
                    PersonalExperienceView.this.mRankingTotalText.setText(DkTextUtils.getHighlightText(R.string.personal__readed_books_view__ranking_total, 20, DkTextUtils.formatPercentage(PersonalExperienceView.this.mReadingStatisticsContext.getRankingRatio())));
                }
                if (runnable != null) {
                    runnable.run();
                }
            }

            @Override
            public void onRefreshFailed(String errorDetail) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    public List<Object> getSelectedItems() {
        return this.mAdapter.getSelectedItems();
    }

    public void refreshAfterDelete(final ArrayList<DkUserReadBookManager.ReadBook> arrayList) {
        refreshHeader(new Runnable() {
            public void run() {
                // Removes the deleted books by equality, then regroups. Since loadingDone is
                // !hasMore, passing its negation tells the adapter again whether more pages exist.
                PersonalExperienceView.this.mBooks.removeAll(arrayList);
                PersonalExperienceView.this.generateBookGroup();
                PersonalExperienceView.this.mAdapter.notifyLoadingDone(!PersonalExperienceView.this.loadingDone);
            }
        });
    }

    @Override
    public void lockCloudView() {
        super.lockCloudView();
        this.mHatBodyView.setEnabled(false);
        // Pull-to-refresh is toggled only outside search mode; in search mode it is left as it is.
        if (!inSearchMode()) {
            this.mWebListView.setPullDownRefreshEnabled(false);
        }
    }

    @Override
    public void unLockCloudView() {
        super.unLockCloudView();
        this.mHatBodyView.setEnabled(true);
        if (!inSearchMode()) {
            this.mWebListView.setPullDownRefreshEnabled(true);
        }
    }

    private class PersonalExperienceAdapter extends ListSelectionAdapter {
        @Override
        protected void onClearAllItems() {
            PersonalExperienceView.this.mBooks.clear();
        }

        @Override
        protected boolean onLoadItemUpdates() {
            // Pull-down reload always restarts from the first book with a page of 30.
            PersonalExperienceView.this.refreshView(0, 30);
            return true;
        }

        @Override
        protected void onLoadMoreItems(int i) {
            // Load-more starts at the current book count, which makes refreshView append rather
            // than replace.
            PersonalExperienceView.this.refreshView(getItemCount(), i);
        }

        @Override
        public int getItemCount() {
            return PersonalExperienceView.this.mBooks.size();
        }

        @Override
        public Object getItem(int i) {
            return PersonalExperienceView.this.mBooks.get(i);
        }

        @Override
        public int getGroupCount() {
            return PersonalExperienceView.this.mBookGroups.size();
        }

        @Override
        public int getGroupSize(int i) {
            return ((List) PersonalExperienceView.this.mBookGroups.get(i)).size();
        }

        @Override
        public View getGroupTitleView(int groupIndex, View view, ViewGroup viewGroup) {
            final Calendar calendar;
            View titleView = view;
            if (titleView == null) {
                titleView = LayoutInflater.from(PersonalExperienceView.this.getContext()).inflate(R.layout.personal__readed_books_group_view, viewGroup, false);
            }
            // The title is based on the group's first book. A group before the cutoff shows the
            // cutoff's year and month, plus the "before" marker.
            final Calendar readTime = ((DkUserReadBookManager.ReadBook) ((List) PersonalExperienceView.this.mBookGroups.get(groupIndex)).get(0)).getReadTime();
            if (readTime.before(PersonalExperienceView.this.mNewVersionTime)) {
                calendar = PersonalExperienceView.this.mNewVersionTime;
            } else {
                calendar = readTime;
            }
            ((TextView) titleView.findViewById(R.id.personal__readed_books_item_view__group_year)).setText(String.valueOf(calendar.get(Calendar.YEAR)));
            ((TextView) titleView.findViewById(R.id.personal__readed_books_item_view__group_month)).setText(String.valueOf(calendar.get(Calendar.MONTH) + 1));
            ((TextView) titleView.findViewById(R.id.personal__readed_books_item_view__group_size)).setText(String.format(DkApp.get().getString(R.string.personal__readed_books_group_view__readed_books_monthly), Integer.valueOf(getGroupSize(groupIndex))));
            if (readTime.before(PersonalExperienceView.this.mNewVersionTime)) {
                titleView.findViewById(R.id.personal__readed_books_item_view__group_before).setVisibility(View.VISIBLE);
            } else {
                titleView.findViewById(R.id.personal__readed_books_item_view__group_before).setVisibility(View.GONE);
            }
            return titleView;
        }

        @Override
        public View getItemView(int position, View view, ViewGroup viewGroup) {
            View itemView = view;
            if (itemView == null) {
                itemView = LayoutInflater.from(PersonalExperienceView.this.getContext()).inflate(R.layout.personal__readed_books_item_view, viewGroup, false);
            }
            final DkUserReadBookManager.ReadBook book = PersonalExperienceView.this.mBooks.get(position);
            // Translate the flat position into a group index and an offset within that group
            int groupIndex = 0;
            int offset = position;
            int group = 0;
            while (true) {
                if (group >= getGroupCount()) {
                    break;
                }
                int groupSize = getGroupSize(group);
                if (offset >= 0 && offset < groupSize) {
                    groupIndex = group;
                    break;
                } else {
                    offset -= groupSize;
                    group++;
                }
            }
            BookCoverView bookCoverView = (BookCoverView) itemView.findViewById(R.id.personal__readed_books_item_view__cover);
            bookCoverView.setOnlineCoverUri(book.getCoverUri());
            bookCoverView.setDefaultCoverData(book.mReadBookInfo.mTitle);
            bookCoverView.setCoverFrameStyle();
            ((TextView) itemView.findViewById(R.id.personal__readed_books_item_view__title)).setText(book.getTitle());
            ((TextView) itemView.findViewById(R.id.personal__readed_books_item_view__author)).setText(book.getNameLine());
            DkCommentScoreView dkCommentScoreView = (DkCommentScoreView) itemView.findViewById(R.id.personal__readed_books_item_view__rate);
            DkLabelView dkLabelView = (DkLabelView) itemView.findViewById(R.id.personal__readed_books_item_view__comment);
            if (book.getRate() != 0) {
                dkLabelView.setVisibility(View.VISIBLE);
                dkCommentScoreView.setVisibility(View.VISIBLE);
                dkCommentScoreView.setScore(book.getRate());
                dkLabelView.setText(book.getComment());
            } else {
                dkCommentScoreView.setVisibility(View.GONE);
                // Unrated books hide the score. For source 9 the comment label is made INVISIBLE,
                // which keeps its space in the layout; other sources show the no-comment text.
                if (book.getSource() == 9) {
                    dkLabelView.setVisibility(View.INVISIBLE);
                } else {
                    dkLabelView.setVisibility(View.VISIBLE);
                    dkLabelView.setText(DkApp.get().getString(R.string.personal__readed_books_view__no_comment));
                }
            }
            final int finalGroupIndex = groupIndex;
            final int finalIndex = offset;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In edit mode a tap toggles selection; otherwise it opens the book's store
                    // page using its source and source id.
                    if (PersonalExperienceAdapter.this.getViewMode() == ViewMode.Edit) {
                        PersonalExperienceView.this.onListItemClick(finalGroupIndex, finalIndex);
                    } else {
                        WebPageHelper.showBookHomePage(ManagedContext.of(PersonalExperienceView.this.getContext()), book.getSource(), book.getSourceId(), null);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PersonalExperienceView.this.gotoEdit(finalGroupIndex, finalIndex);
                    return true;
                }
            });
            BookActionView bookActionView = (BookActionView) itemView.findViewById(R.id.personal__readed_books_item_view__edit);
            // The edit marker appears only in edit mode and shows whether this group and offset
            // are selected.
            if (PersonalExperienceView.this.mAdapter.getViewMode() == ViewMode.Edit) {
                bookActionView.setAction(BookActionAssistant.BookAction.EDIT);
                bookActionView.setSelected(PersonalExperienceView.this.mAdapter.isChildItemSelected(groupIndex, offset));
                bookActionView.setVisibility(View.VISIBLE);
            } else {
                bookActionView.setVisibility(View.GONE);
            }
            return itemView;
        }

        @Override
        public View getEmptyView(View view, ViewGroup viewGroup) {
            // Inflated anew on each call; the passed-in view is not reused.
            return LayoutInflater.from(PersonalExperienceView.this.getContext()).inflate(R.layout.personal__readed_books_empty_view, viewGroup, false);
        }

        @Override
        public View getFooterView(int i, View view, ViewGroup viewGroup) {
            View footerView = view;
            if (footerView == null) {
                footerView = LayoutInflater.from(PersonalExperienceView.this.getContext()).inflate(R.layout.personal__readed_books_footer_view, viewGroup, false);
            }
            TextView textView = (TextView) footerView.findViewById(R.id.personal__readed_books_footer_view__local_books);
            // The number of books counted in the statistics but not present in the loaded list.
            // For example, a total of 50 with 42 loaded gives 8.
            long totalReadingBooks = PersonalExperienceView.this.mReadingStatisticsContext.getTotalReadingBooks() - PersonalExperienceView.this.mBooks.size();
            // Shown only when all pages are loaded, the list reports loading complete and at least
            // one book is left over.
            if (!PersonalExperienceView.this.loadingDone || getListState() != DkWebListView.ListState.LOADING_COMPLETE || totalReadingBooks <= 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(String.format(DkApp.get().getString(R.string.personal__readed_books_group_view__local_book), Long.valueOf(totalReadingBooks)));
            }
            return footerView;
        }
    }
}
