/*
 * Runs audiobook playback as a process-wide singleton around one MediaPlayer, streaming each
 * chapter through AbkStreamProxy and keeping reading position, listening time and a notification
 * service in step. play() builds or takes an AbkPlayRequest, fetches chapter links through
 * OnResourceUriFetched, and then doPlay() has the proxy prepare the file before the MediaPlayer is
 * pointed at the proxied URI. Pause, resume, stop, reset, completion, the sleep timer and focus
 * loss all become Handler messages on the main looper, so these state changes run one at a time,
 * and each first goes through startHandleMessage to bank play time and save the position. mStatus,
 * mCurrentPlayRequest and mPlayer are the shared state that every path reads, and callers must
 * call startup() before get().
 */
package com.evlerio.reader.domain.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.abk.QingtingManager;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.bookshelf.AbkChapterInfo;
import com.evlerio.reader.domain.bookshelf.AbkReadingPosition;
import com.evlerio.reader.domain.bookshelf.ReadingStatistics;
import com.evlerio.reader.domain.bookshelf.SerialDetail;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.ui.audio.AbkNotificationService;

public class AbkPlayer implements Singleton
        , MediaPlayer.OnErrorListener
        , MediaPlayer.OnCompletionListener
        , AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "abk";
    private static final SingletonWrapper<AbkPlayer> sWrapper = new SingletonWrapper<>();
    private final AudioManager mAudioManager;
    private final Handler mHandler;
    private final String mUriPrefix;
    private final int UPDATE_PROGRESS_INTERVAL = 1000;
    private final int SAVE_READING_PROGRESS_INTERVAL = 30000;
    /**
     * Reports progress to the callback as a whole percent and then reposts itself every
     * UPDATE_PROGRESS_INTERVAL ms until removePlayerCallback removes it. IDLE always reports 0 and
     * COMPLETE reports 100. Otherwise it uses position over duration, so 45000 ms of 180000 ms
     * gives 0.25 and then 25, and any exception from the player skips that tick.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAbkPlayerCallback != null) {
                switch (mStatus) {
                    case IDLE:
                        mAbkPlayerCallback.onProgress(0);
                        break;
                    case COMPLETE:
                        mAbkPlayerCallback.onProgress(100);
                        break;
                    default:
                        if (mPlayer != null) {
                            try {
                                float playPosition = mPlayer.getCurrentPosition();
                                float finalPercent = playPosition / getDuration();
                                mAbkPlayerCallback.onProgress(Math.round(finalPercent * 100));
                            } catch (Throwable ignored) {
                            }
                        } else {
                            mAbkPlayerCallback.onProgress(0);
                        }
                }
            }
            mHandler.postDelayed(this, UPDATE_PROGRESS_INTERVAL);
        }
    };
    private AbkStreamProxy mHttpProxy;
    private MediaPlayer mPlayer = null;
    private AbkPlayerCallback mAbkPlayerCallback = null;

    private static final int COMPLETE = 0;
    private static final int PAUSE = 2;
    private static final int RESUME = 3;
    private static final int STOP = 4;
    private static final int RESET = 5;
    private static final int TIMED_TASK = 6;
    private static final int AUDIO_LOST = 7;
    /**
     * 当前播放状态
     */
    private PlayerStatus mStatus = PlayerStatus.IDLE;
    private AbkBook.AudioChapterUri mCurrentChapterUri;
    private ServiceConnection mServiceConnection = null;
    private AbkNotificationService.AbkBinder mAbkBinder = null;
    /**
     * Wall-clock time at which the sleep timer fires, or -1 when no timer is set.
     */
    private long mStopTime = -1;
    private int mPauseSelectedIndex = -1;
    private ReadingProgressChangeListener mReadingProgressListener = null;
    /**
     * Set only when focus loss paused playback, so regaining focus resumes that pause but not one
     * the user made.
     */
    private boolean mPauseAutomatically = false;
    private float mSpeedFactor = 1.0f;
    /**
     * Milliseconds of listening not yet added to the book's ReadingStatistics, and lastStartTime
     * is -1 whenever that clock is not running.
     */
    private long mPlayTime = 0;
    private long lastStartTime = -1;
    private AbkPlayRequest mCurrentPlayRequest;
    /**
     * Once the user accepts the mobile-data dialog, this stays true for the life of the singleton.
     */
    private boolean mAllowDownloadWithData = false;
    private AbkPlayer(Context context) {
        // Every message from pause, resume, stop, reset, completion and the timer is dispatched
        // here on the main thread, which keeps status changes in order with MediaPlayer callbacks.
        mHandler = new Handler(Looper.getMainLooper(), new PlayerHandlerCallback());
        mCurrentPlayRequest = null;
        //loop for save reading progress
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Runnable saveRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (mStatus == PlayerStatus.PLAYING) {
                                saveLocalReadingPosition();
                            }
                        }
                    };
                    saveRunnable.run();
                } catch (Throwable ignored) {
                }
                mHandler.postDelayed(this, SAVE_READING_PROGRESS_INTERVAL);
            }
        });

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mCurrentPlayRequest = AbkPlayRequest.empty();

        // The proxy is started once here, and its prefix is cached for makeUriStrong.
        mHttpProxy = AbkStreamProxy.get();
        mUriPrefix = mHttpProxy.getPrefix();
        mHttpProxy.onStart();
        // Binding is requested from setPlayerStatus when playback starts. On connect the binder is
        // started at once, and on disconnect it is stopped and dropped so the next PLAYING status
        // binds again.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mAbkBinder = (AbkNotificationService.AbkBinder) service;
                if (mAbkBinder != null) {
                    mAbkBinder.start();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (mAbkBinder != null) {
                    mAbkBinder.stop();
                }
                mAbkBinder = null;
            }
        };
    }

    public void setPlayerCallback(AbkPlayerCallback callback) {
        mAbkPlayerCallback = callback;
        // Starts the one-second progress loop.
        mHandler.post(updateRunnable);
    }

    public void removePlayerCallback() {
        mAbkPlayerCallback = null;
        mHandler.removeCallbacks(updateRunnable);
    }

    /**
     * Maps a 0 to 100 percent onto the track's duration, so 25 on a 200000 ms track seeks to 50000
     * ms. Out-of-range values and states with no prepared track are ignored. From COMPLETE it
     * restarts the player first and only seeks if the start succeeded.
     */
    public void seekTo(int progress) {
        if (progress < 0 || progress > 100) {
            return;
        }
        if (mStatus != PlayerStatus.PLAYING && mStatus != PlayerStatus.PAUSE && mStatus != PlayerStatus.COMPLETE) {
            return;
        }
        float c = progress / 100.0f;
        try {
            int total = mPlayer.getDuration();
            int positionMs = (int) (c * total);
            if (mStatus == PlayerStatus.COMPLETE) {
                if (startPlay()) {
                    mPlayer.seekTo(positionMs);
                    setPlayerStatus(PlayerStatus.PLAYING);
                }
            } else {
                mPlayer.seekTo(positionMs);
            }
        } catch (Throwable tr) {
            Debugger.get().printThrowable(LogLevel.DISASTER, TAG, "seek error", tr);
        }
    }

    /**
     * mainThread is a delay in milliseconds, and a negative value cancels the timer. For example,
     * 600000 sets mStopTime ten minutes ahead and sends a TIMED_TASK message that is handled as a
     * normal pause. Any earlier timer message is always removed first, so only one can be pending.
     */
    public void setPauseTime(long mainThread) {
        mHandler.removeMessages(TIMED_TASK);
        if (mainThread < 0) {
            mStopTime = -1;
            return;
        } else {
            mStopTime = System.currentTimeMillis() + mainThread;
        }
        Message message = mHandler.obtainMessage(TIMED_TASK, this);
        mHandler.sendMessageDelayed(message, mainThread);
    }

    public long getPauseTime() {
        return mStopTime;
    }

    /**
     * Stored only for callers to read back, and nothing in the player uses it.
     */
    public void setPauseSelectedIndex(int index) {
        mPauseSelectedIndex = index;
    }

    public int getPauseSelectedIndex() {
        return mPauseSelectedIndex;
    }

    public int getCurrentChapterIndex() {
        return mCurrentPlayRequest.mChapterIndex;
    }

    public boolean isChapterReading(int index) {
        return index == mCurrentPlayRequest.mChapterIndex;
    }

    /**
     * Writes the chapter index, the offset in whole seconds (65432 ms gives 65), the chapter id
     * and the whole-book percent into the book, then tells the listener. This stays local, and
     * syncCurrentReadingPosition adds the server upload.
     */
    private void saveLocalReadingPosition() {
        if(mCurrentPlayRequest.mBook == null || mPlayer == null){
            return;
        }
        mCurrentPlayRequest.mBook.setAudioPosition(
                new AbkReadingPosition(mCurrentPlayRequest.mChapterIndex
                        , mPlayer.getCurrentPosition() / 1000
                        , mCurrentPlayRequest.mBook.listChapterInfo().get(mCurrentPlayRequest.mChapterIndex).id
                        , getCurrentBookPlayedPercent()));

        if (mReadingProgressListener != null) {
            mReadingProgressListener.onReadingProgressListener(mCurrentPlayRequest.mBook);
        }
    }

    /**
     * sync position to server
     */
    public void syncCurrentReadingPosition() {
        saveLocalReadingPosition();
        if(mCurrentPlayRequest.mBook == null || mPlayer == null){
            return;
        }
        mCurrentPlayRequest.mBook.syncUpReadingInfo();
    }

    /**
     * Records offset 0 of the current chapter and uploads it. play calls this after
     * mCurrentPlayRequest has already been replaced, so the position saved is the start of the
     * chapter about to play.
     */
    private void syncChapterStartReadingPosition() {
        if(mCurrentPlayRequest.mBook == null || mPlayer == null){
            return;
        }
        mCurrentPlayRequest.mBook.setAudioPosition(
                new AbkReadingPosition(mCurrentPlayRequest.mChapterIndex
                        , 0
                        , mCurrentPlayRequest.mBook.listChapterInfo().get(mCurrentPlayRequest.mChapterIndex).id
                        , getCurrentBookPlayedPercent()));

        mCurrentPlayRequest.mBook.syncUpReadingInfo();

        if (mReadingProgressListener != null) {
            mReadingProgressListener.onReadingProgressListener(mCurrentPlayRequest.mBook);
        }
    }


    /**
     * Each chapter counts as an equal share of the book. With 10 chapters, index 3, and 30000 ms
     * into a 60000 ms chapter, this gives 0.3 + 0.1 × 0.5 = 0.35, returned as 35. A missing book
     * or player throws inside the try and yields 0.
     */
    private float getCurrentBookPlayedPercent() {
        try {
            int currentChapterIndex = getCurrentChapterIndex();
            float totalChapter = mCurrentPlayRequest.mBook.listChapterInfo().size(), initPercent = Math.max(0, currentChapterIndex) / totalChapter;
            return (initPercent + (1 / totalChapter * mPlayer.getCurrentPosition()) / mPlayer.getDuration()) * 100;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Only a book whose uuid matches the current request triggers the reset, and the reset is
     * queued as a message rather than run inline.
     */
    public void bookRemoved(AbkBook book) {
        if (book == null) {
            return;
        }
        if (mCurrentPlayRequest != null && mCurrentPlayRequest.mBook != null && TextUtils.equals(mCurrentPlayRequest.mBook.getBookUuid(), book.getBookUuid())) {
            reset();
        }
    }

    public int getDuration() {
        if (mPlayer == null) {
            return 0;
        } else {
            return mPlayer.getDuration();
        }
    }

    /**
     * Unlike getDuration, this hides the duration while a new chapter is still preparing, so the
     * UI does not show the previous track's length.
     */
    public int getDisplayDuration() {
        if (mPlayer == null || mStatus == PlayerStatus.PREPARING) {
            return 0;
        } else {
            return mPlayer.getDuration();
        }
    }

    public int getCurrentPosition() {
        if (mPlayer == null || mStatus == PlayerStatus.PREPARING || mStatus == PlayerStatus.IDLE) {
            return 0;
        } else {
            return mPlayer.getCurrentPosition();
        }
    }

    public AbkBook getBook() {
        return mCurrentPlayRequest.mBook;
    }

    public void setReadingProgressListener(ReadingProgressChangeListener listener) {
        mReadingProgressListener = listener;
    }

    public static void startup(Context context) {
        sWrapper.set(new AbkPlayer(context));
    }

    public static AbkPlayer get() {
        return sWrapper.get();
    }

    public AbkNotificationService.AbkBinder getBinder() {
        return mAbkBinder;
    }

    /**
     * Resumes at the chapter index saved in the book, or at chapter 0 when the book has no saved
     * position.
     */
    public void play(@NonNull AbkBook book) {
        play(new AbkPlayRequest.Builder()
                .book(book)
                .chapterIndex(book.getAudioPosition() == null ? 0 : book.getAudioPosition().mIndex)
                .build());
    }

    /**
     * The status becomes PREPARING before anything else, and the old player is stopped before the
     * new request is checked. trackForQingting must run before mCurrentPlayRequest is replaced so
     * that it reports the chapter being left. The callback is told of a changed index only when
     * the request differs from the previous one. The URI fetch is asynchronous, and
     * OnResourceUriFetched drops its result if another play call has replaced this request by
     * then.
     */
    public void play(@NonNull AbkPlayRequest request) {
        setPlayerStatus(PlayerStatus.PREPARING);
        try {
            if (mPlayer != null) {
                mPlayer.stop();
            }
            if(!request.isValidRequest()){
                return;
            }
            trackForQingting();
            AbkPlayRequest sourceRequest = mCurrentPlayRequest;
            mCurrentPlayRequest = request;
            if (mAbkPlayerCallback != null) {
                if (!mCurrentPlayRequest.equals(sourceRequest)) {
                    mAbkPlayerCallback.onIndexedChanged(request.mChapterIndex);

                    if (sourceRequest != null) {
                        syncChapterStartReadingPosition();
                    }
                }
            }
            if (mAbkPlayerCallback != null) {
                mAbkPlayerCallback.onProgress(0);
            }
            request.fetchUri(new OnResourceUriFetched(request));
            if (mAbkBinder != null) {
                mAbkBinder.update();
            }
        } catch (Throwable tr) {
            Debugger.get().printThrowable(LogLevel.ERROR, TAG, "play error ", tr);
        }
    }

    /**
     * Only for Qingting-sourced books, this reports the resource id, the chapter's program id, the
     * seconds since mBeginPlayTime and the current offset in seconds. Ids that fail to parse, and
     * any other exception, skip the report without notice.
     */
    private void trackForQingting() {
        if (mCurrentPlayRequest != null && getBook() != null && getBook().isQingtingResource()) {
            try {
                AbkChapterInfo abkChapterInfo = mCurrentPlayRequest.mBook.listChapterInfo().get(mCurrentPlayRequest.mChapterIndex);
                SerialDetail serialDetail = mCurrentPlayRequest.mBook.getSerialDetail();
                long mEndPlayTime = System.currentTimeMillis() / 1000;
                String resId = serialDetail.mOuterId;
                int programId = Integer.parseInt(abkChapterInfo.outerId);
                long playPostionTime = getCurrentPosition() / 1000;
                long playTime = mEndPlayTime - mCurrentPlayRequest.mBeginPlayTime;
                QingtingManager.reportPlayRecode(Integer.parseInt(resId), programId, playTime, playPostionTime);
            } catch (Exception ignore) {
            }
        }
    }


    public boolean hasPrev() {
        return mCurrentPlayRequest.mBook != null && mCurrentPlayRequest.mChapterIndex - 1 >= 0;
    }

    public boolean hasNext() {
        return mCurrentPlayRequest.mBook != null && mCurrentPlayRequest.mChapterIndex + 1 < mCurrentPlayRequest.mBook.listChapterInfo().size();
    }

    /**
     * Builds a copy of the current request one chapter earlier and runs it through play, so the
     * same fetch and sync path applies. next does the same one chapter later.
     */
    public void prev() {
        if (!hasPrev()) {
            return;
        }
        play(new AbkPlayRequest.Builder(mCurrentPlayRequest)
                .chapterIndex(mCurrentPlayRequest.mChapterIndex - 1)
                .build());
    }

    public void next() {
        if (!hasNext()) {
            return;
        }
        play(new AbkPlayRequest.Builder(mCurrentPlayRequest)
                .chapterIndex(mCurrentPlayRequest.mChapterIndex + 1)
                .build());
    }

    /**
     * The MediaPlayer is created once and reused across chapters, and audio focus must be granted
     * before anything is prepared. The request is captured here so that a prepare finishing after
     * the user switched chapters does not start the wrong audio. The proxy calls onDone once the
     * chapter is served, and from there the player is reset and prepared on the main thread
     * against the proxied URI.
     */
    private void doPlay(AbkBook.AudioChapterUri av) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //audio focus not granted, nothing to play
            return;
        }
        final AbkPlayRequest request = mCurrentPlayRequest;
        AbkBook currentBook = mCurrentPlayRequest.mBook;
        if (currentBook == null) {
            return;
        }
        mCurrentChapterUri = av;
        AbkProxyTask proxyTask = new AbkProxyTask.Builder()
                .audioChapterUri(av)
                .onDone(new Runnable() {
                    @Override
                    public void run() {
                        MainThread.run(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mPlayer.reset();
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    mPlayer.setDataSource(makeUriStrong(av.getPath()));
                                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            // Ignores a prepare that belongs to a request no
                                            // longer current.
                                            if (!AbkPlayRequest.equals(mCurrentPlayRequest, request)) {
                                                return;
                                            }
                                            syncSpeedFactor();
                                            // A saved offset is applied only when it is for this
                                            // chapter and lies inside the track. Saved seconds
                                            // become ms, so 95 s seeks to 95000 ms on a longer
                                            // track. The saved position is then cleared so it is
                                            // applied once.
                                            if (mCurrentPlayRequest.mBook != null && mCurrentPlayRequest.mBook.getAudioPosition() != null) {
                                                final AbkReadingPosition currentPosition = mCurrentPlayRequest.mBook.getAudioPosition();
                                                if (currentPosition != null && mCurrentPlayRequest.mChapterIndex == currentPosition.mIndex) {
                                                    try {
                                                        if (currentPosition.mPosition * 1000 < getDuration()) {
                                                            mPlayer.seekTo(currentPosition.mPosition * 1000);
                                                            mCurrentPlayRequest.mBook.clearPosition();
                                                        }
                                                    } catch (Throwable ignore) {
                                                    }
                                                }
                                            }
                                            setPlayerStatus(PlayerStatus.PREPARED);
                                            mCurrentPlayRequest.mBeginPlayTime = System.currentTimeMillis() / 1000;
                                            // If start() throws or the player is not playing right
                                            // after it, the status falls back to IDLE, and
                                            // handleResume can still start the player from there.
                                            if (startPlay()) {
                                                setPlayerStatus(PlayerStatus.PLAYING);
                                            } else {
                                                setPlayerStatus(PlayerStatus.IDLE);
                                            }
                                        }
                                    });
                                    mPlayer.setOnCompletionListener(AbkPlayer.this);
                                    mPlayer.setOnErrorListener(AbkPlayer.this);
                                    mPlayer.prepareAsync();
                                } catch (Throwable throwable) {
                                    Debugger.get().printThrowable(LogLevel.ERROR, TAG, "play error", throwable);
                                }
                            }
                        });

                    }
                })
                .encypted(mCurrentPlayRequest.mBook.getSerialDetail().mEncrypted)
                .proxyBufferProgress(new AbkStreamProxy.ProxyBufferProgress() {
                    @Override
                    public String getPath() {
                        return av.localUri;
                    }

                    @Override
                    public void progress(int percent) {
                        if (mAbkPlayerCallback != null) {
                            mAbkPlayerCallback.onBuffering(percent);
                        }
                    }
                })
                .build();

        mHttpProxy.startProxyForPlay(proxyTask);
    }

    /**
     * Non-positive factors are ignored. The position is saved first. On API 23 and above, while
     * audio is playing, the player is stopped and prepared again, which fires the
     * OnPreparedListener set in doPlay, and that listener applies the new speed through
     * syncSpeedFactor and restarts playback. Otherwise the factor is applied at the next prepare
     * or resume.
     */
    public void setSpeedFactor(float speedFactor) {
        if (speedFactor <= 0) {
            return;
        }
        mSpeedFactor = speedFactor;
        syncCurrentReadingPosition();
        if (supportSpeedFactor() && isPlaying() && mPlayer.isPlaying()) {
            try {
                mPlayer.stop();
                mPlayer.prepareAsync();
            } catch (Throwable ignored) {
            }
        }
    }

    public float getSpeedFactor() {
        return mSpeedFactor;
    }

    private boolean supportSpeedFactor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The status alone is not enough, because the player can have stopped without a status change,
     * so the MediaPlayer state is checked too.
     */
    public boolean isPlaying() {
        return mStatus == PlayerStatus.PLAYING && mPlayer.isPlaying();
    }

    public boolean isPausing() {
        return mStatus == PlayerStatus.PAUSE;
    }

    /**
     * These public controls only queue messages, so the actual state change happens later on the
     * main looper.
     */
    public void pause() {
        mHandler.obtainMessage(PAUSE, this).sendToTarget();
    }

    private void pauseAutomatically() {
        mHandler.obtainMessage(AUDIO_LOST, this).sendToTarget();
    }

    public void resume() {
        mHandler.obtainMessage(RESUME, this).sendToTarget();
    }

    public void stop() {
        mHandler.obtainMessage(STOP, this).sendToTarget();
    }

    public void reset() {
        mHandler.obtainMessage(RESET, this).sendToTarget();
    }

    private String makeUriStrong(String source) {
        return mUriPrefix + source;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.obtainMessage(COMPLETE, this).sendToTarget();
    }

    /**
     * Returning true marks the error as handled, while false makes MediaPlayer go on to call
     * onCompletion, which then moves to the next chapter or to COMPLETE. The what codes are
     * checked first, and anything else is classified by extra. With no callback set, every error
     * counts as handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Debugger.get().printLine(LogLevel.ERROR, TAG, "player internal error " + what);
        if (mAbkPlayerCallback != null) {
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    mAbkPlayerCallback.onPlayerError(AbkPlayerError.TIME_OUT);
                    return true;
                case MediaPlayer.MEDIA_ERROR_IO:
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    mAbkPlayerCallback.onPlayerError(AbkPlayerError.INTERNAL);
                    return false;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    mAbkPlayerCallback.onPlayerError(AbkPlayerError.UNSUPPORTED);
                    return false;
            }

            switch (extra) {
                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    mAbkPlayerCallback.onPlayerError(AbkPlayerError.UNSUPPORTED);
                    return false;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    mAbkPlayerCallback.onPlayerError(AbkPlayerError.BUFFERING);
                    return true;
                default:
                    mAbkPlayerCallback.onPlayerError(AbkPlayerError.UNKNOWN);
                    return true;
            }
        }
        return true;
    }

    /**
     * Every loss pauses through AUDIO_LOST so that mPauseAutomatically is set. A permanent loss
     * also abandons focus. When focus comes back, playback resumes only if the pause came from
     * focus loss.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                if (isPlaying()) {
                    pauseAutomatically();
                }
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    mAudioManager.abandonAudioFocus(this);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (isPausing() && mPauseAutomatically) {
                    resume();
                }
                break;
        }
    }

    /**
     * On PLAYING, the listening clock starts unless it is already running, and the notification
     * service is bound or its binder restarted, posted to the handler. The status is then stored
     * and reported for every transition.
     */
    private void setPlayerStatus(PlayerStatus status) {
        if (status == PlayerStatus.PLAYING) {
            if (lastStartTime == -1) {
                lastStartTime = System.currentTimeMillis();
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAbkBinder == null) {
                        Context context = DkApp.get().getApplicationContext();
                        Intent intent = new Intent(context, AbkNotificationService.class);
                        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        mAbkBinder.start();
                    }
                }
            });
        }
        mStatus = status;
        notifyPlayerStatusChanged(mStatus);
    }

    private void notifyPlayerStatusChanged(PlayerStatus status) {
        synchronized (this) {
            if (mAbkPlayerCallback != null) {
                mAbkPlayerCallback.onPlayerStatusChanged(status);
            }
        }
    }

    private class OnResourceUriFetched implements AbkPlayRequest.FetchUri {
        private final AbkPlayRequest mRequest;

        public OnResourceUriFetched(AbkPlayRequest request) {
            mRequest = request;
        }

        @Override
        public void fetched(AbkBook.FetchUriResult result) {
            // An empty or missing link map ends the request here with no status change.
            if (result == null || result.serialChapterLinks == null || result.serialChapterLinks.isEmpty()) {
                return;
            }
            // A newer request replaced this one while fetching, so this result is dropped.
            if (!AbkPlayRequest.equals(mCurrentPlayRequest, mRequest)) {
                return;
            }
            final AbkBook.AudioChapterUri av = result.serialChapterLinks.get(mRequest.getCurrentChapterInfo().id);
            // With status -1 or 0 on mobile data, if the user has not allowed data use, a chapter
            // already on disk plays from its local file only. If it is not on disk, the player
            // goes IDLE and the callback asks the user, and accepting plays the chapter only if it
            // is still the current request. On Wi-Fi, or once allowed, it streams and preloads the
            // next chapter. With any other status, only a local file can play, and otherwise a
            // purchase-state error is reported.
            if (result.status == -1 || result.status == 0) {
                if (NetworkMonitor.get().isMobileConnected() && !mAllowDownloadWithData) {
                    if (av.hasFile()) {
                        av.useLocalOnly();
                        doPlay(av);
                    } else {
                        if (mAbkPlayerCallback != null) {
                            setPlayerStatus(PlayerStatus.IDLE);
                            mAbkPlayerCallback.showWifiAlertDialog(new Runnable() {
                                @Override
                                public void run() {
                                    mAllowDownloadWithData = true;
                                    if (!AbkPlayRequest.equals(mCurrentPlayRequest, mRequest)) {
                                        return;
                                    }
                                    setPlayerStatus(PlayerStatus.PREPARING);
                                    doPlay(av);
                                    preloadNextChapterResource(result);
                                }
                            });
                        }
                    }
                } else {
                    doPlay(av);
                    preloadNextChapterResource(result);
                }
            } else {
                if (av.hasFile()) {
                    av.useLocalOnly();
                    doPlay(av);
                } else {
                    onPurchasedStateError(mRequest);
                }
            }
        }

        @Override
        public void onPurchasedStateError(AbkPlayRequest request) {
            if (mAbkPlayerCallback != null) {
                mAbkPlayerCallback.onPurchaseStateError(request);
            }
            setPlayerStatus(PlayerStatus.IDLE);
        }

        /**
         * Preloads only when a next chapter exists and the fetched link map already holds its
         * link. It uses the same encryption flag as the current book.
         */
        private void preloadNextChapterResource(AbkBook.FetchUriResult result) {
            if (mRequest.mBook == null || mRequest.mBook.listChapterInfo().size() <= mRequest.getNextChapterIndex()) {
                return;
            }
            if (result.serialChapterLinks.containsKey(mRequest.mBook.listChapterInfo().get(mRequest.getNextChapterIndex()).id)) {
                AbkProxyTask proxyTask = new AbkProxyTask.Builder()
                        .audioChapterUri(result.serialChapterLinks.get(
                                mRequest.mBook.listChapterInfo().get(mRequest.getNextChapterIndex()).id
                        ))
                        .encypted(mRequest.mBook.getSerialDetail().mEncrypted)
                        .build();
                mHttpProxy.startProxyForPreload(proxyTask);
            }
        }
    }

    private static class PlayerHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            Debugger.get().printLine(LogLevel.ERROR, TAG, "player status " + msg.what);
            // The player comes from msg.obj, which is why every sender passes this, and
            // startHandleMessage runs before every branch, including unknown codes.
            AbkPlayer player = (AbkPlayer) msg.obj;
            player.startHandleMessage();
            switch (msg.what) {
                case COMPLETE:
                    player.handleComplete();
                    break;
                case RESUME:
                    player.handleResume();
                    break;
                case PAUSE:
                    player.handlePause();
                    break;
                case STOP:
                    player.handleStop();
                    break;
                case RESET:
                    player.handleReset();
                    break;
                case TIMED_TASK:
                    player.handlePause();
                    break;
                case AUDIO_LOST:
                    player.handleAudioLost();
                    // Returning false lets the Handler's own handleMessage run. The Handler here
                    // is built directly from Handler, so that method does nothing.
                    return false;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Adds the time since the last start into the book's statistics, so 90 s of playback before a
     * pause adds 90000 ms. On a community build pointed at the test server, the time is multiplied
     * by 60. The reading position is then saved and uploaded.
     */
    private void startHandleMessage() {
        if (lastStartTime > 0) {
            mPlayTime += (System.currentTimeMillis() - lastStartTime);
            lastStartTime = -1;
        }

        if (mPlayTime > 0 && mCurrentPlayRequest != null && mCurrentPlayRequest.mBook != null) {
            ReadingStatistics statistics = mCurrentPlayRequest.mBook.getReadingStatistics();

            if (DkApp.get().forCommunity() && DkServerUriConfig.get().isTestServer()) {
                statistics.readMillis += mPlayTime * 60L;
            } else {
                statistics.readMillis += mPlayTime;
            }
            mCurrentPlayRequest.mBook.setReadingStatistics(statistics);
            mPlayTime = 0;
        }

        syncCurrentReadingPosition();
    }

    /**
     * Moves on to the next chapter by itself and skips COMPLETE in that case. On the last chapter
     * it stamps the finish date only if none has been set, then pauses the notification and
     * reports COMPLETE.
     */
    private void handleComplete() {
        if (mAbkPlayerCallback != null) {
            mAbkPlayerCallback.onProgress(100);
        }

        if (mCurrentPlayRequest.mBook != null) {
            if (hasNext()) {
                play(new AbkPlayRequest.Builder(mCurrentPlayRequest)
                        .chapterIndex(mCurrentPlayRequest.mChapterIndex + 1)
                        .build());
                return;
            } else if (mCurrentPlayRequest.mBook.listChapterInfo().size() - 1 == mCurrentPlayRequest.mChapterIndex
                    && mCurrentPlayRequest.mBook.getFinishReadingDate() == 0) {
                mCurrentPlayRequest.mBook.setFinishReadingDate(System.currentTimeMillis());
            }
        }
        if (mAbkBinder != null) {
            mAbkBinder.pause();
        }
        setPlayerStatus(PlayerStatus.COMPLETE);
    }

    private void handleResume() {
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return;
        }
        // Resuming works from PAUSE, or from IDLE while a player still exists, for example after a
        // failed start in onPrepared. After handleStop the player is null, so IDLE can no longer
        // resume.
        if (mStatus == PlayerStatus.PAUSE || (mStatus == PlayerStatus.IDLE && mPlayer != null)) {
            syncSpeedFactor();
            mCurrentPlayRequest.mBeginPlayTime = System.currentTimeMillis() / 1000;
            if (startPlay()) {
                if (mAbkBinder != null) {
                    mAbkBinder.resume();
                }
                setPlayerStatus(PlayerStatus.PLAYING);
            }
        }
    }

    /**
     * A user pause, which also serves the sleep timer. It clears the automatic flag and reports
     * Qingting play time. handleAudioLost differs only by setting the flag and not reporting.
     */
    private void handlePause() {
        if (isPlaying()) {
            trackForQingting();
            mPauseAutomatically = false;
            setPlayerStatus(PlayerStatus.PAUSE);
            if (mAbkBinder != null) {
                mAbkBinder.pause();
            }
            mPlayer.pause();
        }
    }

    /**
     * Releases the MediaPlayer completely, so the next play creates a new one. Unbinding the
     * notification service is posted rather than done inline.
     */
    private void handleStop() {
        mAudioManager.abandonAudioFocus(this);
        if (mPlayer != null) {
            trackForQingting();
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAbkBinder != null) {
                    mAbkBinder.stop();
                    DkApp.get().getApplicationContext().unbindService(mServiceConnection);
                    mAbkBinder = null;
                }
            }
        });
        setPlayerStatus(PlayerStatus.IDLE);
    }

    /**
     * The request is cleared before stopping, so later reads see AbkPlayRequest.empty() rather
     * than the removed book.
     */
    private void handleReset() {
        mCurrentPlayRequest = AbkPlayRequest.empty();
        handleStop();
    }

    private void handleAudioLost() {
        if (isPlaying()) {
            mPauseAutomatically = true;
            setPlayerStatus(PlayerStatus.PAUSE);
            if (mAbkBinder != null) {
                mAbkBinder.pause();
            }
            mPlayer.pause();
        }
    }

    /**
     * Changes playback parameters only on API 23 and above and only when the speed differs.
     * Exceptions, such as those from a player in the wrong state, are swallowed.
     */
    private void syncSpeedFactor() {
        if (supportSpeedFactor()) {
            try {
                PlaybackParams params = mPlayer.getPlaybackParams();
                if (params.getSpeed() != mSpeedFactor) {
                    params.setSpeed(mSpeedFactor);
                    mPlayer.setPlaybackParams(params);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns true only if start() did not throw and the player reports it is playing right
     * afterwards.
     */
    private boolean startPlay() {
        try {
            mPlayer.start();
        } catch (Throwable tr) {
            Debugger.get().printLine(LogLevel.ERROR, TAG, "player start exception: " + tr.getMessage());
            return false;
        }
        boolean result = mPlayer.isPlaying();
        if (!result) {
            Debugger.get().printLine(LogLevel.ERROR, TAG, "player start but not playing");
        }
        return result;
    }

}
