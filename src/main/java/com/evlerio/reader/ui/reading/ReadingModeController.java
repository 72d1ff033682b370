/*
 * Builds the reading-mode sub-menu with two buttons, speech playback and automatic page turning,
 * and routes their clicks to ReadingFeature. The constructor inflates the layout, looks up the
 * feature and wires the listeners. Each click hands its action to requestHideMenu as a Runnable
 * instead of running it directly. onAttachToStub then sets visibility, label and enabled state
 * from the current book and feature state each time the menu is attached.
 */
package com.evlerio.reader.ui.reading;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.audio.AudioPlayer;
import com.evlerio.reader.domain.bookshelf.BookContent;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.readercore.R;

public class ReadingModeController extends ReadingSubMenuControllerBase {

    private final ReadingFeature mReadingFeature;

    private final TextView mTtsView;
    private final View mAutoPageDownView;

    public ReadingModeController(ManagedContextBase context) {
        super(context);

        ViewGroup contentView = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.reading__reading_mode_view, null);

        // On HD builds the panel is fixed at 400 dp wide, converted to pixels; elsewhere it spans
        // the parent. Height always wraps the content.
        contentView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ReaderEnv.get().forHd() ?
                                UiUtils.dip2px(getContext(), 400) : ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        setContentView(contentView);
        // The feature is looked up once here; both click actions and onAttachToStub read it.
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);

        mTtsView = (TextView) findViewById(R.id.reading__reading_mode_view__tts);
        mAutoPageDownView = findViewById(R.id.reading__reading_mode_view__auto_pagedown);

        mTtsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHideMenu(new Runnable() {
                    @Override
                    public void run() {
                        // Audio-text books toggle their recorded audio: pause if it is playing,
                        // otherwise play from the current page's anchor. Each of these two
                        // branches logs its own statistics event first. Any other book starts
                        // synthesized speech instead.
                        if (mReadingFeature.getReadingBook().getBookContent() == BookContent.AUDIO_TEXT) {
                            if (AudioPlayer.get().isPlaying()) {
                                UmengManager
                                        .get()
                                        .onEvent(
                                                "V2_READING_TOP_TOOLBUTTON",
                                                "Pron-Pause");
                                mReadingFeature.pauseAudioText();
                            } else {
                                UmengManager
                                        .get()
                                        .onEvent(
                                                "V2_READING_TOP_TOOLBUTTON",
                                                "Pron-Start");

                                mReadingFeature.playAudioText(mReadingFeature
                                        .getCurrentPageAnchor(), false);
                            }
                        } else
                            mReadingFeature.startSpeaking();
                    }
                });
            }

        });

        mAutoPageDownView
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestHideMenu(new Runnable() {
                            @Override
                            public void run() {
                                mReadingFeature.startAutoPageTurning();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onAttachToStub() {
        // Hidden whenever the slide-show context has at least one frame: a count of 1 hides it and
        // a count of 0 shows it.
        mTtsView.setVisibility(mReadingFeature.getSlideShowContext().getFrameCount() > 0 ? View.GONE : View.VISIBLE);
        if (mReadingFeature.getReadingBook().getBookContent() == BookContent.AUDIO_TEXT) {
            mTtsView.setText(R.string.reading__reading_mode_view__audio);
            final boolean syncToMarker = mReadingFeature.getReadingAudioSync();
            // Enabled when audio is not synced to the marker and a last played anchor exists, or
            // when the current page itself has audio text. For other books the label and enabled
            // state are left as they are.
            mTtsView.setEnabled((!syncToMarker && mReadingFeature.getLastPlayAudioAnchor() != null) || mReadingFeature.isCurrentPageHasAudioText());
        }
        // Auto page turning is not offered in right-to-left mode.
        mAutoPageDownView.setVisibility(mReadingFeature.inRtlMode() ? View.GONE : View.VISIBLE);
    }
}
