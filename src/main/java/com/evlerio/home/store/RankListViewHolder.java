package com.evlerio.home.store;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The holder of one rank of the rank tab (its views are looked up when bound).
 */
public class RankListViewHolder extends RecyclerView.ViewHolder {

    public RankListViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
