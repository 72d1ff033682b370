package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.readercore.R;

/**
 * The page of one category laid over the shelf: the category's name, which can be edited, above
 * a grid of its books. Taps open a book, or select it in select mode. It is Draggable like the
 * home page, so books can be rearranged or dragged out of the category.
 */
public class CategoryBooksController extends BookshelfItemsController implements LocalBookshelf.OnBookshelfRefreshListener {
    private final BookCategory mCategory;
    private final EditText mTitleView;
    private final HatGridBooksView mGridView;
    private final BookshelfItemAdapter mAdapter;
    private final BookshelfFeatureV4 mShelfFeature;

    public CategoryBooksController(ManagedContextBase context, BookCategory category) {
        super(context);
        mCategory = category;
        mShelfFeature = context.queryFeature(BookshelfFeatureV4.class);
        Context ctx = (Context) context;

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.general__shared__bookshelf_background);
        root.setClickable(true);

        mTitleView = new EditText(ctx);
        mTitleView.setSingleLine();
        mTitleView.setBackground(null);
        mTitleView.setTextSize(20);
        int pad = UiUtils.dip2px(ctx, 16);
        mTitleView.setPadding(pad, pad, pad, pad / 2);
        mTitleView.setText(category.getItemName());
        mTitleView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mTitleView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                commitName();
                return false;
            }
        });
        mTitleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    commitName();
                }
            }
        });
        root.addView(mTitleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mAdapter = new BookshelfItemAdapter(category.listItems(), ctx, "category");
        mGridView = new HatGridBooksView(ctx);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView sender, View view, int position) {
                BookshelfItem item = (BookshelfItem) mAdapter.getItem(position);
                if (item == null || !item.isBook()) {
                    return;
                }
                if (mShelfFeature != null && mShelfFeature.getInSelectMode()) {
                    if (mShelfFeature.isItemSelected(item)) {
                        mShelfFeature.deselectItems(item);
                    } else {
                        mShelfFeature.selectItems(item);
                    }
                    return;
                }
                ReaderFeature readerFeature = getContext().queryFeature(ReaderFeature.class);
                if (readerFeature != null) {
                    readerFeature.openBook((Book) item);
                }
            }
        });
        root.addView(mGridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    public BookCategory getCategory() {
        return mCategory;
    }

    /**
     * A category just made by dropping one book on another: its name is put in edit mode so the
     * user can name it right away.
     */
    public void onNewCategoryCreate() {
        mTitleView.requestFocus();
        mTitleView.selectAll();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mTitleView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void commitName() {
        String name = mTitleView.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            mTitleView.setText(mCategory.getItemName());
        } else if (!TextUtils.equals(name, mCategory.getItemName())) {
            Bookshelf.get().renameCategory(mCategory, name);
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mTitleView.getWindowToken(), 0);
        }
    }

    private void refresh() {
        mAdapter.reBindData(mCategory.listItems());
        if (!mTitleView.hasFocus()) {
            mTitleView.setText(mCategory.getItemName());
        }
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        Bookshelf.get().addBookshelfRefreshListener(this);
        refresh();
    }

    @Override
    protected void onDeactive() {
        Bookshelf.get().removeBookshelfRefreshListener(this);
        super.onDeactive();
    }

    @Override
    protected void onDetachFromStub() {
        if (mTitleView.hasFocus()) {
            commitName();
        }
        Bookshelf.get().removeBookshelfRefreshListener(this);
        super.onDetachFromStub();
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onOk() {
        refresh();
    }

    @Override
    public void onFailed(String msg) {
    }

    @Override
    public int[] getVisibleItemIndices() {
        return mGridView.getVisibleItemIndices();
    }

    @Override
    public int[] getVisibleItemIndices(Rect rect) {
        return mGridView.hitTestVisibleItems(rect);
    }

    @Override
    public Rect getItemBounds(int index) {
        Rect r = mGridView.getItemBounds(index);
        UiUtils.transformRectToScreen(r, mGridView);
        return r;
    }

    @Override
    public int getItemCount() {
        return mAdapter.getSize();
    }

    @Override
    public BookshelfItemView getItemView(int index) {
        View v = mGridView.getItemView(index);
        return v instanceof BookshelfItemView ? (BookshelfItemView) v : null;
    }

    @Override
    public View getItemViewAt(int index) {
        return mGridView.getItemView(index);
    }

    @Override
    public BookshelfItemView getDraggingItemView() {
        for (View view : mGridView.getItemViews()) {
            if (view instanceof BookshelfItemView && ((BookshelfItemView) view).getItem() == mAdapter.getDragItem()) {
                return (BookshelfItemView) view;
            }
        }
        return null;
    }

    @Override
    public BookshelfItem getItem(int index) {
        if (index >= 0 && index < mAdapter.getItemCount()) {
            return (BookshelfItem) mAdapter.getItem(index);
        }
        return null;
    }

    @Override
    public void setDraggingItem(BookshelfItem item, boolean isAnimation) {
        mAdapter.setDragItem(item, isAnimation);
    }

    @Override
    public void getContentBounds(Rect rect) {
        rect.set(0, 0, mGridView.getWidth(), mGridView.getHeight());
        UiUtils.transformRectToScreen(rect, mGridView);
    }

    @Override
    public boolean reachesContentTop() {
        return mGridView.reachesContentTop();
    }

    @Override
    public boolean reachesContentBottom() {
        return mGridView.reachesContentBottom();
    }

    @Override
    public void scrollContentBy(int dx, int dy) {
        mGridView.scrollBy(dx, dy);
        mGridView.springBack();
    }

    @Override
    public void scrollSmoothlyTo(int x, int y, int millis, Runnable startAction, Runnable finishAction) {
        mGridView.scrollSmoothlyTo(x, y, millis, startAction, finishAction);
    }

    @Override
    public int getContentScrollY() {
        return mGridView.getGridScrollY();
    }

    @Override
    public boolean isLeftEdgeItem(int index, BookshelfItemView view) {
        return ((index + 1) % mGridView.getNumColumns()) == 1;
    }

    @Override
    public boolean isRightEdgeItem(int index, BookshelfItemView view) {
        return ((index + 1) % mGridView.getNumColumns()) == 0;
    }

    @Override
    public void alterItemPosition(BookshelfItem item, int position) {
        mAdapter.alterItemPosition(item, position);
    }

    @Override
    public void mergeItem(BookshelfItem source, BookshelfItem target, int position) {
        mAdapter.mergeItem(source, target, position);
    }

    @Override
    public void pullout(BookCategory parent, BookshelfItem item) {
        mAdapter.pullout(parent, item);
    }

    @Override
    public void requestItemVisible(BookshelfItem item) {
        int index = mAdapter.indexOf(item);
        if (index >= 0) {
            mGridView.requestItemVisible(index);
        }
    }
}
