/*
 * Inflates the header layout shared by the collection screen and its search scene, and exposes its
 * views as public fields. One layout holds both a title row (back and search buttons) and a search
 * row (text input, clear icon, voice icon). Each scene's updateHeader chooses which row is
 * visible. Every field stays null until onCreateView has run.
 */
package com.evlerio.reader.ui.personal.book.collection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.evlerio.einkreader.R;
import com.evlerio.reader.common.ui.SceneContext;

public class BookCollectionHeader implements SceneContext.Header {
    //normal
    public View mBack;
    public View mSearchView;
    public View mTitleContent;

    //search
    public View mSearchContent;
    public EditText mEditView;
    public ImageView mXiaoAiInputView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container) {
        // attachToRoot is false, so the caller adds the returned view to the container itself.
        View view = inflater.inflate(R.layout.personal__book_collection__header, container, false);

        mBack = view.findViewById(R.id.book__collection__back_view);
        mSearchView = view.findViewById(R.id.book_collection__search_view);
        // The search row also contains the clear icon; it has no field here, and the search scene
        // finds it by id inside mSearchContent.
        mSearchContent = view.findViewById(R.id.search__content);
        mTitleContent = view.findViewById(R.id.title__content);

        mEditView = (EditText) view.findViewById(R.id.search__input_view);
        mXiaoAiInputView = (ImageView) view.findViewById(R.id.search__main_view__xiaoai_input_view);

        return view;
    }


}
