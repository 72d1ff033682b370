/*
 * Shows a search page where typed words query the store's search library and lists the matching
 * books; tapping one hands it to a FilterBookHandler and closes the page. Each edit that leaves
 * text triggers a list refresh. The adapter clears mBooks and asks for more items, search appends
 * the fetched books to mBooks, and the adapter then reads mBooks for counts and rows. Results are
 * kept only if the edit field still holds the word they were fetched for. The soft keyboard is
 * shown on open and hidden on pick, on scroll and on detach.
 */
package com.evlerio.reader.ui.discovery;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreAbsBook;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.readercore.R;

import java.util.LinkedList;
import java.util.List;

public class EditFeedSearchController extends Controller {

    /**
     * The list showing search results; its adapter reads every row from mBooks.
     */
    private final DkWebListView mListView;
    private final EditText mEditView;
    /**
     * Books backing the list adapter, in fetch order; filled only by search callbacks and emptied
     * when the adapter clears its items.
     */
    private final List<DkStoreAbsBook> mBooks = new LinkedList<>();

    public EditFeedSearchController(ManagedContextBase context, final FilterBookHandler handler) {
        super(context);
        setContentView(R.layout.discovery__edit_feed_search_view);

        final PageHeaderView headerView = (PageHeaderView) findViewById(R.id.discovery__edit_feed_search_view__header);
        headerView.setHasBackButton(false);
        headerView.setCenterTitle(R.string.discovery__edit_feed_search_view__header);
        // Cancel requests detach first and then reports onCalcel to the handler, with no book
        // passed.
        headerView.addLeftButtonView(getString(R.string.general__shared__cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach();
                handler.onCalcel();
            }
        });
        mListView = (DkWebListView) findViewById(R.id.discovery__edit_feed_search_view__list);
        mEditView = (EditText) findViewById(R.id.discovery__edit_feed_search_view__title);
        mEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-empty text refreshes the list, so clearing the field leaves the last
                // results in place until a new word is typed.
                if (!TextUtils.isEmpty(s.toString()))
                    mListView.refresh(true);
            }
        });
        // With pull-down off, the list refreshes only from the text watcher and the first load
        // below.
        mListView.setPullDownRefreshEnabled(false);
        mListView.setAdapter(new DkWebListView.ListAdapter() {

            @Override
            protected void onClearAllItems() {
                // Emptying mBooks when the list resets keeps the old word's books out of the new
                // word's results.
                mBooks.clear();
            }

            @Override
            protected void onLoadMoreItems(int start) {
                // The query is read again from the edit field each time, and the offset is the
                // number of books already held, so a load after 20 books starts at 20.
                String word = mEditView.getText().toString();
                search(word, mBooks.size(), start);
            }

            @Override
            public int getItemCount() {
                return mBooks.size();
            }

            @Override
            public DkStoreAbsBook getItem(int index) {
                return mBooks.get(index);
            }

            @Override
            public View getItemView(int index, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows are recycled: a view is inflated only when none is passed in, and then
                    // all four fields are overwritten for the new book.
                    convertView = LayoutInflater.from(EditFeedSearchController.this.getContext()).inflate(R.layout.store__list_item_view, parent, false);
                }
                DkStoreAbsBook book = getItem(index);
                ((BookCoverView) convertView.findViewById(R.id.store__list_item_view__cover)).setCoverUri(book.getCoverUri());
                ((TextView) convertView.findViewById(R.id.store__list_item_view__first_line)).setText(book.getTitle());
                ((TextView) convertView.findViewById(R.id.store__list_item_view__second_line)).setText(book.getNameLine());
                ((TextView) convertView.findViewById(R.id.store__list_item_view__third_line)).setText(book.getDescription());

                return convertView;
            }

            @Override
            public View getEmptyView(View convertView, ViewGroup parent) {
                // The empty view reuses the list-item layout with its content hidden; the
                // no-result prompt appears only when a word has been typed, so a blank field shows
                // an empty row without it.
                String word = mEditView.getText().toString();

                if (convertView == null) {
                    convertView = LayoutInflater.from(EditFeedSearchController.this.getContext()).inflate(R.layout.store__list_item_view, parent, false);
                }

                if (!TextUtils.isEmpty(word)) {
                    convertView.findViewById(R.id.store__list_item_view__no_result_prompt).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.store__list_item_view__no_result_prompt).setVisibility(View.GONE);
                }

                convertView.findViewById(R.id.store__list_item_view__content).setVisibility(View.GONE);

                return convertView;
            }
        });
        mListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView view, View itemView, int index) {
                // The handler gets the tapped book before the keyboard is hidden and the page
                // detaches.
                handler.onFilterBook((DkStoreAbsBook) view.getAdapter().getItem(index));
                UiUtils.hideSoftInputAlways(getContext());
                requestDetach();
            }
        });
        mListView.setOnScrollListener(new Scrollable.OnScrollListener() {
            @Override
            public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState oldState, Scrollable.ScrollState newState) {
                // Dragging or flinging hides the keyboard so it doesn't cover the results; other
                // scroll states leave it as it is.
                if (newState == Scrollable.ScrollState.DRAG || newState == Scrollable.ScrollState.FLING) {
                    UiUtils.hideSoftInputAlways(getContext());
                }
            }

            @Override
            public void onScroll(Scrollable view, boolean topReached) {
            }
        });
        // First load of the list, after which the edit field takes focus with the keyboard shown.
        mListView.refresh();

        UiUtils.focusAndShowSoftInput(mEditView);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        // Hiding the keyboard here covers every way the page leaves its stub: cancel, pick or any
        // other detach.
        UiUtils.hideSoftInputAlways(getContext());
    }

    /**
     * Fetches up to maxCount books for word, starting at offset start, and reports the outcome to
     * the list adapter.
     */
    private void search(final String word, int start, int maxCount) {
        DkStore.get().fetchSearchLib(word, start, maxCount, new DkStore.FetchBooksHandler() {
            @Override
            public void onFetchBooksOk(DkStoreAbsBook[] books, boolean more) {
                String curWord = mEditView.getText().toString();
                // Drops results for a word the user has since changed, such as a reply for "ab"
                // that arrives after "abc" is typed; the adapter is told loading finished either
                // way.
                if (TextUtils.equals(word, curWord)) {
                    for (int i = 0; i < books.length; i++) {
                        mBooks.add(books[i]);
                    }
                }
                mListView.getAdapter().notifyLoadingDone(more);
            }

            @Override
            public void onFetchBooksError(String message) {
                // An error adds nothing to mBooks; the adapter is only told that loading failed.
                mListView.getAdapter().notifyLoadingError();
            }
        });
    }

    /**
     * Callbacks for how the page ends: cancelled, or a book chosen.
     */
    public interface FilterBookHandler {

        void onCalcel();

        void onFilterBook(DkStoreAbsBook book);
    }
}
