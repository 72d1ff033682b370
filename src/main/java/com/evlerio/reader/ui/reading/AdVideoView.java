/*
 * Plays an ad video on a TextureView that is stretched to screen width while keeping its aspect
 * ratio. playVideo queues the load until a surface exists, and when the texture becomes available
 * the queue runs on the main thread. When the texture is destroyed, the MediaPlayer is released;
 * the next time the texture becomes available a new player is built and the last load is queued
 * again. While attached, the view follows activity lifecycle, pausing and resuming with the main
 * activity, and a tap starts playback. The mute state is reapplied each time a video is prepared.
 */
package com.evlerio.reader.ui.reading;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.evlerio.core.app.ActivityLifecycleMonitor;
import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ui.general.ReaderUi;

import java.util.LinkedList;

public class AdVideoView extends TextureView implements ActivityLifecycleMonitor {
    /**
     * Loads waiting for a surface; the list is drained and cleared each time the texture becomes
     * available.
     */
    private final LinkedList<Runnable> mRunOnSurfaceAvailableList = new LinkedList<Runnable>();
    private boolean mIsSurfaceAvailable = false;

    private MediaPlayer mPlayer;
    /**
     * Once set, the next onSurfaceTextureAvailable builds a fresh MediaPlayer, because a released
     * player cannot be used again.
     */
    private boolean mIsPlayerReleased = false;
    private Surface mSurface = null;
    /**
     * The most recent playVideo load, kept so it can run again on a new player after the surface
     * is recreated.
     */
    private Runnable mLastVideoRunnable = null;
    /**
     * Only the first prepared video is paused straight away; later preparations keep playing.
     */
    private boolean mFirstPrepared = true;

    /**
     * Starts true, so videos play silently until unMute is called.
     */
    private boolean mIsMute = true;

    public AdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPlayer = new MediaPlayer();
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (mIsPlayerReleased) {
                    mPlayer = new MediaPlayer();
                    mIsPlayerReleased = false;
                    // A non-empty list already ends with the latest playVideo load, so that load
                    // is only added again when the list is empty.
                    if (mRunOnSurfaceAvailableList.isEmpty() && mLastVideoRunnable != null) {
                        mRunOnSurfaceAvailableList.addLast(mLastVideoRunnable);
                    }
                }
                // The new player gets its surface before any queued load runs.
                mSurface = new Surface(surface);
                mPlayer.setSurface(mSurface);
                mIsSurfaceAvailable = true;
                for (Runnable runnable : mRunOnSurfaceAvailableList) {
                    MainThread.run(runnable);
                }
                mRunOnSurfaceAvailableList.clear();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                mIsSurfaceAvailable = false;
                mPlayer.stop();
                mPlayer.release();
                mIsPlayerReleased = true;
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ManagedApp.get().addActivityLifecycleMonitor(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ManagedApp.get().removeActivityLifecycleMonitor(this);
        // With a live surface, release is left to the destroyed callback; it happens here only
        // when no surface exists and the player has not already been released.
        if (!mIsSurfaceAvailable && !mIsPlayerReleased) {
            mPlayer.release();
            mIsPlayerReleased = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is forced to the screen width and height is scaled by the same ratio; a view
        // measured at 360x200 on a 1080-wide screen becomes 1080x600.
        final int width = ReaderUi.getScreenWidth(getContext());
        final int height =
                (int)(getMeasuredHeight() * (((float)width) / getMeasuredWidth()));
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the app's main activity class pauses or resumes the video; other activities are
        // ignored.
        if (DkApp.get().getMainActivityClass().isInstance(activity)) {
            pause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (DkApp.get().getMainActivityClass().isInstance(activity)) {
            start();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Records this load as the last request, then runs it at once if a surface exists or queues it
     * for onSurfaceTextureAvailable.
     */
    public void playVideo(final String url) {
        final Runnable videoRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    mPlayer.setDataSource(url);
                    mPlayer.prepareAsync();
                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Prepared videos start, take the current mute state, and, on the
                            // first preparation only, pause again.
                            mPlayer.start();
                            mPlayer.setLooping(false);
                            refreshMuteState();
                            if (mFirstPrepared) { //pause right after the first preparation
                                mPlayer.pause();
                                mFirstPrepared = false;
                            }
                        }
                    });
                } catch (Throwable t) {
                }
            }
        };
        mLastVideoRunnable = videoRunnable;
        if (mIsSurfaceAvailable) {
            MainThread.run(videoRunnable);
        } else {
            mRunOnSurfaceAvailableList.addLast(videoRunnable);
        }
    }

    public void start() {
        try {
            // The isPlaying check keeps repeated taps or resumes from calling start again, and
            // exceptions thrown by an unprepared or released player are ignored.
            if (mPlayer.isPlaying()) {
                return;
            }
            mPlayer.start();
        } catch (Throwable e) {
        }
    }

    public void pause() {
        try {
            if (!mPlayer.isPlaying()) {
                return;
            }
            mPlayer.pause();
        } catch (Throwable e) {
        }
    }

    public void mute() {
        if (mPlayer != null) {
            mIsMute = true;
            mPlayer.setVolume(0, 0);
        }
    }

    public void unMute() {
        if (mPlayer != null) {
            mIsMute = false;
            final AudioManager audioService = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioService != null) {
                // Volume is the current music-stream level as a fraction of its maximum, so level
                // 6 of 15 gives 0.4 on both channels.
                final float volume = audioService.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audioService.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                mPlayer.setVolume(volume, volume);
            }
        }
    }

    public boolean isMute() {
        return mIsMute;
    }

    /**
     * Applies mIsMute to a player that has just been prepared.
     */
    private void refreshMuteState() {
        if (isMute()) {
            mute();
        } else {
            unMute();
        }
    }
}
