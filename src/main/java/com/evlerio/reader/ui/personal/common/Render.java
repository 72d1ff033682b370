package com.evlerio.reader.ui.personal.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 渲染层
 */
public interface Render {
    /**
     * 创建视图
     *
     * @param inflater  布局加载器
     * @param container 父容器
     * @return 视图
     */
    View onCreateView(LayoutInflater inflater, ViewGroup container);

    /**
     * 渲染界面
     *
     * @param view 视图
     */
    void render(View view);

    /**
     * 判断视图是否可用
     *
     * @param view 视图
     * @return 是否可用，true可用、false不可用
     */
    boolean isViewValid(View view);

    /**
     * item项点击事件
     */
    void onItemClick();


}
