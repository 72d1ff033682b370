/*
 * Shows either a querying state or how much of the cloud storage quota is used. setQuota picks the
 * state: a quota with positive total bytes shows the used percentage after the total size, and a
 * null or empty quota shows the querying view.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.common.PublicFunc;
import com.evlerio.reader.domain.micloud.MiCloudQuota;
import com.evlerio.readercore.R;

public class CloudStorageSpaceStatsView
extends FrameLayout {
    private final View mQueryingView;
    private final View mQuotaView;
    private final TextView mQuotaViewTips;

    public CloudStorageSpaceStatsView(Context context) {
        this(context, null);
    }

    public CloudStorageSpaceStatsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.inflateView(context);
        this.mQueryingView = this.findViewById(R.id.bookshelf__cloud_storage_space_stats_view__querying);
        this.mQuotaView = this.findViewById(R.id.bookshelf__cloud_storage_space_stats_view__storage_quota);
        this.mQuotaViewTips = (TextView)this.mQuotaView.findViewById(R.id.bookshelf__cloud_storage_space_stats_view__storage_quota_tips);
    }

    /**
     * Treats the value as whole when its fraction is below 1e-10, so 50.0 prints as "50%" and not
     * "50.0%".
     */
    private boolean isIntegerForDouble(double value) {
        if (value - Math.floor(value) < 1.0E-10) return true;
        return false;
    }

    protected void inflateView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.bookshelf__cloud_storage_space_stats_view, this, true);
    }

    public void setQuota(MiCloudQuota miCloudQuota, long l) {
        // A total of zero or less would divide by zero, so it shows the querying view instead.
        if (miCloudQuota != null && miCloudQuota.mTotalBytes > 0) {
            this.mQueryingView.setVisibility(View.INVISIBLE);
            this.mQuotaView.setVisibility(View.VISIBLE);
            // Used bytes as a percentage of the total. For example, a total of 1000 with 333
            // available gives 66.7. If more is available than the total, the value comes out
            // negative and is clamped to 0.
            double percent = 100.0 * (double)(miCloudQuota.mTotalBytes - miCloudQuota.mAvailableBytes) / (double)miCloudQuota.mTotalBytes;
            if (percent < 0.0) {
                percent = 0.0;
            }
            // Round down to one decimal place
            percent = Math.floor(10.0 * percent) / 10.0;
            Object object = this.isIntegerForDouble(percent) ? String.format("%d%%", (int)percent) : String.format("%1$.1f%%", percent);
            // The formatted total size fills the string resource, and the percentage text is
            // appended after it.
            object = this.getResources().getString(R.string.bookshelf__upload_books_view__storage_quota_used, PublicFunc.changeFileLengthToString(miCloudQuota.mTotalBytes)) + (String)object;
            this.mQuotaViewTips.setText((CharSequence)object);
            return;
        }
        this.mQueryingView.setVisibility(View.VISIBLE);
        this.mQuotaView.setVisibility(View.INVISIBLE);
    }
}
