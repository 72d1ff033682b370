/*
 * Runs the search screen: a text box whose submitted key is searched in the online store and on
 * the local shelf, a saved list of recent keys, and a grid of hot titles. Typing, voice input,
 * history taps, retries and the clear actions all lead to searchForKey. searchForKey moves the key
 * to the front of mHistories and saves it to MMKV. It then queries the store through ShelfFeature
 * behind a loading dialog, or skips the store when offline, searches the shelf, and lets
 * checkSearchEmptyState choose whether SearchErrorView shows its empty state. History is stored as
 * one string of URI-encoded keys separated by spaces.
 */
package com.evlerio.home.search;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.GridItemsView;
import com.evlerio.core.ui.ItemsAdapterBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.R;
import com.evlerio.home.SceneController;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.bookshelf.ShelfSearchInfo;
import com.evlerio.home.common.DkSessionConfig;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.favorite.DkStoreAbsBookInfo;
import com.evlerio.home.domain.store.StoreHttpService;
import com.evlerio.home.store.StoreDetailController;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.ui.general.AutoWrapLineLayout;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.xiaoai.XiaoAiInterface;
import com.evlerio.xiaoai.XiaoAiWrapper;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

public class SearchController extends SceneController {
    /**
     * MMKV key that holds the encoded history string written by historyToString and read by
     * stringToHistory.
     */
    private static final String SEARCH_HISTORY = "search_history";
    private final HistoryAdapter mAdapter;
    /**
     * Cap on the number of history entries; searchForKey trims the list back to this many after
     * each insert.
     */
    private static final int HISTORY_SIZE = 10;
    /**
     * Recent keys, newest first. HistoryAdapter fills and renders it, searchForKey reorders it,
     * and the clear-history button empties it.
     */
    private List<String> mHistories = new ArrayList<>();
    private final SearchGirdView mStoreSearchView;
    private final SearchGirdView mShelfSearchView;
    private final AutoWrapLineLayout mHistoryListView;
    private final GridItemsView mHotListView;
    private final View mHotView;
    private final ShelfFeature mShelfFeature;
    private final DkHomeFeature mHomeFeature;
    private final EditText mInputView;
    private final View mSearchResultView;
    private final SearchErrorView mErrorView;
    private final View mClearView;
    private final View mClearHistoryView;
    private final View mHistoryView;

    public SearchController(ManagedContextBase context) {
        super(context);

        setContentView(R.layout.search__main_view);

        mShelfFeature = context.queryFeature(ShelfFeature.class);
        mHomeFeature = context.queryFeature(DkHomeFeature.class);

        mHistoryView = findViewById(R.id.search__main_view__history);
        mHistoryListView = (AutoWrapLineLayout) findViewById(R.id.search__main_view__history_view);
        // The HistoryAdapter constructor loads the saved history into mHistories and sets
        // mHistoryLoaded, so it must run before anything calls saveHistory(false).
        mAdapter = new HistoryAdapter();

        mHotView = findViewById(R.id.search__main_view__hot);
        mHotListView = (GridItemsView) findViewById(R.id.search__main_view__hot_view);
        mHotListView.setNumColumns(2);
        mHotListView.setRowSpacing(getResources().getDimensionPixelSize(
                R.dimen.search__main_view__vertical_gap));
        mHotListView.setDesiredColumnSpacing(getResources().getDimensionPixelSize(
                R.dimen.search__main_view__horizontal_gap));
        // HotAdapter starts the hot-words request from its own constructor. mHotView visibility is
        // set just below and set again by notifyItemsChanged when the data arrives.
        mHotListView.setAdapter(new HotAdapter());

        // In teenager mode the hot section stays hidden; HotAdapter.notifyItemsChanged checks the
        // same flag again.
        if (ShareStorage.get(getContext()).getTeenagerMode()) {
            mHotView.setVisibility(View.GONE);
        } else {
            mHotView.setVisibility(View.VISIBLE);
        }

        mSearchResultView = findViewById(R.id.search__main_view__result);
        final ImageView xiaoAiStatusView = (ImageView) findViewById(R.id.search__main_view__xiaoai_status_view);

        mShelfSearchView = (SearchGirdView) findViewById(R.id.search__main_view__shelf_book_view);
        // Shelf grid: "more" opens the full list with isLocal true, so the list gets no paging
        // callback.
        mShelfSearchView.setViewMoreCellsCallBack(new ParamRunnable<ShelfSearchInfo>() {
            @Override
            public void run(ShelfSearchInfo value) {
                showMoreSearchItems(value, true);
            }
        });

        mStoreSearchView = (SearchGirdView) findViewById(R.id.search__main_view__store_book_view);
        // Store grid: "more" opens the list with isLocal false, so showMoreSearchItems attaches a
        // callback that loads further pages.
        mStoreSearchView.setViewMoreCellsCallBack(new ParamRunnable<ShelfSearchInfo>() {
            @Override
            public void run(ShelfSearchInfo value) {
                showMoreSearchItems(value, false);
            }
        });

        findViewById(R.id.search__main_view__back_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With quick back set, leaving closes the whole top activity instead of
                        // only detaching this controller; onKeyDown follows the same rule.
                        if (mQuickBack) {
                            DkHomeApp.get().getTopActivity().finish();
                        } else {
                            requestDetach();
                        }
                    }
                });

        mInputView = (EditText) findViewById(R.id.search__input_view);

        mInputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while there is text, and INVISIBLE keeps its layout
                // space. mClearView is assigned further down the constructor, so a text change
                // before that point finds it null.
                if (s.toString().length() > 0) {
                    if (mClearView != null) {
                        mClearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mClearView != null) {
                        mClearView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mInputView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete keys are handled here and always consumed (return true), so the default
                // deletion never runs as well. The listener sees both the down and the up event of
                // a press, and the time window stops a quick press from deleting twice.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Delete by hand, at most once every 300 ms
                    if (System.currentTimeMillis() - lastDelTime > 300 &&
                            mInputView.getText().toString().length() != 0) {
                        // No selection: the one character before the caret goes, e.g. "abcd" with
                        // the caret at 3 becomes "abd" with the caret at 2. With a selection from
                        // 1 to 3, "abcd" becomes "ad" with the caret at 1.
                        int start = mInputView.getSelectionStart();
                        int end = mInputView.getSelectionEnd();
                        if (start == end) {
                            if (start > 0) {
                                mInputView.setText(mInputView.getText().toString()
                                        .substring(0, start - 1) +
                                        mInputView.getText().toString()
                                                .substring(start, mInputView.length()));
                                mInputView.setSelection(start - 1);
                            }
                        } else {
                            mInputView
                                    .setText(mInputView.getText().toString().substring(0, start) +
                                            mInputView.getText().toString()
                                                    .substring(end, mInputView.length()));
                            mInputView.setSelection(start);
                        }
                        // lastDelTime is static, so every instance of this screen shares the same
                        // window.
                        lastDelTime = System.currentTimeMillis();
                    }
                    return true;
                }
                return false;
            }
        });

        mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action submits the current text; other actions return false
                // and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = mInputView.getText().toString();
                    searchForKey(key);
                    return true;
                }
                return false;
            }

        });

        mClearView = findViewById(R.id.search__main_view__clear_icon);
        mClearView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Searching an empty key takes the early branch of searchForKey, which hides both
                // the results and the error view.
                mInputView.setText("");
                searchForKey("");
            }
        });

        // The voice button is shown and wired only when the environment supports voice input.
        if (ReaderEnv.supportXiaoAiInput()) {
            View xiaoaiBtn = findViewById(R.id.search__main_view__xiaoai_icon);
            xiaoaiBtn.setVisibility(View.VISIBLE);
            xiaoaiBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Press starts voice input and release or cancel ends it. The permission
                    // request is asynchronous and does not stop input starting on this same press.
                    // Being offline only shows a toast.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (DkHomeApp.get().checkSelfPermission(
                                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                                Activity activity = DkHomeApp.get().getTopActivity();
                                if (activity != null) {
                                    // Request code 1; nothing in this class handles the permission
                                    // result.
                                    activity.requestPermissions(new String[]{
                                            Manifest.permission.RECORD_AUDIO
                                    }, 1);
                                }
                            }
                        }
                        if (!NetworkMonitor.get().isNetworkConnected()) {
                            DkToast.makeText(getContext(),
                                    getString(R.string.home_general__shared__network_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                        XiaoAiWrapper.get().startAudioInput(new XiaoAiInterface.XiaoAiSpeechCallback() {
                            @Override
                            public void speechBegin() {
                                xiaoAiStatusView.setVisibility(View.VISIBLE);
                                // Clear any text left over from an earlier utterance. callback
                                // keeps only the latest string, and speechEnd uses that one.
                                mXiaoAiInputString = null;
                            }

                            @Override
                            public void callback(String s) {
                                mXiaoAiInputString = s;
                            }

                            @Override
                            public void speechEnd() {
                                // The recognized text goes in at the caret and the whole field is
                                // searched with fromXiaoAi true; an empty result only hides the
                                // status icon.
                                if (!TextUtils.isEmpty(mXiaoAiInputString)) {
                                    int start = mInputView.getSelectionStart();
                                    Editable editText = mInputView.getText();
                                    editText.insert(start, mXiaoAiInputString);
                                    searchForKey(editText.toString(), true);
                                }
                                xiaoAiStatusView.setVisibility(View.GONE);
                            }

                            @Override
                            public void error(String err) {
                                // Any error text that contains "network" is replaced by the
                                // localized no-network message; other errors are shown as they
                                // are.
                                if (err.contains("network")) {
                                    err = getString(R.string.home_general__network_not_available);
                                }
                                DkToast.makeText(getContext(), err, Toast.LENGTH_LONG).show();
                                xiaoAiStatusView.setVisibility(View.GONE);
                            }
                        });
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Release or cancel ends voice input. Every touch event returns true, so
                        // the button never also sees a click.
                        XiaoAiWrapper.get().endAudioInput();
                    }
                    return true;
                }
            });
        }

        mClearHistoryView = findViewById(R.id.search__main_view__history_clear);
        mClearHistoryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mHistories.clear();
                // forceSave writes the now-empty list even if mHistoryLoaded is false. The
                // clear-icon click then empties the input and hides the result panes.
                saveHistory(true);
                mAdapter.notifyDataChange();
                mClearView.performClick();
            }
        });

        mErrorView = (SearchErrorView) findViewById(R.id.search__main_view__error_view);
    }

    @Override
    protected boolean onBack() {
        // In quick-back mode, back first tries to go to the launcher and falls back to the normal
        // handling only if that fails.
        if (mQuickBack && mHomeFeature != null) {
            if (mHomeFeature.gotoLauncher()) {
                return true;
            }
        }
        return super.onBack();
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Each attach focuses the input and raises the soft keyboard.
        UiUtils.focusAndShowSoftInput(mInputView);
    }

    @Override
    protected void onActive(boolean animate) {
        super.onActive(animate);
        if (animate) {
            // Animated activation redraws the history, which may have changed while another
            // controller was on top.
            mAdapter.notifyDataChange();
        }
        View back = findViewById(R.id.search__main_view__back_btn);
        if (back != null) {
            // Back events go through the back button's click, so they keep its mQuickBack rule.
            setOnBackEvent(back::callOnClick);
        }
    }

    @Override
    protected void onDeactive() {
        // The keyboard is hidden before the base deactivation runs.
        UiUtils.hideSoftInputAlways(getContext());
        super.onDeactive();
    }

    /**
     * Adapter for the hot-title grid: each cell shows a title and opens that book's store detail
     * page when tapped.
     */
    private class HotAdapter extends ItemsAdapterBase {

        private final ArrayList<DkStoreAbsBookInfo> mHotWords = new ArrayList<>();

        HotAdapter() {
            loadData();
        }

        @Override
        public int getItemCount() {
            return mHotWords.size();
        }

        @Override
        public DkStoreAbsBookInfo getItem(int position) {
            return mHotWords.get(position);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            final DkStoreAbsBookInfo info = getItem(position);
            TextView textView;
            // Reuse convertView only when it already is a TextView; any other view is replaced by
            // a new one.
            if (convertView instanceof TextView) {
                textView = (TextView) convertView;
            } else {
                textView = new TextView(getContext());
            }
            textView.setTextSize(18);
            textView.setTextColor(Color.parseColor("#222222"));
            textView.setText(info.mTitle);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreDetailController controller = new StoreDetailController(getContext(),
                            info.mBookUuid);
                    mHomeFeature.pushController(controller);
                }
            });
            return textView;
        }

        @Override
        public void notifyItemsChanged() {
            super.notifyItemsChanged();
            // The section is hidden when no words arrived or teenager mode is on, and shown
            // otherwise.
            if (mHotWords.isEmpty() ||
                    ShareStorage.get(getContext()).getTeenagerMode()) {
                mHotView.setVisibility(View.GONE);
            } else {
                mHotView.setVisibility(View.VISIBLE);
                // Devices for which EInkUtils.is105Devices() returns true get an extra redraw of
                // the section.
                if (EInkUtils.is105Devices()) {
                    mHotView.invalidate();
                }
            }
        }

        private void loadData() {
            // onSessionTry does the request on the session, and the results are applied in
            // onSessionSucceeded. A failed session does nothing, so the list stays empty.
            new WebSession(DkSessionConfig.VALUE) {

                WebQueryResult<ArrayList<DkStoreAbsBookInfo>> mResult = new WebQueryResult<>();

                @Override
                protected void onSessionTry() throws Exception {
                    StoreHttpService service = new StoreHttpService(this,
                            AccountManager.get().getAccountInfo());
                    mResult = service.getSearchHotWords();
                }

                @Override
                protected void onSessionSucceeded() {
                    // Status code 0 counts as success. The words are appended, not replaced, and
                    // loadData runs once, from the constructor.
                    if (mResult.mStatusCode == 0) {
                        mHotWords.addAll(mResult.mValue);
                        notifyItemsChanged();
                    }
                }

                @Override
                protected void onSessionFailed() {
                }
            }.open();
        }
    }

    ;

    /**
     * Plain helper rather than an ItemsAdapterBase: each notify rebuilds every child of the wrap
     * layout from mHistories.
     */
    private class HistoryAdapter {

        HistoryAdapter() {
            mHistories.addAll(stringToHistory(MMKV.defaultMMKV().getString(SEARCH_HISTORY, "")));
            mHistoryLoaded = true;
        }

        public void notifyDataChange() {
            // An empty list hides the section and returns before the rebuild, so old children stay
            // in the hidden layout.
            if (!mHistories.isEmpty()) {
                mHistoryView.setVisibility(View.VISIBLE);
            } else {
                mHistoryView.setVisibility(View.GONE);
                return;
            }
            mHistoryListView.removeAllViews();
            for (String key : mHistories) {
                mHistoryListView.addView(getItemView(key));
            }
        }

        public View getItemView(final String key) {
            TextView textView = new TextView(getContext());
            textView.setTextSize(18);
            textView.setTextColor(Color.parseColor("#222222"));
            textView.setText(key);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap fills the input, puts the caret at the end and searches; searchForKey
                    // then moves this key to the front.
                    mInputView.setText(key);
                    mInputView.setSelection(key.length());
                    searchForKey(key);
                }
            });
            return textView;
        }
    }

    ;

    @Override
    public boolean navigate(String destination, Object param, boolean animated, Runnable done) {
        // This controller handles no navigation requests: all three methods return false.
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination) {
        return false;
    }

    @Override
    public boolean navigateSmoothly(String destination, Runnable done) {
        return false;
    }

    /**
     * Declared below the constructor, but field initializers run before any constructor body, so
     * the true set by HistoryAdapter is not overwritten.
     */
    private boolean mHistoryLoaded = false;

    private boolean mQuickBack = false;

    public void setQuickBack(boolean quickBack) {
        mQuickBack = quickBack;
    }

    /**
     * The last non-empty key searched. Store paging uses it, so later pages follow the searched
     * key and not whatever is in the input now.
     */
    private String mKey;
    private String mXiaoAiInputString = null;

    private void searchForKey(String key) {
        searchForKey(key, false);
    }

    static long lastDelTime = 0;

    private void searchForKey(String key, boolean fromXiaoAi) {
        // A null or empty key only hides the results and the error view; history is left
        // unchanged.
        if (TextUtils.isEmpty(key)) {
            mSearchResultView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.GONE);
            return;
        }

        mKey = key;

        mSearchResultView.setVisibility(View.VISIBLE);
        // Both grids stay INVISIBLE until their results arrive, and each is then set to VISIBLE or
        // GONE.
        mStoreSearchView.setVisibility(View.INVISIBLE);
        mShelfSearchView.setVisibility(View.INVISIBLE);

        // Removing first drops duplicates, and inserting at 0 moves the key to the front, e.g. [b,
        // a, c] searched with a gives [a, b, c].
        mHistories.remove(key);
        mHistories.add(0, key);

        // Each call adds one key, so the list is at most one over the limit; keeping the first ten
        // drops the oldest.
        if (mHistories.size() > HISTORY_SIZE) {
            mHistories = mHistories.subList(0, 10);
        }

        // Without force, the write happens only once the saved history has been loaded.
        saveHistory(false);
        mAdapter.notifyDataChange();
        // Offline, the store is skipped: only the shelf is searched and the empty state is checked
        // right away.
        if (!NetworkMonitor.get().isNetworkConnected()) {
            mStoreSearchView.setVisibility(View.GONE);
            searchFromLocalShelf(key);
            checkSearchEmptyState();
            return;
        }
        final LoadingDialog dialog = new LoadingDialog(getContext());
        dialog.show();
        // The last argument is the one showMoreSearchItems fills with the count already loaded, so
        // 0 asks for the first batch.
        mShelfFeature.searchBookForKey(key, fromXiaoAi, new AsyncSearchResult() {
            @Override
            public void onSearchBooks(ShelfSearchInfo shelfResult) {
                dialog.close();
                // Non-empty store results fill the store grid with the server total. A tap opens
                // the book's store detail page by its valid id and hides the keyboard.
                if (shelfResult.getBookList().size() > 0) {
                    mStoreSearchView.setVisibility(View.VISIBLE);
                    mStoreSearchView.setBookList(shelfResult);
                    mStoreSearchView.setTotalLabel("书城", shelfResult.mTotal);
                    mStoreSearchView.setClickRunable(new ParamRunnable<ShelfBookItem>() {

                        @Override
                        public void run(ShelfBookItem value) {
                            final StoreDetailController controller = new StoreDetailController(
                                    getContext(), value.bookId.getValidBookId());
                            mHomeFeature.pushController(controller);
                            UiUtils.hideSoftInputAlways(getContext());

                        }
                    });
                } else {
                    mStoreSearchView.setVisibility(View.GONE);
                }
                // The shelf is searched only after the store answers, and the empty check comes
                // after that.
                searchFromLocalShelf(key);
                checkSearchEmptyState();
            }

            @Override
            public void onSearchError(int errorCode, String message) {
                // On a store error the shelf is not searched. The error view switches to error
                // mode, and its refresh button reruns the same key, without the voice flag.
                dialog.close();
                mStoreSearchView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
                mErrorView.setError();
                mErrorView.getRefreshView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchForKey(key);
                    }
                });
            }
        }, 0);
    }

    private void searchFromLocalShelf(final String key) {
        // The local search runs through MainThread.run with the key in lower case.
        MainThread.run(new Runnable() {

            @Override
            public void run() {
                List<ShelfBookItem> shelfResult = mShelfFeature.searchLocalBooksForKey(
                        key.toLowerCase());
                if (shelfResult.size() > 0) {
                    mShelfSearchView.setClickRunable(new ParamRunnable<ShelfBookItem>() {
                        @Override
                        public void run(ShelfBookItem value) {
                            if (value != null && value.bookId != null) {
                                RouteUtils.openBook(value.bookId);
                            }
                        }
                    });
                    mShelfSearchView.setVisibility(View.VISIBLE);
                    // The whole local match list is wrapped with a total equal to its size, so
                    // "more" receives every local result at once.
                    ShelfSearchInfo info = new ShelfSearchInfo();
                    info.addBookList(0, shelfResult);
                    info.mTotal = shelfResult.size();
                    mShelfSearchView.setBookList(info);
                    mShelfSearchView.setTotalLabel("我的书架", shelfResult.size());
                } else {
                    mShelfSearchView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void checkSearchEmptyState() {
        // The empty state shows only when neither grid is VISIBLE; INVISIBLE and GONE both count
        // as not shown.
        if (mStoreSearchView.getVisibility() != View.VISIBLE &&
                mShelfSearchView.getVisibility() != View.VISIBLE) {
            mErrorView.setEmpty();
            mErrorView.setVisibility(View.VISIBLE);
        } else {
            mErrorView.setVisibility(View.GONE);
        }
    }

    private void showMoreSearchItems(final ShelfSearchInfo info, final boolean isLocal) {
        // A null or empty result set does nothing.
        if (info == null || info.getBookList().size() == 0) {
            return;
        }
        UiUtils.hideSoftInputAlways(getContext());
        // The list controller gets the current input text, the source flag and the total from the
        // first result.
        final SearchBookListController listController = new SearchBookListController(getContext(),
                mInputView.getText().toString(), isLocal, info.mTotal);
        if (!isLocal) {
            // Store lists page by offset: the callback asks for results from the number already
            // held and appends them, e.g. holding 20 it asks with offset 20 and adds the new books
            // at index 20.
            listController.setRequestInfoRunnable(new ParamRunnable<ShelfSearchInfo>() {

                @Override
                public void run(final ShelfSearchInfo param) {
                    int count = param.getBookList().size();

                    // Errors while paging are ignored, so the list stays as it is.
                    mShelfFeature.searchBookForKey(mKey, false, new AsyncSearchResult() {

                        @Override
                        public void onSearchError(int errorCode, String message) {
                        }

                        @Override
                        public void onSearchBooks(ShelfSearchInfo shelfResult) {
                            param.addBookList(param.getBookList().size(),
                                    shelfResult.getBookList());
                            listController.bindData(param);
                        }
                    }, count);
                }
            });
        }
        // The list controller is pushed first and then bound with the first batch.
        mHomeFeature.pushController(listController);
        listController.bindData(info);
    }

    private void saveHistory(boolean forceSave) {
        // Normal saves wait for the loaded flag; clear-history forces the write.
        if (mHistoryLoaded || forceSave) {
            MMKV.defaultMMKV().putString(SEARCH_HISTORY, historyToString());
        }
    }

    private String historyToString() {
        StringBuilder builder = new StringBuilder();
        for (String record : mHistories) {
            // Uri.encode escapes spaces inside keys, so a space can only be a separator, e.g. ["a
            // b", "c"] is stored as "a%20b c"; trim drops the final space.
            builder.append(Uri.encode(record)).append(" ");
        }
        return builder.toString().trim();
    }

    private ArrayList<String> stringToHistory(String history) {
        // A null or empty stored value gives an empty list. Otherwise the value is split on spaces
        // and each part is decoded back to a key.
        if (TextUtils.isEmpty(history)) {
            return new ArrayList<>();
        }
        ArrayList<String> records = new ArrayList<>();
        String[] keys = history.split(" ");
        for (String key : keys) {
            records.add(Uri.decode(key));
        }
        return records;
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home behave like the back button. The method returns true for every key, so it
        // consumes all key-down events.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            if (mQuickBack) {
                DkHomeApp.get().getTopActivity().finish();
            } else {
                requestDetach();
            }
        }
        return true;
    }
}
