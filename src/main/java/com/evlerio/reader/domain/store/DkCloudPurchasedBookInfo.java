/*
 * Store book info extended with label groups, a source type and an advertisement flag.
 */
package com.evlerio.reader.domain.store;

public class DkCloudPurchasedBookInfo extends DkCloudStoreBookInfo {
    /**
     * 标签分组，每组为若干标签字符串
     */
    public String[][] mLabels = null;
    public DkStoreBookSourceType mType;

    //广告标志
    public boolean mAd = false;

    public DkCloudPurchasedBookInfo() {
    }

    /**
     * Copy constructor. The label array reference is shared with the source rather than cloned, so
     * changing its contents affects both objects.
     */
    public DkCloudPurchasedBookInfo(DkCloudPurchasedBookInfo src) {
        super(src);
        this.mLabels = src.mLabels;
        this.mType = src.mType;
        this.mAd = src.mAd;
    }
}
