package com.evlerio.reader.ui.store.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The store feed's list view (a RecyclerView the store pages subclass).
 */
public class DkRecyclerView extends RecyclerView {

    public DkRecyclerView(@NonNull Context context) {
        super(context);
    }

    public DkRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DkRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
