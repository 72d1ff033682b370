/*
 * Shows every rank channel as a two-column grid of cards. The adapter is created on first
 * activation and reused afterwards. Tapping a channel pushes a more-books list titled with the
 * channel name, whose factory builds a StoreRankListFetcher for that channel.
 */
package com.evlerio.home.store;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.domain.store.RankChannel;
import com.evlerio.home.domain.store.StoreListFetcher;
import com.evlerio.home.domain.store.StoreRankListFetcher;
import com.evlerio.home.store.ui.EInkRecyclerView;

public class StoreRankController extends Controller implements StoreRankListAdapter.StoreItemClickListener {
    private final EInkRecyclerView mRankListView;

    public StoreRankController(ManagedContextBase context) {
        super(context);
        mRankListView = new EInkRecyclerView(getContext());
        // Padding is 10dp on the sides, 30dp on top and none at the bottom, converted to pixels.
        mRankListView.setPadding(UiUtils.dip2px(getContext(), 10), UiUtils.dip2px(getContext(), 30),
                UiUtils.dip2px(getContext(), 10), 0);
        mRankListView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        setContentView(mRankListView);
    }

    @Override
    protected void onActive(boolean bActive) {
        super.onActive(bActive);
        loadView();
    }

    public void loadView() {
        // An adapter that is already attached is kept, so later activations do not rebuild the
        // grid.
        StoreRankListAdapter adapter = (StoreRankListAdapter) mRankListView.getAdapter();
        if (adapter == null) {
            adapter = new StoreRankListAdapter(this);
            mRankListView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v, final RankChannel channel) {
        DkHomeFeature dkHomeFeature = getContext().queryFeature(DkHomeFeature.class);
        // Nothing is pushed if the home feature cannot be found.
        if (dkHomeFeature != null) {
            StoreMoreBookListController controller = new StoreMoreBookListController(this.getContext(),
                    channel.title(), new StoreListFetcher.FetcherFactory() {
                @Override
                public StoreListFetcher createFetcher() {
                    return new StoreRankListFetcher(channel);
                }
            });
            dkHomeFeature.pushController(controller);
        }
    }
}
