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
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // The column count is recomputed only when the width changes; i is the new width and i3
        // the old. A height-only change keeps the current columns.
        if (i3 != i) {
            setNumColumns(ItemsViewAssistant.guessItemsViewColumns(getContext(), i));
        }
    }
}
