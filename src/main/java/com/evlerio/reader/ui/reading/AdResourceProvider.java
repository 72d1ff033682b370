package com.evlerio.reader.ui.reading;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.evlerio.reader.domain.ad.AdInfo;

import java.util.Set;

/**
 * 广告资源提供接口
 *
 * @param <T> 广告数据类型
 */
public interface AdResourceProvider<T extends AdInfo> {

    /**
     * @param adInfo 不同广告详情数据返回对应的布局
     * @return 布局id
     */
    @LayoutRes
    int layoutFor(T adInfo);

    /**
     * @return 点击查看详情的id
     */
    @IdRes
    int actionViewId();

    /**
     * @return 关闭id
     */
    @IdRes
    int closeViewId();

    /**
     * @return 下载id
     */
    @IdRes
    int downloadViewId();

    /**
     * @param adInfo 广告数据
     * @return 需要响应点击统计的view
     */
    Set<Integer> detailAreas(final T adInfo);

    /**
     * @return 初始状态下的文案信息
     */
    @StringRes
    int downloadLabel(@NonNull T adInfo);

    /**
     * @return 点击下载时文案
     */
    @StringRes
    int clickDownloadLabel();

    /**
     * @return 下载中文案
     */
    @StringRes
    int downloadingLabel();

    /**
     * @return 点击安装时的文案
     */
    @StringRes
    int installStartLabel();

    /**
     * @return 已安装文案
     */
    @StringRes
    int installedLabel();


}
