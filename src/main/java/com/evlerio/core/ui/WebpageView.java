/*
 * Wraps a platform WebView in a ViewGroup that adds its own scrolling, over-scroll, scroll thumbs
 * and page-load bookkeeping. A PrivateScroller owns the combined scroll position and splits it
 * between the web view's own scroll range and the container's scroll offset; the many Scrollable
 * methods just forward to it. PrivateWebViewClient and PrivateWebChromeClient receive every
 * platform callback, update the shared load state (current URL, loading flag, error code, timeout
 * timer), and then hand off to the optional WebpageClient or WebpageChromeClient, or fall back to
 * the platform default. The web view pauses itself when it is detached, hidden or off screen. A
 * delayed visibility check after each draw catches the off-screen case, and the next draw resumes
 * it.
 */
package com.evlerio.core.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.net.UriUtils;
import com.evlerio.core.sys.IdleRunnable;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.store.DkServerUriConfig;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import miui.webkit.UrlResolverHelper;

/**
 * 包含一个嵌入式网页的 {@link ViewGroup}。
 */
public class WebpageView extends ViewGroup implements Scrollable {
    private final Pattern mDkHostPattern = Pattern.compile("www\\.(.+\\.)*duokan\\.com", Pattern.CASE_INSENSITIVE);

    /**
     * 当前内容的滚动器。
     */
    private final PrivateScroller mScroller;

    /**
     * 嵌入式网页视图。
     */
    protected final PrivateWebView mWebView;

    /**
     * Read on every WebViewClient callback, so a replacement takes effect on the next callback;
     * while it is null, the platform WebViewClient behaviour runs instead.
     */
    private WebpageClient mWebpageClient = null;
    /**
     * Read on every WebChromeClient callback; while it is null, the platform WebChromeClient
     * defaults are used.
     */
    private WebpageChromeClient mWebpageChromeClient = null;
    /**
     * Updated by shouldOverrideUrlLoading (only when navigation is not overridden), onPageStarted
     * and onPageFinished; loadUrl itself does not set it.
     */
    private String mCurrentUrl;
    /**
     * Set true when a page starts or an un-overridden navigation begins, and false only in
     * onPageFinished; the timeout handler stops loading only while this is true.
     */
    private boolean mLoading;
    /**
     * Reset to 0 when a page starts, set from onReceivedError, or set to -8 when the load timer
     * fires; onPageFinished does not clear it.
     */
    private int mLoadingError;
    /**
     * Load timeout in milliseconds, read each time a page starts; a value of zero or less starts
     * no timer.
     */
    private long mLoadingTimeout;
    /**
     * Identity token for the one pending timeout: a fired TimeoutRunnable acts only if it is still
     * this instance. Setting the field to null therefore cancels the timeout without removing it
     * from the main thread.
     */
    private Runnable mLoadingTimer;
    /**
     * Non-null while a visibility check is pending, so that draws arriving within the 10-second
     * delay do not schedule more checks.
     */
    private Runnable mVisibleChecker;
    /**
     * Set only by PrivateWebView.destroy; after that, pauseIfNecessary does nothing.
     */
    private boolean mDestroyed;
    /**
     * Guard shared by the PrivateWebView pause and resume overrides, so each platform pause or
     * resume call happens once per state change.
     */
    private boolean mPaused;
    /**
     * Result of the last URL check done for an http, https or file URL; URLs with any other scheme
     * leave the previous value in place.
     */
    private boolean mCanUseDkJsInterface;

    /**
     * 基于控件和属性来构造。
     *
     * @param context 本地环境。
     * @param attrs   资源属性。
     */
    public WebpageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mCurrentUrl = "";
        this.mLoading = false;
        this.mLoadingError = 0;
        this.mLoadingTimeout = TimeUnit.SECONDS.toMillis(30);
        this.mLoadingTimer = null;
        this.mVisibleChecker = null;
        this.mDestroyed = false;
        this.mPaused = false;
        this.mCanUseDkJsInterface = false;
        // The web view must exist before the scroller, because newScroller takes it as its target.
        // Both factory methods are overridable and run inside this constructor, so a subclass
        // override runs before that subclass's own fields are initialised.
        mWebView = newWebView();
        mScroller = newScroller(mWebView);
        // The web view is the only child; onMeasure and onLayout size the container from it and
        // place it at the origin.
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A ViewGroup skips its own draw() by default; clearing this flag lets the draw override
        // below paint the scroller's extras.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        setDrawingCacheEnabled(false);
        setAnimationCacheEnabled(false);
        // Children drawn outside the container's bounds, such as a scaled or translated web view,
        // are not clipped.
        setClipChildren(false);
        setClipToPadding(false);
        // Thumbs are on by default, and the over-scroll height is scaled to the device through
        // UiUtils; callers can change both later through the Scrollable setters.
        mScroller.setThumbEnabled(true);
        mScroller.setMaxOverScrollHeight(UiUtils.getScaledOverScrollLength(getContext()));
    }

    /**
     * 获取当前嵌入式网页的内容的宽度。
     *
     * @return 内容的宽度。
     */
    @Override
    public final int getContentWidth() {
        // Content size is the web view's scroll range, which onPreDraw copies into the scroller
        // before each frame whenever it changes.
        return mScroller.getContentWidth();
    }

    /**
     * 获取当前嵌入式网页的内容高度。
     *
     * @return 内容高度。
     */
    @Override
    public final int getContentHeight() {
        return mScroller.getContentHeight();
    }

    /**
     * 获取滚动条及滚动块是否可见。
     *
     * @return 如果滚动条及滚动块可见返回 true，否则返回 false。
     */
    @Override
    public boolean getThumbEnabled() {
        return mScroller.getThumbEnabled();
    }

    /**
     * 设置滚动条及滚动块是否可见。
     *
     * @param enabled 滚动条及滚动块是否可见。
     * @see #getThumbEnabled()
     */
    @Override
    public void setThumbEnabled(boolean enabled) {
        mScroller.setThumbEnabled(enabled);
    }

    @Override
    public void setThumbPinned(boolean pinned) {
        mScroller.setThumbPinned(pinned);
    }

    /**
     * 获取滚动进度指示器及滚动条是否可见。
     *
     * @return 如果滚动进度指示器及滚动条可见返回 true，否则返回 false。
     */
    @Override
    public boolean getSeekEnabled() {
        return mScroller.getSeekEnabled();
    }

    /**
     * 设置滚动进度指示器及滚动条是否可见。
     *
     * @param enabled 滚动进度指示器及滚动条是否可见。
     * @see #getSeekEnabled()
     */
    @Override
    public void setSeekEnabled(boolean enabled) {
        mScroller.setSeekEnabled(enabled);
    }

    /**
     * 获取是否允许拖拽导致滚动。
     *
     * @return 如果允许拖拽导致滚动返回 true，否则返回 false。
     */
    @Override
    public boolean canDragFling() {
        return mScroller.canDragFling();
    }

    /**
     * 设置是否允许拖拽导致滚动。
     *
     * @param value 是否允许拖拽导致滚动。
     * @see #canDragFling()
     */
    @Override
    public void canDragFling(boolean value) {
        mScroller.canDragFling(value);
    }

    /**
     * 获取是否允许垂直方向拖拽导致滚动。
     *
     * @return 如果允许垂直方向拖拽导致滚动返回 true，否则返回 false。
     */
    @Override
    public boolean canVertDrag() {
        return mScroller.canVertDrag();
    }

    /**
     * 设置是否允许垂直方向拖拽导致滚动。
     *
     * @param value 是否允许垂直方向拖拽导致滚动。
     * @see #canVertDrag()
     */
    @Override
    public void canVertDrag(boolean value) {
        mScroller.canVertDrag(value);
    }

    /**
     * 获取是否允许水平方向拖拽导致滚动。
     *
     * @return 如果允许水平方向拖拽导致滚动返回 true，否则返回 false。
     */
    @Override
    public boolean canHorzDrag() {
        return mScroller.canHorzDrag();
    }

    /**
     * 设置是否允许水平方向拖拽导致滚动。
     *
     * @param value 是否允许水平方向拖拽导致滚动。
     * @see #canHorzDrag()
     */
    @Override
    public void canHorzDrag(boolean value) {
        mScroller.canHorzDrag(value);
    }

    /**
     * 获取水平方向滚动条的非滚动块的左边距离。
     *
     * @return 水平方向滚动条的非滚动块的左边距离。
     */
    @Override
    public int getHorizontalThumbMarginLeft() {
        return mScroller.getHorizontalThumbMarginLeft();
    }

    /**
     * 获取水平方向滚动条的非滚动块的上边距离。
     *
     * @return 水平方向滚动条的非滚动块的上边距离。
     */
    @Override
    public int getHorizontalThumbMarginTop() {
        return mScroller.getHorizontalThumbMarginTop();
    }

    /**
     * 获取水平方向滚动条的非滚动块的右边距离。
     *
     * @return 水平方向滚动条的非滚动块的右边距离。
     */
    @Override
    public int getHorizontalThumbMarginRight() {
        return mScroller.getHorizontalThumbMarginRight();
    }

    /**
     * 获取水平方向滚动条的非滚动块的下边距离。
     *
     * @return 水平方向滚动条的非滚动块的下边距离。
     */
    @Override
    public int getHorizontalThumbMarginBottom() {
        return mScroller.getHorizontalThumbMarginBottom();
    }

    /**
     * 设置水平方向滚动条的非滚动块的四边距离。
     *
     * @param left   水平方向滚动条的非滚动块的左边距离。
     * @param top    水平方向滚动条的非滚动块的上边距离。
     * @param right  水平方向滚动条的非滚动块的右边距离。
     * @param bottom 水平方向滚动条的非滚动块的下边距离。
     */
    @Override
    public void setHorizontalThumbMargin(int left, int top, int right, int bottom) {
        mScroller.setHorizontalThumbMargin(left, top, right, bottom);
    }

    /**
     * 获取垂直方向滚动条的非滚动块的左边距离。
     *
     * @return 垂直方向滚动条的非滚动块的左边距离。
     */
    @Override
    public int getVerticalThumbMarginLeft() {
        return mScroller.getVerticalThumbMarginLeft();
    }

    /**
     * 获取垂直方向滚动条的非滚动块的上边距离。
     *
     * @return 垂直方向滚动条的非滚动块的上边距离。
     */
    @Override
    public int getVerticalThumbMarginTop() {
        return mScroller.getVerticalThumbMarginTop();
    }

    /**
     * 获取垂直方向滚动条的非滚动块的右边距离。
     *
     * @return 垂直方向滚动条的非滚动块的右边距离。
     */
    @Override
    public int getVerticalThumbMarginRight() {
        return mScroller.getVerticalThumbMarginRight();
    }

    /**
     * 获取垂直方向滚动条的非滚动块的下边距离。
     *
     * @return 垂直方向滚动条的非滚动块的下边距离。
     */
    @Override
    public int getVerticalThumbMarginBottom() {
        return mScroller.getVerticalThumbMarginBottom();
    }

    /**
     * 设置垂直方向滚动条的非滚动块的四边距离。
     *
     * @param left   垂直方向滚动条的非滚动块的左边距离。
     * @param top    垂直方向滚动条的非滚动块的上边距离。
     * @param right  垂直方向滚动条的非滚动块的右边距离。
     * @param bottom 垂直方向滚动条的非滚动块的下边距离。
     */
    @Override
    public void setVerticalThumbMargin(int left, int top, int right, int bottom) {
        mScroller.setVerticalThumbMargin(left, top, right, bottom);
    }

    /**
     * 获取正在水平方向滚动时的滚动块的可绘制对象。
     *
     * @return 正在水平方向滚动时的滚动块的可绘制对象，可能为 null。
     */
    @Override
    public Drawable getHorizontalThumbDrawable() {
        return mScroller.getHorizontalThumbDrawable();
    }

    /**
     * 设置正在水平方向滚动时的滚动块的可绘制对象。
     *
     * @param drawable 正在水平方向滚动时的滚动块的可绘制对象，可以为 null。
     */
    @Override
    public void setHorizontalThumbDrawable(Drawable drawable) {
        mScroller.setHorizontalThumbDrawable(drawable);
    }

    /**
     * 获取正在垂直方向滚动时的滚动块的可绘制对象。
     *
     * @return 正在垂直方向滚动时的滚动块的可绘制对象，可能为 null。
     */
    @Override
    public Drawable getVerticalThumbDrawable() {
        return mScroller.getVerticalThumbDrawable();
    }

    /**
     * 设置正在垂直方向滚动时的滚动块的可绘制对象。
     *
     * @param drawable 正在垂直方向滚动时的滚动块的可绘制对象，可以为 null。
     */
    @Override
    public void setVerticalThumbDrawable(Drawable drawable) {
        mScroller.setVerticalThumbDrawable(drawable);
    }

    /**
     * 获取正在水平方向滚动时的进度指示器的可绘制对象。
     *
     * @return 正在水平方向滚动时的进度指示器的可绘制对象，可能为 null。
     */
    @Override
    public Drawable getHorizontalSeekDrawable() {
        return mScroller.getHorizontalSeekDrawable();
    }

    /**
     * 设置正在水平方向滚动时的进度指示器的可绘制对象。
     *
     * @param drawable 正在水平方向滚动时的进度指示器的可绘制对象，可以为 null。
     */
    @Override
    public void setHorizontalSeekDrawable(Drawable drawable) {
        mScroller.setHorizontalSeekDrawable(drawable);
    }

    /**
     * 获取正在垂直方向滚动时的进度指示器的可绘制对象。
     *
     * @return 正在垂直方向滚动时的进度指示器的可绘制对象，可能为 null。
     */
    @Override
    public Drawable getVerticalSeekDrawable() {
        return mScroller.getVerticalSeekDrawable();
    }

    /**
     * 设置正在垂直方向滚动时的进度指示器的可绘制对象。
     *
     * @param drawable 正在垂直方向滚动时的进度指示器的可绘制对象，可以为 null。
     */
    @Override
    public void setVerticalSeekDrawable(Drawable drawable) {
        mScroller.setVerticalSeekDrawable(drawable);
    }

    /**
     * 获取滚动手势探测器。
     *
     * @return 滚动手势探测器。
     */
    @Override
    public ViewGestureDetector getScrollDetector() {
        return mScroller.getScrollDetector();
    }

    /**
     * 获取当前的滚动状态。
     *
     * @return 当前的滚动状态。
     */
    @Override
    public final ScrollState getScrollState() {
        return mScroller.getScrollState();
    }

    /**
     * 获取从当前滚动结束到现在的时间。
     *
     * @return 从当前滚动结束到现在的时间。
     */
    @Override
    public final int getIdleTime() {
        return mScroller.getIdleTime();
    }

    /**
     * 获取从当前滚动开始到现在的时间。
     *
     * @return 从当前滚动开始到现在的时间。
     */
    @Override
    public final int getScrollTime() {
        return mScroller.getScrollTime();
    }

    /**
     * 获取当前正在执行的滚动结束时的目标横坐标。
     *
     * @return 滚动结束时的目标横坐标。
     */
    @Override
    public int getScrollFinalX() {
        return mScroller.getScrollFinalX();
    }

    /**
     * 获取当前正在执行的滚动结束时的目标纵坐标。
     *
     * @return 滚动结束时的目标纵坐标。
     */
    @Override
    public int getScrollFinalY() {
        return mScroller.getScrollFinalY();
    }

    /**
     * 设置滚动插值器。
     *
     * @param interpolator 滚动插值器。
     */
    @Override
    public final void setScrollInterpolator(Interpolator interpolator) {
        mScroller.setScrollInterpolator(interpolator);
    }

    /**
     * 设置指定视图是否响应滚动。
     *
     * @param view       目标视图。
     * @param sensivtive 是否响应滚动。
     */
    @Override
    public void setScrollSensitive(View view, boolean sensivtive) {
        mScroller.setScrollSensitive(view, sensivtive);
    }

    /**
     * 获取水平方向超过边界后的滚动模式。
     *
     * @return 水平方向超过边界后的滚动模式。
     */
    @Override
    public OverScrollMode getHorizontalOverScrollMode() {
        return mScroller.getHorizontalOverScrollMode();
    }

    /**
     * 设置水平方向超过边界后的滚动模式。
     *
     * @param value 水平方向超过边界后的滚动模式。
     */
    @Override
    public void setHorizontalOverScrollMode(OverScrollMode value) {
        mScroller.setHorizontalOverScrollMode(value);
    }

    /**
     * 获取垂直方向超过边界后的滚动模式。
     *
     * @return 垂直方向超过边界后的滚动模式。
     */
    @Override
    public OverScrollMode getVerticalOverScrollMode() {
        return mScroller.getVerticalOverScrollMode();
    }

    /**
     * 设置垂直方向超过边界后的滚动模式。
     *
     * @param value 垂直方向超过边界后的滚动模式。
     */
    @Override
    public void setVerticalOverScrollMode(OverScrollMode value) {
        mScroller.setVerticalOverScrollMode(value);
    }

    /**
     * 获取最大水平超过边界宽度。
     *
     * @return 最大水平超过边界宽度。
     */
    @Override
    public final int getMaxOverScrollWidth() {
        return mScroller.getMaxOverScrollWidth();
    }

    /**
     * 设置最大水平超过边界宽度。
     *
     * @param value 最大水平超过边界宽度。
     */
    @Override
    public final void setMaxOverScrollWidth(int value) {
        mScroller.setMaxOverScrollWidth(value);
    }

    /**
     * 获取最大垂直超过边界高度。
     *
     * @return 最大垂直超过边界高度。
     */
    @Override
    public final int getMaxOverScrollHeight() {
        return mScroller.getMaxOverScrollHeight();
    }

    /**
     * 设置最大垂直超过边界高度。
     *
     * @param value 最大垂直超过边界高度。
     */
    @Override
    public final void setMaxOverScrollHeight(int value) {
        mScroller.setMaxOverScrollHeight(value);
    }

    /**
     * 获取当前内容的可见范围。
     *
     * @return 当前内容的可见范围。
     */
    @Override
    public final Rect getViewportBounds() {
        return mScroller.getViewportBounds();
    }

    /**
     * 复制当前内容的可见范围。
     *
     * @return 当前内容的可见范围的副本。
     */
    @Override
    public final Rect copyViewportBounds() {
        return mScroller.copyViewportBounds();
    }

    /**
     * 设置当前内容的尺寸改变监听器，在内容的的尺寸改变后被执行。
     *
     * @param value 尺寸改变监听器。
     */
    @Override
    public void setOnContentBoundsChangedListener(OnContentBoundsChangedListener value) {
        mScroller.setOnContentBoundsChangedListener(value);
    }

    /**
     * 设置当前内容的滚动监听器。
     *
     * @param value 滚动监听器。
     */
    @Override
    public void setOnScrollListener(OnScrollListener value) {
        mScroller.setOnScrollListener(value);
    }

    /**
     * 获取水平方向上是否可以滚动。
     *
     * @return 如果水平方向上可以滚动返回 true，否则返回 false。
     */
    @Override
    public final boolean canScrollHorizontally() {
        return mScroller.canScrollHorizontally();
    }

    /**
     * 获取垂直方向上是否可以滚动。
     *
     * @return 如果垂直方向上可以滚动返回 true，否则返回 false。
     */
    @Override
    public final boolean canScrollVertically() {
        return mScroller.canScrollVertically();
    }

    /**
     * 获取水平方向上是否可以超过边界滚动。
     *
     * @return 如果水平方向上可以超过边界滚动返回 true，否则返回 false。
     */
    @Override
    public boolean canOverScrollHorizontally() {
        return mScroller.canOverScrollHorizontally();
    }

    /**
     * 获取垂直方向上是否可以超过边界滚动。
     *
     * @return 如果垂直方向上可以超过边界滚动返回 true，否则返回 false。
     */
    @Override
    public boolean canOverScrollVertically() {
        return mScroller.canOverScrollVertically();
    }

    /**
     * 获取是否正在滚动到达内容的左边。
     *
     * @return 如果正在滚动到达内容的左边返回 true，否则返回 false。
     */
    @Override
    public final boolean reachesContentLeft() {
        return mScroller.reachesContentLeft();
    }

    /**
     * 获取是否正在滚动到达内容的右边。
     *
     * @return 如果正在滚动到达内容的右边返回 true，否则返回 false。
     */
    @Override
    public final boolean reachesContentRight() {
        return mScroller.reachesContentRight();
    }

    /**
     * 获取是否正在滚动到达内容的上边。
     *
     * @return 如果正在滚动到达内容的上边返回 true，否则返回 false。
     */
    @Override
    public final boolean reachesContentTop() {
        return mScroller.reachesContentTop();
    }

    /**
     * 获取是否正在滚动到达内容的下边。
     *
     * @return 如果正在滚动到达内容的下边返回 true，否则返回 false。
     */
    @Override
    public final boolean reachesContentBottom() {
        return mScroller.reachesContentBottom();
    }

    /**
     * 获取指定的子视图是否可见。
     *
     * @param index 子视图的索引。
     * @return 如果对应的子视图可见返回 true，否则返回 false。
     */
    @Override
    public final boolean isChildViewable(int index) {
        return mScroller.isChildViewable(index);
    }

    /**
     * 平滑滚动当前内容的可见范围。
     *
     * @param tiltX           水平方向倾向大小。
     * @param tiltY           垂直方向倾向大小。
     * @param immediateHandle 滚动的直接处理程序。
     * @param finalHandle     滚动的最终处理程序。
     */
    @Override
    public void scrollSmoothly(float tiltX, float tiltY, Runnable immediateHandle, Runnable finalHandle) {
        mScroller.scrollSmoothly(tiltX, tiltY, immediateHandle, finalHandle);
    }

    /**
     * 直接滚动当前内容的可见范围。
     *
     * @param scrollX 目标水平方向坐标。
     * @param scrollY 目标垂直方向坐标。
     * @see #scrollSmoothlyTo(int, int, int, Runnable, Runnable)
     * @see #scrollSmoothlyBy(int, int, int, Runnable, Runnable)
     * @see #forceScrollSmoothlyTo(int, int, int, Runnable, Runnable)
     * @see #scrollSmoothly(float, float, Runnable, Runnable)
     */
    @Override
    public void scrollTo(int scrollX, int scrollY) {
        mScroller.scrollTo(scrollX, scrollY);
    }

    /**
     * 平滑滚动当前内容的可见范围。
     *
     * @param scrollX         目标水平方向坐标。
     * @param scrollY         目标垂直方向坐标。
     * @param duration        滚动时间。
     * @param immediateHandle 滚动的直接处理程序。
     * @param finalHandle     滚动的最终处理程序。
     * @see #scrollTo(int, int)
     * @see #scrollSmoothlyBy(int, int, int, Runnable, Runnable)
     * @see #forceScrollSmoothlyTo(int, int, int, Runnable, Runnable)
     * @see #scrollSmoothly(float, float, Runnable, Runnable)
     */
    @Override
    public final void scrollSmoothlyTo(int scrollX, int scrollY, int duration, Runnable immediateHandle, Runnable finalHandle) {
        mScroller.scrollSmoothlyTo(scrollX, scrollY, duration, immediateHandle, finalHandle);
    }

    /**
     * 平滑滚动当前内容的可见范围。
     *
     * @param tickX           累加的目标水平方向坐标。
     * @param tickY           累加的目标垂直方向坐标。
     * @param duration        滚动时间。
     * @param immediateHandle 滚动的直接处理程序。
     * @param finalHandle     滚动的最终处理程序。
     * @see #scrollTo(int, int)
     * @see #scrollSmoothlyTo(int, int, int, Runnable, Runnable)
     * @see #forceScrollSmoothlyTo(int, int, int, Runnable, Runnable)
     * @see #scrollSmoothly(float, float, Runnable, Runnable)
     */
    @Override
    public final void scrollSmoothlyBy(int tickX, int tickY, int duration, Runnable immediateHandle, Runnable finalHandle) {
        mScroller.scrollSmoothlyBy(tickX, tickY, duration, immediateHandle, finalHandle);
    }

    /**
     * 平滑并且强制滚动当前内容的可见范围。
     *
     * @param scrollX         目标水平方向坐标。
     * @param scrollY         目标垂直方向坐标。
     * @param duration        滚动时间。
     * @param immediateHandle 滚动的直接处理程序。
     * @param finalHandle     滚动的最终处理程序。
     * @see #scrollSmoothlyTo(int, int, int, Runnable, Runnable)
     * @see #scrollSmoothlyBy(int, int, int, Runnable, Runnable)
     * @see #scrollSmoothly(float, float, Runnable, Runnable)
     * @see #scrollTo(int, int)
     */
    @Override
    public final void forceScrollSmoothlyTo(int scrollX, int scrollY, int duration, Runnable immediateHandle, Runnable finalHandle) {
        mScroller.forceScrollSmoothlyTo(scrollX, scrollY, duration, immediateHandle, finalHandle);
    }

    /**
     * 直接完成当前内容的滚动。
     *
     * @see #scrollSmoothlyTo(int, int, int, Runnable, Runnable)
     * @see #scrollSmoothlyBy(int, int, int, Runnable, Runnable)
     * @see #forceScrollSmoothlyTo(int, int, int, Runnable, Runnable)
     * @see #scrollSmoothly(float, float, Runnable, Runnable)
     * @see #scrollTo(int, int)
     */
    @Override
    public void finishScroll() {
        mScroller.finishScroll();
    }

    /**
     * 直接且强制滚动当前内容的可见范围。
     *
     * @param scrollX 目标水平方向坐标。
     * @param scrollY 目标垂直方向坐标。
     */
    @Override
    public void forceScrollTo(int scrollX, int scrollY) {
        mScroller.forceScrollTo(scrollX, scrollY);
    }

    /**
     * 直接恢复到正常滚动范围。
     */
    @Override
    public void springBack() {
        mScroller.springBack();
    }

    /**
     * 平滑弹回到正常滚动范围。
     *
     * @see #scrollSmoothlyTo(int, int, int, Runnable, Runnable)
     * @see #scrollSmoothlyBy(int, int, int, Runnable, Runnable)
     * @see #forceScrollSmoothlyTo(int, int, int, Runnable, Runnable)
     * @see #scrollSmoothly(float, float, Runnable, Runnable)
     * @see #scrollTo(int, int)
     */
    @Override
    public void springBackSmoothly() {
        mScroller.springBackSmoothly();
    }

    /**
     * 将目标矩形移动到指定区域。
     *
     * @param theRect     目标矩形。
     * @param theRefPoint 指定区域。
     * @see #copyViewportBounds()
     * @see #scrollTo(int, int)
     */
    @Override
    public void bringContentInto(Rect theRect, Rect theRefPoint) {
        mScroller.bringContentInto(theRect, theRefPoint);
    }

    /**
     * 将目标矩形平滑移动到指定区域。
     *
     * @param theRect         目标矩形。
     * @param alignSize       指定区域。
     * @param duration        滚动时间。
     * @param immediateHandle 滚动的直接处理程序。
     * @param finalHandle     滚动的最终处理程序。
     * @see #bringContentInto(Rect, Rect)
     * @see #scrollSmoothlyTo(int, int, int, Runnable, Runnable)
     */
    @Override
    public void bringContentSmoothlyInto(Rect theRect, Rect alignSize, int duration, Runnable immediateHandle, Runnable finalHandle) {
        mScroller.bringContentSmoothlyInto(theRect, alignSize, duration, immediateHandle, finalHandle);
    }

    /**
     * 将指定的点从内容坐标系转换为视图坐标系。
     *
     * @param point 需要转换的点。
     * @return 结果点。
     */
    @Override
    public Point content2view(Point point) {
        return mScroller.content2view(point);
    }

    /**
     * 将指定的矩形从内容坐标系转换为视图坐标系。
     *
     * @param rect 需要转换的矩形。
     * @return 结果矩形。
     */
    @Override
    public Rect content2view(Rect rect) {
        return mScroller.content2view(rect);
    }

    /**
     * 将指定的点从视图坐标系转换为内容坐标系。
     *
     * @param point 需要转换的点。
     * @return 结果点。
     */
    @Override
    public Point view2content(Point point) {
        return mScroller.view2content(point);
    }

    /**
     * 将指定的矩形从视图坐标系转换为内容坐标系。
     *
     * @param rect 需要转换的矩形。
     * @return 结果矩形。
     */
    @Override
    public Rect view2content(Rect rect) {
        return mScroller.view2content(rect);
    }

    /**
     * 子视图请求改变触屏事件拦截状态时，同时通知滚动器。
     *
     * @param disallowIntercept 是否禁止拦截。
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // The scroller is told after the framework has recorded the request, so its drag tracking
        // stays consistent with the child's choice to handle the gesture itself.
        mScroller.afterTargetRequestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * 设置背景颜色，同时设置嵌入式网页的背景颜色。
     *
     * @param color 绘制颜色。
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // The same colour is set on both, so the container background shows through with the same
        // colour as the page wherever the two do not overlap, for example during over-scroll.
        mWebView.setBackgroundColor(color);
    }

    /**
     * 绘制内容及滚动器的附加内容。
     *
     * @param canvas 绘制使用的画布或缓冲。
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Shifting the canvas by the web view's scroll offset lets the scroller draw its thumbs in
        // the same coordinates as the web content; the translate back restores the canvas for
        // anything drawn later.
        canvas.translate(-mWebView.getScrollX(), -mWebView.getScrollY());
        mScroller.afterTargetDraw(canvas);
        canvas.translate(mWebView.getScrollX(), mWebView.getScrollY());
        // Invalidates again while the web view still reports itself dirty, so a web redraw that
        // arrives during this pass is not lost.
        if (mWebView.isDirty()) {
            invalidate();
        }
    }

    /**
     * 测量内容。
     *
     * @param widthMeasureSpec  宽度的测量规范。
     * @param heightMeasureSpec 高度的测量规范。
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The container takes exactly the web view's measured size; the container adds no padding
        // or extra space of its own.
        mWebView.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mWebView.getMeasuredWidth(), mWebView.getMeasuredHeight());
    }

    /**
     * 布局内容。
     *
     * @param changed 内容的尺寸是否发生变化。
     * @param left    内容左侧在父控件中的坐标。
     * @param top     内容顶部在父控件中的坐标。
     * @param right   内容右侧在父控件中的坐标。
     * @param bottom  内容底部在父控件中的坐标。
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Bounds are converted to local coordinates, so the web view always fills the container
        // starting at 0,0; scrolling is done through scroll offsets, not by moving this layout.
        mWebView.layout(0, 0, right - left, bottom - top);
    }

    /**
     * 将触屏事件转换到网页视图的坐标系后交由滚动器处理。
     *
     * @param event 触屏事件。
     * @return 如果事件被成功处理返回 true，否则返回 false。
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is copied into the web view's coordinate space, which is the space the
        // scroller's gesture logic works in.
        MotionEvent motionEvent = UiUtils.obtainMotionEvent(event, this, mWebView);
        boolean result = mScroller.onTargetTouchEvent(motionEvent);
        // The copy was obtained just for this call and must be recycled here, after the scroller
        // is done with it.
        motionEvent.recycle();
        return result;
    }

    /**
     * 将触屏事件转换到网页视图的坐标系后交由滚动器判断是否拦截。
     *
     * @param event 触屏事件。
     * @return 如果拦截事件返回 true，否则返回 false。
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Same conversion as onTouchEvent, so a gesture is seen in one coordinate space both
        // before and after the container starts intercepting it.
        MotionEvent motionEvent = UiUtils.obtainMotionEvent(event, this, mWebView);
        boolean result = mScroller.onTargetInterceptTouchEvent(motionEvent);
        motionEvent.recycle();
        return result;
    }

    /**
     * Empty hook for subclasses, called when a page starts and before the WebpageClient is
     * notified.
     */
    protected void onPageStarted(String url, Bitmap favicon) {
    }

    /**
     * Empty hook for subclasses, called after the load state is cleared and before the
     * WebpageClient is notified.
     */
    protected void onPageFinished(String url) {
    }

    /**
     * 当视图添加窗口层次树。
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The scroller is notified after the framework attach, so the view is already in a window
        // when the scroller handles the attach.
        mScroller.afterTargetAttachedToWindow();
    }

    /**
     * 当视图从窗口层次树移除。
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mScroller.afterTargetDetachedFromWindow();
    }

    /**
     * 获取当前 url。
     *
     * @return 当前 url。
     */
    public String getCurrentUrl() {
        // Holds the URL from the most recent start, finish or un-overridden navigation; it is
        // empty until the first of these happens.
        return this.mCurrentUrl;
    }

    /**
     * 判断是否还在加载。
     */
    public boolean isLoading() {
        // Stays true after a load error until onPageFinished runs.
        return this.mLoading;
    }

    /**
     * 获取加载错误码。
     *
     * @return 错误码，0 表示没有错误
     */
    public int getLoadingError() {
        // Besides codes passed to onReceivedError, the value -8 is set by the load timer, and a
        // code stays in place after the page finishes.
        return this.mLoadingError;
    }

    /**
     * Value in milliseconds; see the field for how zero and negative values behave.
     */
    public long getLoadingTimeout() {
        return this.mLoadingTimeout;
    }

    /**
     * Only pages that start after this call use the new value; a timer that is already running
     * keeps its original delay.
     */
    public void setLoadingTimout(long loadingTimeout) {
        this.mLoadingTimeout = loadingTimeout;
    }

    /**
     * 加载某网页。
     *
     * @param url 网页地址。
     */
    public void loadUrl(String url) {
        // A null or empty URL is ignored, so neither the load nor the URL check happens.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mWebView.loadUrl(url);
        // The check runs on the URL as requested; any redirect is checked again when it reaches
        // shouldOverrideUrlLoading.
        setUrlSafety(url);
    }

    /**
     * Updates the flag only for http, https and file URLs; for example, an about: or javascript:
     * URL keeps whatever the last such URL decided.
     */
    private void setUrlSafety(String url) {
        if (shouldCheckUrlSafety(url)) {
            mCanUseDkJsInterface = isDkUrl(url);
        }
    }

    /**
     * Scheme comparison ignores case; if the URL does not parse or has no scheme, it yields an
     * empty scheme, which matches none of the three.
     */
    private boolean shouldCheckUrlSafety(@NonNull String url) {
        Uri uri = UriUtils.safeParseUri(url);
        String scheme = uri != null && uri.getScheme() != null ? uri.getScheme() : "";
        return scheme.equalsIgnoreCase("http") ||
                scheme.equalsIgnoreCase("https") ||
                scheme.equalsIgnoreCase("file");
    }

    /**
     * An http or https URL qualifies by host, and a file URL by its normalised path. Any URL that
     * does not qualify in these ways still returns true when the server config reports that the
     * online server is not in use.
     */
    private boolean isDkUrl(String url) {
        Uri uri = UriUtils.safeParseUri(url);
        String scheme = uri != null && uri.getScheme() != null ? uri.getScheme() : "";
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            String host = uri.getHost() != null ? uri.getHost() : "";
            // A missing host is treated as an empty string, which the pattern cannot match, so
            // such a URL falls through to the other checks.
            if (mDkHostPattern.matcher(host).matches()) {
                return true;
            }
            // A second host test, used as an alternative to the pattern; either one is enough.
            if (UrlResolverHelper.isMiHost(host)) {
                return true;
            }
        } else if (scheme.equalsIgnoreCase("file")) {
            // A file url qualifies if its path starts with the app's files directory or cache
            // directory path. The path is normalised before the string prefix test.
            String filePath = normalizePath(uri.getPath() != null ? uri.getPath() : "");
            // For example, a path of the app's files directory followed by "/a/../b.html" becomes
            // that directory followed by "/b.html" after normalising, and passes the test.
            if (filePath.startsWith(DkApp.get().getFilesDir().getPath())) {
                return true;
            }
            if (filePath.startsWith(DkApp.get().getCacheDir().getPath())) {
                return true;
            }
        }
        // Reached for every URL that no earlier test accepted, including unparsable ones, so the
        // result then depends only on the server config.
        return !DkServerUriConfig.get().isOnlineServer();
    }

    /**
     * Removes "." and ".." segments, so that a path climbing out of an app directory is judged by
     * where it ends up, not by how it is written.
     */
    private static String normalizePath(String path) {
        try {
            // The path becomes a URI with no scheme or host; for example, "/x/y/../z" normalises
            // to "/x/z". A syntax error yields an empty string.
            String normalized = new URI(null, null, path, null).normalize().getPath();
            return normalized != null ? normalized : "";
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /**
     * 获取网页客户端。
     */
    public WebpageClient getWebpageClient() {
        return this.mWebpageClient;
    }

    /**
     * 设置网页客户端。
     */
    public void setWebpageClient(WebpageClient webpageClient) {
        // No call is forwarded here; the client is only stored and read by the web view client's
        // callbacks.
        this.mWebpageClient = webpageClient;
    }

    /**
     * 设置下载监听器。
     *
     * @param downloadListener 下载监听器。
     */
    public void setDownloadListener(DownloadListener downloadListener) {
        // Passed straight to the web view; downloads do not go through WebpageClient.
        mWebView.setDownloadListener(downloadListener);
    }

    /**
     * 设置网页 Chrome 客户端。
     */
    public void setWebpageChromeClient(WebpageChromeClient webpageChromeClient) {
        this.mWebpageChromeClient = webpageChromeClient;
    }

    /**
     * 添加一个javascript接口，实现页面和操作系统层交互功能。
     * 此接口会导入一个java对象，使网页获得javascript相应对象的控制权。此方法可以方便的将
     * html中的javascript对象和android的java对象绑定在一起。在页面的javascript中通过该名
     * 字控制相应的java对象
     *
     * @param object 需要导入的java对象
     * @param name   javascript接口对象的名字
     */
    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    /**
     * 移除名字为name的接口.
     */
    public void removeJavascriptInterface(String name) {
        mWebView.removeJavascriptInterface(name);
    }

    /**
     * 获取相应得参数的设定(WebKit).
     *
     * @return 相关的 webkit 参数对象.
     */
    public WebSettings getSettings() {
        return mWebView.getSettings();
    }

    /**
     * 重新加载网页.
     */
    public void reload() {
        mWebView.reload();
    }

    /**
     * 终止加载网页.
     */
    public void stopLoading() {
        // Clearing the timer field turns any pending timeout into a no-op, because notifyTimeout
        // compares the firing runnable with this field.
        mWebView.stopLoading();
        mLoadingTimer = null;
    }

    /**
     * 获取是否有后退记录
     *
     * @return 是否有网页后退记录
     */
    public boolean canGoBack() {
        return this.mWebView.canGoBack();
    }

    /**
     * 向后翻页
     */
    public void goBack() {
        this.mWebView.goBack();
    }

    /**
     * 获取是否有前进记录
     *
     * @return 是否有前进记录
     */
    public boolean canGoForward() {
        return this.mWebView.canGoForward();
    }

    /**
     * 向前翻页
     */
    @SuppressWarnings("JavadocReference")
    public void goForward() {
        this.mWebView.goForward();
    }

    /**
     * 获取当前页在后退栈或前进栈中是否可以移到偏移量为steps的一页
     *
     * @param steps steps > 0意味可以向前移动,否则向后移动.
     * @return true表示可以移动.
     */
    public boolean canGoBackOrForward(int steps) {
        return this.mWebView.canGoBackOrForward(steps);
    }

    /**
     * 向前或向后移动steps步.
     *
     * @param steps 步数,可正或负
     */
    @SuppressWarnings("JavadocReference")
    public void goBackOrForward(int steps) {
        this.mWebView.goBackOrForward(steps);
    }

    /**
     * 是否启动私人浏览模式.
     *
     * @return true 私有浏览.
     */
    public boolean isPrivateBrowsingEnabled() {
        return this.mWebView.isPrivateBrowsingEnabled();
    }

    /**
     * 使页面上翻一页
     *
     * @param top 若top为true, 则直接滚动到页面顶部.
     * @return 页面是否发生了滚动.
     */
    public boolean pageUp(boolean top) {
        return this.mWebView.pageUp(top);
    }

    /**
     * 使页面下翻一页
     *
     * @param bottom 若bottom为true, 则直接滚动到页面底部.
     * @return 页面是否发生了滚动.
     */
    public boolean pageDown(boolean bottom) {
        return this.mWebView.pageDown(bottom);
    }

    /**
     * 复制历史记录.
     * 返回的 WebBackForwardList 是只读的，用于获取历史记录的列表。
     *
     * @return WebBackForwardList 历史记录列表
     */
    public WebBackForwardList copyBackForwardList() {
        return this.mWebView.copyBackForwardList();
    }

    /**
     * 销毁当前 webview .
     */
    public void destroy() {
        // Goes through PrivateWebView.destroy, which sets mDestroyed, and drops the pending
        // timeout in the same way as stopLoading.
        mWebView.destroy();
        mLoadingTimer = null;
    }

    /**
     * 清除当前webview访问的历史记录
     * 只会webview访问历史记录里的所有记录除了当前访问记录
     */
    public void clearHistory() {
        mWebView.clearHistory();
    }

    /**
     * 设置是否允许调试网页
     *
     * @param debugging 是否允许调试
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setWebContentsDebuggingEnabled(boolean debugging) {
        // Static pass-through to the platform WebView setting, which applies to every web view in
        // the process.
        PrivateWebView.setWebContentsDebuggingEnabled(debugging);
    }

    /**
     * 得到一个滚动对象
     *
     * @param webView 滚动的目标网页视图
     * @return 滚动对象.
     */
    protected PrivateScroller newScroller(PrivateWebView webView) {
        // Called from the constructor, before mWebView is assigned, so an override must use the
        // argument rather than the field.
        return new PrivateScroller(webView);
    }

    /**
     * 得到一个 webview 对象
     *
     * @return 新的 {@link PrivateWebView} 对象
     */
    protected PrivateWebView newWebView() {
        // Called from the constructor before the scroller exists; the returned view also installs
        // this class's WebViewClient and WebChromeClient.
        return new PrivateWebView(getContext());
    }

    /**
     * Reports the flag from the last URL check; it is false until an http, https or file URL has
     * been checked.
     */
    public boolean canUseDkInterface() {
        return mCanUseDkJsInterface;
    }

    /**
     * {@link PrivateWebView#onPause()}
     */
    public void onPause() {
        // Goes to the PrivateWebView override, so repeated calls while already paused have no
        // effect.
        mWebView.onPause();
    }

    /**
     * {@link PrivateWebView#onResume()}
     */
    public void onResume() {
        // A later draw also calls this, so a view resumed here and then hidden may pause again
        // after its next visibility check.
        mWebView.onResume();
    }

    /**
     * Records load state in the outer view and then forwards each platform callback to
     * mWebpageClient with the outer WebpageView as the view argument, or to the default
     * WebViewClient when no client is set.
     */
    private class PrivateWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The URL is checked before the client decides, so the flag changes even for
            // navigations the client ends up overriding.
            setUrlSafety(url);
            boolean result = mWebpageClient != null ?
                    mWebpageClient.shouldOverrideUrlLoading(WebpageView.this, url) :
                    super.shouldOverrideUrlLoading(view, url);
            // Load state changes only when the web view will actually navigate; an overridden URL
            // leaves the current URL and loading flag as they were.
            if (!result) {
                mCurrentUrl = url;
                mLoading = true;
                mLoadingError = 0;
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The error code is reset here, so an error from an earlier page does not carry into
            // this one.
            mCurrentUrl = url;
            mLoading = true;
            mLoadingError = 0;
            // Each start makes a new timer and replaces the field, which silently supersedes any
            // earlier timer still pending. For example, a redirect at 5 s with a 30 s timeout
            // means the first timer's run at 30 s finds itself replaced and does nothing.
            if (mLoadingTimeout > 0) {
                mLoadingTimer = new TimeoutRunnable(this);
                MainThread.runLater(mLoadingTimer, mLoadingTimeout);
            }
            // The subclass hook always runs, even when a WebpageClient is set, and runs before the
            // client sees the event.
            WebpageView.this.onPageStarted(url, favicon);
            if (mWebpageClient != null) {
                mWebpageClient.onPageStarted(WebpageView.this, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        /**
         * Runs on the main thread when a timer fires. Only the timer currently in mLoadingTimer
         * counts, and only while a page is still loading; the client then gets a timeout error
         * with the URL of the page being loaded.
         */
        void notifyTimeout(TimeoutRunnable tr) {
            if (mLoadingTimer != tr) {
                return;
            }
            mLoadingTimer = null;
            if (mLoading) {
                // Stopping first means the client's error callback sees a web view that has
                // already given up on the page.
                mWebView.stopLoading();
                mLoadingError = -8; // 网络超时错误代码
                if (mWebpageClient != null) {
                    mWebpageClient.onReceivedError(WebpageView.this, mLoadingError, "loading timeout", mCurrentUrl);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Finishing clears the loading flag and drops the timer, but keeps any error code set
            // during the load.
            mCurrentUrl = url;
            mLoading = false;
            mLoadingTimer = null;
            WebpageView.this.onPageFinished(url);
            if (mWebpageClient != null) {
                mWebpageClient.onPageFinished(WebpageView.this, url);
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (mWebpageClient != null) {
                mWebpageClient.onLoadResource(WebpageView.this, url);
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // With no client, the platform default is used, so the web view loads the request
            // itself.
            return mWebpageClient != null ?
                    mWebpageClient.shouldInterceptRequest(WebpageView.this, url) :
                    super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The code is stored before any client runs, so getLoadingError already returns it
            // inside the client's callback.
            mLoadingError = errorCode;
            if (mWebpageClient != null) {
                mWebpageClient.onReceivedError(WebpageView.this, errorCode, description, failingUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (mWebpageClient != null) {
                mWebpageClient.onFormResubmission(WebpageView.this, dontResend, resend);
            } else {
                super.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (mWebpageClient != null) {
                mWebpageClient.doUpdateVisitedHistory(WebpageView.this, url, isReload);
            } else {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (mWebpageClient != null) {
                mWebpageClient.onReceivedSslError(WebpageView.this, handler, error);
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (mWebpageClient != null) {
                mWebpageClient.onReceivedHttpAuthRequest(WebpageView.this, handler, host, realm);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return mWebpageClient != null ?
                    mWebpageClient.shouldOverrideKeyEvent(WebpageView.this, event) :
                    super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (mWebpageClient != null) {
                mWebpageClient.onScaleChanged(WebpageView.this, oldScale, newScale);
            } else {
                super.onScaleChanged(view, oldScale, newScale);
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            if (mWebpageClient != null) {
                mWebpageClient.onReceivedLoginRequest(WebpageView.this, realm, account, args);
            } else {
                super.onReceivedLoginRequest(view, realm, account, args);
            }
        }
    }

    /**
     * Static, and holds the web view client only weakly, so a pending main-thread task does not
     * keep the client, or the view it belongs to, alive.
     */
    private static class TimeoutRunnable implements Runnable {
        private final WeakReference<PrivateWebViewClient> mPrivateWebViewClientHolder;

        TimeoutRunnable(PrivateWebViewClient privateWebViewClient) {
            mPrivateWebViewClientHolder = new WeakReference<>(privateWebViewClient);
        }

        @Override
        public void run() {
            // If the client has already been collected, the timeout is simply dropped.
            PrivateWebViewClient pwvc = mPrivateWebViewClientHolder.get();
            if (pwvc != null) {
                pwvc.notifyTimeout(this);
            }
        }
    }

    /**
     * Forwards each platform chrome callback to mWebpageChromeClient, or to the platform default
     * when it is null. Most methods pass the outer WebpageView as the view; the geolocation,
     * permission, console, video and history methods pass no view at all.
     */
    private class PrivateWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.onProgressChanged(WebpageView.this, newProgress);
            } else {
                super.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.onReceivedTitle(WebpageView.this, title);
            } else {
                super.onReceivedTitle(view, title);
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.onReceivedIcon(WebpageView.this, icon);
            } else {
                super.onReceivedIcon(view, icon);
            }
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.onReceivedTouchIconUrl(WebpageView.this, url, precomposed);
            } else {
                super.onReceivedTouchIconUrl(view, url, precomposed);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (mWebpageChromeClient != null) {
                final CustomViewCallback customViewCallback = callback;
                // The platform callback is wrapped in the WebpageChromeClient type, and calling
                // onCustomViewHidden on the wrapper calls it on the captured platform callback.
                mWebpageChromeClient.onShowCustomView(view,
                        new WebpageChromeClient.CustomViewCallback() {
                            @Override
                            public void onCustomViewHidden() {
                                customViewCallback.onCustomViewHidden();
                            }
                        });
            } else {
                super.onShowCustomView(view, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.onHideCustomView();
            } else {
                super.onHideCustomView();
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            return mWebpageChromeClient != null ?
                    mWebpageChromeClient.onCreateWindow(WebpageView.this, dialog, userGesture, resultMsg) :
                    super.onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        @Override
        public void onRequestFocus(WebView view) {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.onRequestFocus(WebpageView.this);
            } else {
                super.onRequestFocus(view);
            }
        }

        @Override
        public void onCloseWindow(WebView window) {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.onCloseWindow(WebpageView.this);
            } else {
                super.onCloseWindow(window);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return mWebpageChromeClient != null ?
                    mWebpageChromeClient.onJsAlert(WebpageView.this, url, message, result) :
                    super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return mWebpageChromeClient != null ?
                    mWebpageChromeClient.onJsConfirm(WebpageView.this, url, message, result) :
                    super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return mWebpageChromeClient != null ?
                    mWebpageChromeClient.onJsPrompt(WebpageView.this, url, message, defaultValue, result) :
                    super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return mWebpageChromeClient != null ?
                    mWebpageChromeClient.onJsBeforeUnload(WebpageView.this, url, message, result) :
                    super.onJsBeforeUnload(view, url, message, result);
        }

        /**
         * The origin and platform callback are passed through unchanged; the client must answer
         * the callback itself.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
            } else {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.onGeolocationPermissionsHidePrompt();
            } else {
                super.onGeolocationPermissionsHidePrompt();
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.onPermissionRequest(request);
            } else {
                super.onPermissionRequest(request);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.onPermissionRequestCanceled(request);
            } else {
                super.onPermissionRequestCanceled(request);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return mWebpageChromeClient != null ?
                    mWebpageChromeClient.onConsoleMessage(consoleMessage) :
                    super.onConsoleMessage(consoleMessage);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return mWebpageChromeClient != null ?
                    mWebpageChromeClient.getDefaultVideoPoster() :
                    super.getDefaultVideoPoster();
        }

        @Override
        public View getVideoLoadingProgressView() {
            return mWebpageChromeClient != null ?
                    mWebpageChromeClient.getVideoLoadingProgressView() :
                    super.getVideoLoadingProgressView();
        }

        @Override
        public void getVisitedHistory(ValueCallback<String[]> callback) {
            if (mWebpageChromeClient != null) {
                mWebpageChromeClient.getVisitedHistory(callback);
            } else {
                super.getVisitedHistory(callback);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The platform parameters are adapted to the WebpageChromeClient interface; each
            // getter reads the platform object at the time it is called, not when the wrapper was
            // made.
            return mWebpageChromeClient != null ?
                    mWebpageChromeClient.onShowFileChooser(WebpageView.this, filePathCallback, new WebpageChromeClient.FileChooserParams() {
                        @Override
                        public boolean isCaptureEnabled() {
                            return fileChooserParams.isCaptureEnabled();
                        }

                        @Override
                        public CharSequence getTitle() {
                            return fileChooserParams.getTitle();
                        }

                        @Override
                        public int getMode() {
                            return fileChooserParams.getMode();
                        }

                        @Override
                        public String getFilenameHint() {
                            return fileChooserParams.getFilenameHint();
                        }

                        @Override
                        public String[] getAcceptTypes() {
                            return fileChooserParams.getAcceptTypes();
                        }

                        @Override
                        public Intent createIntent() {
                            return fileChooserParams.createIntent();
                        }
                    }) :
                    super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }

    /**
     * 用于嵌入式网页的滚动，目标是一个 {@link PrivateWebView} 对象。
     */
    public class PrivateScroller extends ViewScroller {
        /**
         * 构造用于嵌入式网页的滚动的控制器。
         *
         * @param viewGroup 滚动的目标视图。
         */
        public PrivateScroller(ViewGroup viewGroup) {
            super(viewGroup);
        }

        /**
         * 使用网页视图的父类方法绘制目标的内容。
         *
         * @param canvas 绘制使用的画布或缓冲。
         */
        @SuppressWarnings("RedundantCast")
        @Override
        protected void superTargetDraw(Canvas canvas) {
            // Calls the WebView's inherited draw through superDraw and not PrivateWebView.draw.
            // This avoids recursion, because that override calls back into the scroller.
            mWebView.superDraw(canvas);
        }

        /**
         * 滚动内容：网页在自身的滚动范围内滚动，超出的部分由外层容器滚动。
         *
         * @param scrollX 水平方向坐标。
         * @param scrollY 垂直方向坐标。
         */
        @Override
        protected void superTargetScrollTo(int scrollX, int scrollY) {
            // The most the web view itself can scroll is its content range minus its size, never
            // less than 0. For example, a content height of 3000 in a view 1000 high gives a
            // maxScrollY of 2000.
            int maxScrollX = Math.max(0, mWebView.getHorizontalScrollRange() - mWebView.getWidth());
            int maxScrollY = Math.max(0, mWebView.getVerticalScrollRange() - mWebView.getHeight());
            // Split the scroll offset between the webview (content range) and the container (the rest).
            int webScrollX;
            // With maxScrollX of 500: 300 gives the web view 300 and the container 0; 700 gives
            // the web view 500 and the container 200; -40 gives the web view 0 and the container
            // -40.
            if (scrollX < 0) {
                webScrollX = 0;
            } else if (scrollX > maxScrollX) {
                webScrollX = maxScrollX;
                scrollX -= maxScrollX;
            } else {
                webScrollX = scrollX;
                scrollX = 0;
            }
            // Split the scroll offset between the webview (content range) and the container (the rest).
            int webScrollY = 0;
            // The vertical split works the same way. With maxScrollY of 2000, 2300 gives the web
            // view 2000 and the container 300, and -120 keeps the web view at 0 while the
            // container scrolls to -120.
            if (scrollY >= 0) {
                if (scrollY > maxScrollY) {
                    webScrollY = maxScrollY;
                    scrollY -= maxScrollY;
                } else {
                    webScrollY = scrollY;
                    scrollY = 0;
                }
            }
            // The container's scroll offset is changed through View.scrollTo, skipping this
            // class's scrollTo override, which would send the call back into the scroller. Both
            // scrolls are skipped when nothing changed, which avoids extra invalidation.
            if (WebpageView.super.getScrollX() != scrollX || WebpageView.super.getScrollY() != scrollY) {
                WebpageView.super.scrollTo(scrollX, scrollY);
            }
            if (mWebView.getScrollX() != webScrollX || mWebView.getScrollY() != webScrollY) {
                mWebView.scrollTo(webScrollX, webScrollY);
            }
            // Below API 21, the scroller's stretch is shown by scaling the web view and moving it
            // with translations; on newer versions, overrideTargetDraw hands drawing to the
            // scroller instead.
            if (Build.VERSION.SDK_INT < 21) {
                int stretchWidth = stretchX();
                int stretchHeight = stretchY();
                if (stretchWidth > 0) {
                    // For example, a width of 1000 and a stretch of 100 give a scaleX of 1.1 and a
                    // translation of 50, half the stretch. Past the right-hand limit, the viewport
                    // overshoot minus that half is used instead.
                    float scaleX = (float) (mWebView.getWidth() + stretchWidth) / (float) (mWebView.getWidth());
                    if (getViewportBounds().left > maxScrollX()) {
                        mWebView.setTranslationX(getViewportBounds().left - maxScrollX() - stretchWidth / 2.0f);
                    } else {
                        mWebView.setTranslationX(stretchWidth / 2.0f);
                    }
                    mWebView.setScaleX(scaleX);
                } else {
                    mWebView.setTranslationX(0);
                    mWebView.setScaleX(1.0f);
                }
                if (stretchHeight > 0) {
                    float scaleY = (float) (mWebView.getHeight() + stretchHeight) / (float) (mWebView.getHeight());
                    if (getViewportBounds().top > maxScrollY()) {
                        mWebView.setTranslationY(getViewportBounds().top - maxScrollY() - stretchHeight / 2.0f);
                    } else {
                        mWebView.setTranslationY(stretchHeight / 2.0f);
                    }
                    mWebView.setScaleY(scaleY);
                } else {
                    mWebView.setTranslationY(0);
                    mWebView.setScaleY(1.0f);
                }
            }
        }

        /**
         * 绘制目标：低于 API 21 时直接使用网页视图的父类方法绘制，否则交由滚动器处理。
         *
         * @param canvas 绘制使用的画布或缓冲。
         */
        @Override
        public void overrideTargetDraw(Canvas canvas) {
            // Below API 21, drawing skips the scroller's version and relies on the transforms set
            // in superTargetScrollTo.
            if (Build.VERSION.SDK_INT < 21) {
                superTargetDraw(canvas);
            } else {
                super.overrideTargetDraw(canvas);
            }
        }
    }

    /**
     * 嵌入式网页视图。
     * <p>
     * 负责使网页滚动和缩放的视图。
     */
    @SuppressLint("ViewConstructor")
    public class PrivateWebView extends WebView implements ViewTreeObserver.OnPreDrawListener {
        /**
         * 构造一个嵌入式网页视图。
         *
         * @param context 本地环境。
         */
        @SuppressLint("SetJavaScriptEnabled")
        public PrivateWebView(Context context) {
            // Turns off the web view's own fading edges, over-scroll effect and vertical
            // scrollbar; the container's scroller draws thumbs and handles over-scroll for it.
            super(context);
            setFadingEdgeLength(0);
            setOverScrollMode(OVER_SCROLL_NEVER);
            setVerticalScrollBarEnabled(false);
            WebSettings webSettings = getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            // No HTTP cache is used, so every load fetches from the network.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setUseWideViewPort(true);
            // The two clients are inner classes of WebpageView, so every callback reaches the
            // outer view's state and delegates.
            setWebViewClient(new PrivateWebViewClient());
            setWebChromeClient(new PrivateWebChromeClient());
        }

        /**
         * 获取内容的水平范围宽度。
         *
         * @return 内容的水平范围宽度。
         * @see View#computeHorizontalScrollRange()
         */
        @SuppressWarnings("deprecation")
        public int getHorizontalScrollRange() {
            // Gives public access to the protected range calculation; both the scroller split and
            // onPreDraw read it.
            return computeHorizontalScrollRange();
        }

        /**
         * 获取内容的垂直范围宽度。
         *
         * @return 内容的垂直范围宽度。
         * @see View#computeVerticalScrollRange()
         */
        @SuppressWarnings("deprecation")
        public int getVerticalScrollRange() {
            return computeVerticalScrollRange();
        }

        /**
         * 使用父类的方式绘制内容。
         *
         * @param canvas 绘制使用的画布或缓冲。
         */
        public void superDraw(Canvas canvas) {
            // Used only by PrivateScroller.superTargetDraw, as the path to the real WebView
            // drawing that skips this class's draw override.
            super.draw(canvas);
        }

        @Override
        public void destroy() {
            // The flag is set before the platform destroy, so the visibility check is already off
            // once destruction begins.
            mDestroyed = true;
            super.destroy();
        }

        /**
         * 绘制内容，并进行变换。
         *
         * @param canvas 绘制使用的画布或缓冲。
         */
        @SuppressWarnings("MissingSuperCall")
        @Override
        public void draw(Canvas canvas) {
            // Every draw resumes a paused web view. Being drawn is treated as visible, and the
            // check scheduled next pauses it again if it turns out not to be.
            onResume();
            mScroller.overrideTargetDraw(canvas);
            // Schedules at most one pending check at a time, counted from the first draw after the
            // previous check ran.
            checkVisibleLater();
        }

        /**
         * 连接到窗口的回调事件。
         * <p>
         * 注册绘制前的回调。
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registration happens per attach; the removal on detach keeps the listener from
            // staying on an observer this view no longer belongs to.
            getViewTreeObserver().addOnPreDrawListener(this);
        }

        /**
         * 从窗口断开的回调事件。
         * <p>
         * 移除绘制前的回调并暂停网页。
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            getViewTreeObserver().removeOnPreDrawListener(this);
            // Detaching pauses the page; it stays paused until the next draw after it is attached
            // again.
            onPause();
        }

        /**
         * 当绘制内容之前的回调。
         *
         * @return 如果绘制继续进行返回 true，否则返回 false。
         */
        @Override
        public boolean onPreDraw() {
            // Before each frame, the scroller's content size is updated to the web view's current
            // scroll range, so limits and thumbs follow pages that grow or shrink.
            if (mScroller.getContentWidth() != getHorizontalScrollRange() || mScroller.getContentHeight() != getVerticalScrollRange()) {
                mScroller.setContentDimension(getHorizontalScrollRange(), getVerticalScrollRange());
            }
            // During a scroll the scroller's viewport wins and is split again. When idle, the
            // scroller takes on the sum of the web view and container offsets, so scrolls the page
            // makes by itself are not undone.
            if (mScroller.getScrollState() != ScrollState.IDLE) {
                mScroller.superTargetScrollTo(mScroller.getViewportBounds().left, mScroller.getViewportBounds().top);
            } else {
                mScroller.scrollTo(getScrollX() + WebpageView.super.getScrollX(), getScrollY() + WebpageView.super.getScrollY());
            }
            return true;
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // A hidden view is paused at once, while showing it again waits for the next draw to
            // resume it.
            if (visibility != View.VISIBLE) {
                onPause();
            }
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility != View.VISIBLE) {
                onPause();
            }
        }

        @Override
        public void onPause() {
            // Repeated calls are no-ops, so the platform pause and the log line happen only once
            // per change to the paused state.
            if (mPaused) {
                return;
            }
            mPaused = true;
            super.onPause();
            Debugger.get().printLine(LogLevel.INFO, "webpage", "paused(url=%s)", mCurrentUrl);
        }

        @Override
        public void onResume() {
            // Only a paused view is resumed, so the draw calling this every frame costs only a
            // flag check.
            if (!mPaused) {
                return;
            }
            mPaused = false;
            super.onResume();
            Debugger.get().printLine(LogLevel.INFO, "webpage", "resumed(url=%s)", mCurrentUrl);
        }

        /**
         * The check runs on the main thread 10 seconds later, and the runnable holds the view only
         * weakly.
         */
        private void checkVisibleLater() {
            if (mVisibleChecker != null) {
                return;
            }
            mVisibleChecker = new CheckVisibilityRunnable(this);
            MainThread.runLater(mVisibleChecker, TimeUnit.SECONDS.toMillis(10));
        }

        public void notifyCheckVisibility() {
            // The field is cleared first, so the next draw after this check can schedule another
            // one.
            mVisibleChecker = null;
            pauseIfNecessary();
        }

        private void pauseIfNecessary() {
            // Nothing is done when the view is already paused or has been destroyed.
            if (mPaused || mDestroyed) {
                return;
            }
            boolean invisible = false;
            // A missing window token means the view is not attached, which counts as invisible
            // together with a hidden window or view.
            if (getWindowToken() == null || getWindowVisibility() != VISIBLE || getVisibility() != VISIBLE) {
                invisible = true;
            } else {
                boolean visible = true;
                ViewParent parent = getParent();
                // Walks the ancestors until the first parent that is not a View; any ancestor that
                // is not VISIBLE makes this view count as invisible.
                while (parent != null && parent instanceof View) {
                    if (((View) parent).getVisibility() != VISIBLE) {
                        visible = false;
                        break;
                    }
                    parent = parent.getParent();
                }
                if (visible) {
                    // The temporary rectangle comes from a shared pool and goes back to it right
                    // after use; visibility is taken from the boolean result, and the bounds
                    // written into the rectangle are not used.
                    RectF tempRectF = UiUtils.tempRectFs.acquire();
                    visible = UiUtils.getVisibleBounds(tempRectF, this);
                    UiUtils.tempRectFs.release(tempRectF);
                }
                if (!visible) {
                    invisible = true;
                }
            }
            // Only pausing happens here; resuming is left to the next draw.
            if (invisible) {
                onPause();
            }
        }
    }

    /**
     * Holds the web view weakly, so a collected view is skipped rather than kept alive by the
     * delayed task.
     */
    private static class CheckVisibilityRunnable implements Runnable {
        private final WeakReference<PrivateWebView> mWebViewWeakReference;

        CheckVisibilityRunnable(PrivateWebView webView) {
            mWebViewWeakReference = new WeakReference<>(webView);
        }

        @Override
        public void run() {
            // The actual check is posted to run when the main thread is idle, after the 10-second
            // delay has passed.
            MainThread.runOnIdle(new IdleRunnable() {
                @Override
                public boolean idleRun() {
                    PrivateWebView webView = mWebViewWeakReference.get();
                    if (webView != null) {
                        webView.notifyCheckVisibility();
                    }
                    return false;
                }
            });
        }
    }

}
