/*
 * Hosts the document's images and runs the expand-to-full-view and collapse cycle for the active
 * image, keeping it in step with the reading mode. Expanding passes bit 32 to changeReadingMode,
 * locks interaction and the top activity's orientation, and stretches the image to the full
 * container. Closing passes bit 32 as the other argument; when the listener sees that bit go from
 * set to clear, it deactivates the image, and the collapse restores its original bounds and
 * releases both locks. mActiveImageExpand ties these callbacks together.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.TransformView;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.document.PageAnchor;

/**
 * 文档内图片的视图容器
 */
public class DocImagesView extends ImagesView {
    /**
     * 标记当前激活的图片视图是否处于放大状态
     */
    private boolean mActiveImageExpand = false;

    private final ReadingFeature mReadingFeature;

    /**
     * A single listener instance is kept so that the same object can be both added and removed.
     */
    private final ReadingListener mReadingListener = newReadingListener();

    private ReadingListener newReadingListener() {
        return new ReadingListener() {
            @Override
            public void onReadingModeChanged(ReadingFeature feature, int prevMode, int mode) {
                // 阅读模式位 32 对应图片放大浏览
                final boolean wasFullScreen = (prevMode & 32) == 32;
                final boolean isFullScreen = (mode & 32) == 32;
                final DocImageView active = getActiveImageView();

                // Only a set-to-clear change of bit 32, with an active image that was expanded,
                // closes it. Other mode changes are ignored.
                if (wasFullScreen && !isFullScreen && active != null) {
                    if (active != null && mActiveImageExpand) {
                        deactivateImageView();
                    }
                }
            }

            @Override
            public void onCurrentPageChanged(ReadingFeature feature, PageAnchor prevPageAnchor, PageAnchor pageAnchor) {
            }
        };
    }

    public DocImagesView(Context context) {
        super(context);

        // The feature is looked up once from the context, so the context must provide a
        // ReadingFeature before this view is created.
        mReadingFeature = ManagedContext.of(context).queryFeature(ReadingFeature.class);
        setClipChildren(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while the view is attached, so mode changes after detach
        // do not reach it.
        mReadingFeature.addReadingListener(mReadingListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mReadingFeature.removeReadingListener(mReadingListener);
    }

    @Override
    protected void onActiveImageViewExpand() {
        super.onActiveImageViewExpand();

        mActiveImageExpand = true;
        final View fullView = getActiveImageView();

        mReadingFeature.changeReadingMode(32, 0);

        // These locks are released only in onActiveImageViewCollapsed, and only while
        // mActiveImageExpand is set.
        mReadingFeature.lockInteraction();
        ((ManagedActivity) DkApp.get().getTopActivity()).lockCurrentOrientation();

        // The child fills the container and is offset vertically so that its centre lands on the
        // returned point. For example, a centre y of 900 and a height of 1600 give 900 - 800 =
        // 100.
        fullView.setLayoutParams(new TransformView.LayoutParams(
                TransformView.LayoutParams.MATCH_PARENT, TransformView.LayoutParams.MATCH_PARENT, Gravity.CENTER, 0,
                screenCenterOnView().y - getHeight() / 2));

        setChildDrawingTransform(fullView, new TransformView.DrawingTransform());
    }

    @Override
    protected void onActiveImageViewCollapsed() {
        // The guard keeps the unlock calls paired with the single lock made on expand.
        if (mActiveImageExpand) {
            mActiveImageExpand = false;
            final DocImageView iv = getActiveImageView();

            Rect bounds = iv.getOriginBounds();
            iv.setLayoutParams(new TransformView.LayoutParams(
                    bounds.width(), bounds.height(), Gravity.LEFT | Gravity.TOP));
            setChildDrawingTransform(iv, getDeActiveDrawingTransform(iv));

            mReadingFeature.unlockInteraction();
            ((ManagedActivity) DkApp.get().getTopActivity()).unlockCurrentOrientation();
        }

        // The base collapse runs last, after the size and transform have been restored.
        super.onActiveImageViewCollapsed();
    }

    @Override
    protected TransformView.DrawingTransform getDeActiveDrawingTransform(DocImageView view) {
        DocImageView active = getActiveImageView();
        if (active == null) {
            // With no active image there is nothing to transform relative to, so null is returned.
            return null;
        }

        Rect bounds = getActiveImageView().getOriginBounds();
        TransformView.DrawingTransform dt = super.getDeActiveDrawingTransform(view);
        if (mActiveImageExpand && dt != null) {
            Point offset = screenCenterOnView();
            // The larger width or height ratio is used. For example, bounds of 300x200 in a
            // 600x800 view give max(0.5, 0.25) = 0.5.
            float scaleFactor = Math.max(bounds.width() * 1.f / getWidth(), bounds.height() * 1.f / getHeight());

            int deX, deY;
            // The offset is measured from the centre point to the image's original centre. For
            // example, (300,400) - (540,900) gives (-240,-500).
            deX = bounds.centerX() - offset.x;
            deY = bounds.centerY() - offset.y;

            final TransformView.DrawingTransform transform = new TransformView.DrawingTransform(
                    1.0f,
                    deX,
                    deY, dt.getRotationZ(), scaleFactor * dt.getScaleX(), scaleFactor * dt.getScaleX());
            return transform;
        }
        return dt;
    }

    @Override
    protected void requestClose() {
        // This closes the image only indirectly: the mode listener reacts to bit 32 being cleared.
        mReadingFeature.changeReadingMode(0, 32);
    }

    @Override
    protected void onDocImageLongPressed(DocImageView imageView) {
        mReadingFeature.sharePicture(imageView.getImage(), imageView.getOriginBounds());
    }
}
