/*
 * Word row for hint, hot or history entries, with the type given at construction. It shows the
 * title with an icon chosen by type and exposes its close view. Reuse takes the child views from
 * the item stored in the reused view's tag.
 */
package com.evlerio.reader.ui.general.web.hint;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.readercore.R;

public class StringHintItem extends HintItem {
    private final int mHintType;

    private TextView mTitleView;
    private ImageView mIconView;
    private View mCloseView;

    public StringHintItem(String title, int type) {
        mTitle = title;
        mHintType = type;
    }

    public View getCloseView() {
        return mCloseView;
    }

    @Override
    public int getType() {
        return mHintType;
    }

    @Override
    public View renderItem(View contentView, ViewGroup parent, String highlightString) {
        StringHintItem item;
        View view = fixView(contentView);
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store__hot_word_item_view, parent, false);
            mTitleView = (TextView) view.findViewById(R.id.store__hot_word_item_view__text);
            mIconView = (ImageView) view.findViewById(R.id.store__hot_word_item_view__icon);
            mCloseView = view.findViewById(R.id.store__hot_word_item_view__close);
        } else {
            item = (StringHintItem) view.getTag();
            mTitleView = item.mTitleView;
            mIconView = item.mIconView;
            mCloseView = item.mCloseView;
        }
        mTitleView.setText(mTitle);
        // History entries get the history icon; every other type gets the hint icon.
        mIconView.setImageResource(getType() == HintItem.WORD_HISTORY ? R.drawable.search__hot_world_item_view__history : R.drawable.search__hot_world_item_view__hint);
        setTag(view);
        return view;
    }
}
