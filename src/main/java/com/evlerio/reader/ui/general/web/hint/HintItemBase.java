/*
 * Contract for a hint row: a type code and a view bound to that item.
 */
package com.evlerio.reader.ui.general.web.hint;

import android.view.View;
import android.view.ViewGroup;

public interface HintItemBase {
    public int getType();

    public View renderItem(View contentView, ViewGroup parent, String highlightString);
}
