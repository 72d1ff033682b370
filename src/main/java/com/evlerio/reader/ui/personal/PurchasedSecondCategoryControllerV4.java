package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.cloud.DkCloudBookGroup;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;

import java.util.List;

/**
 * The phone page of one purchased-books group (a category's sub-group).
 */
public class PurchasedSecondCategoryControllerV4 extends StatusBarController {
    private final PurchasedSecondCategoryView mView;
    private final String[] mGroupPath;

    public PurchasedSecondCategoryControllerV4(ManagedContextBase context, DkCloudBookGroup group, String[] groupPath) {
        super(context, true);
        mGroupPath = groupPath;
        mView = new PurchasedSecondCategoryView(getContext(), group, null, new PurchasedBookListItemPresenter(getContext()));
        setContentView(mView);
    }

    /**
     * The purchased list changed; the group's rows are shown again.
     */
    public void updateView(List<DkCloudStoreBook> totalList) {
        mView.refreshView();
    }

    @Override
    protected boolean onBack() {
        return mView.onBack() || super.onBack();
    }
}
