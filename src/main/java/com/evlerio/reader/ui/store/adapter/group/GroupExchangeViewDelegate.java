/*
 * Drives the exchange button of a group header. bindView shows or hides the button from the item's
 * exchange flag; a click sends a RockRequest, which reports back through onResult or onError. A
 * result goes to the NativeStoreFeature found through the button's context, along with the slot
 * just after this holder and the child count saved at bind time. An error shows a short
 * network-error toast. One RockRequest is kept per delegate and reused across binds.
 */
package com.evlerio.reader.ui.store.adapter.group;

import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.store.NativeStoreFeature;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.cms.RecommendResponse;
import com.evlerio.reader.ui.store.utils.RockRequest;
import com.evlerio.reader.ui.store.utils.TrackUtils;
import com.evlerio.store.R;

public class GroupExchangeViewDelegate implements RockRequest.OnRockListener {
    private final View mChangeButton;
    private final RecyclerView.ViewHolder mViewHolder;
    private RockRequest mRockRequest;
    /**
     * Child count of the last item bound with exchange enabled, later passed to
     * onExChangeRecommend.
     */
    private int mCount;

    public GroupExchangeViewDelegate(RecyclerView.ViewHolder viewHolder, View changeButton) {
        mViewHolder = viewHolder;
        mChangeButton = changeButton;
    }

    public void bindView(final AdItem item) {
        // A null item leaves the button's visibility, its listener and any pending request as they
        // were.
        if (item == null) {
            return;
        }
        if (item.exchange == 1) {
            mChangeButton.setVisibility(View.VISIBLE);
            // On a rebind this cancels whatever the shared request was doing for the previous
            // item; on the first bind it creates the request instead.
            if (mRockRequest != null) {
                mRockRequest.cancel();
            } else {
                mRockRequest = new RockRequest();
            }
            mCount = item.childCount;
            // The listener captures this item, so each click requests and tracks the item that was
            // bound when the listener was set.
            mChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRockRequest.request(item, GroupExchangeViewDelegate.this);
                    TrackUtils.trackClick(item);
                }
            });
        } else {
            // With exchange off, only the pending request is cancelled; the request object and the
            // old click listener stay, but the button is gone.
            mChangeButton.setVisibility(View.GONE);
            if (mRockRequest != null) {
                mRockRequest.cancel();
            }
        }
    }

    @Override
    public void onResult(RecommendResponse response) {
        NativeStoreFeature feature = ManagedContext.of(mChangeButton.getContext()).queryFeature(NativeStoreFeature.class);
        if (feature != null) {
            // Sends the adapter position plus one, e.g. a holder at position 4 sends 5.
            // getAdapterPosition returns -1 (NO_POSITION) when the holder is not bound, which
            // gives 0.
            feature.onExChangeRecommend(response, mViewHolder.getAdapterPosition() + 1, mCount);
        }
    }

    @Override
    public void onError(int errorCode) {
        DkToast.makeText(mChangeButton.getContext(), R.string.general__shared__network_error, Toast.LENGTH_SHORT).show();
    }
}
