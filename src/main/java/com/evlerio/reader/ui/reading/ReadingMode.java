/*
 * Holds the reader's current reading mode as a bit set of the FLAG_ constants, each a distinct
 * power of two from 1 to 128, and keeps incompatible modes from being set together. Callers change
 * the mode only through changeReadingMode, which applies additions first and removals second, so
 * addFlags and clearFlags always run in that order. clearFlags falls back to normal mode whenever
 * no slide show or media playback is left. checkReadingModeFlags and get read the state, and set
 * copies another instance's bits.
 */
package com.evlerio.reader.ui.reading;

public class ReadingMode {
    /**
     * 普通阅读模式
     */
    public static final int FLAG_NORMAL = 1;

    /**
     * 多媒体阅读模式
     */
    public static final int FLAG_SLIDE_SHOW = FLAG_NORMAL << 1;

    /**
     * 播放多媒体的阅读模式
     */
    public static final int FLAG_PLAY_MEDIA = FLAG_SLIDE_SHOW << 1;

    /**
     * 播放视频文件的阅读模式
     */
    public static final int FLAG_PLAY_MEDIA_FULLSCREEN = FLAG_PLAY_MEDIA << 1;

    /**
     * 播放音频文字
     */
    public static final int FLAG_PLAY_AUDIO_TEXT = FLAG_PLAY_MEDIA_FULLSCREEN << 1;

    /**
     * 播放PDF页面有图片的模式
     */
    public static final int FLAG_PLAY_DOC_IMAGE = FLAG_PLAY_AUDIO_TEXT << 1;

    /**
     * Tts 合成语音
     */
    public static final int FLAG_PLAY_TTS = FLAG_PLAY_DOC_IMAGE << 1;

    /**
     * 播放gif图片
     */
    public static final int FLAG_PLAY_GIF = FLAG_PLAY_TTS << 1;

    /**
     * Bit set of active FLAG_ values; it starts as normal reading with GIF playback, 1 | 128 =
     * 129.
     */
    private int mCurFlag;

    public ReadingMode() {
        mCurFlag = FLAG_NORMAL | FLAG_PLAY_GIF;
    }


    /**
     * 改变阅读模式
     *
     * @param addFlags    要添加的模式
     * @param removeFlags 要去掉的模式
     * @return true 阅读模式发生了变化
     */
    public boolean changeReadingMode(int addFlags, int removeFlags) {
        // The snapshot is taken before both steps, so the result reports only the net change. For
        // example, removing FLAG_NORMAL from 129 clears it, then clearFlags adds it back, giving
        // 129 again and returning false.
        int oldFlag = mCurFlag;
        addFlags(addFlags);
        clearFlags(removeFlags);
        return mCurFlag != oldFlag;
    }

    /**
     * 检测当前阅读模式
     *
     * @param flags 阅读模式
     * @return 当前是否有阅读模式
     */
    public boolean checkReadingModeFlags(int flags) {
        // True only when every bit of flags is set, so a combined mask needs all of its modes; a
        // mask of 0 always passes.
        return (mCurFlag & flags) == flags;
    }

    public int get() {
        return mCurFlag;
    }

    public void set(ReadingMode mode) {
        mCurFlag = mode.mCurFlag;
    }

    /**
     * 添加阅读模式
     *
     * @param flags 阅读模式
     */
    private void addFlags(int flags) {
        if (flags == 0) {
            return;
        }

        mCurFlag |= flags;

        // 普通模式和播放多媒体模式只能独立存在
        if ((flags & FLAG_NORMAL) == FLAG_NORMAL) {
            mCurFlag &= ~FLAG_PLAY_MEDIA;
            mCurFlag &= ~FLAG_PLAY_DOC_IMAGE;
            mCurFlag &= ~FLAG_PLAY_MEDIA_FULLSCREEN;
        }

        // 多媒体模式下不再是普通模式
        if ((flags & FLAG_SLIDE_SHOW) == FLAG_SLIDE_SHOW) {
            // This branch is checked after the FLAG_NORMAL branch, so passing NORMAL together with
            // SLIDE_SHOW ends without NORMAL.
            mCurFlag &= ~FLAG_NORMAL;
        }

        // 播放多媒体时，不能同时处于普通、全屏、音频文字或tts模式
        if ((flags & FLAG_PLAY_MEDIA) == FLAG_PLAY_MEDIA) {
            mCurFlag &= ~FLAG_NORMAL;
            mCurFlag &= ~FLAG_PLAY_AUDIO_TEXT;
            mCurFlag &= ~FLAG_PLAY_MEDIA_FULLSCREEN;
            mCurFlag &= ~FLAG_PLAY_TTS;
        }

        // 全屏播放时，不能同时处于普通、多媒体、音频文字或tts模式
        if ((flags & FLAG_PLAY_MEDIA_FULLSCREEN) == FLAG_PLAY_MEDIA_FULLSCREEN) {
            mCurFlag &= ~FLAG_NORMAL;
            mCurFlag &= ~FLAG_PLAY_MEDIA;
            mCurFlag &= ~FLAG_PLAY_AUDIO_TEXT;
            mCurFlag &= ~FLAG_PLAY_TTS;
        }

        // 有播放音频文字，就不能去播放视频
        if ((flags & FLAG_PLAY_AUDIO_TEXT) == FLAG_PLAY_AUDIO_TEXT) {
            mCurFlag &= ~FLAG_PLAY_MEDIA;
            mCurFlag &= ~FLAG_PLAY_MEDIA_FULLSCREEN;
        }

        // tts 播放的时候，不能播放音频和视频
        if ((flags & FLAG_PLAY_TTS) == FLAG_PLAY_TTS) {
            mCurFlag &= ~FLAG_PLAY_MEDIA;
            mCurFlag &= ~FLAG_PLAY_MEDIA_FULLSCREEN;
        }
    }

    /**
     * 删除阅读模式
     *
     * @param flags 要删除的阅读模式
     */
    private void clearFlags(int flags) {
        if (flags == 0) {
            return;
        }

        mCurFlag = (~flags) & mCurFlag;

        // Each mode is checked on its own. If none of slide show, media or fullscreen playback
        // remains, normal mode is restored through addFlags, which also clears the PLAY_MEDIA,
        // DOC_IMAGE and FULLSCREEN bits.
        if (!checkReadingModeFlags(FLAG_PLAY_MEDIA)
                && !checkReadingModeFlags(FLAG_PLAY_MEDIA_FULLSCREEN)
                && !checkReadingModeFlags(FLAG_SLIDE_SHOW)) {
            addFlags(FLAG_NORMAL);
        }
    }
}
