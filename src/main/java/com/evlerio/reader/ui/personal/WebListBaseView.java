/*
 * Base view for a searchable, selectable web list: a header with a back button, a search box with
 * a clear button, top and bottom slots, and a DkWebListView. Two adapters share the list, and
 * whichever one the list holds is the active adapter that getAdapter returns; gotoSearch and
 * exitSearch swap between them. Typing in the search box hands the trimmed text to the
 * SearchPresenter when one is set. A long press puts the active adapter into edit mode and opens a
 * WebListEditController popup. Taps then toggle selection, and back, detaching from the window, or
 * exitEdit leave edit mode. Subclasses supply the adapters and the presenter through the protected
 * setters and fields.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.DkEditorView;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.reader.ui.FrameFeature;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.bookshelf.ListSelectionAdapter;
import com.evlerio.reader.ui.bookshelf.SearchPresenter;
import com.evlerio.reader.ui.bookshelf.Selectable;
import com.evlerio.reader.ui.bookshelf.WebListEditController;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.ItemsViewAssistant;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.expandable.ViewMode;
import com.evlerio.readercore.R;

public class WebListBaseView extends FrameLayout {

    protected final PageHeaderView mHeaderView;
    protected final LinearLayout mSearchView;
    protected final FrameLayout mTopView;
    protected final FrameLayout mBottomView;
    protected final DkWebListView mWebListView;
    protected final DkEditorView mEditText;
    protected final View mClearView;
    /**
     * Passed to each WebListEditController created when edit mode starts.
     */
    protected final Selectable mSelectable;

    /**
     * Non-null only while the edit popup is open. gotoEditMode and exitEditMode use it as a guard
     * against opening the popup twice or closing it twice.
     */
    protected WebListEditController mWebListEditController = null;
    /**
     * May stay null; search calls are skipped until it is set.
     */
    protected SearchPresenter mPresenter;
    /**
     * The normal adapter, installed by setAdapter. The search adapter is installed only by
     * gotoSearch.
     */
    private ListSelectionAdapter mAdapter;
    private ListSelectionAdapter mSearchAdapter;

    public WebListBaseView(Context context, Selectable selectable) {
        super(context);

        mSelectable = selectable;

        LayoutInflater.from(context).inflate(R.layout.bookshelf__book_list_base_view, this);
        mHeaderView = findViewById(R.id.bookshelf__weblist_base_view__header);
        mHeaderView.setHasBackButton(true);

        mSearchView = findViewById(R.id.bookshelf__weblist_base_view__search);
        mTopView = findViewById(R.id.bookshelf__weblist_base_view__body_top);
        mBottomView = findViewById(R.id.bookshelf__weblist_base_view__body_bottom);
        mEditText = findViewById(R.id.bookshelf__weblist_base_view__search_input);
        mWebListView = findViewById(R.id.bookshelf__weblist_base_view__weblist);
        mWebListView.setBackgroundColor(getResources()
                .getColor(R.color.general__shared__ffffff));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For empty text the clear button is made invisible rather than gone, so it keeps
                // its place in the layout.
                if (s.length() > 0) {
                    mClearView.setVisibility(VISIBLE);
                } else {
                    mClearView.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the search with the trimmed text, including the empty string
                // left after clearing.
                String keyWord = s.toString().trim();
                if (mPresenter != null) {
                    mPresenter.search(keyWord);
                }
            }
        });

        mClearView = findViewById(R.id.bookshelf__weblist_base_view__search_cancel);
        mClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher above, which hides this button and searches
                // with empty text.
                mEditText.getText().clear();
            }
        });

        initWebListView(mWebListView);
    }

    public void notifyBooksLoadDone(boolean hasNoMore) {
        getAdapter().notifyLoadingDone(false);
    }

    public void notifyItemsChanged() {
        getAdapter().notifyItemsChanged();
    }

    public void refreshData(boolean pullDown) {
        mWebListView.refresh(pullDown);
    }

    /**
     * In edit mode, back only leaves edit mode and returns true to consume the press. Otherwise it
     * returns false so the caller handles back.
     */
    public boolean onBack() {
        if (getAdapter().getViewMode() == ViewMode.Edit) {
            exitEditMode();
            return true;
        }
        return false;
    }

    public HeaderView getHeaderView() {
        return this.mHeaderView;
    }

    public void lockCloudView() {
        mEditText.setEnabled(false);
        mClearView.setEnabled(false);
    }

    public void unLockCloudView() {
        mEditText.setEnabled(true);
        mClearView.setEnabled(true);
    }

    public boolean inSearchMode() {
        return getAdapter() == mSearchAdapter;
    }

    public void clearSearchText() {
        mEditText.getText().clear();
    }

    public void gotoSearch() {
        // Does nothing unless the normal adapter is active, so repeated calls do not reset the
        // list. Pull-down refresh is switched off for search results and restored by exitSearch,
        // and both methods reset the scroll to the top.
        if (mWebListView.getAdapter() == mAdapter) {
            mWebListView.setAdapter(mSearchAdapter);
            mWebListView.setPullDownRefreshEnabled(false);
            mSearchAdapter.notifyLoadingDone(false);
            mWebListView.scrollTo(0, 0);
        }
    }

    public void exitSearch() {
        if (mWebListView.getAdapter() == mSearchAdapter) {
            mWebListView.setAdapter(mAdapter);
            mWebListView.setPullDownRefreshEnabled(true);
            mAdapter.notifyLoadingDone(false);
            mWebListView.scrollTo(0, 0);
        }
    }

    public void selectAll() {

        getAdapter().setSelectAll();
    }

    public void unSelectAll() {

        getAdapter().setUnSelectAll();
    }

    public boolean isSelectedAll() {
        // With no items, both counts are 0, so this reports true.
        return getAdapter().getSelectedCount() == getAdapter().getItemCount();
    }

    public int getSelectedCount() {
        return getAdapter().getSelectedCount();
    }

    public void refreshSearchView() {
        String keyWord = mEditText.getText().toString().trim();
        if (mPresenter != null)
            mPresenter.search(keyWord);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Leaves edit mode when the view is removed, which hides the edit menu and clears the
        // selection.
        exitEdit();
    }

    public void onDeactive() {
        ReaderUi.hideVirtualKeyboard(getContext(), mEditText);
    }

    public ViewMode getViewMode() {
        return getAdapter().getViewMode();
    }

    /**
     * Casts whatever adapter the list holds. Callers rely on setAdapter having installed an
     * adapter first.
     */
    protected ListSelectionAdapter getAdapter() {
        return (ListSelectionAdapter) mWebListView.getAdapter();
    }

    protected ListSelectionAdapter getNormalAdapter() {
        return mAdapter;
    }

    protected void setSearchAdapter(ListSelectionAdapter adapter) {
        mSearchAdapter = adapter;
    }

    /**
     * Besides storing the normal adapter, this installs it on the list at once, so it becomes the
     * active adapter even if search results were showing.
     */
    protected void setAdapter(ListSelectionAdapter adapter) {
        mAdapter = adapter;
        mWebListView.setAdapter(mAdapter);
        mAdapter.notifyItemsChanged();
    }

    protected DkWebListView getListView() {
        return this.mWebListView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Columns are recomputed only when the width changes; a change in height alone keeps the
        // current count.
        if (oldw != w) {
            final int columns = ItemsViewAssistant.guessItemsViewColumns(getContext(), w);
            mWebListView.setNumColumns(columns);
        }
    }

    /**
     * The null check stops a second popup while one is open. The pressed item is selected before
     * the mode switch, so edit mode opens with that item already selected.
     */
    private void gotoEditMode(int groupPosition, int childPosition) {
        if (mWebListEditController != null) return;

        getAdapter().setIsChildItemSelected(groupPosition, childPosition, true);
        getAdapter().setViewMode(ViewMode.Edit);

        mWebListEditController = new WebListEditController(ManagedContext.of(getContext()), mSelectable);

        ManagedContext.of(getContext()).queryFeature(FrameFeature.class).showPopup(mWebListEditController,
                Gravity.FILL, 0);
    }

    private void exitEditMode() {
        if (mWebListEditController == null) {
            return;
        }

        mWebListEditController.hideMenu();
        getAdapter().setViewMode(ViewMode.Normal);
        getAdapter().setUnSelectAll();
        // The field is cleared last, so the next gotoEditMode can open a new popup.
        mWebListEditController = null;
    }

    private void initWebListView(DkWebListView listView) {
        listView.setSeekEnabled(true);
        listView.setVerticalSeekDrawable(getResources().getDrawable(R.drawable.general__shared__thumb_seek_vert));
        ItemsViewAssistant.setItemsViewBaseAttribute(listView);
        ThemeFeature theme = ManagedContext.of(getContext()).queryFeature(ThemeFeature.class);
        // Bottom padding comes from the theme's page padding, or 0 when no ThemeFeature is
        // available.
        listView.setListPadding(0, 0, 0, (theme == null) ? 0 : theme.getTheme().getPagePaddingBottom());

        listView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView parent, View view, int position) {

                // The grid has no groups, so group position is 0 for both taps and long presses.
                onListItemClick(0, position);
            }
        });

        listView.setOnItemLongPressListener(new HatGridView.OnItemLongPressListener() {
            @Override
            public void onItemLongPress(HatGridView parent, View view, int position) {

                gotoEdit(0, position);
            }
        });

        listView.setOnScrollListener(new Scrollable.OnScrollListener() {
            @Override
            public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState oldScrollState, Scrollable.ScrollState newScrollState) {
                // Hides the keyboard as soon as the user starts dragging the list.
                if (newScrollState == Scrollable.ScrollState.DRAG) {
                    ReaderUi.hideVirtualKeyboard(getContext(), mEditText);
                }
            }

            @Override
            public void onScroll(Scrollable view, boolean atTop) {
            }
        });
    }

    /**
     * Taps act only in edit mode, where they toggle the item's selection and tell the edit
     * controller through onSelect or onUnselect. In normal mode, this method only hides the
     * keyboard.
     */
    public void onListItemClick(int groupPosition, int childPosition) {
        ReaderUi.hideVirtualKeyboard(getContext(), mEditText);
        if (getAdapter().getViewMode() == ViewMode.Edit) {
            if (getAdapter().isChildItemSelected(groupPosition, childPosition)) {
                getAdapter().setIsChildItemSelected(groupPosition, childPosition, false);
                if (mWebListEditController != null) {
                    mWebListEditController.onUnselect();
                }
            } else {
                getAdapter().setIsChildItemSelected(groupPosition, childPosition, true);
                if (mWebListEditController != null) {
                    mWebListEditController.onSelect();
                }
            }
        }
    }

    public void gotoEdit(int groupPosition, int childPosition) {
        ReaderUi.hideVirtualKeyboard(getContext(), mEditText);
        // Ignored when already editing, so a second long press does not change the selection.
        if (getAdapter().getViewMode() != ViewMode.Edit) {
            gotoEditMode(groupPosition, childPosition);
        }
    }

    public void exitEdit() {
        // The mode check keeps exitEditMode from resetting the adapter when it is not in edit
        // mode.
        if (getAdapter().getViewMode() == ViewMode.Edit) {
            exitEditMode();
        }
    }

}
