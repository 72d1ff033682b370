/*
 * Plays the audio clips that belong to a book's text and keeps track of which text segment is
 * being spoken. Each chapter's AudioText array is registered through addAudioText and also handed
 * to the HTTP proxy, which serves the streams. play picks the first clip whose anchor intersects
 * the requested range and gives its proxied URI to a MediaPlayer. A main-looper handler polls the
 * playback position, maps it back to a clip so listeners can follow the spoken text, and on
 * completion moves to the next clip of the same chapter or asks listeners for more audio. Each
 * status change both notifies listeners and starts or stops the polling.
 */
package com.evlerio.reader.domain.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.domain.document.AudioText;
import com.evlerio.reader.domain.document.RangeAnchor;
import com.evlerio.reader.domain.document.TextAnchor;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Held as a process singleton through startup and get; extending Binder lets the bound service
 * hand out this same instance.
 */
public class AudioPlayer extends Binder implements Singleton {
    /**
     * Callbacks run on the thread that caused the change, with the player's monitor held;
     * position-driven text changes arrive on the main looper.
     */
    public interface AudioPlayerListener {
        void onPlayerStatusChanged(PlayerStatus status);

        void onPlayerAudioTextChanged(TextAnchor anchor);

        /**
         * Receives the chapter index whose clips ran out, so a listener can register the following
         * chapter's audio.
         */
        void onPlayerRequestMoreAudios(int chapIdx);
    }

    private static final SingletonWrapper<AudioPlayer> sWrapper = new SingletonWrapper<AudioPlayer>();

    private final AudioManager mAudioManager;
    private MediaPlayer mPlayer = null;

    /**
     * Each chapter's array is stored once; a later array for an already present chapter is
     * ignored, and the whole map is dropped when a different book id arrives.
     */
    private Map<Integer/*chapterIdx*/, AudioText[]> mAudioSourceMap;

    /**
     * -1 means no chapter; getNextAudioText searches only this chapter's clips.
     */
    private int mCurAudioChapterIndex = -1;
    /**
     * The segment last reported to listeners; the next clip is looked up after this one.
     */
    private AudioText mCurAudioText;
    /**
     * Clips anchored before this one are skipped when matching a position, so playback never
     * reports text earlier than where play started.
     */
    private AudioText mFirstPlayAudioText;

    private LinkedList<AudioPlayerListener> mAudioPlayerListeners;

    /**
     * PREPARING and PLAYING both count as playing for polling and pausing.
     */
    private PlayerStatus mStatus = PlayerStatus.IDLE;
    private ScheduleHandler mScheduleHandler;

    private AudioHttpProxy mHttpProxy;
    private final String mUriPrefix;
    private String mCurPlayAudioUri;

    /**
     * Calls go through AudioPlayer.get() rather than this instance. A loss pauses without
     * abandoning focus, so a later gain resumes; other focus changes leave playback as it is.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener
            = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                AudioPlayer.get().doPause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                AudioPlayer.get().doResume();
            }
        }
    };
    /**
     * -1 until audio for a book is added; a different id clears the chapter map.
     */
    private long mBookId = -1;

    /**
     * Posts what=0 to itself and re-posts only while playing, so the loop ends by itself once the
     * status leaves PREPARING/PLAYING.
     */
    private class ScheduleHandler extends Handler {
        public ScheduleHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(final Message msg) {
            if (isPlaying() && mPlayer != null) {
                int curPosition = mPlayer.getCurrentPosition();
                // While preparing, the position stays 0, so the handler retries every second until
                // playback moves.
                if (curPosition <= 0) {
                    mScheduleHandler.sendEmptyMessageDelayed(0, 1000L);
                    return;
                }

                long delay = 1000L;
                AudioText audioText = getPlayingAudioText(curPosition);
                // No registered clip covers the position, which is treated the same as the player
                // finishing the current clip.
                if (audioText == null) {
                    pause();
                    onMediaPlayerPlayCompletion();
                    return;
                }

                // inform the page moving.
                if (mCurAudioText != audioText) {
                    // Compared by reference: the new segment is reported before it is stored.
                    notifyPlayerAudioTextChanged(audioText.getTextAnchor());
                    mCurAudioText = audioText;
                } else if (mCurAudioText != null) {
                    // The next tick is aimed at the segment's end: with end 12.5 s and position
                    // 9,000 ms the delay is 12500 - 9000 = 3500 ms; with under a second left it
                    // still waits 1000 ms.
                    delay = Math.max(1000, Math.round(mCurAudioText.getEndTime() * 1000) - mPlayer.getCurrentPosition());
                }

                mScheduleHandler.sendEmptyMessageDelayed(0, delay);
            }
        }
    }

    /**
     * Must run before get; a second call replaces the instance.
     */
    public static void startup(final Context context) {
        sWrapper.set(new AudioPlayer(context));
    }

    public static AudioPlayer get() {
        return sWrapper.get();
    }

    public AudioPlayer(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        mCurPlayAudioUri = "";// can not be null.
        mScheduleHandler = new ScheduleHandler();
        mAudioSourceMap = new HashMap<Integer, AudioText[]>();
        mAudioPlayerListeners = new LinkedList<AudioPlayerListener>();
        mHttpProxy = AudioStreamProxy.get();
        // The prefix is read once and used for every data source this player sets.
        mUriPrefix = mHttpProxy.getPrefix();
    }

    public void addAudioText(AudioText[] audioTexts, Integer chapterIndex, long bookId) {
        // Empty input is ignored and does not change the stored book id.
        if (audioTexts == null || audioTexts.length <= 0) {
            return;
        }
        if (mBookId != bookId) {
            mAudioSourceMap.clear();
            mBookId = bookId;
        }
        if (!mAudioSourceMap.containsKey(chapterIndex)) {
            // The proxy gets the streams only for a new chapter, matching the map.
            mHttpProxy.addAudioText(audioTexts, bookId);
            mAudioSourceMap.put(chapterIndex, audioTexts);
        }
    }

    public void addAudioPlayerListener(final AudioPlayerListener listener) {
        synchronized (this) {
            mAudioPlayerListeners.add(listener);
        }
    }

    /**
     * Removes only when that exact instance is registered; the loop stops right after remove so
     * the changed list is not iterated further.
     */
    public void removeAudioPlayerListener(final AudioPlayerListener listener) {
        synchronized (this) {
            for (AudioPlayerListener listener1 : mAudioPlayerListeners) {
                if (listener1 == listener) {
                    mAudioPlayerListeners.remove(listener);
                    break;
                }
            }
        }
    }

    /**
     * Null chapter list or empty range is ignored with state untouched. Chapters are searched in
     * the given order and each array from the start, so the first intersecting clip wins; with [3,
     * 4] and no audio for chapter 3, chapter 4 is searched.
     */
    public void play(RangeAnchor rangeAnchor, Integer[] prefetchChapterIndexes) {
        if (prefetchChapterIndexes == null) {
            return;
        }
        if (rangeAnchor == null || rangeAnchor.isEmpty()) {
            return;
        }

        AudioText audioText = null;
        AudioText[] audioTextArray;
        int chapterIndex = -1;
        for (Integer curChapIdx : prefetchChapterIndexes) {
            audioTextArray = mAudioSourceMap.get(curChapIdx);
            if (audioTextArray == null || audioTextArray.length == 0) {
                continue;
            }

            for (int i = 0; i < audioTextArray.length; i++) {
                if (audioTextArray[i].getTextAnchor().intersects(rangeAnchor)) {
                    audioText = audioTextArray[i];
                    chapterIndex = curChapIdx;
                    break;
                }
            }

            if (audioText != null) {
                break;
            }
        }

        if (audioText != null) {
            int focusState = mAudioManager.requestAudioFocus(
                    mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // If focus is refused nothing changes and the current playback continues.
            if (focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                doPlay(audioText);
                mCurAudioChapterIndex = chapterIndex;
            }
        } else {
            // With no matching clip the player is stopped but kept, and all current-clip state is
            // reset to IDLE.
            if (mPlayer != null) {
                mPlayer.stop();
            }
            mCurAudioText = null;
            mCurPlayAudioUri = "";
            mFirstPlayAudioText = null;
            mCurAudioChapterIndex = -1;
            setPlayerStatus(PlayerStatus.IDLE);
        }
    }

    public boolean isPaused() {
        // Being paused also requires a current segment and a player.
        return mStatus == PlayerStatus.PAUSE && getPlayingAnchor() != null;
    }

    public boolean isPlaying() {
        return mStatus == PlayerStatus.PREPARING
                || mStatus == PlayerStatus.PLAYING;
    }

    public void pause() {
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        doPause();
    }

    public void resume() {
        int focusState = mAudioManager.requestAudioFocus(
                mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            doResume();
        }
    }

    public TextAnchor getPlayingAnchor() {
        if (mCurAudioText != null && mPlayer != null &&
                (mStatus == PlayerStatus.PAUSE || isPlaying())) {
            return mCurAudioText.getTextAnchor();
        }
        return null;
    }

    /**
     * Full teardown: releases the player, forgets book, chapters and listeners, and stops the
     * proxy. IDLE is set before listeners are cleared, so they still hear that change; afterwards
     * they must register again.
     */
    public void stop() {
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        mBookId = -1;
        mCurAudioText = null;
        mCurPlayAudioUri = "";
        mAudioSourceMap.clear();
        mCurAudioChapterIndex = -1;
        mFirstPlayAudioText = null;
        setPlayerStatus(PlayerStatus.IDLE);
        mAudioPlayerListeners.clear();
        mHttpProxy.onStop();
    }

    private void doPause() {
        // Only PREPARING or PLAYING can pause; setting PAUSE first removes pending polling ticks.
        if (isPlaying()) {
            setPlayerStatus(PlayerStatus.PAUSE);
            mPlayer.pause();
        }
    }

    private void doResume() {
        // Only a paused player resumes, so a focus gain while idle or playing does nothing.
        if (mStatus != PlayerStatus.PAUSE) {
            return;
        }
        if (mPlayer != null) {
            mPlayer.start();
            setPlayerStatus(PlayerStatus.PLAYING);
        }
    }

    /**
     * Same URI while playing is handled as a seek, whose completion posts a polling tick; same URI
     * while paused starts and seeks. Any other case, IDLE included, resets the player and prepares
     * the stream asynchronously.
     */
    private void doPlay(final AudioText audioText) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        mFirstPlayAudioText = audioText;
        // Called on every play; the proxy returns at once when already running.
        mHttpProxy.onStart();
        if (mCurPlayAudioUri.equals(audioText.getAudioUri())) {
            // maybe just a seek operation.
            if (mStatus == PlayerStatus.PLAYING) {
                // Clip times are seconds; 2.35 s becomes seekTo(2350).
                mPlayer.seekTo(Math.round(audioText.getStartTime() * 1000));
                return;
            } else if (mStatus == PlayerStatus.PAUSE) {
                setPlayerStatus(PlayerStatus.PLAYING);
                mPlayer.start();
                mPlayer.seekTo(Math.round(audioText.getStartTime() * 1000));
                return;
            }
        }
        mPlayer.reset();
        // Entering PREPARING already starts the polling loop.
        setPlayerStatus(PlayerStatus.PREPARING);
        mCurPlayAudioUri = audioText.getAudioUri();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(final MediaPlayer mediaPlayer) {
                mScheduleHandler.sendEmptyMessage(0);
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                onMediaPlayerPlayCompletion();
            }
        });
        try {
            mPlayer.setDataSource(makeUriStrong(audioText.getAudioUri()));
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    // Status goes to PLAYING before seek and start, so polling begins as playback
                    // starts.
                    setPlayerStatus(PlayerStatus.PLAYING);
                    mPlayer.seekTo(Math.round(audioText.getStartTime() * 1000));
                    mPlayer.start();
                }
            });
            mPlayer.prepareAsync();
        } catch (Exception e) {
            // ignored here.
        }
    }

    private String makeUriStrong(final String uri) {
        return mUriPrefix + uri;
    }

    private void setPlayerStatus(final PlayerStatus status) {
        // Repeating the current status is a no-op, so listeners and the handler are not poked
        // twice.
        if (status == mStatus) {
            return;
        }

        mStatus = status;
        notifyPlayerStatusChanged(mStatus);
        if (isPlaying()) {
            mScheduleHandler.sendEmptyMessage(0);
        } else {
            mScheduleHandler.removeMessages(0);
        }
    }

    private void onMediaPlayerPlayCompletion() {
        // The next clip is found from mCurAudioText before going IDLE; doPlay then takes the full
        // reset path even when the next clip shares the URI.
        AudioText audioText = getNextAudioText(mCurAudioText);
        setPlayerStatus(PlayerStatus.IDLE);
        if (audioText != null) {
            doPlay(audioText);
        } else {
            // Status stays IDLE while listeners are asked for the chapter's follow-up audio.
            notifyPlayerRequestMoreAudios(mCurAudioChapterIndex);
        }
    }

    private void notifyPlayerRequestMoreAudios(final int chapIdx) {
        synchronized (this) {
            for (AudioPlayerListener listener : mAudioPlayerListeners) {
                listener.onPlayerRequestMoreAudios(chapIdx);
            }
        }

    }

    private void notifyPlayerStatusChanged(final PlayerStatus status) {
        synchronized (this) {
            for (AudioPlayerListener listener : mAudioPlayerListeners) {
                listener.onPlayerStatusChanged(status);
            }
        }

    }

    private void notifyPlayerAudioTextChanged(final TextAnchor anchor) {
        synchronized (this) {
            for (AudioPlayerListener listener : mAudioPlayerListeners) {
                listener.onPlayerAudioTextChanged(anchor);
            }
        }
    }

    private AudioText getPlayingAudioText(int milliseconds) {
        // Scans every registered chapter, not only the current one; HashMap values have no defined
        // order, so overlapping matches are not ranked by chapter.
        Collection<AudioText[]> audioTexts = mAudioSourceMap.values();
        for (AudioText[] atArray : audioTexts) {
            for (AudioText at : atArray) {
                if (isPlayingAudioText(at, milliseconds, mCurPlayAudioUri)) {
                    return at;
                }
            }
        }

        return null;
    }

    /**
     * m3u8Url is compared with each clip's URI. A match needs that URI and a position within
     * start..end inclusive, in seconds: 9,000 ms is 9.0 s and matches a clip from 8.5 to 12.5.
     */
    private boolean isPlayingAudioText(AudioText audioText, int milliseconds, String m3u8Url) {
        float second = (float) milliseconds / 1000f;
        if (mFirstPlayAudioText != null && audioText.getTextAnchor().isBefore(mFirstPlayAudioText.getTextAnchor())) {
            return false;
        }

        if (audioText.getAudioUri().equals(m3u8Url) && second >= audioText.getStartTime() && second <= audioText.getEndTime()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the first clip in the current chapter's array whose anchor lies after the given one,
     * so it relies on the array's order; null without a current segment, chapter or later clip.
     */
    private AudioText getNextAudioText(AudioText audioText) {
        if (audioText == null || mCurAudioChapterIndex < 0) {
            return null;
        }
        AudioText[] audioTextArray = mAudioSourceMap.get(mCurAudioChapterIndex);
        if (audioTextArray == null) {
            return null;
        }

        for (AudioText at : audioTextArray) {
            if (at.getTextAnchor().isAfter(audioText.getTextAnchor())) {
                return at;
            }
        }

        return null;
    }
}
