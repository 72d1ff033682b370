/*
 * Drives the slide-show options menu: a transition toggle, a brightness seek bar and an
 * auto-brightness toggle, all reading from and writing to the ReadingFeature. Every handler
 * changes the feature first and then calls refreshView. refreshView re-derives all widget states
 * from the feature, not from the views. Brightness is mapped between the feature's float range and
 * a 0 to 1000 progress scale in both directions.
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
import com.evlerio.reader.ui.welcome.DkTipManager;
import com.evlerio.reader.ui.welcome.UserInputFeature;
import com.evlerio.readercore.R;

public class ReadingSlideShowOptionsController extends ReadingSubMenuControllerBase {
    private final ViewGroup mOptionsView;
    private final ReadingFeature mReadingFeature;
    private final SeekBar mSeekBrightnessView;
    private final View mSlideShowAnimView;

    public ReadingSlideShowOptionsController(ManagedContextBase context) {
        super(context);
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);
        mOptionsView = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.reading__reading_options_view_slide_show, null);
        // Width is 400 dp on HD builds and MATCH_PARENT (-1) otherwise; height is WRAP_CONTENT
        // (-2).
        mOptionsView.setLayoutParams(new ViewGroup.LayoutParams(ReaderEnv.get().forHd()
                ? UiUtils.dip2px(getContext(), 400.0f) : -1, -2));
        setContentView(mOptionsView);
        mSeekBrightnessView = (SeekBar) findViewById(R.id.reading__reading_options_view__seek_brightness);
        if (ReaderEnv.get().forHd()) {
            mSeekBrightnessView.setProgressDrawable(getDrawable(R.drawable.general__shared__seek_bar_dark));
        }
        mSlideShowAnimView = findViewById(R.id.reading__reading_options_view__slide_show_anim);
        mSlideShowAnimView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Selected means SIMPLE, so a click turns SIMPLE into NONE and any other effect
                // into SIMPLE; the view's state is then set by refreshView.
                ReadingSlideShowOptionsController.this.mReadingFeature.setSlideShowEffect(view.isSelected() ? SlideShowEffect.NONE : SlideShowEffect.SIMPLE);
                ReadingSlideShowOptionsController.this.refreshView();
            }
        });
        mSeekBrightnessView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ReadingSlideShowOptionsController.this.getContext().queryFeature(UserInputFeature.class).userInput(
                        ReadingSlideShowOptionsController.this.getContext(), DkTipManager.UserInput.SEEK_READING_BRIGHTNESS);
                // Touching the slider forces manual mode first, so a drag always adjusts manual
                // brightness; refreshView then swaps in the enabled drawable.
                if (ReadingSlideShowOptionsController.this.mReadingFeature.getScreenBrightnessMode() != BrightnessMode.MANUAL) {
                    ReadingSlideShowOptionsController.this.mReadingFeature.setScreenBrightnessMode(BrightnessMode.MANUAL);
                    ReadingSlideShowOptionsController.this.refreshView();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags set brightness; setProgress from refreshView also reaches this
                // listener with fromUser false and is ignored. Example: range [0.1, 1.0] and
                // progress 500 give 0.1 + 0.9 * 0.5 = 0.55.
                if (fromUser) {
                    float[] b = ReadingSlideShowOptionsController.this.mReadingFeature.getScreenBrightnessRange();
                    ReadingSlideShowOptionsController.this.mReadingFeature.setScreenBrightness(b[0] + ((b[1] - b[0]) * (((float) progress) / 1000.0f)));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.reading__reading_options_view__auto_brightness).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Selected mirrors SYSTEM mode, so clicking a selected view returns to MANUAL and
                // clicking an unselected one switches to SYSTEM.
                if (view.isSelected()) {
                    ReadingSlideShowOptionsController.this.mReadingFeature.setScreenBrightnessMode(BrightnessMode.MANUAL);
                    ReadingSlideShowOptionsController.this.refreshView();
                    return;
                }
                ReadingSlideShowOptionsController.this.mReadingFeature.setScreenBrightnessMode(BrightnessMode.SYSTEM);
                ReadingSlideShowOptionsController.this.refreshView();
            }
        });
        refreshView();
    }

    private final void refreshView() {
        mSlideShowAnimView.setSelected(mReadingFeature.getSlideShowEffect() == SlideShowEffect.SIMPLE);
        findViewById(R.id.reading__reading_options_view__auto_brightness).setSelected(mReadingFeature.getScreenBrightnessMode() == BrightnessMode.SYSTEM);
        // Any mode other than MANUAL gets the disabled drawable.
        if (mReadingFeature.getScreenBrightnessMode() == BrightnessMode.MANUAL) {
            mSeekBrightnessView.setProgressDrawable(getDrawable(R.drawable.reading__reading_options_view__seek_brightness_normal));
        } else {
            mSeekBrightnessView.setProgressDrawable(getDrawable(R.drawable.reading__reading_options_view__seek_brightness_disabled));
        }
        float[] b = mReadingFeature.getScreenBrightnessRange();
        // Inverse of the drag mapping: brightness 0.55 in range [0.1, 1.0] gives (0.45 / 0.9) *
        // 1000 = 500.
        mSeekBrightnessView.setProgress(Math.round(((mReadingFeature.getScreenBrightness() - b[0]) / (b[1] - b[0])) * 1000.0f));
    }
}
