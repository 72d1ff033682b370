/*
 * Error area of the search screen that switches between two children from its own layout: an
 * empty-result view and a load-error view. setEmpty and setError each show one child and make the
 * other INVISIBLE, and the constructor starts in the empty state. SearchController picks the mode
 * and then shows the whole view.
 */
package com.evlerio.home.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.common.ui.ErrorView;
import com.evlerio.home.R;

public class SearchErrorView extends ErrorView {

    private final View mErrorView;
    private final View mEmptyView;

    public SearchErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mErrorView = findViewById(R.id.search__error_view__error_view);
        mEmptyView = findViewById(R.id.search__error_view__empty_view);
        setEmpty();
    }

    @Override
    protected void initContentView() {
        LayoutInflater.from(getContext()).inflate(R.layout.search__error__view, this, true);
    }

    public void setEmpty() {
        mEmptyView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.INVISIBLE);
    }

    public void setError() {
        mEmptyView.setVisibility(View.INVISIBLE);
        mErrorView.setVisibility(View.VISIBLE);
    }
}
