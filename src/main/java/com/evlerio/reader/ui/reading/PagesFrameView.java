/*
 * Draws the reading pages held as children, then lays a status overlay over them and, when a fade
 * snapshot is set, blends that snapshot on top. refreshStatus must run first: it fills the chapter
 * title, the page number and mStatusVisible, and drawStatus only reads them. The overlay text sits
 * on top and bottom bitmaps that prepareShading copies from the view's background and caches until
 * the size or background changes. Two receivers, registered in onAttachedToWindow and removed in
 * onDetachedFromWindow, keep the battery level and clock current. Every invalidate path sets
 * mNeedsRedraw, which draw uses to tell when content has settled.
 */
package com.evlerio.reader.ui.reading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.ContentTable;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.ui.general.TextDrawable;

public class PagesFrameView extends FrameLayout {

    /**
     * One shared paint for the shading bitmaps and the status text. Its alpha, and for text its
     * color, is set again before each use, so no call relies on values left by an earlier call.
     */
    private final Paint mPaint;
    private int mStatusColor;
    /**
     * Factor in the range 0 to 1, multiplied into every status alpha. setStatusOpacity stores the
     * input raised to the tenth power, not the raw value.
     */
    private float mForegroundOpacity;
    /**
     * Text such as "5 / 120" for the bottom row. It is drawn only when non-empty, and it keeps its
     * last value if refreshStatus finds no valid page count.
     */
    private String mPageNumInfo;
    private String mChapterInfo;
    /**
     * Cached copies of the background behind the status rows. Each is rebuilt when its size no
     * longer matches, and both are recycled when the background is replaced.
     */
    private Bitmap mTopShadingBitmap;
    private Bitmap mBottomShadingBitmap;
    /**
     * Stays false until refreshStatus finds a ready page with a non-empty anchor. It is forced to
     * false for comic books, so nothing of the overlay is drawn for them.
     */
    private boolean mStatusVisible;
    private final TextDrawable mTimeDrawable;
    private final BatteryDrawable mBatteryDrawable;
    private final ReadingFeature mReadingFeature;
    private final BroadcastReceiver mBatteryBroadcastReceiver;
    private final BroadcastReceiver mTimeBroadcastReceiver;
    /**
     * Set by every invalidate variant and cleared at the start of draw. If it is true again after
     * the children and status are drawn, something asked for another frame during that pass.
     */
    private boolean mNeedsRedraw;
    /**
     * Drawing time of the first frame in a run of back-to-back redraws. It returns to 0 once a
     * frame finishes with no new invalidation.
     */
    private long mRedrawStartTime;
    /**
     * Fade-out state: a snapshot bitmap, the paint that draws it, and the transformation that
     * carries the animated alpha. draw clears all four together, so any one being non-null means
     * the others are set too.
     */
    private AlphaAnimation mFadeOutAnim;
    private Bitmap mFadeOutBitmap;
    private Paint mFadeOutPaint;
    private Transformation mFadeOutTransformation;

    public PagesFrameView(Context context) {
        this(context, null);
    }

    public PagesFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mPaint = new Paint();
        this.mStatusColor = 0;
        this.mForegroundOpacity = 1.0f;
        this.mPageNumInfo = "";
        this.mChapterInfo = "";
        this.mTopShadingBitmap = null;
        this.mBottomShadingBitmap = null;
        this.mStatusVisible = false;
        // Reads the "level" extra, defaulting to 0, and passes it to MainThread.runLater.
        // refreshBattery updates the drawable and invalidates the view from that runnable, not
        // from the receiver callback.
        this.mBatteryBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctx, Intent intent) {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    final int power = intent.getIntExtra("level", 0);
                    MainThread.runLater(new Runnable() {
                        public void run() {
                            PagesFrameView.this.refreshBattery(power);
                        }
                    });
                }
            }
        };
        // The receiver is registered only for ACTION_TIME_TICK, which Android sends once a minute.
        // Each tick rebuilds the clock string from the current time.
        this.mTimeBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctx, Intent intent) {
                MainThread.runLater(new Runnable() {
                    public void run() {
                        PagesFrameView.this.refreshTime(PagesFrameView.this.getSystemTime());
                    }
                });
            }
        };
        this.mNeedsRedraw = false;
        this.mRedrawStartTime = 0;
        this.mFadeOutAnim = null;
        this.mFadeOutBitmap = null;
        this.mFadeOutPaint = null;
        this.mFadeOutTransformation = null;
        // Queried once and never checked for null. draw, refreshStatus and every status helper
        // dereference it, so the context must provide a ReadingFeature.
        this.mReadingFeature = ManagedContext.of(context).queryFeature(ReadingFeature.class);
        this.mPaint.setSubpixelText(true);
        this.mPaint.setAntiAlias(true);
        this.mBatteryDrawable = new BatteryDrawable(getContext());
        this.mTimeDrawable = new TextDrawable(getContext());
        this.mTimeDrawable.getPaint().setSubpixelText(true);
        this.mTimeDrawable.getPaint().setTextSize(UiUtils.dip2px(getContext(), 14.0f));
        this.mTimeDrawable.getPaint().setAntiAlias(true);
        this.mTimeDrawable.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Sets the clock text now, so the first frame shows a time without waiting for the first
        // minute tick.
        refreshTime(getSystemTime());
        setDrawingCacheEnabled(false);
        setAnimationCacheEnabled(false);
        // A ViewGroup skips its own drawing by default. Clearing that flag lets the status overlay
        // draw even when no background is set.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
    }

    public void setStatusColor(int color) {
        this.mStatusColor = color;
        // The status alpha is scaled by the current opacity. For example, color 0x80FFFFFF (alpha
        // 128) at opacity 0.5 gives a foreground alpha of 64 with the RGB unchanged.
        int fgColor = Color.argb(Math.round(((float) Color.alpha(this.mStatusColor)) * this.mForegroundOpacity), Color.red(this.mStatusColor), Color.green(this.mStatusColor), Color.blue(this.mStatusColor));
        this.mTimeDrawable.getPaint().setColor(fgColor);
        this.mBatteryDrawable.setColor(fgColor);
        invalidate();
    }

    public void setStatusOpacity(float alpha) {
        // Steep curve so the status bar fades out quickly as opacity drops
        this.mForegroundOpacity = (float) Math.pow((double) alpha, 10.0d);
        // For example, an input of 0.9 gives 0.9^10 ≈ 0.349, so alpha 255 becomes 89. An input of
        // 0.5 gives about 0.001, which rounds to 0.
        int fgColor = Color.argb(Math.round(((float) Color.alpha(this.mStatusColor)) * this.mForegroundOpacity), Color.red(this.mStatusColor), Color.green(this.mStatusColor), Color.blue(this.mStatusColor));
        this.mTimeDrawable.getPaint().setColor(fgColor);
        this.mBatteryDrawable.setColor(fgColor);
        invalidate();
    }

    /**
     * Rebuilds the chapter title and page number from the current page. If there is no current
     * page, or the page is not ready yet, nothing changes and no redraw is requested.
     */
    public void refreshStatus() {
        if (this.mReadingFeature.getReadingBook().isComic()) {
            this.mStatusVisible = false;
            return;
        }
        DocRenderParams renderParams;
        Document doc = this.mReadingFeature.getDocument();
        DocPagePresenter pageView = this.mReadingFeature.getCurrentPage();
        if (pageView == null) {
            return;
        }
        if (pageView.isReady()) {
            PageAnchor pageAnchor = pageView.getPageAnchor();
            PageDrawable page = pageView.getPageDrawable();
            ContentTable contentTable = doc.getContentTable();
            // Starts from the content table's own title. The entry title replaces it only when an
            // entry is found and that entry's anchor differs from the page's start anchor.
            this.mChapterInfo = contentTable.getTitle();
            ContentEntry entry = contentTable.findEntry(pageAnchor);
            if (!(entry == null || entry.getContentAnchor().equals(pageAnchor.getStartAnchor()))) {
                this.mChapterInfo = entry.getTitle();
            }
            renderParams = doc.getRenderParams();
            // When the render parameters ask for it, the title goes through DkUtils.chs2chtText
            // before display.
            if (renderParams.mChsToChtChars) {
                this.mChapterInfo = DkUtils.chs2chtText(this.mChapterInfo);
            }
            long pageCount = doc.getPageCount();
            // Page indexes are zero-based, so index 4 of 120 pages shows "5 / 120". A count of 0
            // or a negative index leaves the previous text in place.
            if (pageCount > 0 && page.getPageIndex() >= 0) {
                this.mPageNumInfo = String.format("%d / %d", new Object[]{Long.valueOf(page.getPageIndex() + 1), Long.valueOf(pageCount)});
            }
            this.mStatusVisible = !pageView.getPageAnchor().isEmpty();
            invalidate();
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Android delivers the sticky ACTION_BATTERY_CHANGED intent as soon as this receiver is
        // registered, so the battery level fills in without waiting for a change.
        getContext().registerReceiver(this.mBatteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        getContext().registerReceiver(this.mTimeBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.mBatteryBroadcastReceiver != null) {
            // Unregistering must pair with the registration made on attach. Android throws
            // IllegalArgumentException for a receiver that is not registered.
            getContext().unregisterReceiver(this.mBatteryBroadcastReceiver);
        }
        if (this.mTimeBroadcastReceiver != null) {
            getContext().unregisterReceiver(this.mTimeBroadcastReceiver);
        }
    }

    /**
     * Nothing is drawn at all while the feature is quitting or not ready, not even the children.
     * Otherwise the order is: pages, then the status overlay over them, then the fade snapshot
     * over everything.
     */
    public void draw(Canvas canvas) {
        if (!this.mReadingFeature.isQuiting() && this.mReadingFeature.isReadingReady()) {
            this.mNeedsRedraw = false;
            if (this.mRedrawStartTime == 0) {
                this.mRedrawStartTime = getDrawingTime();
            }
            super.draw(canvas);
            drawStatus(canvas);
            // No invalidation arrived during this frame, so the run of redraws is over and its
            // start time is cleared.
            if (!this.mNeedsRedraw) {
                this.mRedrawStartTime = 0;
            }
            canvas.save();
            if (this.mFadeOutAnim != null) {
                Rect tempRect = UiUtils.tempRects.acquire();
                tempRect.set(0, 0, getWidth(), getHeight());
                // The fade ends when the animation has finished or the view size has changed since
                // the snapshot was taken. The bitmap is recycled and all fade state is dropped.
                if (this.mFadeOutAnim.hasEnded() || this.mFadeOutBitmap.getWidth() != getWidth() || this.mFadeOutBitmap.getHeight() != getHeight()) {
                    this.mFadeOutBitmap.recycle();
                    this.mFadeOutBitmap = null;
                    this.mFadeOutPaint = null;
                    this.mFadeOutTransformation = null;
                    this.mFadeOutAnim = null;
                } else if (!this.mNeedsRedraw || this.mFadeOutAnim.hasStarted()) {
                    if (!this.mFadeOutAnim.hasStarted()) {
                        this.mFadeOutAnim.start();
                    }
                    this.mFadeOutAnim.getTransformation(getDrawingTime(), this.mFadeOutTransformation);
                    this.mFadeOutPaint.setAlpha(Math.round(this.mFadeOutTransformation.getAlpha() * 255.0f));
                    canvas.drawBitmap(this.mFadeOutBitmap, null, tempRect, this.mFadeOutPaint);
                    invalidate();
                } else {
                    // Content is still being redrawn: hold the snapshot fully opaque until the fade starts
                    this.mFadeOutPaint.setAlpha(255);
                    canvas.drawBitmap(this.mFadeOutBitmap, null, tempRect, this.mFadeOutPaint);
                }
                UiUtils.tempRects.release(tempRect);
            }
            canvas.restore();
        }
    }

    /**
     * Called when a child invalidates. Routing it through invalidate() sets mNeedsRedraw, so draw
     * also notices redraws that start in the children.
     */
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        invalidate();
        return super.invalidateChildInParent(location, dirty);
    }

    /**
     * Both region-based variants also run the no-argument invalidate, so every redraw request sets
     * the flag, and the whole view is invalidated as well as the given region.
     */
    public void invalidate(Rect dirty) {
        invalidate();
        super.invalidate(dirty);
    }

    public void invalidate(int l, int t, int r, int b) {
        invalidate();
        super.invalidate(l, t, r, b);
    }

    public void invalidate() {
        this.mNeedsRedraw = true;
        super.invalidate();
    }

    /**
     * The shading bitmaps are copies of the old background, so they are discarded here and rebuilt
     * on the next status draw.
     */
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
        invalidateShading();
    }

    private void drawStatus(Canvas canvas) {
        if (this.mStatusVisible) {
            Document doc = this.mReadingFeature.getDocument();
            DocLayoutParams layoutParams = doc.getLayoutParams();
            DocRenderParams renderParams = doc.getRenderParams();
            // Status rows are drawn only for reflowable layouts with bleed enabled. Fixed layouts
            // get no overlay.
            if (!layoutParams.isFixed() && layoutParams.mBleedEnabled) {
                prepareShading();
                this.mPaint.setTextSize((float) renderParams.mStatusHeight);
                // The top row appears only when the outer top padding is at least the status
                // height and the top band could be allocated. The band is drawn at the foreground
                // opacity before the title goes on top of it.
                if (layoutParams.mPageOuterPadding.top >= renderParams.mStatusHeight && this.mTopShadingBitmap != null) {
                    this.mPaint.setAlpha(Math.round(this.mForegroundOpacity * 255.0f));
                    canvas.drawBitmap(this.mTopShadingBitmap, 0.0f, 0.0f, this.mPaint);
                    if (renderParams.mShowChapterName && !TextUtils.isEmpty(this.mChapterInfo)) {
                        this.mPaint.setColor(this.mStatusColor);
                        this.mPaint.setAlpha(Math.round(((float) Color.alpha(this.mStatusColor)) * this.mForegroundOpacity));
                        // The call passes the full view width, so the title can use the whole top
                        // margin between the left and right outer padding.
                        drawTopStatus(canvas, this.mChapterInfo, 3, getWidth(), this.mPaint);
                    }
                }
                if (this.mBottomShadingBitmap != null) {
                    int drawIndex = this.mReadingFeature.getPageIdeaCount(null);
                    // If the bottom padding is too short for a status row and the page has no
                    // ideas, nothing is drawn at the bottom.
                    if (layoutParams.mPageOuterPadding.bottom < renderParams.mStatusHeight && drawIndex <= 0) {
                        return;
                    }
                    this.mPaint.setAlpha(Math.round(this.mForegroundOpacity * 255.0f));
                    canvas.drawBitmap(this.mBottomShadingBitmap, 0.0f, (float) (getHeight() - this.mBottomShadingBitmap.getHeight()), this.mPaint);
                    if (layoutParams.mPageOuterPadding.bottom >= renderParams.mStatusHeight) {
                        Rect statusFrame = layoutParams.mPageOuterPadding;
                        Rect batteryRect = UiUtils.tempRects.acquire();
                        // The battery is 2dp shorter than the status height. Its row starts at the
                        // top of the bottom outer padding band.
                        this.mBatteryDrawable.setHeight(renderParams.mStatusHeight - UiUtils.roundDip2pxY(getContext(), 2.0f));
                        batteryRect.set(getPaddingLeft() + statusFrame.left, getHeight() - statusFrame.bottom, statusFrame.left + this.mBatteryDrawable.getIntrinsicWidth(), (getHeight() - statusFrame.bottom) + this.mBatteryDrawable.getIntrinsicHeight());
                        this.mBatteryDrawable.setBounds(batteryRect);
                        this.mBatteryDrawable.draw(canvas);
                        // The clock sits to the right of the battery icon
                        Rect timeRect = UiUtils.tempRects.acquire();
                        timeRect.set(batteryRect.right + UiUtils.dip2px(getContext(), 8.0f), getHeight() - statusFrame.bottom, getWidth() - statusFrame.right, (getHeight() - statusFrame.bottom) + this.mBatteryDrawable.getIntrinsicHeight());
                        this.mTimeDrawable.setBounds(timeRect);
                        this.mTimeDrawable.draw(canvas);
                        UiUtils.tempRects.release(timeRect);
                        UiUtils.tempRects.release(batteryRect);
                        if (drawIndex > 0) {
                            // The idea count is centered horizontally and, vertically, on the
                            // middle of the battery row.
                            this.mReadingFeature.drawIdeaCountDrawable(canvas, getWidth() / 2, (getHeight() - statusFrame.bottom) + (this.mBatteryDrawable.getIntrinsicHeight() / 2), getHeight() - UiUtils.dip2px(getContext(), 65.0f), getHeight(), drawIndex);
                        }
                        if (!TextUtils.isEmpty(this.mPageNumInfo)) {
                            this.mPaint.setColor(this.mStatusColor);
                            this.mPaint.setAlpha(Math.round(((float) Color.alpha(this.mStatusColor)) * this.mForegroundOpacity));
                            drawBottomStatus(canvas, this.mPageNumInfo, 53, this.mPaint);
                        }
                    } else if (drawIndex > 0) {
                        // When the bottom padding is too short for the battery and clock, the idea
                        // count is instead centered in the bottom shading band.
                        this.mReadingFeature.drawIdeaCountDrawable(canvas, getWidth() / 2, getHeight() - (this.mBottomShadingBitmap.getHeight() / 2), getHeight() - UiUtils.dip2px(getContext(), 65.0f), getHeight(), drawIndex);
                    }
                }
            }
        }
    }

    // Builds top and bottom bitmaps of the page background, faded by a gradient mask, to lay under the status text
    private void prepareShading() {
        DocLayoutParams layoutParams = this.mReadingFeature.getDocument().getLayoutParams();
        DocRenderParams renderParams = this.mReadingFeature.getDocument().getRenderParams();
        Drawable background = getBackground();
        // Without a background nothing is created, both bands stay null, and drawStatus skips
        // them.
        if (background != null) {
            // For example, an outer top of 40 and an inner top of 20 give a 60-pixel band. The
            // mask is opaque down to y = 46 and fades to clear at y = 60.
            int topBandHeight = layoutParams.mPageOuterPadding.top + layoutParams.mPageInnerPadding.top;
            if (this.mTopShadingBitmap == null || this.mTopShadingBitmap.getWidth() != getWidth() || this.mTopShadingBitmap.getHeight() != topBandHeight) {
                if (this.mTopShadingBitmap != null) {
                    this.mTopShadingBitmap.recycle();
                    this.mTopShadingBitmap = null;
                }
                try {
                    // Allocation failures, including OutOfMemoryError, are swallowed. The field
                    // then stays null and that band is simply not drawn.
                    this.mTopShadingBitmap = BitmapUtils.createBitmap(getWidth(), topBandHeight, Bitmap.Config.ARGB_8888);
                } catch (Throwable th) {
                }
                if (this.mTopShadingBitmap != null) {
                    Canvas tempCanvas = new Canvas(this.mTopShadingBitmap);
                    // The background draws with its own bounds, so only the top strip of it lands
                    // inside this short bitmap.
                    background.draw(tempCanvas);
                    Paint tempPaint = new Paint();
                    tempPaint.setShader(new LinearGradient(0.0f, ((float) layoutParams.mPageOuterPadding.top) + (((float) layoutParams.mPageInnerPadding.top) * 0.3f), 0.0f, (float) topBandHeight, Color.BLACK, 0, Shader.TileMode.CLAMP));
                    // DST_IN keeps the background pixels and multiplies their alpha by the
                    // gradient, so the copy fades out toward the text area.
                    tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    tempCanvas.drawRect(0.0f, 0.0f, (float) this.mTopShadingBitmap.getWidth(), (float) this.mTopShadingBitmap.getHeight(), tempPaint);
                }
            }
            // The bottom band is 5dp taller than the outer and inner bottom padding together.
            int bottomBandHeight = (UiUtils.dip2px(getContext(), 5.0f) + layoutParams.mPageOuterPadding.bottom) + layoutParams.mPageInnerPadding.bottom;
            if (this.mBottomShadingBitmap == null || this.mBottomShadingBitmap.getWidth() != getWidth() || this.mBottomShadingBitmap.getHeight() != bottomBandHeight) {
                if (this.mBottomShadingBitmap != null) {
                    this.mBottomShadingBitmap.recycle();
                    this.mBottomShadingBitmap = null;
                }
                if (this.mReadingFeature.getPageIdeaCount(null) > 0) {
                    // When the page has ideas, the band grows by half the idea drawable's height
                    // minus half the battery height, leaving room for the larger icon.
                    bottomBandHeight += (this.mReadingFeature.getIdeaCountDrawable().getIntrinsicHeight() / 2) - ((renderParams.mStatusHeight - UiUtils.roundDip2pxY(getContext(), 2.0f)) / 2);
                }
                try {
                    this.mBottomShadingBitmap = BitmapUtils.createBitmap(getWidth(), bottomBandHeight, Bitmap.Config.ARGB_8888);
                } catch (Throwable th2) {
                }
                if (this.mBottomShadingBitmap != null) {
                    Canvas tempCanvas2 = new Canvas(this.mBottomShadingBitmap);
                    // Shifting the canvas up by the view height minus the band height makes the
                    // bottom edge of the background land in this bitmap.
                    int dy = -(getHeight() - this.mBottomShadingBitmap.getHeight());
                    tempCanvas2.translate(0.0f, (float) dy);
                    background.draw(tempCanvas2);
                    tempCanvas2.translate(0.0f, (float) (-dy));
                    Paint tempPaint2 = new Paint();
                    // The mask is clear at y = 0 and opaque from min(inner bottom, 20% of band
                    // height) downward. For example, an inner bottom of 30 and a band of 100 give
                    // a fade over the top 20 pixels.
                    tempPaint2.setShader(new LinearGradient(0.0f, Math.min((float) layoutParams.mPageInnerPadding.bottom, ((float) bottomBandHeight) * 0.2f), 0.0f, 0.0f, Color.BLACK, 0, Shader.TileMode.CLAMP));
                    tempPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    tempCanvas2.drawRect(0.0f, 0.0f, (float) this.mBottomShadingBitmap.getWidth(), (float) this.mBottomShadingBitmap.getHeight(), tempPaint2);
                }
            }
        }
    }

    /**
     * Recycling here is done under the assumption that no pending draw still holds these bitmaps.
     * The next prepareShading allocates new ones.
     */
    private void invalidateShading() {
        if (this.mTopShadingBitmap != null) {
            this.mTopShadingBitmap.recycle();
            this.mTopShadingBitmap = null;
        }
        if (this.mBottomShadingBitmap != null) {
            this.mBottomShadingBitmap.recycle();
            this.mBottomShadingBitmap = null;
        }
    }

    /**
     * The argument is not used. The text is always read fresh from getSystemTime, then a redraw is
     * requested.
     */
    private void refreshTime(String systemTime) {
        this.mTimeDrawable.setText(getSystemTime());
        invalidate();
    }

    private void refreshBattery(int power) {
        this.mBatteryDrawable.setPower(power);
        invalidate();
    }

    private String getSystemTime() {
        // Follows the user's 24-hour setting. The 12-hour pattern has no AM/PM marker, so 14:05
        // shows as "02:05".
        if (DateFormat.is24HourFormat(getContext())) {
            return (String) DateFormat.format("kk:mm", System.currentTimeMillis());
        }
        return (String) DateFormat.format("hh:mm", System.currentTimeMillis());
    }

    /**
     * With align 3 the box starts at the left outer padding and extends at most width pixels,
     * stopping at the right padding. Any other value anchors the box at the right padding and
     * clamps its left edge to the left padding. The height is the top outer padding either way.
     */
    private void drawTopStatus(Canvas canvas, String status, int align, int width, Paint paint) {
        DocLayoutParams layoutParams = this.mReadingFeature.getDocument().getLayoutParams();
        RectF tempRect = UiUtils.tempRectFs.acquire();
        if (align == 3) {
            tempRect.set((float) layoutParams.mPageOuterPadding.left, 0.0f, (float) Math.min(getWidth() - layoutParams.mPageOuterPadding.right, layoutParams.mPageOuterPadding.left + width), (float) layoutParams.mPageOuterPadding.top);
        } else {
            tempRect.set((float) Math.max((getWidth() - layoutParams.mPageOuterPadding.right) - width, layoutParams.mPageOuterPadding.left), 0.0f, (float) (getWidth() - layoutParams.mPageOuterPadding.right), (float) layoutParams.mPageOuterPadding.top);
        }
        UiUtils.drawTextInSingleLine(canvas, status, tempRect, align | 80, paint);
        UiUtils.tempRectFs.release(tempRect);
    }

    /**
     * The text box spans the bottom outer padding band, between the left and right padding, down
     * to the bottom of the view.
     */
    private void drawBottomStatus(Canvas canvas, String status, int align, Paint paint) {
        DocLayoutParams layoutParams = this.mReadingFeature.getDocument().getLayoutParams();
        this.mReadingFeature.getDocument().getRenderParams();
        Rect titleRect = UiUtils.tempRects.acquire();
        titleRect.set(layoutParams.mPageOuterPadding.left, getHeight() - layoutParams.mPageOuterPadding.bottom, getWidth() - layoutParams.mPageOuterPadding.right, getHeight());
        UiUtils.drawTextInSingleLine(canvas, status, titleRect, align | 16, paint);
        UiUtils.tempRects.release(titleRect);
    }

    public void redrawSmoothly() {
    }
}
