/*
 * Inflates a shared empty-state layout once and exposes it together with setters for its image and
 * its two text lines. Each setter looks up its child by id on every call. A line is switched to
 * GONE when it is given resource id 0 or empty text, and no method here makes it visible again.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.readercore.R;

public class EmptyViewPresenter {

    private final View mView;

    public EmptyViewPresenter(Context context) {
        // A null root means the layout_ attributes on the layout's root element are not applied;
        // the caller supplies layout params when adding the view.
        mView = LayoutInflater.from(context).inflate(R.layout.general__empty_view, null);
    }

    public View getEmptyView() {
        return mView;
    }

    public void setEmptyImage(int id) {
        ImageView imageView = (ImageView) mView.findViewById(R.id.general__emtpy_view__image);
        imageView.setImageResource(id);
    }

    public void setFirstLineText(int id) {
        TextView textView = (TextView) mView.findViewById(R.id.general__emtpy_view__line_1);
        textView.setText(id);
        // Once hidden, the line stays GONE even if a later call passes real text.
        if (id == 0) {
            textView.setVisibility(View.GONE);
        }
    }

    public void setFirstLineText(String text) {
        TextView textView = (TextView) mView.findViewById(R.id.general__emtpy_view__line_1);
        textView.setText(text);
        // TextUtils.isEmpty treats both null and "" as empty, so either one hides the line.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        }
    }

    public void setSecondLineText(int id) {
        TextView textView = (TextView) mView.findViewById(R.id.general__emtpy_view__line_2);
        textView.setText(id);
        if (id == 0) {
            textView.setVisibility(View.GONE);
        }
    }

    public void setSecondLineText(String text) {
        TextView textView = (TextView) mView.findViewById(R.id.general__emtpy_view__line_2);
        textView.setText(text);
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        }
    }

}
