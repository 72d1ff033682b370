/*
 * An editor for a feed post with a title, a reason text and a list of recommended books, each book
 * with an optional description. The constructor wires the views, fills them from the arguments and
 * snapshots the starting values for change detection. Send shows a waiting dialog and passes
 * buildData(true) to mOnDone. A detach without that dialog passes buildData(false) to mOnCancel.
 * mBooks and mDes are parallel lists. The scroll view's first child is a fixed part, and every
 * child after it is a book item in list order.
 */
package com.evlerio.reader.ui.discovery;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.BoxView;
import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.store.DkStoreAbsBook;
import com.evlerio.reader.ui.TopFrameFeature;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.EditDialogBox;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditFeedController extends Controller {
    private final LinearScrollView mFeedView;
    private final EditText mTitle;
    private final EditText mContent;
    private final ParamRunnable<JSONObject> mOnDone;
    private final ParamRunnable<JSONObject> mOnCancel;
    /**
     * Index i of mDes holds the description for book i. An empty string means the book has none.
     */
    private final LinkedList<DkStoreAbsBook> mBooks = new LinkedList<DkStoreAbsBook>();
    private final LinkedList<String> mDes = new LinkedList<String>();
    private final String mOldTitle;
    private final String mOldContent;
    private final LinkedList<DkStoreAbsBook> mOldBooks;
    private final LinkedList<String> mOldDes;
    private final static int MAX_RECOMMEND_BOOK_COUNT = 200;
    /**
     * Becomes non-null when send is pressed. On detach, that stops the cancel callback from
     * running.
     */
    private WaitingDialogBox mCommitingDlg = null;

    public EditFeedController(ManagedContextBase context, String title, String content,
            LinkedList<DkStoreAbsBook> books, LinkedList<String> des, ParamRunnable<JSONObject> onDone,
            ParamRunnable<JSONObject> onCanel) {
        super(context);
        setContentView(R.layout.discovery__edit_feed_view);
        this.mOnDone = onDone;
        this.mOnCancel = onCanel;
        ((BoxView) getContentView()).setResizeLayoutForSoftInput(true);

        mFeedView = (LinearScrollView) findViewById(R.id.discovery__edit_feed_view__feed);
        mFeedView.setOnScrollListener(new Scrollable.OnScrollListener(){

            @Override
            public void onScroll(Scrollable view, boolean vertical) {
            }

            @Override
            public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState oldScrollState,
                    Scrollable.ScrollState newScrollState) {
                 // Starting a drag on the list hides the keyboard.
                 if(newScrollState == Scrollable.ScrollState.DRAG) {
                     UiUtils.hideSoftInputAlways(getContext());
                 }
            }});
        // The scroll view can take focus, so clearViewFocus can pull focus away from the text
        // fields. Tapping empty space moves focus to the reason field.
        mFeedView.setFocusable(true);
        mFeedView.setFocusableInTouchMode(true);
        mFeedView.setClickable(true);
        mFeedView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                UiUtils.focusAndShowSoftInput(mContent);
            }});

        PageHeaderView header = (PageHeaderView) findViewById(R.id.discovery__edit_feed_view__header);
        header.setPublishStyle(getString(R.string.discovery__edit_feed_view__header),
                R.string.discovery__edit_feed_view__send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideSoftInputAlways(getContext());
                mCommitingDlg = new WaitingDialogBox(getContext());
                mCommitingDlg.setMessage(getString(R.string.general__shared__committing));
                // Back cannot cancel the commit dialog for its first 2 seconds, then it can.
                mCommitingDlg.setCancelOnBack(false);

                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (mCommitingDlg != null) {
                            mCommitingDlg.setCancelOnBack(true);
                        }
                    }
                }, 2000);
                mCommitingDlg.show();
                // mOnDone runs right after the dialog is shown. The dialog stays up until restart
                // or detach dismisses it.
                mOnDone.run(buildData(true));
            }
        }, R.string.general__shared__cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel only asks to detach. The cancel data is sent from onDetachFromStub.
                requestDetach();
            }
        });

        mTitle = (EditText) findViewById(R.id.discovery__edit_feed_view__title);
        mContent = (EditText) findViewById(R.id.discovery__edit_feed_view__reason);

        TextView bt = (TextView) findViewById(R.id.discovery__edit_feed_view__add);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adding stops at 200 books, with a toast.
                if (mBooks.size() >= MAX_RECOMMEND_BOOK_COUNT) {
                    DkToast.makeText(getContext(),
                            getString(R.string.discovery__edit_feed_view__book_upperlimit_tip),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                EditFeedSearchController c = new EditFeedSearchController(getContext(),
                        new EditFeedSearchController.FilterBookHandler() {

                            @Override
                            public void onCalcel() {
                                clearViewFocus();
                            }

                            @Override
                            public void onFilterBook(DkStoreAbsBook book) {
                                // A new book gets an empty description so both lists stay the same
                                // length. All items are then rebuilt, and after layout the last
                                // item is scrolled on screen.
                                mBooks.add(book);
                                mDes.add("");
                                clearViewFocus();
                                refreshLayout();
                                UiUtils.runAfterLayout(mFeedView, new Runnable() {

                                    @Override
                                    public void run() {
                                        mFeedView.requestChildOnScreen(mFeedView.getChildAt(mFeedView
                                                .getChildCount() - 1), true);
                                    }
                                });
                            }
                        });
                getContext().queryFeature(TopFrameFeature.class).showPopup(c);
            }
        });

        // Empty arguments leave the fields with their layout text.
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            mContent.setText(content);
        }
        // des must have at least as many entries as books, because refreshLayout reads mDes.get(i)
        // for every book index.
        mBooks.addAll(books);
        mDes.addAll(des);

        // The snapshot is taken after the fields are filled, so preset values do not count as
        // edits. LinkedList.clone is shallow, so the book objects themselves are shared.
        mOldTitle = mTitle.getText().toString();
        mOldContent = mContent.getText().toString();
        mOldBooks = (LinkedList<DkStoreAbsBook>)mBooks.clone();
        mOldDes = (LinkedList<String>)mDes.clone();
        refreshLayout();
        UiUtils.focusAndShowSoftInput(mTitle);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        // Detach after send dismisses the dialog. Any other detach reports the current state
        // through mOnCancel.
        if (mCommitingDlg == null) {
            mOnCancel.run(buildData(false));
        } else {
            mCommitingDlg.dismiss();
        }
        UiUtils.hideSoftInputAlways(getContext());
    }

    /**
     * Clears the commit dialog, so a later detach runs the cancel callback again.
     */
    public void restart() {
        if (mCommitingDlg != null) {
            mCommitingDlg.dismiss();
            mCommitingDlg = null;
        }
    }

    /**
     * For title "T", reason "R" and one book u with description "D", this gives
     * {"modified":…,"title":"T","content":{"d":[{"t":"p","c":"R"},{"t":"b","c":"u","d":[{"t":"p","c":"D"}]}]},"operation":rtn,"books":{"u":{"cover":…,"title":…}}}.
     * The reason paragraph always comes first, then the books in list order.
     */
    private JSONObject buildData(boolean rtn) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("modified", isFeedModified());
            obj.put("title", mTitle.getText().toString());
            JSONObject content = new JSONObject();
            obj.put("content", content);
            JSONArray d = new JSONArray();
            content.put("d", d);
            JSONObject p = new JSONObject();
            d.put(p);
            p.put("t", "p");
            p.put("c", mContent.getText().toString());
            obj.put("operation", rtn);

            for (int i = 0; i < mBooks.size(); i++) {
                d.put(getBook(i));
            }
            // "books" is keyed by book UUID, so the same book added twice collapses into one entry
            // here, while "d" keeps both.
            if (!mBooks.isEmpty()) {
                JSONObject books = new JSONObject();
                for (DkStoreAbsBook b : mBooks) {
                    JSONObject book = new JSONObject();
                    book.put("cover", b.getCoverUri());
                    book.put("title", b.getTitle());
                    books.put(b.getBookUuid(), book);
                }
                obj.put("books", books);
            }
        } catch (Exception e) {

        }
        return obj;
    }

    /**
     * The nested "d" is left out when the book's description is empty.
     */
    private JSONObject getBook(int index) {
        JSONObject book = new JSONObject();
        try {
            book.put("t", "b");
            book.put("c", mBooks.get(index).getBookUuid());

            if (!TextUtils.isEmpty(mDes.get(index))) {
                JSONArray d = new JSONArray();
                book.put("d", d);
                JSONObject des = new JSONObject();
                d.put(des);
                des.put("t", "p");
                des.put("c", mDes.get(index));
            }
        } catch (Exception e) {
        }
        return book;
    }

    private void refreshLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Keeps the first child and removes every book item before inflating fresh ones. This
        // needs at least one child.
        mFeedView.removeViews(1, mFeedView.getChildCount() - 1);
        for (int i = 0; i < mBooks.size(); i++) {
            final DkStoreAbsBook book = mBooks.get(i);
            final View v = inflater.inflate(R.layout.discovery__edit_feed_item_view, mFeedView, false);
            TextView title = (TextView) v.findViewById(R.id.discovery__edit_feed_item_view__title);
            title.setText(book.getTitle());
            BookCoverView coverView = (BookCoverView) v.findViewById(R.id.discovery__edit_feed_item_view__cover);
            coverView.setCoverUri(book.getCoverUri());
            v.findViewById(R.id.discovery__edit_feed_item_view__delete).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            ConfirmDialogBox dlg = new ConfirmDialogBox(getContext());
                            dlg.setPrompt(R.string.discovery__edit_feed_view__remove_this_book);
                            dlg.setCancelLabel(R.string.general__shared__cancel);
                            dlg.setOkLabel(R.string.general__shared__remove);

                            dlg.open(new OkCancelDialog.OnOkCancelListener() {

                                @Override
                                public void onOk(OkCancelDialog dlg) {
                                    // The index is looked up at click time from this item's view
                                    // position, because earlier deletions shift positions without
                                    // a rebuild. The first child is not a book item.
                                    int index = mFeedView.indexOfChild(v) - 1;
                                    // Both lists drop the same index, so they stay aligned. Only
                                    // this view is removed, without a rebuild.
                                    mBooks.remove(index);
                                    mDes.remove(index);
                                    mFeedView.removeView(v);
                                }

                                @Override
                                public void onCancel(OkCancelDialog dlg) {
                                }

                            });
                        }
                    });
            final TextView descView = (TextView) v.findViewById(R.id.discovery__edit_feed_item_view__desc);
            descView.setText(mDes.get(i));
            // Empty descriptions are centred and filled ones are left-aligned. The same rule is
            // used again after editing.
            descView.setGravity(TextUtils.isEmpty(mDes.get(i)) ? Gravity.CENTER : Gravity.LEFT);
            descView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final EditDialogBox dlg = new EditDialogBox(getContext());
                    if (TextUtils.equals(descView.getText(), "")) {
                        // The captured book supplies the default text, since positions shift
                        // after deletions.
                        dlg.setText(String.format(getString(R.string.discovery__edit_feed_item_view__desc_default), book.getTitle()));
                    } else {
                        dlg.setText(descView.getText());
                    }
                    // Leaves 50 dp above the edit dialog.
                    dlg.getDecorView().setPadding(0, UiUtils.dip2px(getContext(), 50), 0, 0);
                    dlg.setGravity(Gravity.FILL);
                    dlg.open(new OkCancelDialog.OnOkCancelListener() {

                        @Override
                        public void onOk(OkCancelDialog dialog) {
                            // The index is read from the view position when the dialog is
                            // confirmed, because earlier deletions may have moved this item.
                            int index = mFeedView.indexOfChild(v) - 1;
                            String txt = dlg.getText().toString();
                            descView.setText(txt);
                            descView.setGravity(TextUtils.isEmpty(txt) ? Gravity.CENTER : Gravity.LEFT);
                            // Replacing in place keeps mDes the same length as mBooks.
                            mDes.remove(index);
                            mDes.add(index, txt);
                            dlg.dismiss();
                            clearViewFocus();
                        }

                        @Override
                        public void onCancel(OkCancelDialog dialog) {
                            clearViewFocus();
                        }
                    });

                }
            });
            mFeedView.addView(v);
        }
    }

    private void clearViewFocus() {
        mFeedView.requestFocus();
    }

    /**
     * Returns on the first difference found, checking title, then reason text, then the book list.
     */
    private boolean isFeedModified() {

        // modify title
        if (!TextUtils.equals(mOldTitle, mTitle.getText().toString())) {
            return true;
        }

        // modify text
        if (!TextUtils.equals(mOldContent, mContent.getText().toString())) {
            return true;
        }

        // modify recommend books(find or delete)
        if (mOldBooks.size() != mBooks.size()) {
            return true;
        } else {
            // Books are compared position by position with equals, so swapping two books also
            // counts as a change.
            for (int i = 0; i < mOldBooks.size(); i++) {
                if (!mOldBooks.get(i).equals(mBooks.get(i))) {
                    return true;
                }
            }
        }

        // modify desc
        if (mOldDes.size() != mOldDes.size()) {
            return true;
        } else {
            for (int i = 0; i < mOldDes.size(); i++) {
                if (!mOldDes.get(i).equals(mDes.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
