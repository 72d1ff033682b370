package com.evlerio.reader.ui.reading;

import java.util.ArrayList;

/**
 * 请求广告信息的入参
 */
public class AdRequestParameter {

    /**
     * 广告位id
     */
    public String mAdRequestId;

    /**
     * 广告能够显示的最大高度
     */
    public int mMaxSpaceHeight;

    /**
     * 是否不需要标题，false：需要标题 true：不需要标题
     */
    public boolean mExceptNoTitle = false;

    /**
     * 被过滤的APP的list
     */
    public ArrayList mExceptList = null;

    /**
     * 是否过滤已安装app
     */
    public boolean mIgnoreInstalled = false;

    /**
     * 是否支持生活广告
     */
    public boolean mSupportShenghuoAd = false;
}
