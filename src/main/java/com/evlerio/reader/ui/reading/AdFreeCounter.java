package com.evlerio.reader.ui.reading;

/**
 * 免广告统计接口，用于统计是否达到免广告要求
 */
public interface AdFreeCounter {
    /**
     * 是否可以显示底部广告
     */
    boolean canShowBottomAd();

    /**
     * 是否可以显示全屏广告
     */
    boolean canShowFullscreenAd();

    /**
     * 更新文字量，进行免广告统计
     */
    void update(int wordCount);

    /**
     * 清除统计
     */
    void clear();
}
