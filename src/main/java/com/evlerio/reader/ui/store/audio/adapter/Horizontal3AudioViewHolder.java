/*
 * Binds a row of three audio book cards, each with its own title view. The cards are
 * AudioBookCardViewHolders; they and the titles are created in a callback that runs after the
 * layout inflates. onBindView hands items 0, 1 and 2 of the row to them in order, and
 * onViewRecycled passes the recycle on to every card.
 */
package com.evlerio.reader.ui.store.audio.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.audio.data.AudioBookItem;
import com.evlerio.reader.ui.store.audio.data.Horizontal3AudioItem;
import com.evlerio.store.R;

public class Horizontal3AudioViewHolder extends BaseViewHolder<Horizontal3AudioItem> {
    private AudioBookCardViewHolder mCardHolder1;
    private AudioBookCardViewHolder mCardHolder2;
    private AudioBookCardViewHolder mCardHolder3;

    private TextView mTitle1;
    private TextView mTitle2;
    private TextView mTitle3;

    public Horizontal3AudioViewHolder(@NonNull final View itemView) {
        super(itemView);

        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mCardHolder1 = new AudioBookCardViewHolder(
                    itemView.findViewById(R.id.store_feed_book_audio_card1));
                mCardHolder2 = new AudioBookCardViewHolder(
                    itemView.findViewById(R.id.store_feed_book_audio_card2));
                mCardHolder3 = new AudioBookCardViewHolder(
                    itemView.findViewById(R.id.store_feed_book_audio_card3));
                mTitle1 = itemView.findViewById(R.id.store_feed_book_audio_title1);
                mTitle2 = itemView.findViewById(R.id.store_feed_book_audio_title2);
                mTitle3 = itemView.findViewById(R.id.store_feed_book_audio_title3);
            }
        });
    }

    @Override
    public void onBindView(Horizontal3AudioItem viewData) {
        super.onBindView(viewData);
        // When getItem returns null for a slot, that card and its title are hidden, e.g. a row
        // holding two books shows cards 1 and 2 and hides the third card and title.
        bindItem(mCardHolder1, mTitle1, viewData.getItem(0));
        bindItem(mCardHolder2, mTitle2, viewData.getItem(1));
        bindItem(mCardHolder3, mTitle3, viewData.getItem(2));
    }

    @Override
    protected void onViewRecycled() {
        // The cards are built here rather than by the adapter, so each one gets the recycle notice
        // by hand.
        super.onViewRecycled();
        mCardHolder1.notifyViewRecycled();
        mCardHolder2.notifyViewRecycled();
        mCardHolder3.notifyViewRecycled();
    }

    private void bindItem(AudioBookCardViewHolder holder, TextView title, AudioBookItem item) {
        // The card is bound before the title check, so a null item still reaches the card, which
        // hides itself.
        holder.bindView(item);
        if (item == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(item.title);
        }
    }
}
