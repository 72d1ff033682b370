/*
 * Presents purchased books as a two-level tree: categories under mRootGroup, each holding groups
 * of books. asyncUpdateListData builds and name-sorts the tree on a pooled thread, then swaps it
 * in on the main thread, and the count and view methods read it from there. List group 0 is a
 * leading group with no rows and no title, so list group g maps to category g - 1. Row indexes run
 * flat across the groups of all categories. Tapping a row outside edit mode opens a second-level
 * page for that category and group, and later updates refresh that page while it is attached.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.domain.cloud.DkCloudBookGroup;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.ui.FrameFeature;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.RoundRectDrawable;
import com.evlerio.reader.ui.general.deprecatedDkTextView;
import com.evlerio.reader.ui.general.expandable.ExpandableListItemSelection;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.readercore.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupedPurchasedBookPresenter extends OrderedPurchasedBookPresenter {
    private final Context mContext;
    /**
     * The eight cover drawables are built lazily on first use and shared by all rows.
     */
    private Drawable[] mGroupCoverDrawables;
    /**
     * Tree built by the last accepted update. It is null until then, and the count methods return
     * 0 while it is.
     */
    private DkCloudBookGroup mRootGroup = null;
    private List<DkCloudStoreBook> mTotalList = new ArrayList<>();
    private List<DkCloudStoreBook> mUpdateList = new ArrayList<>();
    /**
     * Last second-level page opened from a row. It is kept so a data update can refresh it if it
     * is still attached.
     */
    private PurchasedSecondCategoryControllerV4 mSecondCategoryController = null;

    public GroupedPurchasedBookPresenter(Context context, ExpandableListItemSelection selection, PurchasedBookListItemPresenter presenter, Selectable selectable, SortPresenterListener listener) {
        super(context, selection, presenter, selectable, listener);

        mContext = context;
    }

    @Override
    public Object getPurchasedListItem(int index) {
        return null;
    }

    @Override
    public int getPurchasedListCount() {
        if (mRootGroup == null) {
            return 0;
        }
        // Total rows are the group counts summed over all categories; for example, categories
        // holding 3 and 2 groups give 5.
        int total = 0;
        for (int i = 0; i < mRootGroup.getSubGroupCount(); i++) {
            total += mRootGroup.getSubGroup(i).getSubGroupCount();
        }
        return total;
    }

    @Override
    public int getPurchasedListGroup() {
        if (mRootGroup == null) {
            return 0;
        }
        int groupCount = mRootGroup.getSubGroupCount();
        // One extra list group is added for the leading group 0, but only when at least one
        // category exists. For example, 2 categories give 3 list groups, and 0 categories give 0.
        return groupCount > 0 ? groupCount + 1 : groupCount;
    }

    @Override
    public int getPurchasedListGroupSize(int groupIndex) {
        if (mRootGroup == null) {
            return 0;
        }
        // List group 0 is the leading group and never has rows.
        if (groupIndex == 0) {
            return 0;
        }

        return mRootGroup.getSubGroup(groupIndex - 1).getSubGroupCount();
    }

    @Override
    public View getPurchasedItemView(int index, View view, ViewGroup parent) {
        // A recycled view is reused only if it has the group-name child, which marks it as this
        // row layout. Any other view is replaced by a fresh inflation.
        if (view == null || view.findViewById(R.id.bookshelf__purchased_book_group_list_item_view__group_name) == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.bookshelf__purchased_book_group_list_item_view, parent, false);
        }

        // Maps the flat row index to a category and a group inside it by subtracting each
        // category's group count until the remainder fits. For example, with counts 3 and 2, index
        // 4 skips the first category (4 - 3 = 1) and stops at category 1, group 1.
        int groupIndex = 0;
        int groupOrder = index;
        for (groupIndex = 0; groupIndex < mRootGroup.getSubGroupCount(); groupIndex++) {
            DkCloudBookGroup group = mRootGroup.getSubGroup(groupIndex);
            int groupCount = group.getSubGroupCount();
            if (groupOrder >= 0 && groupOrder < groupCount) {
                break;
            }

            groupOrder -= groupCount;
        }

        DkCloudBookGroup group = mRootGroup.getSubGroup(groupIndex).getSubGroup(groupOrder);

        TextView groupNameView = view.findViewById(R.id.bookshelf__purchased_book_group_list_item_view__group_name);
        groupNameView.setText(group.getGroupName());

        deprecatedDkTextView bookNamesView = view.findViewById(R.id.bookshelf__purchased_book_group_list_item_view__book_names);
        StringBuilder sb = new StringBuilder();
        // Shows at most the first 10 book titles, joined by the short comma string.
        for (int i = 0; i < Math.min(group.getBookCount(), 10); i++) {
            if (i > 0) {
                sb.append(mContext.getResources().getString(R.string.bookshelf__shared__short_comma));
            }
            sb.append(group.getBook(i).getTitle());
        }

        bookNamesView.setText(sb.toString());

        TextView totalBooksView = view.findViewById(R.id.bookshelf__purchased_book_group_list_item_view__total_books);
        totalBooksView.setText("" + group.getBookCount());

        View coverView = view.findViewById(R.id.bookshelf__purchased_book_group_list_item_view__cover);
        // The cover color cycles through 8 choices by flat row index.
        coverView.setBackgroundDrawable(getGroupCoverDrawable(index));

        final String categoryName = mRootGroup.getSubGroup(groupIndex).getGroupName();
        final String groupName = group.getGroupName();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while the selection is in edit mode.
                if (mSelection.getViewMode() != ViewMode.Edit) {
                    ManagedContextBase managedContextBase = ManagedContext.of(mContext);
                    FrameFeature frameFeature = managedContextBase.queryFeature(FrameFeature.class);

                    // The new page gets the whole tree plus the category and group names as the
                    // path to open.
                    mSecondCategoryController = new PurchasedSecondCategoryControllerV4(managedContextBase, mRootGroup, new String[]{categoryName, groupName});
                    frameFeature.pushPageSmoothly(mSecondCategoryController, null);

                }
            }
        });

        return view;
    }

    @Override
    public View getPurchasedGroupTitleView(int groupIndex, View view, ViewGroup parent) {
        // List group 0 has no title view, and every other list group shows the name of category
        // groupIndex - 1.
        if (groupIndex == 0) {
            return null;
        }
        return getCategoryTitleView(groupIndex - 1, view, parent);
    }

    @Override
    public void asyncUpdateListData(final List<DkCloudStoreBook> totalList,
                                    final List<DkCloudStoreBook> updateList,
                                    final List<DkCloudStoreBook> unused,
                                    final Runnable onDone) {
        // Grouping and sorting run off the main thread, and only the field swap and callbacks run
        // on it.
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                // The tree's sub-groups and books are sorted by name with a Chinese-locale
                // collator.
                Collator collator = Collator.getInstance(Locale.CHINESE);

                final DkCloudBookGroup root = DkCloudBookGroup.groupStoreBooks(totalList);

                root.sortSubGroupsByName(collator);
                root.sortBooksByName(collator);

                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // The swap happens only when a different list object arrives. If the same
                        // list instance is passed again, the fields stay as they are and onDone is
                        // not run.
                        if (mTotalList != totalList) {
                            mTotalList = totalList;
                            mUpdateList = updateList;
                            mRootGroup = root;

                            if (mSecondCategoryController != null && mSecondCategoryController.isAttached()) {
                                mSecondCategoryController.updateView(mTotalList);
                            }

                            // onDone is posted rather than called directly, so it runs after this
                            // runnable has finished.
                            MainThread.runLater(onDone);
                        }
                    }
                });
            }
        });
    }

    private View getCategoryTitleView(int categoryIndex, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.bookshelf__purchased_category_title_view, parent, false);
        }

        TextView titleView = view.findViewById(R.id.bookshelf__purchased_category_title_view__title);
        titleView.setText(mRootGroup.getSubGroup(categoryIndex).getGroupName());

        return view;
    }

    /**
     * Returns the cover for a row from 8 rounded drawables with 5dp corners. For example, index 9
     * gets the drawable in slot 1.
     */
    private Drawable getGroupCoverDrawable(int groupIndex) {
        if (mGroupCoverDrawables == null) {
            mGroupCoverDrawables = new Drawable[8];

            int cornerSize = ReaderUi.dip2px(mContext, 5);

            mGroupCoverDrawables[0] = new RoundRectDrawable(cornerSize, cornerSize, mContext.getResources().getColor(R.color.general__shared__f6bc7e));
            mGroupCoverDrawables[1] = new RoundRectDrawable(cornerSize, cornerSize, mContext.getResources().getColor(R.color.general__shared__e49baa));
            mGroupCoverDrawables[2] = new RoundRectDrawable(cornerSize, cornerSize, mContext.getResources().getColor(R.color.general__shared__98d4db));
            mGroupCoverDrawables[3] = new RoundRectDrawable(cornerSize, cornerSize, mContext.getResources().getColor(R.color.general__shared__8bb2d2));
            mGroupCoverDrawables[4] = new RoundRectDrawable(cornerSize, cornerSize, mContext.getResources().getColor(R.color.general__shared__95c5f3));
            mGroupCoverDrawables[5] = new RoundRectDrawable(cornerSize, cornerSize, mContext.getResources().getColor(R.color.general__shared__c1d8bf));
            mGroupCoverDrawables[6] = new RoundRectDrawable(cornerSize, cornerSize, mContext.getResources().getColor(R.color.general__shared__c0afd0));
            mGroupCoverDrawables[7] = new RoundRectDrawable(cornerSize, cornerSize, mContext.getResources().getColor(R.color.general__shared__ffa191));
        }

        return mGroupCoverDrawables[groupIndex % 8];
    }
}
