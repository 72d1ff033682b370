/*
 * Shows a search scene over the book collection: a one-column list inside a pager, with a
 * voice-status image centered above it. updateHeader switches the shared header to its search row
 * and wires the input. The keyboard's search action runs the collection feature's queryBook and
 * loads the matches into the adapter, the clear icon empties the input and the list, and back
 * clears the input and pops the scene. Where voice input is supported, holding the voice icon
 * records speech and inserts the recognized text at the cursor. mEnableShowEmptyView keeps the
 * "nothing found" view hidden until a search has run.
 */
package com.evlerio.reader.ui.personal.book.collection;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.einkreader.R;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.ListPager;
import com.evlerio.reader.ui.personal.common.Render;
import com.evlerio.reader.ui.personal.common.RenderListAdapter;
import com.evlerio.xiaoai.XiaoAiInterface;
import com.evlerio.xiaoai.XiaoAiWrapper;

import java.util.LinkedList;
import java.util.List;

public class BookCollectionSearchController extends Scene<BookCollectionHeader> {
    private final DkWebListView mListView;
    private final RenderListAdapter mAdapter;
    private EditText mInputTextView;
    private ImageView mXiaoAiStatusView;
    /**
     * False until the first search action, so an untouched screen shows no empty-result message.
     * The clear icon sets it back to false.
     */
    private boolean mEnableShowEmptyView = false;
    /**
     * The latest recognized text for the current utterance. It is reset at speechBegin and read at
     * speechEnd.
     */
    private String mXiaoAiInputString = null;
    private final BookCollectionFeature mFeature;

    public BookCollectionSearchController(ManagedContextBase context, SceneContext sceneContext) {
        super(context, sceneContext);

        mListView = new DkWebListView(this.getContext());
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setNumColumns(1);

        // Resolved once from the context; every search action queries through it.
        mFeature = context.queryFeature(BookCollectionFeature.class);
        // Load-more and refresh do nothing, because each search hands the adapter its full result
        // at once through setRenders.
        mAdapter = new RenderListAdapter(this.getContext()) {
            @Override
            protected void onLoadMoreItems(int offset) {
            }

            @Override
            protected void onRefresh() {
            }

            @Override
            public View getEmptyView(View convertView, ViewGroup parent) {
                // Returning null means no empty view is drawn while no search has run.
                if (!mEnableShowEmptyView) {
                    return null;
                }

                convertView = LayoutInflater.from(BookCollectionSearchController.this.getContext()).inflate(R.layout.eink_common__empty__view, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.comment__empty_view__label);
                textView.setText(BookCollectionSearchController.this.getContext().getString(R.string.eink_book_collection_view__search__empty));
                return convertView;
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override
            public void onItemClick(HatGridView gridView, View view, int position) {
                // Items are read back as Render; the lists given to the adapter hold
                // BookCollectionRender, which extends Render.
                Render render = (Render) mAdapter.getItem(position);
                render.onItemClick();
            }
        });

        ListPager listPager = new ListPager(this.getContext());
        listPager.setListView(mListView);
        listPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout contentView = new RelativeLayout(this.getContext());
        RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pagerParams.topMargin = -1;

        contentView.addView(listPager, pagerParams);

        mXiaoAiStatusView = new ImageView(getContext());
        // The status image is fixed at 228 by 100 dp, converted to pixels for this screen.
        mXiaoAiStatusView.setLayoutParams(new ViewGroup.LayoutParams(UiUtils.dip2px(getContext(), 228), UiUtils.dip2px(getContext(), 100)));
        mXiaoAiStatusView.setImageDrawable(getDrawable(R.drawable.ic_general__xiaoai_input_status_icon));

        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        statusParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentView.addView(mXiaoAiStatusView, statusParams);

        setContentView(contentView);

        // Loading is marked finished at once, since nothing is fetched. The status image stays
        // hidden until speech begins.
        mAdapter.notifyLoadingDone(false);
        mXiaoAiStatusView.setVisibility(View.GONE);
    }

    @Override
    protected void onDeactive() {
        // The soft keyboard is hidden whenever the scene goes inactive, not only when back is
        // pressed.
        UiUtils.hideSoftInputAlways(getContext());

        super.onDeactive();
    }

    @Override
    public void updateHeader(final BookCollectionHeader header) {
        header.mTitleContent.setVisibility(View.GONE);
        header.mSearchContent.setVisibility(View.VISIBLE);

        // Kept in a field because the editor-action, voice and back handlers all use this shared
        // input view.
        mInputTextView = header.mEditView;
        // Looked up inside the search row. The text watcher null-checks it before each use.
        final ImageView clearView = (ImageView) header.mSearchContent.findViewById(R.id.search__main_view__clear_icon);

        mInputTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible only while there is text. INVISIBLE keeps its space in
                // the row, so the input does not shift.
                String input = s.toString();
                if (input.length() > 0) {
                    if (clearView != null) {
                        clearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (clearView != null) {
                        clearView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        mInputTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //search
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Set before querying, so an empty result shows the "nothing found" view.
                    mEnableShowEmptyView = true;

                    String input = mInputTextView.getText().toString();
                    List<com.evlerio.reader.ui.personal.book.collection.BookCollectionRender> result = mFeature.queryBook(input);

                    // The feature's list is copied into a new LinkedList before it is given to the
                    // adapter.
                    LinkedList<com.evlerio.reader.ui.personal.book.collection.BookCollectionRender> list = new LinkedList<>(result);
                    mAdapter.setRenders(list);

                    return true;
                }

                return false;
            }
        });

        // Voice input is press-and-hold: recording starts on ACTION_DOWN and ends on ACTION_UP or ACTION_CANCEL.
        if (ReaderEnv.supportXiaoAiInput()) {
            header.mXiaoAiInputView.setVisibility(View.VISIBLE);
            header.mXiaoAiInputView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On press, an offline device gets a short network-error toast, but recording
                    // is started anyway.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        NetworkMonitor networkMonitor = NetworkMonitor.get();
                        if (!networkMonitor.isNetworkConnected()) {
                            DkToast.makeText(getContext(), getString(R.string.general__shared__network_error), Toast.LENGTH_SHORT).show();
                        }
                        XiaoAiWrapper.get().startAudioInput(new XiaoAiInterface.XiaoAiSpeechCallback() {
                            @Override
                            public void speechBegin() {
                                // Shows the recording image and drops text left over from an
                                // earlier utterance.
                                mXiaoAiStatusView.setVisibility(View.VISIBLE);
                                mXiaoAiInputString = null;
                            }

                            @Override
                            public void callback(String text) {
                                // Each call overwrites the last, so only the final text is
                                // inserted.
                                mXiaoAiInputString = text;
                            }

                            @Override
                            public void speechEnd() {
                                if (!TextUtils.isEmpty(mXiaoAiInputString)) {
                                    // The text is inserted at the selection start without
                                    // replacing any selection. Example: "abc" with the cursor at 1
                                    // and the recognized text "X" gives "aXbc". Nothing is
                                    // inserted when no text arrived.
                                    int cursorIndex = mInputTextView.getSelectionStart();
                                    Editable editable = mInputTextView.getText();
                                    editable.insert(cursorIndex, mXiaoAiInputString);
                                }
                                mXiaoAiStatusView.setVisibility(View.GONE);
                            }

                            @Override
                            public void error(String error) {
                                // Any error containing "network" is replaced with the shared
                                // network-error string. Other messages are shown as they are, in a
                                // long toast.
                                if (error.contains("network")) {
                                    error = getString(R.string.general__shared__network_error);
                                }
                                DkToast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                                mXiaoAiStatusView.setVisibility(View.GONE);
                            }
                        });
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Lifting the finger or a cancelled gesture stops recording. Returning
                        // true for every event keeps the press, so the icon also receives the
                        // matching up or cancel.
                        XiaoAiWrapper.get().endAudioInput();
                    }
                    return true;
                }
            });
        }

        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is emptied and the keyboard hidden before the scene is popped.
                mInputTextView.setText("");
                UiUtils.hideSoftInputAlways(getContext());
                pop();
            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is reset before the list is cleared, so clearing shows no "nothing
                // found" view.
                mEnableShowEmptyView = false;
                mInputTextView.setText("");

                mAdapter.clearRenders();
            }
        });

        // Focus and the keyboard are requested on a later main-thread pass instead of during this
        // header setup.
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                if (mInputTextView != null) {
                    UiUtils.focusAndShowSoftInput(mInputTextView);
                }
            }
        });
    }

}
