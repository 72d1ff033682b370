/*
 * Shows one page of a flowing book and turns it into an ad page when its indicator is an
 * SbkPagesView.AdPageIndicator. setPage moves the indicator's ad view into the first status view
 * and hides the top layer. After that, adView(), hasAd and markAdShown read the ad back from that
 * status view. For normal pages, draw overlays the start paragraph number in some drawable states.
 * onPageReady reports chapter metadata for one publisher by reading it on a queued pooled thread
 * and tracking it on the main thread.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.zhiyin.EcyManager;
import com.evlerio.reader.domain.bookshelf.SbkBook;
import com.evlerio.reader.domain.document.SinglePageDrawable;
import com.evlerio.reader.domain.document.sbk.SbkCharAnchor;
import com.evlerio.reader.domain.document.sbk.SbkPageAnchor;

public class SbkPageView extends DocPageView {
    /**
     * Looked up once from the managed context at construction. It supplies the ad factory for
     * markAdShown and the current book for onPageReady.
     */
    private final ReadingFeature mReadingFeature;

    public SbkPageView(Context context, DocPresenter docPresenter) {
        super(context, docPresenter);
        this.mReadingFeature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);
    }

    @Override
    public void setPage(DocPagePresenter page) {
        super.setPage(page);
        View adView;
        // Only an AdPageIndicator carries an ad view, so every other page, and a null page, ends
        // up with adView null.
        if (page != null && page.getPageIndicator() instanceof SbkPagesView.AdPageIndicator) {
            adView = ((SbkPagesView.AdPageIndicator) page.getPageIndicator()).getAdView();
        } else {
            adView = null;
        }
        if (adView != null) {
            // Ad pages hide the top layer so that only the ad and the status view show.
            this.mDocPageTopLayer.setVisibility(View.GONE);
        } else {
            this.mDocPageTopLayer.setVisibility(View.VISIBLE);
        }
        // An ad view can only have one parent; detach it from the previous status view first.
        if (adView != null && adView.getParent() != null) {
            ((DocPageStatusView) adView.getParent()).setCustomView(null);
        }
        // Passing null for a normal page clears any ad this reused view was showing before.
        this.mFirstStatusView.setCustomView(adView);
    }

    @Override
    public boolean hasAd() {
        return adView() != null;
    }

    @Override
    public void markAdShown() {
        if (adView() != null) {
            // The ad factory is told only when an ad view is present, so markAdShown does nothing
            // on normal pages.
            this.mReadingFeature.getAdFactory().markAdShown(adView());
        }
    }

    private View adView() {
        // The custom view counts as an ad only while the current page's indicator is an ad
        // indicator.
        if (getPage().getPageIndicator() instanceof SbkPagesView.AdPageIndicator) {
            return this.mFirstStatusView.getCustomView();
        }
        return null;
    }

    @Override
    protected DocPageStatusView newPageStatusView(Context context) {
        return new ChapterPageStatusView(context);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (this.mDocPage != null) {
            // Ad pages get no paragraph overlay; drawPage leaves them blank or white.
            if (!(this.mDocPage.getPageIndicator() instanceof SbkPagesView.AdPageIndicator)) {
                // The overlay is drawn only when the drawable is ready and visible and either
                // reports missing resource ids or a drawing result of 2.
                if (this.mPageDrawable.isReady() && this.mPageDrawable.isVisible() && (!this.mPageDrawable.listMissingResourceIds().isEmpty() || this.mPageDrawable.getDrawingResult() == 2)) {
                    if (!((SinglePageDrawable) this.mPageDrawable).isPlaceholder()) {
                        // The label is the 1-based paragraph index of the page's start anchor, so
                        // index 0 draws "1".
                        SbkPageAnchor sbkPageAnchor = (SbkPageAnchor) this.mPageDrawable.getPageAnchor();
                        // The paint is borrowed from a shared pool and must be released after use.
                        Paint paint = UiUtils.tempPaints.acquire();
                        paint.setColor(this.mPageDrawable.getRenderParams().mTextColor);
                        // Text size is a fifth of the page width, for example 1080 / 5 = 216.
                        paint.setTextSize(this.mPageDrawable.getLayoutParams().mPageWidth / 5);
                        UiUtils.drawTextInSingleLine(canvas, sbkPageAnchor.getStartAnchor().getParaIndex() + 1 + "", this.mPageDrawable.getBounds(), Gravity.CENTER, paint);
                        UiUtils.tempPaints.release(paint);
                    }
                }
            }
        }
    }

    @Override
    protected void onPageReady(DocPagePresenter docPagePresenter) {
        super.onPageReady(docPagePresenter);
        final SbkBook sbkBook = (SbkBook) this.mReadingFeature.getReadingBook();
        // Tracking runs only for books whose serial detail has this publisher id.
        if (TextUtils.equals(sbkBook.getSerialDetail().mPublisherId, "1000028")) {
            SbkCharAnchor sbkCharAnchor = (SbkCharAnchor) docPagePresenter.getPageDrawable().getPageAnchor().getStartAnchor();
            final long paraIndex = sbkCharAnchor.getParaIndex();
            // The chapter id comes from the reading feature seen as a SerialFeature. An empty id
            // skips tracking entirely.
            final String chapterId = ((SerialFeature) this.mReadingFeature).getChapterId(sbkCharAnchor.getChapterIndex());
            if (!TextUtils.isEmpty(chapterId)) {
                // getChapterMetadata runs on the pooled queue thread, and the tracking call is
                // posted back to the main thread.
                PooledThread.runInQueue(new Runnable() {
                    @Override
                    public void run() {
                        final String chapterMetadata = sbkBook.getChapterMetadata(chapterId);
                        MainThread.run(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(chapterMetadata)) {
                                    // The metadata must parse as an int. A parse failure or a
                                    // tracking exception is logged at INFO with book name,
                                    // metadata and paragraph index, and is not rethrown.
                                    try {
                                        EcyManager.get().trackForRequestPic(sbkBook, Integer.parseInt(chapterMetadata), (int) paraIndex);
                                    } catch (Exception e) {
                                        Debugger.get().printLine(LogLevel.INFO, "ecy_track", "trackError book name(%s), chapter id(%s), page index(%d)", sbkBook.getItemName(), chapterMetadata, Long.valueOf(paraIndex));
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void drawPage(Canvas canvas, boolean decorate) {
        if (this.mDocPage == null) {
            return;
        }
        if (this.mDocPage.getPageIndicator() instanceof SbkPagesView.AdPageIndicator) {
            // Ad pages draw no document content. With bleed enabled the whole view is filled
            // white; otherwise nothing is drawn behind the ad.
            if (this.mDocPage.getPageDrawable().getLayoutParams().mBleedEnabled) {
                Paint paint = UiUtils.tempPaints.acquire();
                paint.setColor(Color.WHITE);
                canvas.drawRect(0.0f, 0.0f, (float) getWidth(), (float) getHeight(), paint);
                UiUtils.tempPaints.release(paint);
                return;
            }
            return;
        }
        super.drawPage(canvas, decorate);
    }
}
