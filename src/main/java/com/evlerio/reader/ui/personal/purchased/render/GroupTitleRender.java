/*
 * Renders a group header row in the purchased list. The header text is set through setText before
 * render, and whether the divider shows is fixed at construction. Its view tag is the class's
 * simple name and is checked by isViewValid, and clicking the header does nothing.
 */
package com.evlerio.reader.ui.personal.purchased.render;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.einkreader.R;
import com.evlerio.reader.ui.personal.common.Render;

public class GroupTitleRender implements Render {

    private final String VIEW_TAG = getClass().getSimpleName();

    private final boolean isShowDivider;
    /**
     * Not set by the constructor; it stays null until setText is called, and render shows whatever
     * value is current when it runs.
     */
    private String mText;

    public GroupTitleRender(final boolean isShowDivider) {
        this.isShowDivider = isShowDivider;
    }

    public void setText(String text) {
        mText = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.personal__purchased__group_title_view, container, false);
        view.setTag(VIEW_TAG);
        return view;
    }

    @Override
    public void render(View view) {
        TextView textView = (TextView) view.findViewById(R.id.personal__purchased__group_title);
        View dividerView = view.findViewById(R.id.personal__purchased__group_divider);
        textView.setText(mText);
        // GONE rather than INVISIBLE, so a hidden divider takes up no space.
        dividerView.setVisibility(isShowDivider ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isViewValid(View view) {
        return TextUtils.equals(VIEW_TAG, (CharSequence) view.getTag());
    }

    @Override
    public void onItemClick() {

    }
}
