/*
 * Plain suggested-word row from the hint response, showing the word with the matched query
 * highlighted. Clicks go through HintItem's handling, which sets the search word and logs a "hint"
 * event. It uses the store__sug_item_view layout that author rows also use, taking the title view
 * from the previous item in the tag.
 */
package com.evlerio.reader.ui.general.web.hint;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class WordHintItem extends HintItem {
    private TextView mTitleView;

    public WordHintItem(String sugWord) {
        mTitle = sugWord;
    }

    @Override
    public View renderItem(View contentView, ViewGroup parent, String highlightString) {
        WordHintItem item;
        View view = fixView(contentView);
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store__sug_item_view, null);
            mTitleView = (TextView) view.findViewById(R.id.store__sug_item_view__title);
        } else {
            item = (WordHintItem) view.getTag();
            mTitleView = item.mTitleView;
        }

        mTitleView.setText(ReaderUi.highlightString(mTitle, highlightString, COLOR_HIGHLIGHT));
        setTag(view);
        return view;
    }

    @Override
    public int getType() {
        return HintItem.WORD_HINT;
    }
}
