/*
 * Base class for a player overlay that owns one MediaPlayer for one Media item and releases
 * everything in close(). playMedia hands the media to StreamProxy, marks the window as playing,
 * calls changeReadingMode(4, 0) and requests audio focus. The proxy answers through
 * onLoadingStreamPrepared, which loads the proxy's local file into the player and prepares it
 * asynchronously, or through onLoadingStreamFailed, which shows a toast and closes. A screen-off
 * broadcast or a permanent loss of audio focus also closes the window. Subclasses provide the
 * content view and updatePlaybackProgress, which mHandle calls every second once a WHAT_UPDATE
 * message has been sent.
 */
package com.evlerio.reader.ui.reading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.evlerio.reader.domain.document.Media;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.reading.gestures.MediaPlayerGesture;
import com.evlerio.readercore.R;

import java.io.FileInputStream;

public abstract class MediaPlayerWindow implements StreamProxy.StreamProxyListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayerGesture.GestureListener {
    /**
     * Message id for the once-per-second progress tick handled by mHandle.
     */
    protected static final int WHAT_UPDATE = 1;

    protected final ReadingFeature mReadingFeature;
    private MediaPlayer mPlayer;
    protected Activity mActivity;
    private Media mMedia;
    private Rect mMediaBounds;

    /**
     * Set to true in playMedia and to false in close(); isPlaying reports it.
     */
    private boolean mIsPlaying = false;
    private BroadcastReceiver mReceiver;
    protected MediaPlayerWindowListener mListener;

    protected Handler mHandle = new Handler() {

        // Each tick updates progress and schedules the next one 1000 ms later, so the loop runs
        // until close() removes pending WHAT_UPDATE messages.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_UPDATE: {
                    MediaPlayerWindow.this.updatePlaybackProgress();
                    MediaPlayerWindow.this.mHandle.sendEmptyMessageDelayed(WHAT_UPDATE, 1000);
                    break;
                }

            }
        }
    };

    //判断audio状态的两个对象
    private AudioManager mAudioManager = null;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = null;

    /**
     * 构建方法
     *
     * @param activity
     * @param readingFeature
     * @param media
     * @param rect
     * @param mediaPlayerWindowListener
     */
    public MediaPlayerWindow(
            final Activity activity,
            final ReadingFeature readingFeature,
            final Media media,
            final Rect rect,
            final MediaPlayerWindowListener mediaPlayerWindowListener) {
        super();

        this.mActivity = activity;
        this.mReadingFeature = readingFeature;
        this.mMedia = media;
        this.mMediaBounds = rect;

        this.mPlayer = new MediaPlayer();

        this.mListener = mediaPlayerWindowListener;

        // Registered here and unregistered in close(), so the receiver stays active for the
        // window's whole life.
        this.mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                MediaPlayerWindow.this.close();
            }
        };
        this.mActivity.registerReceiver(this.mReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));

        this.mAudioManager = (AudioManager) this.mActivity.getSystemService(Context.AUDIO_SERVICE);
        this.mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                // Only AUDIOFOCUS_LOSS closes the window; transient focus losses and ducking are
                // ignored.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    MediaPlayerWindow.this.close();
                }
            }
        };
    }

    /**
     * 获取播放的多媒体资源
     *
     * @return
     */
    public Media getMedia() {
        return this.mMedia;
    }

    /**
     * 获取多媒体区域
     *
     * @return
     */
    public Rect getMediaBounds() {
        return this.mMediaBounds;
    }

    /**
     * 响应回退键
     *
     * @return
     */
    public boolean onBackKeyPressed() {
        // The back key always closes the window and reports the key as consumed.
        this.close();
        return true;
    }

    /**
     * 响应菜单键
     *
     * @return
     */
    public boolean onMenuKeyPressed() {
        // The menu hooks below all report false by default; subclasses override them when they
        // have a menu.
        return false;
    }

    /**
     * 展示菜单
     *
     * @return
     */
    public boolean onShowMenu() {
        return false;
    }

    /**
     * 隐藏菜单
     *
     * @return
     */
    public boolean onHideMenu() {
        return false;
    }

    /**
     * 检查菜单是否显示
     *
     * @return
     */
    public boolean onCheckMenuShowing() {
        return false;
    }

    /**
     * 适配 Activity Configuration 改变
     */
    public void onActivityConfigurationChanged(Configuration config) {
    }

    /**
     * 更新播放进度
     */
    protected abstract void updatePlaybackProgress();

    /**
     * 关闭播放
     */
    public void close() {
        // mMedia is cleared first; the posted failure runnable in onLoadingStreamPrepared checks
        // it to tell that the window has already closed.
        this.mMedia = null;
        this.mIsPlaying = false;
        this.mHandle.removeMessages(MediaPlayerWindow.WHAT_UPDATE);
        // After release the player cannot be reused, so playing again needs a new window.
        this.mPlayer.release();
        StreamProxy.get().stop();

        // Here the owner removes the content view and resets its state, as in MediaController's
        // callbacks.
        this.mListener.onMediaClosed();

        // unregisterReceiver throws if the receiver is no longer registered, for example on a
        // second close(); that exception is caught and printed.
        try {
            this.mActivity.unregisterReceiver(this.mReceiver);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // 放弃音频焦点
        if (this.mAudioManager != null && this.mAudioFocusChangeListener != null) {
            this.mAudioManager.abandonAudioFocus(this.mAudioFocusChangeListener);
        }
    }

    /**
     * 刷新播放 Window
     */
    public void refreshPlayerWindow() {
    }

    /**
     * 是否正在播放
     *
     * @return
     */
    public boolean isPlaying() {
        return this.mIsPlaying;
    }

    /**
     * 加载流失败
     */
    @Override
    public void onLoadingStreamFailed() {
        // Tells the user that loading failed, then closes, which notifies the listener through
        // close().
        DkToast.makeText(this.mActivity, R.string.reading__media_loading_failed, Toast.LENGTH_LONG).show();
        this.close();
    }

    /**
     * 加载流成功
     */
    @Override
    public void onLoadingStreamPrepared() {
        try {
            // The proxy's local copy is opened and its file descriptor is handed to the player.
            // Any failure here is reported as a loading failure, which closes the window.
            FileInputStream input = new FileInputStream(StreamProxy.get().getProxyUri());
            try {
                this.mPlayer.setDataSource(input.getFD());
            } finally {
                input.close();
            }
            this.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mPlayer.prepareAsync();
            this.mPlayer.setOnPreparedListener(MediaPlayerWindow.this);
            this.mPlayer.setOnCompletionListener(MediaPlayerWindow.this);
        } catch (Exception e) {
            e.printStackTrace();
            // Posted: a copy already cached is reported from inside playMedia, which the audio
            // window's constructor runs before MediaController holds the window that close() hands
            // to onMediaClosed. A window closed in the meantime is not closed again.
            this.mHandle.post(new Runnable() {
                @Override
                public void run() {
                    if (MediaPlayerWindow.this.mMedia != null) {
                        MediaPlayerWindow.this.onLoadingStreamFailed();
                    }
                }
            });
        }
    }

    /**
     * 获取播放 View
     *
     * @return
     */
    public abstract View getContentView();

    /**
     * 播放媒体
     */
    protected void playMedia() {
        // The listener is told before the proxy is given the source, because the proxy may call
        // back into this window during setProxySource.
        this.mListener.onMediaResume();
        StreamProxy.get().setProxySource(this.mReadingFeature.getReadingBook().getItemId(), this.mMedia, this.mActivity, this);
        this.mIsPlaying = true;
        // Sets reading-mode flag 4, one of the two flags whose clearing makes MediaController
        // close the player.
        this.mReadingFeature.changeReadingMode(4, 0);

        // 请求音频焦点
        if (this.mAudioManager != null && this.mAudioFocusChangeListener != null) {
            this.mAudioManager.requestAudioFocus(
                    this.mAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * 获取播放器
     *
     * @return
     */
    protected MediaPlayer getPlayer() {
        return this.mPlayer;
    }

    /**
     * Implemented by the owner of the window; mediaPlayOnFullScreen reports full-screen changes.
     */
    public interface MediaPlayerWindowListener {
        void onMediaClosed();

        void onMediaPause();

        void onMediaResume();

        void mediaPlayOnFullScreen(boolean isFullScreen);
    }
}
