/*
 * Fetches Mimo ad info for the given ad request parameters.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.reader.domain.ad.MimoAdInfo;

/**
 * 广告信息获取
 */
public interface AdInfoFetcher {
    MimoAdInfo fetch(AdRequestParameter adRequestParameter);
}
