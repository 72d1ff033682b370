/*
 * Shows the books of one purchased-book group as a single list, backed by a flat book list that
 * the paged adapter and a local search both read. The constructor creates the list adapter, a
 * search adapter and a search presenter that filters that flat list, installs them, then loads the
 * group. Item views map a flat position back to a subgroup and an index inside it for edit mode. A
 * click either selects the item in edit mode or opens the book detail through
 * PurchasedBooksFeature. Pull-down refresh is turned off when the view is built and again after
 * each search ends.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.reader.domain.cloud.DkCloudBookGroup;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.micloud.CreateFileTaskItem;
import com.evlerio.reader.ui.bookshelf.SearchPresenter;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.ItemsPresenter;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PurchasedSecondCategoryView extends WebListBaseView {

    /**
     * Shared by the adapter and by search; setBookList replaces it with a new list rather than
     * changing it in place.
     */
    private List<DkCloudStoreBook> mAllBookList = new ArrayList<>();
    private PurchasedBookListItemPresenter mListItemPresenter;
    private SecondCategoryListAdapter mAdapter;
    private SearchPurchasedAdapter mSearchAdapter;

    /**
     * Only the purchased-list and group callbacks supply data; the gift, update and upgrade hooks
     * report nothing, so those sections stay empty.
     */
    private class SecondCategoryListAdapter extends PurchasedBookListAdapter {

        private DkCloudBookGroup mCloudBookGroup;

        public SecondCategoryListAdapter(Context context) {
            super(context);
        }

        /**
         * Rebuilds the flat list before notifying loading done, so the refresh already sees the
         * new books.
         */
        public void setData(DkCloudBookGroup group) {
            mCloudBookGroup = group;
            setBookList();
            notifyLoadingDone(false);
        }

        @Override
        protected void onClearAllItems() {

        }

        @Override
        protected void onLoadMoreItems(int count) {

        }

        /**
         * A null group keeps the previous list. With no subgroups the group's own books are used;
         * otherwise only the subgroups' books are used, in subgroup order, which matches the walk
         * in getPurchasedItemView. For example, subgroups of 2 and 3 books give 5 entries, and
         * entries 2 to 4 belong to the second subgroup.
         */
        public void setBookList() {
            if (mCloudBookGroup == null) {
                return;
            }

            List<DkCloudStoreBook> list = new ArrayList<>();
            if (mCloudBookGroup.getSubGroupCount() < 1) {
                for (int i = 0; i < mCloudBookGroup.getBookCount(); i++) {
                    // Every book in the group must be a DkCloudStoreBook, or this cast throws
                    // ClassCastException.
                    list.add((DkCloudStoreBook) mCloudBookGroup.getBook(i));
                }
            } else {
                for (DkCloudBookGroup bookGroup : mCloudBookGroup.getSubGroups()) {
                    for (int j = 0; j < bookGroup.getBookCount(); j++) {
                        list.add((DkCloudStoreBook) bookGroup.getBook(j));
                    }
                }
            }
            mAllBookList = list;
        }

        @Override
        protected Object getPurchasedListItem(int position) {
            return mAllBookList.get(position);
        }

        @Override
        protected int getPurchasedListCount() {
            return mAllBookList.size();
        }

        @Override
        protected int getPurchasedListGroupSize(int groupPosition) {
            return mCloudBookGroup == null ? 0 : mCloudBookGroup.getSubGroup(groupPosition).getBookCount();
        }

        @Override
        protected int getPurchasedListGroup() {
            return mCloudBookGroup == null ? 0 : mCloudBookGroup.getSubGroupCount();
        }

        @Override
        protected boolean isGroupSupportEdit(int groupPosition) {
            return true;
        }

        @Override
        protected View getPurchasedItemView(int position, View convertView, ViewGroup parent) {
            // The book is read with the flat position before the loop below turns position into an
            // index within a group.
            final DkCloudStoreBook finalBook = mAllBookList.get(position);
            int groupPosition = 0;
            // Subtracts each subgroup's size until the position falls inside one. With sizes 2 and
            // 3, position 3 is not below 2, so it becomes 1, which is below 3, giving group 1 and
            // index 1. With no subgroups the loop does not run, so the group is 0 and the position
            // is unchanged.
            for (int i = 0; i < getPurchasedListGroup(); i++) {
                int numberOfBooks = getPurchasedListGroupSize(i);
                if (position >= 0 && position < numberOfBooks) {
                    groupPosition = i;
                    break;
                }
                position -= numberOfBooks;
            }
            final int finalGroupPosition = groupPosition;
            final int finalPosition = position;
            convertView = mListItemPresenter.getItemView(finalBook, convertView, parent,
                    this, finalGroupPosition, finalPosition);
            // In edit mode a click toggles this item's selection by group and index; otherwise it
            // looks up PurchasedBooksFeature from the managed context and opens the book's detail.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getViewMode() == ViewMode.Edit) {
                        onListItemClick(finalGroupPosition, finalPosition);
                    } else {
                        ManagedContext context = ManagedContext.of(getContext());
                        PurchasedBooksFeature feature = context.queryFeature(PurchasedBooksFeature.class);
                        feature.showBookDetail(finalBook);
                    }
                }
            });
            // A long click enters edit mode at this item and returns true, so the event is
            // consumed and no click follows.
            convertView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    gotoEdit(finalGroupPosition, finalPosition);
                    return true;
                }
            });

            return convertView;
        }

        @Override
        protected DkCloudStoreBook getGiftBook(int position) {
            return null;
        }

        @Override
        protected View getGiftBookView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        protected int getGiftBooksCount() {
            return 0;
        }

        @Override
        protected boolean isAllBooksUpgrading() {
            return false;
        }

        @Override
        protected View getUpgradeGroupTitleView(View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        protected List<DkCloudStoreBook> getUpgradableBooks() {
            return null;
        }

        @Override
        protected View getUpdateBookView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        protected int getUpdateBooksCount() {
            return 0;
        }

        @Override
        protected DkCloudStoreBook getUpdatedBook(int position) {
            return null;
        }

        @Override
        public List<DkCloudStoreBook> getPurchasedBooks() {
            return null;
        }

        @Override
        protected View getPurchasedGroupTitleView(int groupPosition, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__purchased_second_category_group_title_view,
                        parent, false);
            }
            if (groupPosition == 0) {
                convertView.findViewById(R.id.bookshelf__purchased_second_category_group_title_view__first_line).setVisibility(View.INVISIBLE);
            } else {
                convertView.findViewById(R.id.bookshelf__purchased_second_category_group_title_view__first_line).setVisibility(View.VISIBLE);
            }
            TextView groupName = (TextView) convertView.findViewById(R.id.bookshelf__purchased_second_category_group_title_view__title);
            groupName.setText(mCloudBookGroup.getSubGroup(groupPosition).getGroupName());
            return convertView;
        }

        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            return LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__shared__empty_view,
                    parent, false);
        }
    }

    /**
     * setData runs only after both adapters are installed, so its loading-done notification goes
     * to the adapter the list is already using.
     */
    public PurchasedSecondCategoryView(Context context, DkCloudBookGroup group, Selectable selectable, PurchasedBookListItemPresenter listItemPresenter) {
        super(context, selectable);
        mHeaderView.setLeftTitle(group.getGroupName());
        mListItemPresenter = listItemPresenter;
        mAdapter = new SecondCategoryListAdapter(getContext());
        mSearchAdapter = new SearchPurchasedAdapter(context, selectable);
        // Only search does any work; the result hooks are empty because results are shown through
        // mSearchAdapter.
        mPresenter = new SearchPresenter() {
            @Override
            public String getHitText() {
                return "";
            }

            @Override
            public int getResultCount() {
                return 0;
            }

            @Override
            public View getResultView(int index, View convertView, ViewGroup parent) {
                return null;
            }

            @Override
            public void onResultItemViewClicked(int index, View resultView) {

            }

            @Override
            public boolean onResultItemViewLongClicked(int index, View resultView) {
                return false;
            }

            @Override
            public void search(String pattern) {
                // An empty or null pattern leaves search mode rather than listing every book.
                if (pattern == null || pattern.length() == 0) {
                    exitSearch();
                    return;
                }

                // Scans the current flat list in order, so matches keep the list order.
                List<DkCloudStoreBook> allBookList = mAllBookList;
                List<DkCloudStoreBook> filteredList = new LinkedList<>();

                if( pattern != null && pattern.length() > 0 ) {
                    for( DkCloudStoreBook book : allBookList ) {
                        if( isMatched(book, pattern) ) {
                            filteredList.add( book );
                        }
                    }
                }

                // The pattern is passed along with the matches before switching the view into
                // search mode.
                mSearchAdapter.setData(filteredList, pattern);
                gotoSearch();
            }

            @Override
            public void refreshViewForUploading(HatGridView.GridAdapter adapter, ItemsPresenter itemsPresenter, CreateFileTaskItem item, boolean isDeleting) {

            }
        };

        setAdapter(mAdapter);

        setSearchAdapter(mSearchAdapter);

        setData(group);

        mWebListView.setPullDownRefreshEnabled(false);
    }

    /**
     * Notifies again without rebuilding the flat list.
     */
    public void refreshView() {
        mAdapter.notifyLoadingDone(false);
    }

    /**
     * Replaces the shown group and rebuilds the list from it.
     */
    public void setData(DkCloudBookGroup mCloudBookGroup) {
        mAdapter.setData(mCloudBookGroup);
    }

    /**
     * A book matches when the pattern, ignoring case in the default locale, is a substring of the
     * title, the author line or the editor line, checked in that order. Empty or null author and
     * editor lines are skipped. For example, "ann" matches the title "Anna".
     */
    private boolean isMatched(DkCloudStoreBook book, String pattern) {
        boolean matched = book.getTitle().toLowerCase().contains(pattern.toLowerCase());
        if (matched) return true;

        String authorLine = book.getAuthorLine();
        if (!TextUtils.isEmpty(authorLine)) {
            matched = authorLine.toLowerCase().contains(pattern.toLowerCase());
            if( matched ) return true;
        }

        String editorLine = book.getEditorLine();
        if (!TextUtils.isEmpty(editorLine)) {
            matched = editorLine.toLowerCase().contains(pattern.toLowerCase());
            if( matched ) return true;
        }

        return false;
    }

    /**
     * Turns pull-down refresh off again after the base class leaves search.
     */
    @Override
    public void exitSearch() {
        super.exitSearch();
        mWebListView.setPullDownRefreshEnabled(false);
    }
}
