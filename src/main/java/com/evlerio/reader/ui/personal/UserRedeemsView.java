/*
 * Redemption-history screen built on PersonalWebListView, with a page header carrying its title
 * and a back button as the title view. getRedeemView returns the view itself as a DkWebListView.
 */
package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.readercore.R;

/**
 * 兑换记录。
 */
public class UserRedeemsView extends PersonalWebListView {
    /**
     * Field initializers run right after the superclass constructor, so getContext() is already
     * available here.
     */
    private final PageHeaderView mHeaderView = new PageHeaderView(getContext());

    public UserRedeemsView(final ManagedContext context, boolean enableTabWidget) {
        super(context);

        mHeaderView.setLeftTitle(R.string.personal__personal_redeems_view__title);

        mHeaderView.setHasBackButton(true);

        setTitleView(mHeaderView);

    }

    public PageHeaderView getHeaderView() {
        return mHeaderView;
    }

    public DkWebListView getRedeemView() {
        return this;
    }
}
