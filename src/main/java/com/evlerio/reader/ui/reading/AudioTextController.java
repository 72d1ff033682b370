package com.evlerio.reader.ui.reading;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.TextAnchor;

/**
 * Keeps the text being read aloud marked on the pages: when the page changes while reading aloud,
 * the part of the read text on the new page stays highlighted.
 */
public class AudioTextController extends Controller implements ReadingListener {
    private final ReadingFeature mReadingFeature;
    private final ReadingView mReadingView;

    public AudioTextController(ManagedContextBase context, ReadingFeature feature, ReadingView readingView) {
        super(context);
        mReadingFeature = feature;
        mReadingView = readingView;
        mReadingFeature.addReadingListener(this);
    }

    @Override
    public void onCurrentPageChanged(ReadingFeature readingFeature, PageAnchor oldPage, PageAnchor newPage) {
        TextAnchor playing = mReadingFeature.getLastPlayAudioAnchor();
        if (!mReadingFeature.isSpeaking() || playing == null || newPage == null) {
            return;
        }
        if (newPage.intersects(playing)) {
            mReadingFeature.setActiveColorText(playing);
        }
    }

    @Override
    public void onReadingModeChanged(ReadingFeature readingFeature, int oldMode, int newMode) {
    }
}
