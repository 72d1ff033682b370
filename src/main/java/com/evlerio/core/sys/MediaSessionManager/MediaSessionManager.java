/*
 * Publishes playback to the system through a MediaSessionCompat and turns media buttons and
 * headset removal into MediaSessionManagerListener calls. The constructor builds and activates the
 * session and registers a receiver for wired and Bluetooth headset changes. Below Lollipop it also
 * subscribes to DkMediaButtonReceiver, while onMediaButtonReceive ignores intents on newer
 * releases, so each release handles buttons through one path. Metadata from updateLocMsg is only
 * stored and reaches the session on the next setActive(true). release() deactivates and frees the
 * session, drops the button subscription and unregisters the headset receiver.
 */
package com.evlerio.core.sys.MediaSessionManager;

import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.DkApp;

public class MediaSessionManager implements MediaButtonReceiverListener {

    private final static String MY_MEDIA_ROOT_ID = "MediaSessionManager";//媒体会话的标签

    /**
     * Set by updateLocMsg and read only by setActive(true); null until updateLocMsg first
     * succeeds.
     */
    private MediaMetadataCompat.Builder mediaInfo;//媒体文件信息
    /**
     * Keeps the actions set once in initSession, so updatePlaybackState changes only the state
     * before each rebuild.
     */
    private PlaybackStateCompat.Builder stateBuilder;//播放状态

    private MediaSessionManagerListener mListener;

    /**
     * Main-looper handler passed to setCallback, so sessionCb runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaSessionCompat mMediaSession; // media session
    private HeadsetReceiver mHeadsetDetector;//拔插耳机监听
    private Context mContext;

    public MediaSessionManager(Context context) {
        mContext = context;
        initSession();
    }

    public void initSession() {
        try {
            // Names DkMediaButtonReceiver as the session's media button receiver component.
            ComponentName mComponent = new ComponentName(mContext.getPackageName(), DkMediaButtonReceiver.class.getName());
            mMediaSession = new MediaSessionCompat(mContext, MY_MEDIA_ROOT_ID, mComponent, null);
            mMediaSession.setCallback(sessionCb, mHandler);//接收媒体音频监听
            // Both flags ask for media button and transport control events to be delivered to this
            // session.
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Advertises play, play/pause, next and previous to controllers.
            stateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            mMediaSession.setPlaybackState(stateBuilder.build());
            mMediaSession.setActive(true);

            mHeadsetDetector = new HeadsetReceiver();//拔插耳机监听
            IntentFilter iF = new IntentFilter();
            iF.addAction(Intent.ACTION_HEADSET_PLUG);
            iF.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            // Registered through DkApp for wired plug and Bluetooth headset connection changes;
            // release() unregisters it.
            DkApp.get().registerReceiver(mHeadsetDetector, iF);


            // Only below Lollipop does this instance subscribe, matching the early return in
            // onMediaButtonReceive on newer releases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                DkMediaButtonReceiver.addMediaButtonReceiver(this);
            }

            mHeadsetDetector.setListener(new HeadsetReceiverListener() {
                @Override
                public void connect() {

                }

                @Override
                public void unConnect() {

                    if (mListener == null) {
                        return;
                    }

                    // Pauses only when music is active, so a disconnect while idle sends no pause.
                    if (isPlay()) {
                        mListener.onPause();
                        // The session state changes only while the session is active; the listener
                        // is told to pause either way.
                        if (mMediaSession.isActive()) {
                            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        }
                    }
                }

                @Override
                public void insert() {

                }

                @Override
                public void unplue() {
                    if (mListener == null) {
                        return;
                    }

                    // Same rule as unConnect: pause only if music is active.
                    if (isPlay()) {
                        mListener.onPause();
                        if (mMediaSession.isActive()) {
                            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Setup failures are logged rather than thrown, so construction does not fail from
            // here.
            Debugger.get().printThrowable(LogLevel.ERROR, "MediaSession", "init MediaSession Error", e);
        }
    }

    @Override
    public void onMediaButtonReceive(Context context, Intent intent) {
        // On Lollipop and later this path does nothing; sessionCb handles buttons there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int keyCode = keyEvent.getKeyCode();
            int action = keyEvent.getAction();
            // Only the key-down half of a press acts, so one press (down, then up) triggers one
            // command.
            if (action == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (mListener != null) {
                            mListener.onSkipToNext();
                        }
                        break;
                    // All four keys toggle by the current audio state rather than by their
                    // meaning: PLAY pressed while music is active calls onPause, and PAUSE pressed
                    // while silent calls onPlay.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (mListener != null) {
                            if (isPlay()) {
                                mListener.onPause();
                            } else {
                                mListener.onPlay();
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (mListener != null) {
                            mListener.onSkipToPrevious();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks AudioManager whether any music is active on the device, which need not be this app's
     * playback.
     */
    private boolean isPlay() {
        return ((AudioManager) DkApp.get().getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
    }

    public void setListener(MediaSessionManagerListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Each handler returns early with no listener, leaving the published state unchanged; with
     * one, the play and pause handlers update the state before forwarding.
     */
    private MediaSessionCompat.Callback sessionCb = new MediaSessionCompat.Callback() {//接收媒体音频监听


        @Override
        public void onPlay() {
            super.onPlay();
            if (mListener == null) {
                return;
            }

            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            mListener.onPlay();
        }


        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int keyCode = event.getKeyCode();

            // Only the pause key is consumed here: with a listener it updates the state, calls
            // onPause and returns true, while every other key returns false.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PAUSE:

                    if (mListener == null) {
                        return false;
                    }

                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    mListener.onPause();

                    return true;
            }

            return false;
        }


        @Override
        public void onPause() {
            super.onPause();
            if (mListener == null) {
                return;
            }


            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            mListener.onPause();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            if (mListener == null) {
                return;
            }
            mListener.onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            if (mListener == null) {
                return;
            }
            mListener.onSkipToPrevious();
        }
    };


    /**
     * Position is always reported as 0 and speed as 1.0, so controllers see the state but no
     * progress.
     */
    public void updatePlaybackState(int state) {
        //设置播放状态
        stateBuilder.setState(state, 0, 1.0f);
        mMediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Builds the metadata but does not publish it; setActive(true) applies the latest builder, so
     * call this before activating to show new details.
     */
    public void updateLocMsg(MediaSessionInfo info) {
        try {
            MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, info.mBitMap);
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, info.mSessionTitle);
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, info.mAuthor);
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, info.mAlbum);
            metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, info.mDuration);
            mediaInfo = metaBuilder;
        } catch (Exception ignored) {

        }
    }


    /**
     * A null session, as after release(), makes this a no-op. Activating first pushes any stored
     * metadata, so the details appear together with the active session.
     */
    public void setActive(boolean active) {
        if (mMediaSession != null) {
            if (active) {
                if (mediaInfo != null) {

                    MediaMetadataCompat metadataCompat = mediaInfo.build();
                    mMediaSession.setMetadata(metadataCompat);
                }
            }

            mMediaSession.setActive(active);
        }
    }

    /**
     * Deactivates before releasing, then drops the pre-Lollipop button subscription; the headset
     * listener is reset before its receiver is unregistered.
     */
    public void release() {
        mMediaSession.setActive(false);
        mMediaSession.release();
        mMediaSession = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DkMediaButtonReceiver.removeMediaButtonReceiver(this);
        }

        if (mHeadsetDetector != null) {
            mHeadsetDetector.resetListener();
            DkApp.get().unregisterReceiver(mHeadsetDetector);
            mHeadsetDetector = null;
        }
    }
}
