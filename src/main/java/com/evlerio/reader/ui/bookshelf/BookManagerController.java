/*
 * Runs the bookshelf's multi-select mode as a header (cancel, select all, count title) and a
 * footer of actions (share, download, upload, clear, move, delete). While attached it listens for
 * selection and drag events from BookshelfFeatureV4; each selection change calls refreshUi, which
 * rebuilds button visibility and enablement from the selected items. Each action copies the
 * selected Book instances, skipping other shelf items, hands them to a feature, and then detaches.
 * Header and footer slide in on activation. hideMenu slides them out and detaches at the end.
 * mMenuShowing becomes true only once the footer has arrived and controls whether drags move the
 * footer.
 */
package com.evlerio.reader.ui.bookshelf;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.drag.AnimationHelper;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BookManagerController extends Controller implements BookshelfFeatureV4.OnSelectListener, BookshelfFeatureV4.OnDragListener {

    private final BookshelfFeature mShelfFeature = getContext().queryFeature(BookshelfFeature.class);
    /**
     * Must stay declared before mCategoryExpanded: field initializers run in text order, and that
     * flag reads this feature.
     */
    private final BookshelfFeatureV4 mShelfFeatureV4 = getContext().queryFeature(BookshelfFeatureV4.class);

    private final ViewGroup mContentView;
    private final HeaderView mHeaderView;
    private final TextView mSelectAllView;
    private final ViewGroup mFooterView;
    private final LinearLayout mFooterButtons;
    private final View mLineView;
    private final TextView mShareView;
    private final TextView mDownloadView;
    private final TextView mUploadView;
    private final TextView mClearView;
    private final TextView mMoveView;
    private final TextView mDeleteView;

    /**
     * Non-null only while the category picker overlay is attached to mContentView; onBack and the
     * detach path use it to know whether to remove it.
     */
    private CategorySelectionView mCategorySelectionView = null;

    /**
     * Set only by animation-end listeners, so it stays false while the menu is still sliding in;
     * during that window back goes to super.onBack and drags do not move the footer.
     */
    private boolean mMenuShowing = false;
    /**
     * Starts as whether the current category is the main one, and becomes true on expandCategory;
     * onBack reads it to decide whether to let back through.
     */
    private boolean mIsActiveFromMain = true;
    /**
     * Starts as whether the feature already reports an expanded category; expand and collapse
     * calls keep it in step afterwards.
     */
    private boolean mCategoryExpanded = mShelfFeatureV4.getExpandedCategory() != null;

    public BookManagerController(ManagedContextBase context) {
        super(context);

        setContentView(R.layout.bookshelf__book_manager_view);
        mContentView = (ViewGroup) getContentView();

        mHeaderView = (HeaderView) findViewById(R.id.bookshelf__book_manager_view__header);
        mHeaderView.setHasBackButton(false);

        TextView cancelButton = mHeaderView.addLeftButtonView(getString(R.string.general__shared__cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });

        mSelectAllView = mHeaderView.addRightButtonView(getString(R.string.general__shared__select_all));
        mSelectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles over the items shown in the current category. With 5 shown and all 5
                // selected it deselects them; with 3 of 5 selected it selects all 5. The label and
                // title then update through onSelectItems or onDeselectItems into refreshUi.
                if (isSelectedAll(getCategory())) {
                    mShelfFeatureV4.deselectItems(mShelfFeature.findCategoryShowItems(getCategory()).toArray(new BookshelfItem[0]));
                } else {
                    mShelfFeatureV4.selectItems(mShelfFeature.findCategoryShowItems(getCategory()).toArray(new BookshelfItem[0]));
                }
            }
        });

        mFooterView = (ViewGroup) findViewById(R.id.bookshelf__book_manager_view__footer);
        mFooterButtons = (LinearLayout) findViewById(R.id.bookshelf__book_manager_view__footer_buttons);
        mLineView = findViewById(R.id.bookshelf__book_manager_view__line);

        mShareView = (TextView) findViewById(R.id.bookshelf__book_manager_view__share);
        mShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareSelection();
            }
        });
        mDownloadView = (TextView) findViewById(R.id.bookshelf__book_manager_view__download);
        mDownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadSelection();
            }
        });
        mUploadView = (TextView) findViewById(R.id.bookshelf__book_manager_view__upload);
        mUploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadSelection();
            }
        });

        mClearView = (TextView) findViewById(R.id.bookshelf__book_manager_view__clear);
        mClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearSelection();
            }
        });

        mMoveView = (TextView) findViewById(R.id.bookshelf__book_manager_view__move);
        mMoveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoveSelection();
            }
        });

        mDeleteView = (TextView) findViewById(R.id.bookshelf__book_manager_view__delete);
        mDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveSelection();
            }
        });

        mHeaderView.setCenterTitle(getString(R.string.bookshelf__shared__select_books));

        // Taken from the category in use when the controller is built; expandCategory later forces
        // it to true.
        mIsActiveFromMain = getCategory().isMainCategory();
        refreshUi();
    }

    public void expandCategory() {
        mCategoryExpanded = true;
        mIsActiveFromMain = true;

        // Only the select-all label is refreshed here; the background switch happens separately
        // through startExpandCategory.
        updateSelectAllView(getCategory());
    }

    public void collapseCategory() {
        mCategoryExpanded = false;
        // Measures select-all against the main category directly instead of calling getCategory,
        // so the label does not depend on the feature having cleared its expanded category yet.
        updateSelectAllView(Bookshelf.get().getMainCategory());
    }

    @Override
    public void onSelectModeChanged(BookshelfFeatureV4 feature, boolean selectMode) {
    }

    @Override
    public void onSelectItems(BookshelfFeatureV4 feature, List<BookshelfItem> items) {
        refreshUi();
    }

    @Override
    public void onDeselectItems(BookshelfFeatureV4 feature, List<BookshelfItem> items) {
        refreshUi();
    }

    @Override
    public void startDrag() {
        hideBottomMenu();
    }

    @Override
    public void endDrag() {
        showBottomMenu();
    }

    @Override
    protected void onActive(boolean first) {
        showMenu();
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Listeners are registered only while attached; onDetachFromStub removes them, so events
        // never reach a controller that has left the screen.
        mShelfFeatureV4.addOnSelectListener(this);
        mShelfFeatureV4.addOnDragListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        mShelfFeatureV4.removeOnSelectListener(this);
        mShelfFeatureV4.removeOnDragListener(this);

        // Leaving select mode clears the whole selection and closes any open picker, so the next
        // session starts with nothing selected.
        mShelfFeatureV4.deselectItems(mShelfFeatureV4.listSelectedItems().toArray(new BookshelfItem[0]));
        dismissCategorySelectionView();
    }

    @Override
    protected boolean onBack() {
        // Back is handled in order: first it closes an open category picker.
        if (null != mCategorySelectionView) {
            dismissCategorySelectionView();
            return true;
        }

        // With a category expanded and this mode reached from the main shelf, returning false
        // leaves back unconsumed by this controller.
        if (mCategoryExpanded && mIsActiveFromMain) {
            return false;
        }

        // Otherwise an on-screen menu slides out, and hideMenu detaches at the end of the
        // animation.
        if (mMenuShowing) {
            hideMenu();
            return true;
        }

        return super.onBack();
    }

    public void startExpandCategory() {
        // Switches only the look ahead of the expand; mCategoryExpanded changes later in
        // expandCategory, and refreshUi reapplies the background from that flag.
        updateBackground(true);
    }

    public void startCollapseCategory() {
        updateBackground(false);
    }

    private void refreshUi() {
        // Every button is reset to hidden or disabled first, so each refresh starts from scratch
        // and settings from the last selection never carry over.
        mDownloadView.setVisibility(View.GONE);
        mUploadView.setVisibility(View.GONE);
        mClearView.setVisibility(View.GONE);
        mMoveView.setEnabled(false);
        mDeleteView.setEnabled(false);
        mShareView.setEnabled(false);

        updateBackground(mCategoryExpanded);

        if (mShelfFeatureV4.countOfSelectedItems() > 0) {
            mMoveView.setEnabled(true);
            mDeleteView.setEnabled(true);
            mShareView.setEnabled(true);
            // The count fills the format string, so 3 selected items produce that string with 3 in
            // place of its number.
            mHeaderView.setCenterTitle(String.format(getString(R.string.bookshelf__shared__d_books_selected), mShelfFeatureV4.countOfSelectedItems()));

            for (BookshelfItem info : mShelfFeatureV4.listSelectedItems()) {
                if (!(info instanceof Book)) {
                    continue;
                }
                Book book = (Book) info;
                // Download appears if any selected book is serial, linear, cloud-only or already
                // has a download task; the first match is enough, so the loop stops there.
                if (book.isSerial() || book.isLinear() || book.isCloudOnlyItem() || book.hasDownloadTask()) {
                    mDownloadView.setVisibility(View.VISIBLE);
                    break;
                }
            }
            // Upload is considered only when download stayed hidden.
            if (mDownloadView.getVisibility() == View.GONE) {
                for (BookshelfItem info : mShelfFeatureV4.listSelectedItems()) {
                    if (!(info instanceof Book)) {
                        continue;
                    }
                    Book book = (Book) info;
                    // The first book that is neither a store book nor has cloud info decides:
                    // upload shows only if a user account exists, and the loop stops either way.
                    if (!book.isDkStoreBook() && book.getMiCloudBookInfo() == null) {
                        if (!AccountManager.get().hasUserAccount()) {
                            mUploadView.setVisibility(View.GONE);
                            break;
                        }
                        mUploadView.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            // Clear is considered whenever upload stayed hidden, including when download is
            // showing, and appears if any selected book has local files.
            if (mUploadView.getVisibility() == View.GONE) {
                for (BookshelfItem info : mShelfFeatureV4.listSelectedItems()) {
                    if (!(info instanceof Book)) {
                        continue;
                    }
                    Book book = (Book) info;
                    if (book.hasLocalFiles()) {
                        mClearView.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            // Share, enabled above, is turned off if any selected Book is not a store book or is
            // an AbkBook. A selection of one store book plus one imported book therefore disables
            // it. Non-Book items are skipped.
            for (BookshelfItem info : mShelfFeatureV4.listSelectedItems()) {
                if (!(info instanceof Book)) {
                    continue;
                }
                Book book = (Book) info;
                if (book.isDkStoreBook() && !(book instanceof AbkBook)) {
                    continue;
                }
                mShareView.setEnabled(false);
                break;
            }
        } else {
            mHeaderView.setCenterTitle(getString(R.string.bookshelf__shared__select_books));
        }

        // Runs in both branches, so deselecting everything also switches the label back to select
        // all.
        updateSelectAllView(getCategory());
    }

    private void updateBackground(boolean categoryExpanded) {
        if (categoryExpanded) {
            // Expanded mode drops the solid backgrounds, dividers and lines; INVISIBLE keeps the
            // line's layout space so the footer does not shift.
            mHeaderView.setBackgroundColor(Color.TRANSPARENT);
            mFooterView.setBackgroundColor(Color.TRANSPARENT);
            mFooterButtons.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
            mLineView.setVisibility(View.INVISIBLE);
            mHeaderView.setBottomLineColor(Color.TRANSPARENT);
        } else {
            mHeaderView.setBackgroundColor(Color.WHITE);
            mFooterView.setBackgroundColor(Color.WHITE);
            mFooterButtons.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            mLineView.setVisibility(View.VISIBLE);
            mHeaderView.setBottomLineColor(Color.parseColor("#cccccc"));
        }
    }

    private void updateSelectAllView(BookCategory category) {
        if (isSelectedAll(category)) {
            mSelectAllView.setText(R.string.general__shared__select_none);
        } else {
            mSelectAllView.setText(R.string.general__shared__select_all);
        }
    }

    private BookCategory getCategory() {
        // Falls back to the main category when nothing is expanded, so select-all and its label
        // always have a category to work with.
        return mShelfFeatureV4.getExpandedCategory() == null ? Bookshelf.get().getMainCategory() : mShelfFeatureV4.getExpandedCategory();
    }

    private boolean isSelectedAll(BookCategory category) {
        int itemCount = mShelfFeature.findCategoryShowItems(category).size();
        // An empty category never counts as fully selected: 0 shown and 0 selected gives false, so
        // the label reads select all.
        return itemCount == mShelfFeatureV4.countOfSelectedItems(category) && itemCount != 0;
    }

    private void onShareSelection() {
        LinkedList<Book> selectedBooks = new LinkedList<Book>();
        for (BookshelfItem bookInfo : mShelfFeatureV4.listSelectedItems()) {
            if (!(bookInfo instanceof Book)) {
                continue;
            }
            selectedBooks.add((Book) bookInfo);
        }

        // Detaches right after handing off; the share outcome is not awaited.
        mShelfFeatureV4.shareBooks(selectedBooks.toArray(new Book[0]));
        requestDetach();
    }

    private void onDownloadSelection() {
        LinkedList<Book> selectedBooks = new LinkedList<Book>();
        for (BookshelfItem bookInfo : mShelfFeatureV4.listSelectedItems()) {
            if (!(bookInfo instanceof Book)) {
                continue;
            }
            selectedBooks.add((Book) bookInfo);
        }

        ReaderFeature readerFeature = getContext().queryFeature(ReaderFeature.class);
        // Passes null as the first argument to downloadBooks along with the selected books, then
        // detaches without waiting.
        readerFeature.downloadBooks(null, selectedBooks.toArray(new Book[0]));
        requestDetach();
    }

    private void onUploadSelection() {
        // The selection is copied before the asynchronous account query because requestDetach
        // follows at once and onDetachFromStub deselects everything, so reading the selection
        // inside the callback could find it empty.
        final LinkedList<Book> selectedBooks = new LinkedList<Book>();
        for (BookshelfItem bookInfo : mShelfFeatureV4.listSelectedItems()) {
            if (!(bookInfo instanceof Book)) {
                continue;
            }
            selectedBooks.add((Book) bookInfo);
        }
        AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                mShelfFeatureV4.uploadBooks(selectedBooks.toArray(new Book[0]));
            }

            @Override
            public void onQueryAccountError(Account account, String message) {
                // A non-empty error message from the query takes priority; otherwise the generic
                // upload-needs-account prompt is shown.
                String prompt = getString(R.string.bookshelf__general_shared__upload_need_account);
                if (!TextUtils.isEmpty(message)) {
                    prompt = message;
                }
                DkToast.makeText(getContext(), prompt, Toast.LENGTH_SHORT).show();
            }
        });
        requestDetach();
    }

    private void onMoveSelection() {
        showCategorySelectionView(new ParamRunnable<BookCategory>() {
            @Override
            public void run(BookCategory category) {
                // The selection is read when a category is chosen rather than when the picker
                // opens, so it reflects the selection at that moment.
                List<BookshelfItem> bookInfos = mShelfFeatureV4.listSelectedItems();
                List<Book> books = new ArrayList<Book>(bookInfos.size());
                for (BookshelfItem bookInfo : bookInfos) {
                    if (bookInfo instanceof Book) {
                        books.add((Book) bookInfo);
                    }
                }
                // Books move first and the controller detaches afterwards, which also removes the
                // picker through onDetachFromStub.
                Bookshelf.get().moveBooks(books.toArray(new Book[0]), category);
                requestDetach();
            }
        });
    }

    private void onClearSelection() {
        LinkedList<Book> selectedBooks = new LinkedList<Book>();
        for (BookshelfItem bookInfo : mShelfFeatureV4.listSelectedItems()) {
            if (!(bookInfo instanceof Book)) {
                continue;
            }
            selectedBooks.add((Book) bookInfo);
        }

        // Detaches only from the completion runnable; the third argument is null, and nothing here
        // detaches if completion never runs.
        mShelfFeatureV4.clearBooks(selectedBooks, new Runnable() {
            @Override
            public void run() {
                requestDetach();
            }
        }, null);
    }

    private void onRemoveSelection() {
        LinkedList<Book> selectedBooks = new LinkedList<Book>();
        for (BookshelfItem bookInfo : mShelfFeatureV4.listSelectedItems()) {
            if (!(bookInfo instanceof Book)) {
                continue;
            }
            selectedBooks.add((Book) bookInfo);
        }

        // As with clear, removal detaches only once its completion runnable runs.
        mShelfFeatureV4.removeBooks(selectedBooks, new Runnable() {
            @Override
            public void run() {
                requestDetach();
            }
        }, null);
    }

    private void showCategorySelectionView(final ParamRunnable<BookCategory> onDone) {
        // Only one picker at a time: a second request while one is open is ignored and its onDone
        // is dropped.
        if (null != mCategorySelectionView) {
            return;
        }

        mCategorySelectionView = new CategorySelectionView(getContext(), new CategorySelectionView.OnSelectCategoryListener() {
            @Override
            public void onSelectCategory(BookCategory category) {
                // Choosing a category does not dismiss the picker itself; onDone is expected to
                // detach, and the detach path removes the overlay.
                onDone.run(category);
            }

            @Override
            public void onCancel() {
                dismissCategorySelectionView();
            }
        });
        // Added full-size on top of the existing content so it covers the header and footer while
        // open.
        mContentView.addView(mCategorySelectionView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismissCategorySelectionView() {
        if (null == mCategorySelectionView) {
            return;
        }

        mContentView.removeView(mCategorySelectionView);
        mCategorySelectionView = null;
    }

    private void showMenu() {
        // Header and footer both slide on their own size, from off-screen (-1 above for the
        // header, 1 below for the footer) into place, with equal scaled durations.
        AnimationHelper.translateView(mHeaderView,
                Animation.RELATIVE_TO_SELF,
                0, 0,
                -1, 0,
                UiUtils.getScaledDuration(1),
                Boolean.valueOf(true),
                null);
        AnimationHelper.translateView(mFooterView,
                Animation.RELATIVE_TO_SELF,
                0, 0,
                1, 0,
                UiUtils.getScaledDuration(1),
                Boolean.valueOf(true),
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The flag is set when the footer finishes, so drag handling and
                        // back-to-hide work only once the menu has fully arrived.
                        mMenuShowing = true;
                    }
                });
    }

    private void hideMenu() {
        AnimationHelper.translateView(mHeaderView,
                Animation.RELATIVE_TO_SELF,
                0, 0,
                0, -1,
                UiUtils.getScaledDuration(1),
                Boolean.valueOf(true),
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Detach waits for the header's slide-out to finish, so the menu is seen
                        // leaving before the controller goes.
                        mMenuShowing = false;
                        requestDetach();
                    }
                });
        AnimationHelper.translateView(mFooterView,
                Animation.RELATIVE_TO_SELF,
                0, 0,
                0, 1,
                UiUtils.getScaledDuration(1),
                Boolean.valueOf(true),
                null);
    }

    private void showBottomMenu() {
        if (mMenuShowing) {
            // Used when a drag ends; it slides the footer back only if the menu was fully shown,
            // so a drag during the entry animation has no effect.
            AnimationHelper.translateView(mFooterView,
                    Animation.RELATIVE_TO_SELF,
                    0, 0,
                    1, 0,
                    UiUtils.getScaledDuration(1),
                    Boolean.valueOf(true),
                    null);
        }
    }

    private void hideBottomMenu() {
        if (mMenuShowing) {
            // Used when a drag starts; it moves only the footer out of the way and leaves the
            // header, and mMenuShowing, as they are.
            AnimationHelper.translateView(mFooterView,
                    Animation.RELATIVE_TO_SELF,
                    0, 0,
                    0, 1,
                    UiUtils.getScaledDuration(1),
                    Boolean.valueOf(true),
                    null);
        }
    }
}
