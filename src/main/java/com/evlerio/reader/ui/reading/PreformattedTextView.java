/*
 * Puts a tappable icon at the bottom-right corner of each preformatted text block on a page, and
 * opens the tapped block in a full-screen dialog where it can be scrolled and zoomed. Opening
 * stacks three layers in a TransformView: the page background, a half-size blurred snapshot of the
 * page, and a ZoomView holding the text. It then animates them from the block's place on the page
 * to full size. While the dialog is open, screen rotation turns the text container and keeps the
 * text in place on screen. Collapsing reverses the animation, dismisses the dialog and unlocks
 * orientation. mExpandedDialog and mCollapsing stop a second block from opening and stop a
 * collapse from starting twice.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlerio.core.app.AppUtils;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.FullScreenDialogBox;
import com.evlerio.core.ui.TransformView;
import com.evlerio.core.ui.TransformView.DrawingTransform;
import com.evlerio.core.ui.TransformView.LayoutTransform;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ZoomView;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.PreformattedText;
import com.evlerio.readercore.R;

import java.util.concurrent.Callable;

class PreformattedTextView extends FrameLayout {

    private final DocPageView mPageView;
    /**
     * Set when a block is opened and cleared only at the end of the collapse animation; icon
     * clicks are ignored while it is set.
     */
    private FullScreenDialogBox mExpandedDialog = null;
    /**
     * True from the start of a collapse until its animation ends, so repeated back presses or
     * clicks do not restart it.
     */
    private boolean mCollapsing = false;

    public PreformattedTextView(Context context, DocPageView pageView) {
        super(context);

        mPageView = pageView;

        Rect pb = mPageView.getPageDrawable().getBounds();
        Rect padding = mPageView.getPageDrawable().getLayoutParams().getPagePadding();
        for (int i = 0, n = mPageView.getPageDrawable().getPreformattedTextCount(); i < n; ++i) {
            // Captured per icon so each click opens its own block.
            final int blockIndex = i;

            Rect bounds = mPageView.getPageDrawable().getPreformattedTextBounds(i);

            ImageView iv = new ImageView(getContext());
            Drawable d = getResources().getDrawable(R.drawable.reading__shared__preformatted_text);
            // Icon size minus 8dp: with the margins below, the icon reaches 8dp past the block's
            // right and bottom edges.
            final int dw = d.getIntrinsicWidth() - UiUtils.dip2px(getContext(), 8);
            final int dh = d.getIntrinsicHeight() - UiUtils.dip2px(getContext(), 8);
            iv.setImageDrawable(d);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mExpandedDialog != null) {
                        return;
                    }
                    onExpandBlock(blockIndex);
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
            lp.leftMargin = bounds.right - dw;
            lp.topMargin = bounds.bottom - dh;
            // Clamps the icon inside the page's padded area. Example: page 0..1080, padding 40, dw
            // 60, block right 1100: 1040 is capped at 1080-40-60 = 980, then floored at 40, giving
            // 980.
            lp.leftMargin = Math.max(pb.left + padding.left, Math.min(lp.leftMargin, pb.right - padding.right - dw));
            lp.topMargin = Math.max(pb.top + padding.top, Math.min(lp.topMargin, pb.bottom - padding.bottom - dh));
            addView(iv, lp);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // A canvas whose PageDrawFilter has been marked by addPreformattedTextIcons, as in
        // onExpandBlock's page snapshot, draws none of the icons; any other canvas draws them
        // normally.
        if (canvas.getDrawFilter() == null ||
                !(canvas.getDrawFilter() instanceof PageDrawFilter) ||
                !((PageDrawFilter) canvas.getDrawFilter()).containsPreformattedTextIcons()) {
            super.dispatchDraw(canvas);
        }
    }

    private void onExpandBlock(final int blockIndex) {
        final int animDuration = UiUtils.getScaledDuration(2);

        final ReadingFeature feature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);

        final PageDrawable pd = mPageView.getPageDrawable();
        final PreformattedText t = pd.getPreformattedText(blockIndex);
        final Rect preRct = pd.getPreformattedTextBounds(blockIndex);

        // prepare view
        Bitmap b = BitmapUtils.createBitmap(mPageView.getWidth() / 2, mPageView.getHeight() / 2, Bitmap.Config.ARGB_8888);
        // The bitmap above is half the page view's size in each dimension; scaling this canvas by
        // 0.5 fits the whole page into it, and the filter keeps the icons out of the snapshot.
        Canvas c = new Canvas(b);
        PageDrawFilter pdf = new PageDrawFilter();
        pdf.addPreformattedTextIcons();
        c.setDrawFilter(pdf);
        c.scale(0.5F, 0.5F);
        mPageView.draw(c);

        final ImageView bkView = new ImageView(getContext());
        // mutate() gives this view its own drawable state, so changes made through it do not reach
        // other users of the page background.
        bkView.setImageDrawable(pd.getRenderParams().mBackgroundDrawable.mutate());
        bkView.setScaleType(ImageView.ScaleType.FIT_XY);
        final ImageView blurView = new ImageView(getContext());
        // The snapshot is blurred in place before it is shown; FIT_XY stretches the half-size
        // bitmap back over the full layer.
        DkUtils.blurBitmap(b, 8);
        blurView.setImageBitmap(b);
        blurView.setScaleType(ImageView.ScaleType.FIT_XY);
        final RichLabelView textView = new RichLabelView(getContext(), t.getTextBlock());
        // The expanded text uses the page's current font size.
        textView.setTextSize(pd.getLayoutParams().mFontSize);

        final ZoomView zoomView = new ZoomView(getContext());
        int margin = UiUtils.dip2px(getContext(), 5);
        int vMargin = UiUtils.dip2px(getContext(), 10);
        zoomView.setThumbEnabled(false);
        zoomView.setClipChildren(false);
        zoomView.setClipToPadding(false);
        zoomView.setPadding(margin, vMargin, margin, vMargin);
        zoomView.setScrollSensitive(textView, true);
        zoomView.setMaxOverScrollWidth(UiUtils.getScaledOverScrollLength(getContext()));
        zoomView.setMaxOverScrollHeight(UiUtils.getScaledOverScrollLength(getContext()));
        // The text is laid out at the block's maximum width and the text block's measured height,
        // so the ZoomView can scroll it when it is larger than the dialog.
        zoomView.addView(textView,
                new ViewGroup.LayoutParams(t.getMaxWidth(), t.getTextBlock().getMeasuredHeight()));
        // Children are added bottom to top: background, blurred snapshot, then the scrollable
        // text.
        final TransformView transformView = new TransformView(getContext());
        transformView.addView(bkView,
                new TransformView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
        transformView.addView(blurView,
                new TransformView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
        transformView.addView(zoomView,
                new TransformView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));

        // Start and end transforms for each layer. Expanding animates each from its 0 transform to
        // its end value (1 for background and text, 0.2 for the blur); collapsing animates back to
        // the 0 ones.
        final DrawingTransform bkT0 = new DrawingTransform(0f);
        final DrawingTransform bkT1 = new DrawingTransform(1f);
        final DrawingTransform blurT0 = new DrawingTransform(0f);
        final DrawingTransform blurT1 = new DrawingTransform(0.2f);
        final DrawingTransform scrollT0 = new DrawingTransform(0f);
        final DrawingTransform scrollT1 = new DrawingTransform(1f);

        // On rotation, the text's screen position is recorded, and zoomView's layout rotation is
        // set to the new orientation. A drawing rotation offsets that change, so nothing moves at
        // once. Example: layout 0 and drawing 0, orientation 90, gives layout 90 and drawing -90.
        // After the next layout, the scroll is moved so the text's top-left is back where it was,
        // and the drawing rotation animates to zero, turning the text smoothly.
        final ManagedActivity.OnScreenRotationChangedListener rotateListener = new ManagedActivity.OnScreenRotationChangedListener() {
            @Override
            public void onScreenRotationChanged(int orientation) {
                final Point textTopLeft0 = new Point(0, 0);
                UiUtils.transformPointToScreen(textTopLeft0, textView);
                LayoutTransform zLt0 = transformView.getChildLayoutTransform(zoomView);
                DrawingTransform zDt0 = transformView.getChildDrawingTransform(zoomView);
                float pureRot0 = zLt0.getRotationZ() + zDt0.getRotationZ();
                LayoutTransform zLt1 = new LayoutTransform(zLt0);
                // Normalizes the orientation into the 0 to 360 range before it is used as the
                // layout rotation.
                zLt1.setRotationZ(UiUtils.normalizeDegree(orientation, 0, 360));
                transformView.setChildLayoutTransform(zoomView, zLt1);
                DrawingTransform zDt1 = new DrawingTransform(zDt0);
                zDt1.setRotationZ(pureRot0 - zLt1.getRotationZ());
                transformView.setChildDrawingTransform(zoomView, zDt1);

                // Runs at the next pre-draw, once the new layout rotation has taken effect, so the
                // measured screen position reflects it.
                UiUtils.callPreDraw(transformView, new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Point textTopLeft1 = new Point(0, 0);
                        UiUtils.transformPointToScreen(textTopLeft1, textView);
                        Point offset = new Point(textTopLeft0.x - textTopLeft1.x, textTopLeft0.y - textTopLeft1.y);
                        UiUtils.transformOffsetFromScreen(offset, zoomView);
                        zoomView.forceScrollTo(zoomView.getScrollX() - offset.x, zoomView.getScrollY() - offset.y);
                        // The thumb stays off while the rotation animates and is turned back on
                        // when it ends.
                        zoomView.setThumbEnabled(false);
                        zoomView.springBackSmoothly();
                        transformView.animate(zoomView, new DrawingTransform(), animDuration, new Runnable() {
                            @Override
                            public void run() {
                                zoomView.setThumbEnabled(true);
                            }
                        }, null);
                        return false;
                    }
                });
            }
        };

        // Runs once the dialog's views are laid out. It finds textView's top-left in page
        // coordinates, offsets scrollT0 so the text starts at the block's spot on the page, and
        // clips it to the block's size. Example: zoomView 1000 wide, block 600 wide gives a right
        // clip of 0.4.
        Callable<Boolean> expandCallable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Point topLeft = UiUtils.tempPoints.acquire();
                UiUtils.transformPoint(topLeft, textView, mPageView);
                scrollT0.setOffset(preRct.left - topLeft.x, preRct.top - topLeft.y);
                scrollT0.setClipMargin(0, 0,
                        (float) (zoomView.getWidth() - preRct.width()) / zoomView.getWidth(),
                        (float) (zoomView.getHeight() - preRct.height()) / zoomView.getHeight());
                transformView.animate(bkView, bkT0, bkT1, animDuration);
                transformView.animate(blurView, blurT0, blurT1, animDuration);
                // The rotation listener is registered only after the opening animation finishes,
                // so rotations during the opening are not handled.
                transformView.animate(zoomView, scrollT0, scrollT1, animDuration, new Runnable() {
                    @Override
                    public void run() {
                        zoomView.setThumbEnabled(true);
                        ((ManagedActivity) DkApp.get().getTopActivity()).addOnScreenRotationChangedListener(rotateListener);
                    }
                }, null);
                // The pooled point goes back only after its last use above.
                UiUtils.tempPoints.release(topLeft);
                return false;
            }
        };
        // Scheduled before the dialog is shown; it waits for the first pre-draw of the transform
        // view.
        UiUtils.callPreDraw(transformView, expandCallable);

        // Closes the dialog with the opening animation reversed; it is safe to call repeatedly
        // because the two guards make extra calls return at once.
        final Runnable onCollapse = new Runnable() {
            @Override
            public void run() {
                if (mExpandedDialog == null) {
                    return;
                }
                if (mCollapsing) {
                    return;
                }
                mCollapsing = true;

                final Point textTopLeft0 = new Point(0, 0);
                UiUtils.transformPointToScreen(textTopLeft0, textView);
                LayoutTransform zLt0 = transformView.getChildLayoutTransform(zoomView);
                DrawingTransform zDt0 = transformView.getChildDrawingTransform(zoomView);
                float pureRot0 = zLt0.getRotationZ() + zDt0.getRotationZ();
                LayoutTransform zLt1 = new LayoutTransform(zLt0);
                // Layout rotation goes back to 0 with an offsetting drawing rotation, as in the
                // rotation listener, and the listener is removed so later rotations do not act
                // during or after the collapse.
                zLt1.setRotationZ(0);
                transformView.setChildLayoutTransform(zoomView, zLt1);
                DrawingTransform zDt1 = new DrawingTransform(zDt0);
                zDt1.setRotationZ(pureRot0 - zLt1.getRotationZ());
                transformView.setChildDrawingTransform(zoomView, zDt1);
                ((ManagedActivity) DkApp.get().getTopActivity()).removeOnScreenRotationChangedListener(rotateListener);

                UiUtils.callPreDraw(transformView, new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Point textTopLeft1 = new Point(0, 0);
                        UiUtils.transformPointToScreen(textTopLeft1, textView);
                        Point offset = new Point(textTopLeft0.x - textTopLeft1.x, textTopLeft0.y - textTopLeft1.y);
                        UiUtils.transformOffsetFromScreen(offset, zoomView);
                        zoomView.forceScrollTo(zoomView.getScrollX() - offset.x, zoomView.getScrollY() - offset.y);
                        zoomView.setThumbEnabled(false);
                        // Zoom returns to factor 1 while all three layers animate back to their
                        // start transforms.
                        zoomView.zoomAndCenterChildSmoothlyTo(0, 0, 1, null, null);
                        transformView.animate(bkView, bkT0, animDuration);
                        transformView.animate(blurView, blurT0, animDuration);
                        transformView.animate(zoomView, scrollT0, animDuration, new Runnable() {
                            @Override
                            public void run() {
                                ((ManagedActivity) AppUtils.getActivity(getContext())).unlockCurrentOrientation();
                                // After the animation, the orientation lock is released on the
                                // line above, the layers are hidden and the dialog dismissed. Both
                                // fields are reset so another block can be opened, and the async
                                // cache is cleared.
                                transformView.setVisibility(INVISIBLE);
                                mExpandedDialog.dismiss();
                                mExpandedDialog = null;
                                mCollapsing = false;
                                UiUtils.asyncCache.clear(true);
                            }
                        }, null);
                        return false;
                    }
                });
            }
        };

        zoomView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When zoomed in past 1, a click only zooms back out; a click at factor 1
                // collapses the dialog.
                if (Float.compare(zoomView.getZoomFactor(), 1f) > 0) {
                    zoomView.zoomAndCenterChildSmoothlyTo(0, 0, 1, null, null);
                } else {
                    onCollapse.run();
                }
            }
        });

        // Back runs the collapse animation and reports the press as handled; the dialog's own
        // cancel on back and on outside touch are off, so every close goes through onCollapse.
        mExpandedDialog = new FullScreenDialogBox(getContext()) {
            @Override
            public boolean onBack() {
                onCollapse.run();
                return true;
            }
        };
        mExpandedDialog.setCancelOnBack(false);
        mExpandedDialog.setCancelOnTouchOutside(false);
        ((ManagedActivity) AppUtils.getActivity(getContext())).lockCurrentOrientation();
        // Orientation is locked on the line above before the dialog shows and unlocked only when
        // the collapse animation ends.
        mExpandedDialog.setGravity(Gravity.CENTER);
        // The dialog is sized to the reading area reported by ReadingFeature.
        mExpandedDialog.setContentView(transformView,
                new ViewGroup.LayoutParams(feature.getReadingWidth(), feature.getReadingHeight()));
        mExpandedDialog.show();
    }
}
