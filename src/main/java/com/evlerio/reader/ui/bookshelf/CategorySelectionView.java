/*
 * Shows the picker for moving the currently selected shelf items into a category. A header shows
 * the item count and a Cancel button, and below it is a grid of categories ending in one extra
 * "new category" cell. getCategories builds the list from the bookshelf and stores it in the
 * shared mCategories field. The adapter and the click handler both index that field directly, so
 * refreshView must reassign it before notifying the grid. Tapping an existing cell, or entering a
 * valid new name in the dialog, passes the category to the listener, and Cancel calls onCancel.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.reader.ui.general.TextInputDialog;
import com.evlerio.readercore.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CategorySelectionView extends LinearLayout {
    /**
     * Receives the chosen category or the cancel, including a category that was just created from
     * the add cell.
     */
    private final OnSelectCategoryListener mListener;

    private final BookshelfFeature mShelfFeature;

    private final BookshelfFeatureV4 mShelfFeatureV4;

    /**
     * Rebuilt by getCategories in the constructor and in refreshView; its size decides where the
     * trailing "new category" cell sits in the grid.
     */
    private List<BookCategory> mCategories = null;

    private final CategoryViewAdapter mAdapter;

    private final PageHeaderView mHeaderView;

    private final HatGridBooksView mBooksView;

    /**
     * Last measured width, kept so the column count is recalculated only when the width actually
     * changes.
     */
    private int mWidth = 0;

    public CategorySelectionView(Context context, OnSelectCategoryListener listener) {
        super(context);
        mListener = listener;
        mShelfFeature = ManagedContext.of(context).queryFeature(BookshelfFeature.class);
        mShelfFeatureV4 = ManagedContext.of(context).queryFeature(BookshelfFeatureV4.class);
        mAdapter = new CategoryViewAdapter();

        setBackgroundColor(getResources().getColor(R.color.general__shared__f7f7f7));
        setOrientation(VERTICAL);
        mHeaderView = new PageHeaderView(getContext());
        mHeaderView.setHasBackButton(false);
        // The title is a format string filled with the selected item count, so 3 selected items
        // produce the "move 3 books to" text.
        mHeaderView.setCenterTitle(
                String.format(getResources().getString(R.string.bookshelf__category_selection_view__move_d_books_to), mShelfFeatureV4.countOfSelectedItems()));
        mHeaderView.addLeftButtonView(getResources().getString(R.string.general__shared__cancel)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancel();
            }
        });
        addView(mHeaderView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A clickable view consumes its touches, so taps on the header are not passed to the views
        // behind it.
        mHeaderView.setClickable(true);

        mBooksView = new HatGridBooksView(context);
        // mCategories must be filled before the adapter is attached and notified, because
        // getItemCount reads its size.
        mCategories = getCategories();
        mBooksView.setAdapter(mAdapter);
        mAdapter.notifyItemsChanged();
        mBooksView.setEnabled(true);
        mBooksView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView parent, View view, int position) {
                // The last grid item is the "new category" entry
                if (position == mCategories.size()) {
                    UmengManager.get().onEvent("V2_SHELF_CREATEGROUP", "FromArrange");
                    TextInputDialog dlg = new TextInputDialog(getContext(),
                            getContext().getResources().getString(R.string.bookshelf__general_shared__new_category_name), "", new TextInputDialog.OnFinishListener() {
                        @Override
                        public boolean onFinish(String result) {
                            // Returning false keeps the dialog open after an empty or duplicate
                            // name so the user can try again; only a successful add returns true.
                            if (TextUtils.isEmpty(result)) {
                                DkToast.makeText(getContext(), R.string.bookshelf__category_selection_view__enter_name, Toast.LENGTH_SHORT).show();
                            } else if (Bookshelf.get().getCategoryByName(result) != null
                                    || Arrays.asList(getResources().getStringArray(R.array.bookshelf__general_shared__main_categories)).contains(result)) {
                                DkToast.makeText(getContext(), getResources().getString(R.string.bookshelf__category_rename_view__name_exists), Toast.LENGTH_SHORT).show();
                            } else {
                                // The new category is created on the bookshelf and handed straight
                                // to the listener, so the selected items go into it without a
                                // second pick.
                                BookCategory category = Bookshelf.get().addCategory(result);
                                mListener.onSelectCategory(category);
                                return true;
                            }
                            return false;
                        }
                    });
                    dlg.show();
                } else {
                    // position maps one-to-one onto mCategories because the only extra cell is the
                    // last one.
                    mListener.onSelectCategory(mCategories.get(position));
                }
            }
        });
        // Zero height with weight 1 lets the grid take whatever height the header leaves.
        addView(mBooksView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Call after the bookshelf or the selection changes; it rebuilds the filtered list first, then
     * tells the grid to redraw from it.
     */
    public void refreshView() {
        mCategories = getCategories();
        mAdapter.notifyItemsChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mWidth != getMeasuredWidth()) {
            mWidth = getMeasuredWidth();
            // The column count comes from the context alone; the width change only decides when to
            // ask again.
            mBooksView.setNumColumns(BookshelfUtils.calcGridNumColumns(getContext()));
        }
    }

    /**
     * Works on a new list so that removing entries never touches the bookshelf's own list. When
     * only local books are shown, cloud-only categories are dropped.
     */
    private List<BookCategory> getCategories() {
        List<BookCategory> categoriesCopy = new ArrayList<>();
        List<BookCategory> categories = Bookshelf.get().listCategories();
        if (mShelfFeature.isOnlyShowLocalBooks()) {
            for (BookCategory category : categories) {
                if (category.isCloudOnlyItem()) {
                    continue;
                }
                categoriesCopy.add(category);
            }
        } else {
            categoriesCopy.addAll(categories);
        }

        // Hide the category that already holds all selected items
        for (BookCategory category : categoriesCopy) {
            if (category.containsAllItems(mShelfFeatureV4.listSelectedItems())) {
                categoriesCopy.remove(category);
                break;

            }
        }
        return categoriesCopy;
    }

    private void sortCategories(List<BookCategory> categories) {
        Collections.sort(categories, new Comparator<BookCategory>() {
            public int compare(BookCategory category, BookCategory otherCategory) {
                String bookshelfName = getResources().getString(R.string.general__shared__bookshelf);

                if (category.getItemName().equals(bookshelfName)) {
                    return -1;
                }
                if (otherCategory.getItemName().equals(bookshelfName)) {
                    return 1;
                }

                int value = Collator.getInstance(Locale.CHINESE).compare(category.getItemName(), otherCategory.getItemName());
                if (value < 0) {
                    return -1;
                }
                if (value > 0) {
                    return 1;
                }

                if (category.getCategoryId() == otherCategory.getCategoryId()) {
                    return 0;
                } else if (category.getCategoryId() < otherCategory.getCategoryId()) {
                    return -1;
                }

                return 1;
            }
        });
    }

    /**
     * Exposes one cell per category plus a trailing add cell. getItem returns null for that extra
     * offset, and getItemView uses the null to build the add view.
     */
    private class CategoryViewAdapter extends HatGridView.GridAdapter {
        @Override
        public int getItemCount() {
            return mCategories.size() + 1;
        }

        @Override
        public Object getItem(int offset) {
            if (offset >= 0 && offset < mCategories.size()) {
                return mCategories.get(offset);
            }
            return null;
        }

        @Override
        public View getItemView(int offset, View convertView, ViewGroup parent) {
            BookshelfItem item = (BookshelfItem) getItem(offset);
            if (item == null) {
                return Bookshelf.get().isListBookshelf() ? new ListAddBookView(getContext()) : new GridAddBookView(getContext());
            } else {
                BookshelfItemView view;
                // A recycled view is reused only if it is not an add cell; otherwise a new list or
                // grid item view is created to match the shelf's display mode.
                if (convertView != null
                        && !(convertView instanceof ListAddBookView)
                        && !(convertView instanceof GridAddBookView)) {
                    view = (BookshelfItemView) convertView;
                } else {
                    view = Bookshelf.get().isListBookshelf() ? new BookshelfListItemView(getContext()) : new BookshelfGridItemView(getContext());
                }
                view.setItemData(item);
                return view;
            }
        }
    }

    public static interface OnSelectCategoryListener {
        public abstract void onSelectCategory(BookCategory category);

        public abstract void onCancel();
    }
}
