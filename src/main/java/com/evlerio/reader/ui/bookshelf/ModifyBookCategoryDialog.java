/*
 * Dialog that moves one bookshelf item into another category. Its single content view lists the
 * categories from the bookshelf feature and offers a row for creating a new group. Cloud-only
 * categories are hidden while the shelf shows only local books. Picking a category or naming a new
 * one both change the category between tryLockBookshelf and unLockBookshelf; if the lock is not
 * obtained nothing changes. Each row shows a category's name and its book count, adjusted by the
 * same local-only filter.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.BoxView;
import com.evlerio.core.ui.ItemsAdapterBase;
import com.evlerio.core.ui.ItemsView;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.DkListView;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.reader.ui.general.TextInputDialog;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.List;

public class ModifyBookCategoryDialog extends SpirtDialogBox {
    private BookshelfItem mBookshelfItem;
    private BookshelfFeature mShelfContext;

    private boolean mForHd;

    public ModifyBookCategoryDialog(Context context, BookshelfItem item) {
        super(context);
        mBookshelfItem = item;
        mShelfContext = ManagedContext.of(getContext()).queryFeature(BookshelfFeature.class);
        addItem(new ModifyBookCategoryView(getContext()));
        // Only read later, in the content view's onSizeChanged, so assigning it after addItem
        // still happens before it is needed.
        mForHd = ReaderEnv.get().forHd();
    }

    private class ModifyBookCategoryView extends BoxView {
        private DkListView mCategoryListView;

        public ModifyBookCategoryView(Context context) {
            super(context);
            View contentView = LayoutInflater.from(context).inflate(R.layout.bookshelf__modify_book_category_view, null);
            addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            View createNewGroupView = contentView.findViewById(R.id.bookshelf__modify_book_category_view__create_new_group);
            createNewGroupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengManager.get().onEvent("V2_SHELF_CREATEGROUP", "FromList");
                    // This dialog closes before the name prompt opens, so the prompt's result is
                    // applied directly and never comes back here.
                    ModifyBookCategoryDialog.this.dismiss();
                    new TextInputDialog(getContext(),
                            getContext().getString(R.string.bookshelf__general_shared__new_category_name),
                            "",
                            new TextInputDialog.OnFinishListener() {
                                @Override
                                public boolean onFinish(String text) {
                                    // If the lock is busy the name is dropped and no category is
                                    // created; onFinish returns true in both cases.
                                    if (mShelfContext.tryLockBookshelf()) {
                                        List<BookshelfItem> items = new ArrayList<BookshelfItem>();
                                        items.add(mBookshelfItem);
                                        // The new category is created first and the item is then
                                        // moved into it, both while the shelf is locked.
                                        BookCategory category = Bookshelf.get().addCategory(text);
                                        mShelfContext.modifyBooksCategory(items, category);
                                        mShelfContext.unLockBookshelf();
                                    }
                                    return true;
                                }
                            }).show();
                }
            });
            mCategoryListView = (DkListView) contentView.findViewById(R.id.bookshelf__modify_book_category_view_list);
            final List<BookCategory> showCategories;
            final List<BookCategory> categories = mShelfContext.getAllCategories();
            showCategories = new ArrayList<BookCategory>();
            // showCategories is the exact list handed to the adapter, so a clicked position
            // indexes it directly in the listener below.
            if(mShelfContext.isOnlyShowLocalBooks()) {
                for(final BookCategory category : categories) {
                    if(category.isCloudOnlyItem())
                        continue;
                    showCategories.add(category);
                }
            }
            else
                showCategories.addAll(categories);
            final GroupAdapter groupAdapter = new GroupAdapter(showCategories);
            mCategoryListView.setAdapter(groupAdapter);
            mCategoryListView.setOnItemClickListener(new ItemsView.OnItemClickListener() {
                @Override
                public void onItemClick(ItemsView parent, View itemView, int position) {
                    if (mShelfContext.tryLockBookshelf()) {
                        List<BookshelfItem> items = new ArrayList<BookshelfItem>();
                        // This path casts the item to Book; if the lock is not obtained the dialog
                        // stays open and nothing changes.
                        items.add((Book) mBookshelfItem);
                        mShelfContext.modifyBooksCategory(items, showCategories.get(position));
                        ModifyBookCategoryDialog.this.dismiss();
                        mShelfContext.unLockBookshelf();
                    }
                }
            });
            groupAdapter.notifyItemsChanged();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Only real size changes recompute the height cap.
            if (w != oldw || h != oldh) {
                if (!mForHd) {
                    // On non-HD devices the list is capped at half the larger side: a 720x1280
                    // view gets a maximum height of 640.
                    setMaxHeight(Math.max(w, h) / 2);
                }

            }
        }
    }

    private class GroupAdapter extends ItemsAdapterBase {
        private List<BookCategory> mModels;

        public GroupAdapter(List<BookCategory> models) {
            mModels = models;
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows and null items instead of failing.
            return null == mModels ? 0 : mModels.size();
        }

        @Override
        public Object getItem(int position) {
            return null == mModels ? null : mModels.get(position);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // Rows are recycled: the two text views are looked up once and kept in the row's tag.
            if (null == convertView) {
                LayoutInflater layoutInflater = LayoutInflater.from(ModifyBookCategoryDialog.this.getContext());
                holder = new ItemHolder();
                convertView = layoutInflater.inflate(R.layout.bookshelf__modify_category_child_view, null);
                holder.mLeftPartView = (TextView) convertView.findViewById(R.id.bookshelf__modify_category_child_view__left_part);
                holder.mRightPartView = (TextView) convertView.findViewById(R.id.bookshelf__modify_category_child_view__right_part);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            BookCategory category = (BookCategory) getItem(position);
            // The main category shows a fixed label instead of its own name.
            holder.mLeftPartView.setText(
                    category.isMainCategory() ?
                            ModifyBookCategoryDialog.this.getContext().getString(R.string.bookshelf__shared__main_category) :
                            category.getItemName());
            // The main category counts its books array, while other categories use their item
            // count. When only local books are shown, cloud-only books are subtracted, so 10 books
            // with 3 cloud-only shows 7.
            final int count = category.isMainCategory() ? category.getBooks().length : category.getItemCount();
            holder.mRightPartView.setText(String.format(
                    ModifyBookCategoryDialog.this.getContext().getString(R.string.bookshelf__general_shared__book_count),
                    mShelfContext.isOnlyShowLocalBooks() ? count - category.getCloudOnlyBookCount() : count));
            return convertView;
        }

        private class ItemHolder {
            public TextView mLeftPartView;
            public TextView mRightPartView;
        }
    }
}
