/*
 * Shows a search box in the header and a single-column list of Render results, with a message for
 * no results laid over the list. On first activation it wires up the header. Typing shows or hides
 * the clear button. The keyboard's search action clears old results and calls gotoSearchKey with a
 * callback that either shows the message or fills the adapter. Clear resets the input and the
 * results, and back restores the header that was active before and leaves the scene. gotoSearchKey
 * does nothing here, so subclasses supply the actual lookup.
 */
package com.evlerio.reader.ui.personal.common.search;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.ui.general.DkListView;
import com.evlerio.reader.ui.general.ListPager;
import com.evlerio.reader.ui.personal.common.Render;
import com.evlerio.reader.ui.personal.common.RenderListAdapter;

import java.util.List;

public class SearchScene extends Scene<SearchHeader> {
    /**
     * Header given by the caller. Both the back button and onBack put it back before leaving.
     */
    private final SceneContext.Header mPrevHeader;
    private final TextView mEmptyView;
    private final RenderListAdapter mAdapter;

    public SearchScene(ManagedContextBase context, SceneContext sceneContext,
                       SceneContext.Header header) {
        super(context, sceneContext);

        mPrevHeader = header;

        // 初始化内容
        RelativeLayout contentView = new RelativeLayout(getContext());

        DkListView listView = new DkListView(getContext());
        listView.setBackgroundColor(Color.WHITE);
        listView.setNumColumns(1);
        // Both paging hooks are empty, so results arrive only through setRenders in the search
        // callback.
        mAdapter = new RenderListAdapter(getContext()) {

            @Override
            protected void onLoadMoreItems(int index) {
                // 搜索界面，不需要上拉加载
            }

            @Override
            protected void onRefresh() {
                // 搜索界面，不需要下拉刷新
            }
        };
        listView.setAdapter(mAdapter);

        ListPager pager = new ListPager(getContext());
        pager.setListView(listView);

        RelativeLayout.LayoutParams pagerLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A margin of minus one pixel places the pager's top edge just above the container's top.
        pagerLp.topMargin = -1;
        contentView.addView(pager, pagerLp);

        // Hidden at first and shown only when a search returns nothing. It is added after the
        // pager, so it is drawn on top of it.
        mEmptyView = new TextView(getContext());
        mEmptyView.setText("没有相应的搜索内容");
        mEmptyView.setTextColor(Color.BLACK);
        mEmptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mEmptyView.setGravity(Gravity.CENTER_HORIZONTAL);
        mEmptyView.setPadding(0, UiUtils.dip2px(getContext(), 25), 0, 0);
        mEmptyView.setVisibility(View.GONE);
        contentView.addView(mEmptyView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(contentView);
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        // The soft keyboard is hidden whenever the scene deactivates, so it does not stay open
        // over the next scene.
        UiUtils.hideSoftInputAlways(getContext());
    }

    @Override
    protected void onActive(final boolean first) {
        // Wiring runs only on the first activation, because updateHeader adds a new text watcher
        // on each call and a second call would stack duplicates.
        if (first) {
            // The cast relies on the scene context's current header being a SearchHeader.
            updateHeader((SearchHeader) mSceneContext.getHeader());
        }
    }

    @Override
    public void updateHeader(final SearchHeader header) {
        // The input takes focus and the keyboard opens as soon as the scene is first shown.
        UiUtils.focusAndShowSoftInput(header.mInput);
        header.mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button is shown only while the text is not empty; deleting the last
                // character hides it again.
                final boolean hasCancel = editable.length() > 0;
                header.mClear.setVisibility(hasCancel ? View.VISIBLE : View.GONE);
            }
        });
        header.mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // Every other editor action returns false, so the default handling still applies.
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    // Old results and the message are removed before the new query, so stale rows
                    // never show beside a new search.
                    mAdapter.clearRenders();
                    mEmptyView.setVisibility(View.GONE);
                    Editable editable = header.mInput.getText();
                    // An empty query starts no search: the list stays cleared and false is
                    // returned.
                    if (editable.length() > 0) {
                        gotoSearchKey(editable.toString(), new SearchResult() {
                            @Override
                            public void onSearchFinish(List<Render> renders) {
                                // A null result and an empty result are treated the same and both
                                // show the message.
                                if (renders == null || renders.isEmpty()) {
                                    mEmptyView.setVisibility(View.VISIBLE);
                                } else {
                                    mEmptyView.setVisibility(View.GONE);
                                    mAdapter.setRenders(renders);
                                }
                            }
                        });
                        return true;
                    }
                }
                return false;
            }
        });
        header.mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which also hides the clear button.
                header.mInput.setText("");
                mAdapter.clearRenders();
                mEmptyView.setVisibility(View.GONE);
            }
        });
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous header is restored before pop, in the same order as onBack.
                getSceneContext().setHeader(mPrevHeader);
                pop();
            }
        });
    }

    @Override
    protected boolean onBack() {
        // The system back path restores the header the same way before the default back handling
        // runs.
        getSceneContext().setHeader(mPrevHeader);
        return super.onBack();
    }

    /**
     * 跳转搜索结果
     *
     * @param key          搜索关键字
     * @param searchResult 搜索结果回调
     */
    protected void gotoSearchKey(final String key, final SearchResult searchResult) {

    }
}
