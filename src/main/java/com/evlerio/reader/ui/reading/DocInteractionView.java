/*
 * Stacks two full-size layers: a DocImagesView for images and a FrameLayout on top for views
 * placed over them. Each image can bring a top view that is laid out in its own rectangle, and
 * clear empties both layers together.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 文档交互视图集合
 */
public class DocInteractionView extends FrameLayout {
    /**
     * 图片容器
     */
    private final DocImagesView mImagesView;

    /**
     * 图片视图之上的顶部组件
     */
    private final InteractionTopLayer mTopLayer;

    public DocInteractionView(Context context) {
        super(context);

        mTopLayer = new InteractionTopLayer(context);
        mImagesView = new DocImagesView(context);

        // Added after the images view, so it is drawn above it and gets touches before the
        // images view.
        addView(mImagesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mTopLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setClipChildren(false);
    }

    /**
     * 将图片视图与其顶部组件一同添加进入交互视图容器
     *
     * @param imageView 图片视图
     * @param topView 图片视图之顶部组件
     * @param pos 顶部视图的位置
     */
    public void addInteractionView(DocImageView imageView, View topView, Rect pos) {
        mImagesView.addDocImageView(imageView);
        // The image is always added, but its top view is added only when both the view and the
        // rectangle are non-null.
        if (topView != null && pos != null) {
            mTopLayer.addTopView(topView, pos);
        }
    }

    /**
     * 清空所有的交互视图，并将顶部组件一并移除
     */
    public void clear() {
        // Both layers are emptied together so that no top view outlives its image.
        mImagesView.clear();
        mTopLayer.removeAllViews();
    }

    /**
     * 交互视图结构中的顶部组件，按目标矩形的位置与大小添加
     */
    private class InteractionTopLayer extends FrameLayout {
        public InteractionTopLayer(Context context) {
            super(context);
        }

        public void addTopView(View topView, Rect pos) {
            // The rectangle becomes a size plus left and top margins. For example,
            // Rect(10,20,110,70) gives a 100x50 view at (10,20).
            LayoutParams params = new LayoutParams(pos.width(), pos.height());
            params.leftMargin = pos.left;
            params.topMargin = pos.top;

            addView(topView, params);
        }
    }
}
