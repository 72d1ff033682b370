package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.MiCloudBooksManager;
import com.evlerio.reader.domain.micloud.MiCloudQuota;
import com.evlerio.reader.ui.personal.CloudStorageSpaceStatsView;
import com.evlerio.readercore.R;

/**
 * The cloud storage's used and free space, in the e-ink lists. In the cloud list this row comes
 * first even with no books, so the list is never empty and never shows its adapter's empty view:
 * the row shows that view under the quota while the cloud holds no books.
 */
public class CloudStorageSpaceStatsViewForEink extends CloudStorageSpaceStatsView {
    private View mEmptyView;

    public CloudStorageSpaceStatsViewForEink(Context context) {
        super(context);
    }

    public CloudStorageSpaceStatsViewForEink(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void inflateView(Context context) {
        super.inflateView(context);
        mEmptyView = LayoutInflater.from(context).inflate(R.layout.eink_common__empty__view, this, false);
        ((LayoutParams) mEmptyView.getLayoutParams()).topMargin = UiUtils.dip2px(context, 48);
        addView(mEmptyView);
    }

    @Override
    public void setQuota(MiCloudQuota quota, long l) {
        super.setQuota(quota, l);
        mEmptyView.setVisibility(MiCloudBooksManager.get().getMiCloudBooks().isEmpty() ? VISIBLE : GONE);
    }
}
