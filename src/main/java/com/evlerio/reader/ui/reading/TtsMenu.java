/*
 * Builds the text-to-speech settings popup for the reading screen. It inflates a layout and wires
 * taps to choose a speaker, open more speakers or stop speaking. It also sets up two snapping seek
 * bars that send speaking speed and a sleep timer to ReadingFeature. Speech pauses when the menu
 * attaches and resumes when it detaches. The first time the controller becomes active, both bars
 * are filled from the current speed and time left.
 */
package com.evlerio.reader.ui.reading;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.tts.TtsManager;
import com.evlerio.readercore.R;

@SuppressLint("InflateParams")
public class TtsMenu extends Controller {
	/**
	 * Durations in milliseconds (60000 per minute), passed to setSpeakingTimer.
	 */
	private final static int TIME_1MINS = 1 * 60000;
	private final static int TIME_15MINS = 15 * TIME_1MINS;
	private final static int TIME_30MINS = 2 * TIME_15MINS;
	private final static int TIME_45MINS = 3 * TIME_15MINS;
	private final static int TIME_60MINS = 4 * TIME_15MINS;

	/**
	 * Timer bar positions use 100 progress units per 15-minute step, so progress scales linearly
	 * with time: 400 is 60 minutes.
	 */
	private final static int PROGRESS_TIMER_NONE = 0;
	private final static int PROGRESS_TIMER_15MINS = 100;
	private final static int PROGRESS_TIMER_30MINS = 200;
	private final static int PROGRESS_TIMER_45MINS = 300;
	private final static int PROGRESS_TIMER_60MINS = 400;

	/**
	 * Speed bar positions are five steps 100 apart, turned into a speed in onStopTrackingTouch and
	 * back into progress in refreshUi.
	 */
	private final static int PROGRESS_SPEED_SLOWEST = 0;
	private final static int PROGRESS_SPEED_SLOWER = 100;
	private final static int PROGRESS_SPEED_NORMAL = 200;
	private final static int PROGRESS_SPEED_FASTER = 300;
	private final static int PROGRESS_SPEED_FASTEST = 400;

	private final ReadingFeature mReadingFeature;
	private final View mContentView;
	private final TextView mDefaultView;
	private final SeekBar mSpeedBarView;
	private final SeekBar mTimerBarView;

	public TtsMenu(ManagedContextBase context) {
		super(context);
		mReadingFeature = getContext().queryFeature(ReadingFeature.class);
		mContentView = LayoutInflater.from(getContext()).inflate(R.layout.reading__tts_menu_view, null);
		setContentView(mContentView);

		// A tap on the root view that no child handles closes the menu.
		mContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestDetach();
			}
		});

		mDefaultView = (TextView) findViewById(R.id.reading__tts_menu_view__default);
		mDefaultView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReadingFeature.showSpeakerList();
			}
		});

		TextView otherTextView = (TextView) findViewById(R.id.reading__tts_menu_view__other);
		otherTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReadingFeature.showMoreSpeakers();
			}
		});

		findViewById(R.id.reading__tts_menu_view__stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runBeforeDetach(new Runnable() {
					@Override
					public void run() {
						mReadingFeature.stopSpeaking();
					}
				});
				requestDetach();
			}
		});

		mSpeedBarView = (SeekBar) findViewById(R.id.reading__tts_menu_view__speed_bar);
		mSpeedBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Set when a drag starts, so only the first user change of each drag is snapped. Later
			// changes in the same drag are left as they are, so the bar can stop between steps.
			private boolean mNeedSetProgress = false;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Maps progress 0..400 onto a speaking speed of 0.6..2.0
				float speed = 0.6f + mSpeedBarView.getProgress() / (float) PROGRESS_SPEED_FASTEST * 1.4f;
				// Step 200 gives 0.6 + 0.5 * 1.4 = 1.3, and an unsnapped 250 gives 1.475.
				mReadingFeature.setSpeakingSpeed(speed);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Speech stays paused while the user drags; this listener never resumes it.
				mReadingFeature.pauseSpeaking();
				mNeedSetProgress = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}
				if (mNeedSetProgress) {
					// Snap to the nearest speed step
					int speedProgress = 0;
					// Cut points are the midpoints 50, 150, 250 and 350, so 149 snaps to 100 and
					// 150 snaps to 200.
					if (progress < PROGRESS_SPEED_SLOWER / 2) {
						speedProgress = PROGRESS_SPEED_SLOWEST;
					} else {
						if (progress < (PROGRESS_SPEED_SLOWER + PROGRESS_SPEED_NORMAL) / 2) {
							speedProgress = PROGRESS_SPEED_SLOWER;
						} else {
							if (progress < (PROGRESS_SPEED_NORMAL + PROGRESS_SPEED_FASTER) / 2) {
								speedProgress = PROGRESS_SPEED_NORMAL;
							} else {
								if (progress < (PROGRESS_SPEED_FASTER + PROGRESS_SPEED_FASTEST) / 2) {
									speedProgress = PROGRESS_SPEED_FASTER;
								} else {
									speedProgress = PROGRESS_SPEED_FASTEST;
								}
							}
						}
					}
					// SeekBar reports this programmatic change with fromUser false, so the early
					// return stops it from snapping again.
					mSpeedBarView.setProgress(speedProgress);
					mNeedSetProgress = false;
				}
			}
		});

		mTimerBarView = (SeekBar) findViewById(R.id.reading__tts_menu_view__timer_bar);
		mTimerBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int timerProgress = mTimerBarView.getProgress();
				// Each exact step maps to its duration, and any other value falls to 60 minutes.
				// Integer.MAX_VALUE stands for no timer, and refreshUi reads it back the same way.
				switch (timerProgress) {
				case PROGRESS_TIMER_NONE:
					mReadingFeature.setSpeakingTimer(Integer.MAX_VALUE);
					break;

				case PROGRESS_TIMER_15MINS:
					mReadingFeature.setSpeakingTimer(TIME_15MINS);
					break;

				case PROGRESS_TIMER_30MINS:
					mReadingFeature.setSpeakingTimer(TIME_30MINS);
					break;

				case PROGRESS_TIMER_45MINS:
					mReadingFeature.setSpeakingTimer(TIME_45MINS);
					break;

				default:
					mReadingFeature.setSpeakingTimer(TIME_60MINS);
					break;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Unlike the speed bar, every user change is snapped here, so the thumb jumps
				// between the five positions.
				if (!fromUser) {
					return;
				}
				// Snap to the nearest timer step
				int timerProgress = 0;
				if (progress < PROGRESS_TIMER_15MINS / 2) {
					timerProgress = PROGRESS_TIMER_NONE;
				} else {
					if (progress < (PROGRESS_TIMER_15MINS + PROGRESS_TIMER_30MINS) / 2) {
						timerProgress = PROGRESS_TIMER_15MINS;
					} else {
						if (progress < (PROGRESS_TIMER_30MINS + PROGRESS_TIMER_45MINS) / 2) {
							timerProgress = PROGRESS_TIMER_30MINS;
						} else {
							if (progress < (PROGRESS_TIMER_45MINS + PROGRESS_TIMER_60MINS) / 2) {
								timerProgress = PROGRESS_TIMER_45MINS;
							} else {
								timerProgress = PROGRESS_TIMER_60MINS;
							}
						}
					}
				}
				mTimerBarView.setProgress(timerProgress);
			}
		});
	}

	@Override
	protected void onActive(boolean firstTime) {
		super.onActive(firstTime);
		// Only the first activation copies the current speed and timer into the bars; later
		// activations keep what the bars show.
		if (firstTime) {
			refreshUi();
		}
	}

	@Override
	protected void onAttachToStub() {
		super.onAttachToStub();
		// Pairs with resumeSpeaking in onDetachFromStub, so speech stays silent while the menu is
		// shown.
		mReadingFeature.pauseSpeaking();
	}

	@Override
	protected void onDetachFromStub() {
		super.onDetachFromStub();
		mReadingFeature.resumeSpeaking();
	}

	private void refreshUi() {
		float currentSpeakingSpeed = mReadingFeature.getSpeakingSpeed();
		TtsManager.TtsSpeaker currentSpeaker = TtsManager.get().getCurrentSpeaker();
		// Falls back to the default label when the current speaker has no nickname.
		if (!TextUtils.isEmpty(currentSpeaker.mNickname)) {
			mDefaultView.setText(currentSpeaker.mNickname);
		} else {
			mDefaultView.setText(getString(R.string.reading__tts_menu_view__default));
		}
		// Inverts the speed formula: 1.3 gives (0.7 / 1.4) * 400 = 200. The int cast truncates, so
		// rounding error can land just below a step.
		float speedProgress = (currentSpeakingSpeed - 0.6f) / 1.4f;
		mSpeedBarView.setProgress((int) (speedProgress * PROGRESS_SPEED_FASTEST));

		int timeLeft = mReadingFeature.getSpeakingTimeLeft();
		// The remaining time is shown without snapping: 1,350,000 ms (22.5 minutes) gives 0.375 *
		// 400 = 150.
		if (timeLeft < Integer.MAX_VALUE) {
			float timeProgress = timeLeft / (float) TIME_60MINS;
			mTimerBarView.setProgress(Math.round(timeProgress * PROGRESS_TIMER_60MINS));
		} else {
			mTimerBarView.setProgress(PROGRESS_TIMER_NONE);
		}
	}
}
