/*
 * Turns a tap on an EPUB page into playback of the audio text under the finger. A TapGesture
 * filters the raw events; only its tap callback acts, and only while the current page is ready.
 * The hit test finds the page view under the tap and gathers the audio texts of the page's chapter
 * or chapters whose anchors overlap the page. It then maps each one to on-screen rects and plays
 * the first whose rect contains the point, and the boolean result goes to breakDetecting.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.TapGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.domain.document.AudioText;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.document.epub.EpubDocument;
import com.evlerio.reader.ui.reading.DocPageView;
import com.evlerio.reader.ui.reading.ReadingFeature;

import java.util.LinkedList;
import java.util.List;

public class AudioTextGesture extends ViewGesture {
    private final TapGesture mTapGesture = new TapGesture();
    private final ReadingFeature mReadingFeature;

    public AudioTextGesture(ReadingFeature readingFeature) {
        this.mReadingFeature = readingFeature;
    }

    @Override
    protected void doRestart(View view, boolean forceMode) {
        this.mTapGesture.restart(view, forceMode);
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean forceMode, GestureListener listener) {
        // Until the current page is ready, events are not passed to the tap detector at all, so
        // taps made before then are ignored.
        if (this.mReadingFeature.getCurrentPage().isReady()) {
            this.mTapGesture.detect(view, event, forceMode, new TapGesture.GestureListener() {
                public void onTouchDown(View view, PointF touch) {
                }

                public void onTap(ViewGesture gesture, View view, PointF touch) {
                    // Passes true only when an audio text was started; a miss passes false.
                    AudioTextGesture.this.breakDetecting(AudioTextGesture.this.hitTestAudioText(view, listener, touch));
                }

                public void onTouchUp(View view, PointF touch) {
                }

                public void onTouchCancel(View view, PointF touch) {
                }
            });
        }
    }

    private boolean hitTestAudioText(View view, GestureListener listener, PointF touch) {
        DocPageView pageView = this.mReadingFeature.hitTestPageView((int) touch.x, (int) touch.y);
        if (pageView != null && pageView.isReady()) {
            List<AudioText> tmpANs = new LinkedList();
            // Assumes an EPUB document whose page anchors are EpubCharAnchor; any other type
            // throws ClassCastException at these casts.
            EpubDocument document = (EpubDocument) this.mReadingFeature.getDocument();
            TextAnchor pageAnchor = pageView.getPageDrawable().getTextAnchor();
            EpubCharAnchor edcha = (EpubCharAnchor) pageAnchor.getStartAnchor();

            for (AudioText an : document.getAudioTexts(edcha.getChapterIndex())) {
                if (pageAnchor.intersects(an.getTextAnchor())) {
                    tmpANs.add(an);
                }
            }

            // A page that crosses a chapter boundary, for example starting in chapter 3 and ending
            // in chapter 4, also scans chapter 4's audio texts. For a single-chapter page this
            // second scan is skipped, so no entry is added twice.
            EpubCharAnchor eecha = (EpubCharAnchor) pageAnchor.getEndAnchor();
            if (eecha.getChapterIndex() != edcha.getChapterIndex()) {
                for (AudioText an : document.getAudioTexts(eecha.getChapterIndex())) {
                    if (pageAnchor.intersects(an.getTextAnchor())) {
                        tmpANs.add(an);
                    }
                }
            }

            for (AudioText aNote : tmpANs) {
                Rect[] rects = this.mReadingFeature.getTextRects2View(aNote.getTextAnchor());
                if (rects != null && rects.length > 0) {
                    Rect[] rectArray = rects;
                    int rectCount = rects.length;

                    for (int i = 0; i < rectCount; ++i) {
                        Rect rect = rectArray[i];
                        // Candidates are tried in collection order, start chapter first, so the
                        // first text with a rect holding the touch wins and the rest are not
                        // checked.
                        if (rect.contains((int) touch.x, (int) touch.y)) {
                            this.mReadingFeature.playAudioText(aNote.getTextAnchor(), true);
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }
}
