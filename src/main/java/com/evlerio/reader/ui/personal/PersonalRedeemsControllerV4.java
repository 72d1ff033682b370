/*
 * Lists the user's redeem funds in a grid and opens a detail page for the tapped one. getBookData,
 * the GiftFeature paging hook, fetches one page from DkUserRedeemsManager, adds it to the supplied
 * list and tells GiftAdapter either that loading finished, with whether more pages exist, or that
 * it failed. refreshData asks the grid to refresh and runs on the first activation. Tapping an
 * item pushes a PersonalRedeemInfoController for that adapter item as a half page.
 */
package com.evlerio.reader.ui.personal;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.domain.cloud.DkCloudRedeemFund;
import com.evlerio.reader.domain.cloud.DkUserRedeemsManager;
import com.evlerio.reader.ui.bookshelf.GiftAdapter;
import com.evlerio.reader.ui.bookshelf.GiftFeature;
import com.evlerio.reader.ui.general.ListViewHost;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PersonalRedeemsControllerV4 extends PopupsController implements ListViewHost, GiftFeature {
    private final GiftAdapter mAdapter;
    /**
     * Queried in a field initializer, which runs after the super constructor has set up the
     * context; it is used to push the detail page.
     */
    private final ReaderFeature mFrameFeature = getContext().queryFeature(ReaderFeature.class);
    private final UserRedeemsView mUserRedeemsView;

    public PersonalRedeemsControllerV4(ManagedContextBase managedContextBase, boolean enableTabWidget) {
        super(managedContextBase);
        this.mAdapter = new GiftAdapter(getContext());
        this.mUserRedeemsView = new UserRedeemsView(getContext(), enableTabWidget);
        this.mUserRedeemsView.getRedeemView().setOnItemClickListener(new HatGridView.OnItemClickListener() {
            @Override // com.evlerio.core.ui.HatGridView.OnItemClickListener
            public void onItemClick(HatGridView hatGridView, View view, int index) {
                // The detail page is built for the adapter's item at the tapped index and pushed
                // half-page with no completion callback.
                PersonalRedeemsControllerV4.this.mFrameFeature.pushHalfPageSmoothly(new PersonalRedeemInfoController(PersonalRedeemsControllerV4.this.getContext(), PersonalRedeemsControllerV4.this.mAdapter.getItem(index)), null);
            }
        });
        setContentView(this.mUserRedeemsView);
        this.mUserRedeemsView.getRedeemView().setAdapter(this.mAdapter);
    }

    @Override // com.evlerio.core.app.Controller
    protected void onActive(boolean first) {
        super.onActive(first);
        // Data is loaded on the first activation only; later activations keep the current list.
        if (first) {
            refreshData();
        }
    }

    @Override // com.evlerio.core.app.Controller
    protected void onDeactive() {
        super.onDeactive();
    }

    @Override // com.evlerio.reader.ui.general.ListViewHost
    public void refreshData() {
        this.mUserRedeemsView.getRedeemView().refresh();
    }

    @Override // com.evlerio.reader.ui.general.ListViewHost
    public void scrollToListViewTop() {
        this.mUserRedeemsView.getRedeemView().scrollSmoothlyToFirstRow(0, null, null);
    }

    @Override // com.evlerio.reader.ui.general.ListViewHost
    public void smoothlyScrollToListViewTop(int i, Runnable runnable) {
        this.mUserRedeemsView.getRedeemView().scrollSmoothlyTo(0, 0, i, runnable, null);
    }

    @Override // com.evlerio.reader.ui.bookshelf.GiftFeature
    public void reloadData() {
    }

    @Override // com.evlerio.reader.ui.bookshelf.GiftFeature
    public void getBookData(final int fromPosition, int count, final List<DkCloudRedeemFund> items) {
        DkUserRedeemsManager.get().queryRedeemFund(true, fromPosition, count, new DkUserRedeemsManager.FetchRedeemsHandler() {
            @Override // com.evlerio.reader.domain.cloud.DkUserRedeemsManager.FetchRedeemsHandler
            public void onFetchRedeemsOk(DkCloudRedeemFund[] dkCloudRedeemFundArr, boolean hasMore) {
                // A fetch from position 0 replaces the list; any later page is appended after the
                // existing items.
                if (fromPosition == 0) {
                    items.clear();
                }
                // Each page is sorted on its own by ascending status, so pages are not merged into
                // one order; e.g. statuses 2, 0, 1 become 0, 1, 2, and equal statuses keep their
                // server order because Arrays.sort on objects is stable.
                Arrays.sort(dkCloudRedeemFundArr, new Comparator<DkCloudRedeemFund>() {
                    public int compare(DkCloudRedeemFund dkCloudRedeemFund, DkCloudRedeemFund dkCloudRedeemFund2) {
                        int status = dkCloudRedeemFund.getStatus() - dkCloudRedeemFund2.getStatus();
                        if (status < 0) {
                            return -1;
                        }
                        return status > 0 ? 1 : 0;
                    }
                });
                items.addAll(Arrays.asList(dkCloudRedeemFundArr));
                // hasMore tells the adapter whether another page may be requested.
                PersonalRedeemsControllerV4.this.mAdapter.notifyLoadingDone(hasMore);
            }

            @Override // com.evlerio.reader.domain.cloud.DkUserRedeemsManager.FetchRedeemsHandler
            public void onFetchRedeemsError(String error) {
                // On failure the list is left as it was and only the adapter is flagged.
                PersonalRedeemsControllerV4.this.mAdapter.notifyLoadingError();
            }
        });
    }
}
