/*
 * Draws a loupe over a source view. It copies a fixed-size region of the source view, centred on a
 * content point, into an offscreen bitmap without scaling. It then cuts that copy to the shape of
 * a mask image, frames it with a magnifier image and draws the result next to a touch point.
 * Callers supply the source view and the two points through setSourceView and setPoint and then
 * trigger a redraw. The offscreen bitmap, its canvas and the paint are created once in the
 * constructor and reused on every draw.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.readercore.R;

public class MagnifierView extends View {
    /**
     * Frame image; its width and height size the offscreen bitmap and decide where the loupe is
     * placed relative to the touch point.
     */
    private final Bitmap mMagnifierBitmap;
    /**
     * Shape image drawn with the DST_IN paint, so only the copied pixels that lie under opaque
     * mask pixels survive.
     */
    private final Bitmap mMaskBitmap;
    /**
     * Offscreen bitmap with the same size as the frame, cleared and recomposed on every onDraw.
     */
    private final Bitmap mViewportBitmap;
    /**
     * Size in pixels of the source region copied into the loupe: 115 by 100 dp converted with
     * dip2px.
     */
    private final int mViewportWidth;
    private final int mViewportHeight;

    private final Canvas mViewportCanvas;
    private final Paint mViewportPaint;
    private Point mContentPoint;
    private Point mTouchPoint;
    private View mSourceView;

    /**
     * 构造方法
     *
     * @param context
     */
    public MagnifierView(Context context) {
        super(context);

        this.mMagnifierBitmap = BitmapUtils.decodeResource(this.getContext(), R.drawable.reading__shared__magnifier);
        this.mMaskBitmap = BitmapUtils.decodeResource(this.getContext(), R.drawable.reading__shared__magnifier_mask);
        this.mViewportBitmap = BitmapUtils.safeCreateBitmap(this.mMagnifierBitmap.getWidth(), this.mMagnifierBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        this.mViewportWidth = UiUtils.dip2px(this.getContext(), 115.0F);
        this.mViewportHeight = UiUtils.dip2px(this.getContext(), 100.0F);

        this.mViewportCanvas = new Canvas(this.mViewportBitmap);
        // A density of 0 is Bitmap.DENSITY_NONE, so bitmaps drawn onto this canvas are not
        // rescaled for screen density.
        this.mViewportCanvas.setDensity(0);

        this.mViewportPaint = new Paint();
        // DST_IN keeps the existing pixels only where the drawn bitmap has alpha, multiplying
        // their alpha by the mask's alpha.
        this.mViewportPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * 设置聚焦点
     *
     * @param point 聚焦点
     * @param point1
     */
    public void setPoint(final Point point, final Point point1) {
        // point is the centre of the copied region in source-view coordinates; point1 is where the
        // loupe is anchored; both references are stored as given.
        this.mContentPoint = point;
        this.mTouchPoint = point1;
    }

    /**
     * 设置需要放大的 view
     *
     * @param sourceView
     */
    public void setSourceView(final View sourceView) {
        // A null argument is ignored, so the previous source view stays in use.
        if (null != sourceView) {
            this.mSourceView = sourceView;
        }
    }

    /**
     * 在 canvas 上绘制
     *
     * @param canvas
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (this.mSourceView == null || this.mTouchPoint == null) {
            return;
        }

        // Centres the region on the content point, then clamps it to the source view; e.g. x=50,
        // region 230 px, source 1080 px: min(50-115, 850) = -65, and max(0, -65) gives 0.
        final int sourceLeft = Math.max(0, Math.min(
                this.mContentPoint.x - this.mViewportWidth / 2,
                this.mSourceView.getWidth() - this.mViewportWidth));
        final int sourceTop = Math.max(0, Math.min(
                this.mContentPoint.y - this.mViewportHeight / 2,
                this.mSourceView.getHeight() - this.mViewportHeight));

        // 0 when the full frame height fits above the touch point, so the loupe sits above it;
        // otherwise 1, and the loupe's top edge is placed at the touch y.
        final int viewportAbove = this.mTouchPoint.y - this.mMagnifierBitmap.getHeight() >= 0 ? 0 : 1;
        // Centred on the touch x and clamped with the source view's width, so the frame stays
        // inside it horizontally.
        final int viewportLeft = Math.max(0, Math.min(
                this.mTouchPoint.x - this.mMagnifierBitmap.getWidth() / 2,
                this.mSourceView.getWidth() - this.mMagnifierBitmap.getWidth()));
        final int viewportTop = viewportAbove == 0 ? this.mTouchPoint.y - this.mMagnifierBitmap.getHeight() : this.mTouchPoint.y;

        // Starts from fully transparent pixels, so nothing from the previous draw remains where
        // the source view paints nothing.
        this.mViewportBitmap.eraseColor(0x0);

        this.mViewportCanvas.save();
        // Insets the region inside the larger frame bitmap; e.g. frame width 300 and region width
        // 230 give a 35 px left offset.
        this.mViewportCanvas.translate(
                (this.mMagnifierBitmap.getWidth() - this.mViewportWidth) / 2,
                (this.mMagnifierBitmap.getHeight() - this.mViewportHeight) / 2);
        // Moves the source so that the point (sourceLeft, sourceTop) lands at that inset; whatever
        // the source view draws outside the bitmap is clipped.
        this.mViewportCanvas.translate(-sourceLeft, -sourceTop);
        this.mSourceView.draw(this.mViewportCanvas);
        this.mViewportCanvas.translate(sourceLeft, sourceTop);
        this.mViewportCanvas.restore();

        this.mViewportCanvas.save();
        // For a loupe below the touch point, translating by the height and scaling y by -1 maps y
        // to height-y, so the mask and frame are mirrored while the copied content stays upright.
        if (viewportAbove != 0) {
            this.mViewportCanvas.translate(0, this.mMagnifierBitmap.getHeight());
            this.mViewportCanvas.scale(1, -1);
        }

        // The mask must come first so DST_IN trims only the copied content; the frame is then
        // drawn over it normally and is not trimmed.
        this.mViewportCanvas.drawBitmap(this.mMaskBitmap, 0, 0, this.mViewportPaint);
        this.mViewportCanvas.drawBitmap(this.mMagnifierBitmap, 0, 0, null);

        this.mViewportCanvas.restore();

        // Places the composed bitmap with its top-left corner at the clamped loupe position.
        canvas.drawBitmap(this.mViewportBitmap, viewportLeft, viewportTop, null);
    }
}
