/*
 * Brightness sub menu: a seek bar sets screen brightness, and toggles switch auto brightness,
 * night mode and eye-saving mode, all through the ReadingFeature. Every handler writes to the
 * feature first and then calls refreshView, which reads the state back from the feature to set the
 * views. The seek bar's progress runs in thousandths of the feature's brightness range. Progress
 * is mapped to brightness on user drags and mapped back in refreshView.
 */
package com.evlerio.reader.ui.reading;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.evlerio.core.app.BrightnessMode;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.reader.ui.welcome.UserInputFeature;
import com.evlerio.readercore.R;

public class ReadingBrightnessController extends ReadingSubMenuControllerBase {

    private final ReadingFeature mReadingFeature;
    private final SeekBar mSeekBrightnessView;
    private final View mNightModeView;
    private final View mEyesSavingView;

    public ReadingBrightnessController(ManagedContextBase context) {
        super(context);

        // On HD layouts the panel is 400 dip wide. Otherwise it fills the parent's width.
        final ViewGroup contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                R.layout.reading__reading_brightness_view, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ReaderEnv.get().forHd() ?
                UiUtils.dip2px(getContext(), 400f) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);

        mReadingFeature = getContext().queryFeature(ReadingFeature.class);

        mSeekBrightnessView = (SeekBar) findViewById(R.id.reading__reading_brightness_view__seek_brightness);
        mNightModeView = findViewById(R.id.reading__reading_brightness_view__night_mode);
        mEyesSavingView = findViewById(R.id.reading__reading_brightness_view__eyes_saving);

        // Sets the initial selection states and seek position before the listeners are attached.
        refreshView();

        mSeekBrightnessView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from refreshView arrive with fromUser false. They
                // are skipped here, so syncing the bar never writes brightness back.
                if (fromUser) {
                    float[] brightnessRange = mReadingFeature.getScreenBrightnessRange();
                    // Linear mapping of progress onto the feature's range. With a range of [0.1,
                    // 1.0] and progress 500: 0.1 + 0.9 × 0.5 = 0.55.
                    float brightness = brightnessRange[0] +
                            (brightnessRange[1] - brightnessRange[0]) * ((float) progress / 1000f);
                    mReadingFeature.setScreenBrightness(brightness);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Reports the brightness drag as user input to the tip feature.
                getContext().queryFeature(UserInputFeature.class).
                        userInput(getContext(), DkTipManager.UserInput.SEEK_READING_BRIGHTNESS);
                // A drag moves the mode to MANUAL before any progress arrives. The refreshView
                // call then swaps the disabled progress drawable for the normal one.
                if (mReadingFeature.getScreenBrightnessMode() != BrightnessMode.MANUAL) {
                    mReadingFeature.setScreenBrightnessMode(BrightnessMode.MANUAL);
                    refreshView();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.reading__reading_brightness_view__auto_brightness).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is selected exactly when the mode is SYSTEM (see refreshView). A tap
                // therefore flips between SYSTEM and MANUAL, and any other mode goes to SYSTEM.
                if (v.isSelected()) {
                    mReadingFeature.setScreenBrightnessMode(BrightnessMode.MANUAL);
                    refreshView();
                } else {
                    mReadingFeature.setScreenBrightnessMode(BrightnessMode.SYSTEM);
                    refreshView();
                }
            }
        });

        mNightModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics label names the mode being switched to: "Day" when night mode is
                // currently on.
                boolean nightMode = mReadingFeature.inNightMode();
                if (nightMode) {
                    UmengManager.get().onEvent("V2_READING_TOP_TOOLBUTTON", "Day");
                } else {
                    UmengManager.get().onEvent("V2_READING_TOP_TOOLBUTTON", "Night");
                }
                mReadingFeature.setNightMode(!nightMode);
                refreshView();
            }
        });

        mEyesSavingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean eyesSavingMode = mReadingFeature.inEyesSavingMode();
                mReadingFeature.setEyesSavingMode(!eyesSavingMode);
                getContext().queryFeature(ReaderFeature.class).
                        prompt(getString(eyesSavingMode ? R.string.reading__shared__eyes_saving_off : R.string.reading__shared__eyes_saving_on));
                refreshView();
            }
        });
    }

    /**
     * Reads every displayed state back from the ReadingFeature, so it is correct no matter which
     * handler changed what.
     */
    private final void refreshView() {
        findViewById(R.id.reading__reading_brightness_view__auto_brightness).setSelected(mReadingFeature
                .getScreenBrightnessMode() == BrightnessMode.SYSTEM);

        if (mReadingFeature.getScreenBrightnessMode() == BrightnessMode.MANUAL) {
            // The normal drawable is used only in MANUAL mode. Any other mode shows the disabled
            // drawable, though the bar still accepts touches.
            mSeekBrightnessView.setProgressDrawable(getDrawable(R.drawable.reading__reading_options_view__seek_brightness_normal));
        } else {
            mSeekBrightnessView.setProgressDrawable(getDrawable(R.drawable.reading__reading_options_view__seek_brightness_disabled));
        }

        mNightModeView.setSelected(mReadingFeature.inNightMode());
        mEyesSavingView.setSelected(mReadingFeature.inEyesSavingMode());

        float[] brightnessRange = mReadingFeature.getScreenBrightnessRange();
        float brightness = mReadingFeature.getScreenBrightness();
        // Inverse of the drag mapping. Brightness 0.55 in [0.1, 1.0] gives a ratio of 0.5, and so
        // progress 500.
        float ratio = (brightness - brightnessRange[0]) / (brightnessRange[1] - brightnessRange[0]);
        mSeekBrightnessView.setProgress(Math.round(1000f * ratio));
    }
}
