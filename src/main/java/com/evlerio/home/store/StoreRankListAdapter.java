/*
 * Binds one card per RankChannel constant, in declaration order, showing its title and subtitle.
 * Taps go to the listener along with the card's channel.
 */
package com.evlerio.home.store;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.home.R;
import com.evlerio.home.domain.store.RankChannel;

public class StoreRankListAdapter extends RecyclerView.Adapter<RankListViewHolder> {

    protected interface StoreItemClickListener {
        void onClick(View view, RankChannel channel);
    }

    private final RankChannel[] mItems;
    private StoreItemClickListener mListener;

    public StoreRankListAdapter(StoreItemClickListener listener) {
        // The item count equals the number of RankChannel constants and cannot change after
        // construction.
        mItems = RankChannel.values();
        mListener = listener;
    }

    @NonNull
    @Override
    public RankListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View globalHeaderView = inflater.inflate(R.layout.rank_list__item_view, parent, false);
        return new RankListViewHolder(globalHeaderView);
    }

    @Override
    public void onBindViewHolder(@NonNull RankListViewHolder holder, int position) {
        final RankChannel channel = mItems[position];
        TextView title = (TextView)holder.itemView.findViewById(R.id.rank_list__item_title);
        title.setText(channel.title());

        TextView subtitle = (TextView)holder.itemView.findViewById(R.id.rank_list__sub_title);
        subtitle.setText(channel.subTitle());
        // The click listener is set again on every bind, so a recycled card reports the channel it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps are ignored.
                if (mListener != null) {
                    mListener.onClick(v, channel);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.length;
    }

}
