/*
 * Inflates the search header layout and keeps its back button, text input and clear button in
 * public fields, which SearchScene reads to attach its listeners. The fields stay null until
 * onCreateView has run.
 */
package com.evlerio.reader.ui.personal.common.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.SceneContext;

/**
 * 顶部搜索视图
 */
public class SearchHeader implements SceneContext.Header {
    public View mBack;
    public EditText mInput;
    public View mClear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.general__search_head_view, container, false);
        mBack = view.findViewById(R.id.general__page_back);
        mInput = (EditText) view.findViewById(R.id.search__input_view);
        mClear = view.findViewById(R.id.search__input_view__clear);
        return view;
    }
}
