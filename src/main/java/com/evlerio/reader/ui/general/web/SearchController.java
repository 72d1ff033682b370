package com.evlerio.reader.ui.general.web;

import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.general.web.hint.SearchHintPresenter;
import com.evlerio.readercore.R;

/**
 * The store's web search page: a search box over the result page, with the search history, hot
 * words and suggestions ({@link SearchHintMedium}) listed while the user types.
 */
public class SearchController extends StorePageController implements SearchHintMedium.OnDataListener {
    private EditText mSearchInput;
    private LinearLayout mHintList;
    private SearchHintMedium mHintMedium;
    private SearchHintPresenter mHintPresenter = null;

    public SearchController(ManagedContextBase context) {
        super(context);
        setHasTitle(false);
        mHintMedium = new SearchHintMedium(this, this);
        final ViewGroup root = (ViewGroup) getContentView();
        final LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        mSearchInput = new EditText(getContext());
        mSearchInput.setSingleLine(true);
        mSearchInput.setHint(R.string.general__shared__search);
        mSearchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    search(getSearchInputTrim());
                }
                return true;
            }
        });
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mHintMedium.querySearchHint(getSearchInputTrim());
            }
        });
        box.addView(mSearchInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dip2px(getContext(), 48)));
        mHintList = new LinearLayout(getContext());
        mHintList.setOrientation(LinearLayout.VERTICAL);
        mHintList.setBackgroundColor(Color.WHITE);
        box.addView(mHintList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(box, 0);
    }

    public String getSearchInputTrim() {
        return mSearchInput.getText().toString().trim();
    }

    /**
     * Puts the word in the search box and searches it.
     */
    public void setHitWord(String word) {
        mSearchInput.setText(word);
        mSearchInput.setSelection(mSearchInput.getText().length());
        search(word);
    }

    public void search(String word) {
        if (TextUtils.isEmpty(word)) {
            return;
        }
        mHintMedium.addHistory(word);
        mHintList.setVisibility(View.GONE);
        UiUtils.hideSoftInput(getContext());
        loadUrl(DkServerUriConfig.get().getStoreV4Url() + "/search?s=" + Uri.encode(word));
    }

    @Override
    public void onFetchHintResult(SearchHintPresenter presenter) {
        mHintPresenter = presenter;
        notifyDataChange();
    }

    /**
     * Lists the hints again (groups with their titles).
     */
    public void notifyDataChange() {
        mHintList.removeAllViews();
        if (mHintPresenter == null) {
            return;
        }
        for (int group = 0; group < mHintPresenter.getGroupCount(); ++group) {
            final TextView title = new TextView(getContext());
            title.setText(mHintPresenter.getGroupTitle(group));
            mHintList.addView(title);
            for (int i = 0; i < mHintPresenter.getGroupSize(group); ++i) {
                mHintList.addView(mHintPresenter.getItemView(group, i, null, mHintList));
            }
        }
        mHintList.setVisibility(mHintList.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
