/*
 * Keeps at most one media player window over the reading view. playMedia chooses an audio or video
 * window from the media type, adds its content view full-size to the reading view and enables the
 * player gesture; the window's close callback removes the view, clears the reference, disables the
 * gesture and calls changeReadingMode(0, 12). Back, menu, touch, tap, scale, activity pause and
 * configuration events are forwarded to the current window when one exists; otherwise a fixed
 * default is returned. A reading listener closes the player once the reading mode has neither flag
 * 4 nor flag 8 set.
 */
package com.evlerio.reader.ui.reading;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.document.Media;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.ui.reading.gestures.MediaPlayerGesture;

public class MediaController extends Controller implements MediaPlayerGesture.GestureListener {
    private final ReadingFeature mReadingFeature;
    private final ReadingView mReadingView;
    /**
     * The current window, or null; it is assigned in createMediaPlayerWindow and set back to null
     * only in the window's onMediaClosed callback.
     */
    private MediaPlayerWindow mPlayerWindow;
    private MediaPlayerGesture mPlayerGesture;

    /**
     * 构造方法
     *
     * @param contextBase
     * @param readingFeature
     * @param readingView
     */
    public MediaController(ManagedContextBase contextBase, final ReadingFeature readingFeature, final ReadingView readingView) {
        super(contextBase);

        this.mReadingFeature = readingFeature;
        this.mReadingView = readingView;
        // The gesture starts disabled and is switched on in playMedia and off again in the close
        // callbacks.
        this.mPlayerGesture = new MediaPlayerGesture(this);
        this.mPlayerGesture.setIsEnabled(false);

        this.mReadingFeature.addReadingListener(new ReadingListener() {

            @Override
            public void onReadingModeChanged(
                    ReadingFeature readingFeature,
                    int oldFlags,
                    int newFlags) {
                // When both flags 4 and 8 are cleared, any open player is closed; with no window,
                // closeMediaPlayer does nothing.
                if (!MediaController.this.mReadingFeature.checkReadingModeFlags(4)
                        && !MediaController.this.mReadingFeature.checkReadingModeFlags(8)) {
                    MediaController.this.closeMediaPlayer();
                }
            }

            @Override
            public void onCurrentPageChanged(
                    ReadingFeature readingFeature,
                    PageAnchor oldAnchor,
                    PageAnchor newAnchor) {
                // nothing
            }
        });
    }

    /**
     * 播放多媒体
     *
     * @param media
     * @param rect
     * @param mediaListener
     */
    public void playMedia(final Media media, final Rect rect, final MediaListener mediaListener) {
        // Compares by identity: the same Media object only refreshes the running window, while a
        // different one closes the old window first, so at most one window exists.
        if (null != this.mPlayerWindow) {
            if (media == this.mPlayerWindow.getMedia()) {
                this.mPlayerWindow.refreshPlayerWindow();
                return;
            } else {
                this.closeMediaPlayer();
            }
        }

        this.mPlayerGesture.setIsEnabled(true);
        this.createMediaPlayerWindow(media, rect, mediaListener);

        // createMediaPlayerWindow assigns nothing for media that is neither audio nor video, so no
        // view is added in that case.
        if (null != this.mPlayerWindow) {
            this.mReadingView.addView(this.mPlayerWindow.getContentView(), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 响应回退键
     *
     * @return
     */
    @Override
    protected boolean onBack() {
        // Back handling closes the player window if one exists and reports the key as consumed.
        return this.onBackKeyPressed();
    }

    /**
     * 响应回退键
     *
     * @return
     */
    public boolean onBackKeyPressed() {
        // The window's handler closes it and returns true; with no window the key is reported as
        // not handled.
        if (null != this.mPlayerWindow) {
            return this.mPlayerWindow.onBackKeyPressed();
        } else {
            return false;
        }
    }

    /**
     * 响应菜单键
     *
     * @return
     */
    public boolean onMenuKeyPressed() {
        if (null != this.mPlayerWindow) {
            return this.mPlayerWindow.onMenuKeyPressed();
        } else {
            return false;
        }
    }

    /**
     * 展示菜单
     *
     * @return
     */
    @Override
    protected boolean onShowMenu() {
        if (null != this.mPlayerWindow) {
            return this.mPlayerWindow.onShowMenu();
        } else {
            return false;
        }
    }

    /**
     * 隐藏菜单
     *
     * @return
     */
    @Override
    protected boolean onHideMenu() {
        // With no window, hiding the menu is reported as done (true), unlike the other menu
        // queries, which return false.
        if (null != this.mPlayerWindow) {
            return this.mPlayerWindow.onHideMenu();
        } else {
            return true;
        }
    }

    /**
     * 是否在显示菜单
     *
     * @return
     */
    @Override
    protected boolean onCheckMenuShowing() {
        if (null != this.mPlayerWindow) {
            return this.mPlayerWindow.onCheckMenuShowing();
        } else {
            return false;
        }
    }

    /**
     * 处理 touch up 事件
     *
     * @param view
     * @param tapPos
     */
    @Override
    public void onTouchUp(View view, PointF tapPos) {
        if (null != this.mPlayerWindow) {
            this.mPlayerWindow.onTouchUp(view, null);
        }
    }

    /**
     * Activity Pause，关闭播放
     */
    @Override
    protected void onActivityPaused() {
        // Closing here also runs the close callback, which detaches the window from this
        // controller.
        if (null != this.mPlayerWindow) {
            this.mPlayerWindow.close();
        }
    }

    /**
     * 适配 Activity Configuration 改变
     */
    @Override
    protected void onActivityConfigurationChanged(Configuration configuration) {
        if (null != this.mPlayerWindow) {
            this.mPlayerWindow.onActivityConfigurationChanged(configuration);
        }
    }

    /**
     * 处理 touch down 事件
     *
     * @param view
     * @param tapPos
     */
    @Override
    public void onTouchDown(View view, PointF tapPos) {
        if (null != this.mPlayerWindow) {
            this.mPlayerWindow.onTouchDown(view, null);
        }
    }

    /**
     * 处理点击事件
     *
     * @param view
     * @param pos
     * @return
     */
    @Override
    public boolean onTap(View view, PointF pos) {
        if (null != this.mPlayerWindow) {
            return this.mPlayerWindow.onTap(view, pos);
        } else {
            return false;
        }
    }

    /**
     * 处理缩放事件
     *
     * @param view
     * @param point
     * @param factor
     */
    @Override
    public void onScale(View view, PointF point, float factor) {
        if (null != this.mPlayerWindow) {
            this.mPlayerWindow.onScale(view, point, factor);
        }
    }

    /**
     * 获取播放 Gesture
     *
     * @return
     */
    public MediaPlayerGesture getMediaPlayerGesture() {
        return this.mPlayerGesture;
    }

    /**
     * 构建播放 Window
     *
     * @param media
     * @param rect
     * @param mediaListener
     */
    private void createMediaPlayerWindow(
            final Media media,
            final Rect rect,
            final MediaListener mediaListener) {
        // The audio and video listeners differ only in that the video one also re-enables the
        // showing pages view and reacts to full-screen changes.
        if (media.isAudio()) {
            this.mPlayerWindow = new AudioPlayerWindow(
                    getActivity(),
                    this.mReadingFeature,
                    media,
                    rect,
                    new MediaPlayerWindow.MediaPlayerWindowListener() {

                        /**
                         * 监听多媒体关闭
                         */
                        @Override
                        public void onMediaClosed() {
                            // The view is removed while mPlayerWindow still refers to the closing
                            // window, and only then is the reference cleared.
                            MediaController.this.mReadingView.removeView(MediaController.this.mPlayerWindow.getContentView());
                            MediaController.this.mPlayerWindow = null;
                            MediaController.this.mPlayerGesture.setIsEnabled(false);

                            mediaListener.onMediaClosed();
                            // The caller's listener is told first; then the reading mode changes
                            // with 12, the bit union of 4 and 8, the flags that the reading
                            // listener above checks.
                            MediaController.this.mReadingFeature.changeReadingMode(0, 12);
                        }

                        /**
                         * 监听多媒体暂停
                         */
                        @Override
                        public void onMediaPause() {
                            mediaListener.onMediaPause();
                        }

                        /**
                         * 监听多媒体开始播放
                         */
                        @Override
                        public void onMediaResume() {
                            mediaListener.onMediaResume();
                        }

                        /**
                         * 全屏播放
                         *
                         * @param isFullScreen
                         */
                        @Override
                        public void mediaPlayOnFullScreen(boolean isFullScreen) {
                            // nothing
                        }
                    }
            );
        } else if (media.isVideo()) {
            this.mPlayerWindow = new VideoPlayerWindow(
                    getActivity(),
                    this.mReadingFeature,
                    media,
                    rect,
                    new MediaPlayerWindow.MediaPlayerWindowListener() {

                        /**
                         * 监听多媒体关闭
                         */
                        @Override
                        public void onMediaClosed() {
                            MediaController.this.mReadingView.removeView(MediaController.this.mPlayerWindow.getContentView());
                            MediaController.this.mPlayerWindow = null;
                            MediaController.this.mPlayerGesture.setIsEnabled(false);

                            mediaListener.onMediaClosed();
                            // Undoes the disabling done by mediaPlayOnFullScreen, in case the
                            // window closes while in full screen.
                            MediaController.this.mReadingView.getShowingPagesView().setEnabled(true);
                            MediaController.this.mReadingFeature.changeReadingMode(0, 12);
                        }

                        /**
                         * 监听多媒体暂停
                         */
                        @Override
                        public void onMediaPause() {
                            mediaListener.onMediaPause();
                        }

                        /**
                         * 监听多媒体恢复
                         */
                        @Override
                        public void onMediaResume() {
                            mediaListener.onMediaResume();
                        }

                        /**
                         * 多媒体全屏播放
                         *
                         * @param isFullScreen
                         */
                        @Override
                        public void mediaPlayOnFullScreen(boolean isFullScreen) {
                            // The showing pages view is disabled while playback is full screen and
                            // enabled again on leaving it.
                            MediaController.this.mReadingView.getShowingPagesView().setEnabled(!isFullScreen);
                        }
                    }
            );
        }
    }

    /**
     * 关闭多媒体播放
     */
    public void closeMediaPlayer() {
        // Routed through back-key handling, which closes the current window; without a window
        // nothing happens.
        this.onBackKeyPressed();
    }

    /**
     * 多媒体是否正在播放
     *
     * @return
     */
    public boolean isMediaPlaying() {
        if (null != this.mPlayerWindow) {
            // The window's flag is set when playback starts and cleared on close, so this is false
            // once the window is gone.
            return this.mPlayerWindow.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Callbacks to whoever called playMedia, relayed from the window listener built in
     * createMediaPlayerWindow.
     */
    public interface MediaListener {
        void onMediaPause();

        void onMediaResume();

        void onMediaClosed();
    }
}
