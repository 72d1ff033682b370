/*
 * Plays an audio media item from the document inside a floating bubble that points at the media's
 * bounds on the page. The constructor builds the player view, which assigns all control fields,
 * wraps it in the bubble, shows it, and only then calls playMedia(), so the player callbacks
 * always find the controls in place. Playback events come in through base-class callbacks: loading
 * progress disables the controls, onPrepared re-enables them and starts playing, and completion
 * rewinds and closes. A tap hides the bubble and closes the window if nothing is playing;
 * refreshPlayerWindow shows it again.
 */
package com.evlerio.reader.ui.reading;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.document.Media;
import com.evlerio.reader.ui.general.BubbleFloatingView;
import com.evlerio.readercore.R;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class AudioPlayerWindow extends MediaPlayerWindow {

    private ImageButton mPlayOrPauseBtn;
    private SeekBar mSeekBar;
    private TextView mSongName;
    private TextView mPlayTime;
    private View mPlayOrPause;

    private BubbleFloatingView mBubbleFloatingView;

    public AudioPlayerWindow(Activity activity, ReadingFeature feature, Media media, Rect mediaBounds,
                             MediaPlayerWindowListener listener) {
        super(activity, feature, media, mediaBounds, listener);

        mBubbleFloatingView = (BubbleFloatingView) LayoutInflater.from(activity)
                .inflate(R.layout.general__bubble_floating_view, null);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Bubble width is the screen width minus 20 dp, capped at 320 dp; at density 2 on a 600 px
        // screen this gives min(560, 640) = 560 px.
        int actualWidth = Math.min(width - PublicFunc.dip2px(mActivity, 20), PublicFunc.dip2px(mActivity, 320));
        mBubbleFloatingView.setCenterView(getAudioPlayerView(), new FrameLayout.LayoutParams(actualWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        mBubbleFloatingView.setUpArrow(R.drawable.reading__shared__arrow_top);
        mBubbleFloatingView.setDownArrow(R.drawable.reading__shared__arrow_bottom);
        // Shadow padding is added on the left and right only.
        mBubbleFloatingView.setCenterViewShadow(UiUtils.dip2px(activity, 15), 0, UiUtils.dip2px(activity, 15), 0);
        mBubbleFloatingView.show(new Rect[]{getMediaBounds()}, false, UiUtils.getScaledDuration(2));

        // Started last because onPrepared and the loading callback touch the views built above.
        playMedia();

    }

    /**
     * Scale and touch gestures are ignored by the audio window.
     */
    @Override
    public void onScale(View view, PointF windowPoint, float factor) {

    }

    @Override
    public void onTouchDown(View view, PointF downPoint) {
    }

    @Override
    public void onTouchUp(View view, PointF upPoint) {

    }

    @Override
    public boolean onTap(View view, PointF tapPoint) {
        // A tap on a visible bubble is consumed and hides it, and the whole window closes if
        // playback is paused or stopped; when the bubble is already hidden the tap is not
        // consumed.
        if (mBubbleFloatingView.getVisibility() == View.VISIBLE) {
            mBubbleFloatingView.setVisibility(View.INVISIBLE);
            if (!getPlayer().isPlaying()) {
                close();
            }
            return true;
        }
        return false;
    }

    @Override
    public void refreshPlayerWindow() {
        // Shows the bubble again after a tap has hidden it.
        if (mBubbleFloatingView.getVisibility() != View.VISIBLE) {
            mBubbleFloatingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Re-enables the controls that onLoadingStreamProgress disabled.
        mPlayOrPause.setEnabled(true);
        mSeekBar.setEnabled(true);
        updatePlaybackProgress();
        // The seek bar range is the duration in milliseconds, so its progress can be passed
        // straight to seekTo.
        mSeekBar.setMax(getPlayer().getDuration());
        mHandle.sendEmptyMessageDelayed(WHAT_UPDATE, 1000);
        // Playback starts only here, once the player has reached the prepared state.
        getPlayer().start();   //mediaplayer -> prepared -> start
    }

    @Override
    public View getContentView() {
        return mBubbleFloatingView;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Rewinds the player and resets the bar before closing, so both end up at the start.
        getPlayer().seekTo(0);
        mSeekBar.setProgress(0);
        close();
    }


    @Override
    public void onLoadingStreamProgress(int progress) {
        // While streaming, the time label shows percent loaded, e.g. "45%", and the controls stay
        // disabled until onPrepared.
        mPlayTime.setText(progress + "%");
        mPlayOrPause.setEnabled(false);
        mSeekBar.setEnabled(false);
    }

    @Override
    protected void updatePlaybackProgress() {
        mSeekBar.setProgress(getPlayer().getCurrentPosition());
        // Positions of 125000 ms format as "02:05"; there is no hour field, so 3725000 ms also
        // shows as "02:05".
        SimpleDateFormat time = new SimpleDateFormat("mm:ss");
        // positions are durations in milliseconds, not local times
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        mPlayTime.setText(time.format(getPlayer().getCurrentPosition()) + "/"
                + time.format(getPlayer().getDuration()));
        // The icon shows the action a tap would take: the pause icon while playing, the play icon
        // otherwise.
        if (getPlayer().isPlaying()) {
            mPlayOrPauseBtn.setImageResource(R.drawable.general__shared__voice_pause_btn);
        } else {
            mPlayOrPauseBtn.setImageResource(R.drawable.general__shared__voice_play_btn);
        }
    }

    private View getAudioPlayerView() {
        View audioPlayerView = LayoutInflater.from(mActivity).inflate(
                R.layout.reading__audioplayerwindow_view, null);

        mSongName = (TextView) audioPlayerView.findViewById(R.id.reading__audioplayerwindow_view__title);
        mSongName.setText(getMedia().getTitle());
        mPlayOrPauseBtn = (ImageButton) audioPlayerView.findViewById(R.id.reading__audioplayerwindow_view__status_icon);
        mPlayOrPauseBtn.setImageResource(R.drawable.general__shared__voice_play_btn);
        // The icon cannot take focus or clicks, so taps reach the enclosing controller view, whose
        // listener toggles playback.
        mPlayOrPauseBtn.setFocusableInTouchMode(false);
        mPlayOrPauseBtn.setFocusable(false);
        mPlayOrPauseBtn.setClickable(false);

        mPlayOrPause = audioPlayerView.findViewById(R.id.reading__audioplayerwindow_view__playercontroller);
        mPlayOrPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles between pause and play, updates the icon at once and tells the listener
                // which happened.
                if (getPlayer().isPlaying() == true) {
                    getPlayer().pause();
                    mPlayOrPauseBtn.setImageResource(R.drawable.general__shared__voice_play_btn);
                    mListener.onMediaPause();
                } else {
                    getPlayer().start();
                    mPlayOrPauseBtn.setImageResource(R.drawable.general__shared__voice_pause_btn);
                    mListener.onMediaResume();
                }
            }
        });

        mSeekBar = (SeekBar) audioPlayerView.findViewById(R.id.reading__audioplayerwindow_view__playerschedule);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only when the thumb is released; progress changes while dragging
                // are ignored.
                getPlayer().seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        mPlayTime = (TextView) audioPlayerView.findViewById(R.id.reading__audioplayerwindow_view__time);
        // Placeholder text until the first progress update replaces it.
        mPlayTime.setText("00:00/00:00");

        return audioPlayerView;
    }

}
