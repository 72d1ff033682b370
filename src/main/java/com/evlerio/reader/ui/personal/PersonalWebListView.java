package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;

import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.ItemsViewAssistant;
import com.evlerio.readercore.R;

/**
 * List with a white background and light grey row dividers with zero inset.
 */
public class PersonalWebListView extends DkWebListView {
    public PersonalWebListView(Context context) {
        this(context, null);
    }

    public PersonalWebListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setBackgroundColor(getResources().getColor(R.color.general__shared__ffffff));
        setRowDivider(new InsetDrawable(new HorzLineDrawable(getResources().getColor(R.color.general__shared__cccccc)), 0, 0, 0, 0));
    }

    @Override
    // com.evlerio.reader.ui.general.DkWebListView, android.view.View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The column count is recomputed only when the width changes; w is the new width and oldw
        // the old. A height-only change keeps the current columns.
        if (oldw != w) {
            setNumColumns(ItemsViewAssistant.guessItemsViewColumns(getContext(), w));
        }
    }
}
