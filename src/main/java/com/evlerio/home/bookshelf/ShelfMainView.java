/*
 * Shows the bookshelf as a grid or a list inside a pager, with a placeholder for an empty shelf or
 * a missing storage permission, and switches its headers between the normal, edit and import
 * states. Shelf data comes in through refreshData, which replaces the item list, recounts the
 * books and rebuilds the adapter through setupUi. Selection is held in two places: mSelectedItems
 * keeps valid book ids here, while ShelfFeature keeps its own selection, and clicks, select-all
 * and cell binding update both. The constructor builds mShelfView through setUpStyle(false), and
 * the state, adapter and selection methods all depend on that view existing.
 */
package com.evlerio.home.bookshelf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.GridItemsView;
import com.evlerio.core.ui.ItemsAdapterBase;
import com.evlerio.core.ui.ItemsView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.R;
import com.evlerio.home.domain.BookUiUtils;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.ui.LoginDialog;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.ListPager;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShelfMainView extends FrameLayout {
    /**
     * Item positions from the grid index straight into this list, and the adapter reads it live,
     * so its order is the display order.
     */
    private CopyOnWriteArrayList<ShelfBaseItem> mBookInfoArr = new CopyOnWriteArrayList<>();
    private GridItemsView mShelfView;
    private Handler mMainHander = new Handler(Looper.getMainLooper());
    /**
     * Set from the stored shelf preference in setUpStyle; the adapter uses it to choose the cell
     * layout and to reject recycled cells of the other style.
     */
    private ShelfController.ShelfStyle mStyle = ShelfController.ShelfStyle.GIRD_STYLE;
    /**
     * Valid book ids of selected ShelfBookItems only; category items are never added, which keeps
     * it comparable with mMainShelfBookCount.
     */
    private HashSet<String> mSelectedItems = new HashSet<>();
    private ShelfState mState = ShelfState.normal;
    private FrameLayout mContentView;
    private View mEmptyView;
    private DkHomeFeature mHomeFeature;
    /**
     * Number of ShelfBookItem entries in mBookInfoArr, with categories left out, as set by
     * setMainShelfBookCount.
     */
    private int mMainShelfBookCount;
    private ShelfFeature mBookShelfFeature;
    private ListPager mListPagerView;

    public enum ShelfState {
        normal,
        edit,
        importBook
    }


    public ShelfMainView(@NonNull ManagedContextBase managecontext) {
        super((Context) managecontext);
        // The features are queried before any listener is wired, because the click handlers below
        // call into both of them.
        mBookShelfFeature = managecontext.queryFeature(ShelfFeature.class);
        mHomeFeature = managecontext.queryFeature(DkHomeFeature.class);
        LayoutInflater.from(getContext()).inflate(R.layout.shelf__content_view, this, true);
        this.setBackgroundColor(0xffff0000);
        mContentView = (FrameLayout) findViewById(R.id.shelf__main_view__content_view);
        mEmptyView = LayoutInflater.from(getContext()).inflate(R.layout.shelf__empty__view, this, false);
        // Hidden until setupUi decides what to show; its second title line becomes the permission
        // link in showPermissionHint, and tapping it opens app settings through the top activity,
        // which must be a DkHomeActivity for the cast to succeed.
        mEmptyView.setVisibility(GONE);
        ((TextView) mEmptyView.findViewById(R.id.comment__empty__title1)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DkHomeActivity) DkHomeApp.get().getTopActivity()).goToAppSetting();
            }
        });
        // The empty view covers the whole content area.
        mContentView.addView(mEmptyView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // 设置列表
        setUpStyle(false);
        findViewById(R.id.shelf__main_view__award).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visitor with no account gets the login dialog instead of the award view.
                if (AccountManager.get().getAccountInfo() == null) {
                    new LoginDialog(getContext()).show();
                } else {
                    mHomeFeature.showAwardView();
                }
            }
        });
        View selectedHeadView = findViewById(R.id.shelf__main_view__selected_header_id);
        selectedHeadView.findViewById(R.id.shelf__selected_header_view__back_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                resetBookShelf();
            }
        });
        TextView selectAll = (TextView) selectedHeadView.findViewById(R.id.home__header_view__selected_All);
        selectAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no books on the shelf, select-all only shows a toast and returns, so the
                // header label stays unchanged.
                if (mMainShelfBookCount == 0) {
                    DkToast.makeText(getContext(), getContext().getString(R.string.home_shelf__no_managed_book__toast),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedAll();
                setupHeadSeletedBtn();
            }
        });

        View import_bookhead_view = findViewById(R.id.shelf__main_view__import_book_header_id);
        import_bookhead_view.findViewById(R.id.home__header_view__import_book).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The import runs while the feature still holds the selection; only after that are
                // both selection stores cleared and the headers put back to normal.
                mBookShelfFeature.importSelectedBook();
                mSelectedItems.clear();
                setShelfState(ShelfState.normal);
                mBookShelfFeature.clearSelectedBook();
            }
        });
        import_bookhead_view.findViewById(R.id.shelf__import_header_view__back_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setShelfState(ShelfState.normal);
                mBookShelfFeature.refreshShelf();
            }
        });

    }


    /**
     * Leaves selection mode by clearing both selection stores, restoring the normal header,
     * reloading the shelf through the feature and showing the home tab bar again.
     */
    public void resetBookShelf() {
        mSelectedItems.clear();
        mBookShelfFeature.clearSelectedBook();
        setShelfState(ShelfState.normal);
        mBookShelfFeature.refreshShelf();
        mHomeFeature.showHomeTabbarView();

    }

    /**
     * The grid is created only on the first call or when forceRebuild is true, while the pager is
     * created once and reused; the grid or list style from the preferences is applied on every
     * call.
     */
    public void setUpStyle(boolean forceRebuild) {
        if (mShelfView == null || forceRebuild) {
            if (mListPagerView == null) {
                mListPagerView = new ListPager(getContext(), null, true);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // FrameLayout margins are in raw pixels, so this margin does not scale with screen
                // density.
                params.bottomMargin = 10;
                mContentView.addView(mListPagerView, params);
            }
            // The old grid is taken out of the pager before a new one is made, so a forced rebuild
            // never leaves two list views inside it.
            mListPagerView.removeListView();
            GridItemsView view = new GridItemsView(getContext());
            view.setVerticalScrollBarEnabled(false);
            view.setLongClickable(true);
            view.setClipToPadding(false);
            mShelfView = view;
            mShelfView.setOnItemClickListener(new ItemsView.OnItemClickListener() {
                @Override
                public void onItemClick(ItemsView parent, View view, int position) {
                    // The position indexes mBookInfoArr directly, so the adapter must be bound to
                    // this same list.
                    ShelfBaseItem bookItem = mBookInfoArr.get(position);
                    if (bookItem instanceof ShelfBookItem) {
                        ShelfBookItem shelfBookItem = (ShelfBookItem) bookItem;
                        // HTML files are rejected before the state is checked, so a click cannot
                        // select them in edit or import mode either.
                        if (BookUiUtils.chekIsHtmlFile(shelfBookItem.bookPath)) {
                            DkToast.makeText(getContext(), getResources().getString(
                                    R.string.home_shelf__not__support_open_html__toast),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (mState == ShelfState.normal) {
                            try {
                                // The book opens when state is 2, or when isDkStoreBook is at
                                // least 1 and bookNeedOpen is false; for example state 0 with
                                // isDkStoreBook 0 shows the toast, and the toast switches to the
                                // no-network text when offline.
                                boolean bookNeedOpen = BookUiUtils.checkBookId(shelfBookItem.bookId.getValidBookId()) &&
                                        (shelfBookItem.isLinear <= 0);
                                if (shelfBookItem.state != 2 &&
                                        (shelfBookItem.isDkStoreBook < 1 || bookNeedOpen)
                                ) {
                                    String toast = ShelfMainView.this.getContext().getString(R.string.home_shelf__open_book__toast);
                                    if (!NetworkMonitor.get().isNetworkConnected()) {
                                        toast = ShelfMainView.this.getContext().getString(R.string.home_general__network_not_available);
                                    }
                                    DkToast.makeText(getContext(), toast, Toast.LENGTH_LONG).show();
                                } else {
                                    RouteUtils.openBook(shelfBookItem.bookId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Outside normal state a click toggles the book in the feature and in
                            // mSelectedItems together, repaints just this cell's icon without an
                            // adapter refresh, and then updates the header label.
                            View selectIcon = view.findViewById(R.id.shelf__item_select__icon);
                            boolean selected = mBookShelfFeature.checkBookSelected(shelfBookItem);
                            if (selected) {
                                mSelectedItems.remove(shelfBookItem.bookId.getValidBookId());
                                mBookShelfFeature.unselectedBook(shelfBookItem);
                                selectIcon.setBackground(getResources().getDrawable(R.drawable.shelf__item_select__icon_unseleted));
                            } else {
                                mSelectedItems.add(shelfBookItem.bookId.getValidBookId());
                                mBookShelfFeature.selectedBook(shelfBookItem);
                                selectIcon.setBackground(getResources().getDrawable(R.drawable.shelf__item_select__icon_seleted));
                            }
                            setupHeadSeletedBtn();
                        }
                    } else if (bookItem instanceof ShelfCategoryItem) {
                        ShelfCategoryItem categoryItem = (ShelfCategoryItem) bookItem;
                        // Category items open through the feature in every state, and the current
                        // state is passed along to it.
                        mBookShelfFeature.showCategory(categoryItem, mState);
                    }
                }
            });
            mShelfView.setOnItemLongPressListener(new ItemsView.OnItemLongPressListener() {
                @Override
                public void onItemLongPress(ItemsView parent, View view, int position) {
                    // Long press only works in normal state; it opens the detail view for books
                    // and categories alike.
                    if (mState != ShelfState.normal) return;
                    ShelfBaseItem bookItem = mBookInfoArr.get(position);
                    if (bookItem instanceof ShelfBaseItem) {
                        ShelfBaseItem shelfBookItem = bookItem;
                        mHomeFeature.showBookDetail(shelfBookItem);
                    }
                }
            });
            mListPagerView.setListView(view);
        }
        // The stored preference is compared with the enum ordinal; any other value falls back to
        // list style with one column and zero padding.
        if (mBookShelfFeature.getShelfPrefs().getShelfStyle() == ShelfController.ShelfStyle.GIRD_STYLE.ordinal()) {
            mStyle = ShelfController.ShelfStyle.GIRD_STYLE;
            mShelfView.setNumColumns(getResources().getInteger(R.integer.home_shelf__gird_columns_number));
            mShelfView.setRowSpacing(getResources().getDimensionPixelSize(R.dimen.home_shelf__gird_row_apace));
            mListPagerView.setPadding(getResources().getDimensionPixelSize(R.dimen.home_shelf__gird_start_apace), getResources().getDimensionPixelSize(R.dimen.home_shelf__gird_top_apace),
                    getResources().getDimensionPixelSize(R.dimen.home_shelf__gird_start_apace), 0);
        } else {
            mStyle = ShelfController.ShelfStyle.LIST_STYLE;
            mListPagerView.setPadding(UiUtils.dip2px(getContext(), 0), UiUtils.dip2px(getContext(), 0),
                    UiUtils.dip2px(getContext(), 0), 0);
            mShelfView.setNumColumns(1);
        }
    }


    /**
     * The list is cleared and refilled in place rather than swapped out, because the adapter and
     * click handlers hold on to this same list object.
     */
    public void refreshData(List<ShelfBaseItem> datas) {
        mBookInfoArr.clear();
        mBookInfoArr.addAll(datas);
        // 统计正式书个数
        setMainShelfBookCount();
        setupUi();
    }


    /**
     * Can be called from any thread, since the update is posted to the main looper; only a cell
     * currently on screen is changed, and a book that is scrolled away keeps its old data until it
     * is bound again.
     */
    public void refreshItemState(final ShelfBookItem bookItem) {
        mMainHander.post(new Runnable() {
            @Override
            public void run() {
                ShelfCellInterface cell = findCell(bookItem);
                // The instanceof check fails only for null, so a book that findCell cannot see is
                // skipped.
                if (cell instanceof ShelfCellInterface) {
                    cell.setCellData(bookItem);
                }
            }
        });
    }


    public boolean hasShelfItemData() {
        if (mBookInfoArr.size() > 0) {
            return true;
        }
        return false;
    }


    public void setupUi() {
        // The permission check comes first: without the permission the hint is shown even when the
        // shelf has items.
        if (WritePermissionIsGranted()) {
            if (mBookInfoArr == null || mBookInfoArr.size() <= 0) {
                showEmptyView();
            } else {
                hiddenEmptyView();
            }
        } else {
            showPermissionHint();
        }
        // A new adapter is set on every call, so cells are rebuilt from the current list and
        // state, and the select-all label is refreshed afterwards.
        ShelfAdapter adapter = new ShelfAdapter();
        mShelfView.setAdapter(adapter);
        adapter.notifyItemsChanged();
        setupHeadSeletedBtn();
    }

    /**
     * Exactly one of the three headers is left visible for each state, and the adapter is redrawn
     * so select icons and list progress rows match the new state.
     */
    public void setShelfState(ShelfState state) {
        this.mState = state;
        View headView = findViewById(R.id.shelf__main_view__header_id);
        View selectedView = findViewById(R.id.shelf__main_view__selected_header_id);
        View importBook = findViewById(R.id.shelf__main_view__import_book_header_id);
        if (this.mState == ShelfState.edit) {
            selectedView.setVisibility(View.VISIBLE);
            importBook.setVisibility(View.GONE);
            headView.setVisibility(View.GONE);
        } else if (this.mState == ShelfState.normal) {
            selectedView.setVisibility(View.GONE);
            importBook.setVisibility(View.GONE);
            headView.setVisibility(View.VISIBLE);
        } else if (this.mState == ShelfState.importBook) {
            selectedView.setVisibility(View.GONE);
            importBook.setVisibility(View.VISIBLE);
            headView.setVisibility(View.GONE);
        }
        // 更新shelf视图
        ShelfAdapter adapter = (ShelfAdapter) mShelfView.getAdapter();
        // The adapter is null until setupUi has run for the first time, so the redraw is skipped
        // in that case.
        if (adapter != null) {
            adapter.notifyItemsChanged();
        }
        setupHeadSeletedBtn();
    }

    public ShelfState getShelfState() {
        return this.mState;
    }

    /**
     * Works as a toggle: when every book is already selected it clears the selection, otherwise it
     * selects every book; for example with 4 books and 2 selected, all 4 end up selected in both
     * stores, and categories are skipped either way.
     */
    public void selectedAll() {
        if (checkSelectedAll()) {
            mSelectedItems.clear();
            for (ShelfBaseItem item : mBookInfoArr) {
                if (item instanceof ShelfBookItem) {
                    ShelfBookItem shelfBookItem = (ShelfBookItem) item;
                    mBookShelfFeature.unselectedBook(shelfBookItem);
                }
            }
        } else {
            mSelectedItems.clear();
            for (ShelfBaseItem item : mBookInfoArr) {
                if (item instanceof ShelfBookItem) {
                    ShelfBookItem shelfBookItem = (ShelfBookItem) item;
                    mSelectedItems.add(shelfBookItem.bookId.getValidBookId());
                    mBookShelfFeature.selectedBook(shelfBookItem);
                }
            }
        }
        ((ShelfAdapter) mShelfView.getAdapter()).notifyItemsChanged();
    }

    /**
     * Asks the PackageManager whether the package named in this call holds WRITE_EXTERNAL_STORAGE,
     * and logs the result.
     */
    private boolean WritePermissionIsGranted() {
        int result = getContext().getPackageManager().checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "com.evlerio.einkreader");
        boolean permit_wps = (result == PackageManager.PERMISSION_GRANTED ? true : false);
        Log.d("ShelfMainView", "WritePermissionIsGranted: " + permit_wps);
        return permit_wps;
    }

    /**
     * Both title lines are shown, with the second underlined as the settings link, and the grid is
     * hidden so the hint fills the content area.
     */
    public void showPermissionHint() {
        TextView hintTextView = (TextView) mEmptyView.findViewById(R.id.comment__empty__title);
        hintTextView.setGravity(Gravity.CENTER);
        hintTextView.setText(R.string.home_shelf__empty_view__permission_hint0);
        hintTextView.setVisibility(VISIBLE);
        TextView hintAction = (TextView) mEmptyView.findViewById(R.id.comment__empty__title1);
        hintAction.setGravity(Gravity.CENTER);
        hintAction.setText(R.string.home_shelf__empty_view__permission_hint1);
        hintAction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        hintAction.getPaint().setAntiAlias(true);
        hintAction.setVisibility(VISIBLE);
        mShelfView.setVisibility(GONE);
        mEmptyView.setVisibility(VISIBLE);
        mEmptyView.bringToFront();
    }

    /**
     * The settings link is hidden here, so a granted but empty shelf shows only the hint text.
     */
    public void showEmptyView() {
        TextView hintTextView = (TextView) mEmptyView.findViewById(R.id.comment__empty__title);
        hintTextView.setGravity(Gravity.CENTER);
        hintTextView.setText(R.string.home_shelf__empty_view__hint);
        TextView hintAction = (TextView) mEmptyView.findViewById(R.id.comment__empty__title1);
        hintAction.setVisibility(GONE);
        mShelfView.setVisibility(GONE);
        mEmptyView.setVisibility(VISIBLE);
        mEmptyView.bringToFront();
    }

    public void hiddenEmptyView() {
        mEmptyView.setVisibility(GONE);
        mShelfView.setVisibility(VISIBLE);
        mShelfView.bringToFront();
    }

    protected void setupHeadSeletedBtn() {
        TextView selectAll = (TextView) findViewById(R.id.home__header_view__selected_All);
        // The label reads unselect-all only when every book is selected, which checkSelectedAll
        // reports.
        if (checkSelectedAll()) {
            selectAll.setText(getContext().getString(R.string.home_shelf__unselect__all_string));
        } else {
            selectAll.setText(getContext().getString(R.string.home_shelf__select__all_string));
        }
    }

    public boolean checkSelectedAll() {
        // With 5 books and 5 selected ids this returns true; an empty shelf always returns false,
        // even when no ids are selected.
        if (mMainShelfBookCount == mSelectedItems.size() && mMainShelfBookCount != 0) {
            return true;
        }
        return false;
    }

    private void setMainShelfBookCount() {
        int count = 0;
        for (ShelfBaseItem info : mBookInfoArr) {
            if (info instanceof ShelfBookItem) {
                count++;
            }
        }
        mMainShelfBookCount = count;
    }


    /**
     * Every visible item view is cast to ShelfCellInterface, so all cell layouts must implement
     * it; cells are matched by bookId.isEqual, and null is returned when the book is not on
     * screen.
     */
    private ShelfCellInterface findCell(ShelfBookItem bookItem) {
        View[] childViews = mShelfView.getVisibleItemViews();
        ShelfCellInterface cell = null;
        for (int i = 0; i < childViews.length; i++) {
            cell = (ShelfCellInterface) childViews[i];
            ShelfBaseItem data = cell.getCellData();
            if (data instanceof ShelfBookItem) {
                if (((ShelfBookItem) data).bookId.isEqual(bookItem.bookId)) {
                    return cell;
                }
            }
        }
        return null;
    }


    /**
     * Reads mBookInfoArr directly instead of keeping a copy, so the item count and items follow
     * refreshData without a new adapter.
     */
    private class ShelfAdapter extends ItemsAdapterBase {

        @Override
        public int getItemCount() {
            return mBookInfoArr.size();
        }

        @Override
        public Object getItem(int i) {
            return mBookInfoArr.get(i);
        }

        @Override
        public View getItemView(final int position, View convertView, ViewGroup parent) {
            final ShelfBaseItem bookItem = mBookInfoArr.get(position);
            int cellViewRFile = R.layout.shelf__gird_cell_view;
            if (mStyle != ShelfController.ShelfStyle.GIRD_STYLE) {
                cellViewRFile = R.layout.shelf__list_cell_view;
            }
            // 如果存在那么就拿之前的。不存在就赋值。
            if (convertView != null) {
                // Recycled cells carry their style name in the tag set when they are inflated
                // below; a cell from the other style is dropped and inflated again, so grid and
                // list layouts never get mixed.
                ShelfController.ShelfStyle style = ShelfController.ShelfStyle.valueOf((String) convertView.getTag());
                if (style != mStyle) {
                    convertView = null;
                }
            }
            if (convertView == null) {
                convertView = LayoutInflater.from(ShelfMainView.this.getContext()).inflate(cellViewRFile, parent, false);
                convertView.setTag(mStyle.name());
            }
            // List cells get a 12dp progress row with 7sp text, and the progress container is
            // hidden outside normal state.
            if (mStyle == ShelfController.ShelfStyle.LIST_STYLE) {
                TextView progress = (TextView) convertView.findViewById(R.id.shelf__item__download_progress);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progress.getLayoutParams();
                layoutParams.height = UiUtils.dip2px(getContext(), 12);
                progress.setTextSize(7);
                View bottom_top = convertView.findViewById(R.id.shelf__list_cell__download_progress_content);
                if (bottom_top != null) {
                    if (mState != ShelfState.normal) {
                        bottom_top.setVisibility(View.GONE);
                    } else {
                        bottom_top.setVisibility(View.VISIBLE);
                    }
                }
                View line = convertView.findViewById(R.id.shelf__list_cell__bottom_line);
                // The bottom divider is hidden after every fifth row and after the last item; for
                // example positions 4 and 9 hide it, and so does position 2 when there are 3
                // items.
                if ((position + 1) % 5 == 0 || position == getItemCount() - 1) {
                    line.setVisibility(View.GONE);
                } else {
                    line.setVisibility(View.VISIBLE);
                }
            }
            if (convertView instanceof ShelfCellInterface) {
                ((ShelfCellInterface) convertView).setCellData(bookItem);
            }
            final View selectIcon = convertView.findViewById(R.id.shelf__item_select__icon);
            // 非普通状态下才需要显示选中状态
            if (mState != ShelfState.normal && bookItem instanceof ShelfBookItem) {
                selectIcon.setVisibility(View.VISIBLE);
                // Binding also brings mSelectedItems back in line with the feature's selection for
                // this book, but the header label is not updated here.
                boolean selectIs = mBookShelfFeature.checkBookSelected((ShelfBookItem) bookItem);
                if (!selectIs) {
                    mSelectedItems.remove(((ShelfBookItem) bookItem).bookId.getValidBookId());
                    selectIcon.setBackground(getResources().getDrawable(R.drawable.shelf__item_select__icon_unseleted));
                } else {
                    mSelectedItems.add(((ShelfBookItem) bookItem).bookId.getValidBookId());
                    selectIcon.setBackground(getResources().getDrawable(R.drawable.shelf__item_select__icon_seleted));
                }
            } else {
                // Normal state and category items never show the select icon.
                selectIcon.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

}
