/*
 * Displays one EPUB page and can layer two optional extras on it: a gift card view and an ad view.
 * setPage resets both. It takes the ad view from an AdPageIndicator and hides the top layer while
 * an ad is present. onPageReady then inflates the gift view for chapter 0 pages that have stuffing
 * space. Activation starts or pauses a video inside the ad, and drawPage covers an ad page with
 * the background drawable when bleed is off.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.cloud.DkCloudRedeemBenefit;
import com.evlerio.reader.domain.document.CouplePageDrawable;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.readercore.R;

public class EpubPageView extends DocPageView {
    /**
     * Created in onPageReady and removed in setPage; null while no gift is shown.
     */
    private GiftView mGiftView = null;
    /**
     * Non-null only while the current page's indicator is an AdPageIndicator; hasAd, markAdShown
     * and the activation hooks all key off it.
     */
    private View mAdView = null;
    private final ReadingFeature mReadingFeature;
    private final DkCloudRedeemBenefit mGiftCard;

    public EpubPageView(Context context, DocPresenter documentPresenter) {
        super(context, documentPresenter);
        this.mReadingFeature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);
        // Read once at construction, so setPage and onPageReady only see the gift card present at
        // that moment; null means no gift view is ever built.
        this.mGiftCard = this.mReadingFeature.getGiftCart();
    }

    @Override
    public void setPage(DocPagePresenter docPagePresenter) {
        super.setPage(docPagePresenter);
        // The previous page's gift view is removed before the new page loads; onPageReady rebuilds
        // it if the new page qualifies.
        if (this.mGiftCard != null) {
            removeViewInLayout(this.mGiftView);
            this.mGiftView = null;
        }
        if (docPagePresenter == null || !(docPagePresenter.getPageIndicator() instanceof AdPageIndicator)) {
            this.mAdView = null;
        } else {
            this.mAdView = ((AdPageIndicator) docPagePresenter.getPageIndicator()).getAdView();
        }
        // The top layer is hidden only while an ad is shown, and normal pages get it back.
        if (this.mAdView != null) {
            this.mDocPageTopLayer.setVisibility(View.GONE);
        } else {
            this.mDocPageTopLayer.setVisibility(View.VISIBLE);
        }
        // The first status view receives the ad view, or null for a normal page.
        this.mFirstStatusView.setCustomView(this.mAdView);
    }

    @Override
    protected void onPageReady(DocPagePresenter docPagePresenter) {
        super.onPageReady(docPagePresenter);
        Rect stuffingBounds = getPageDrawable().getStuffingBounds();
        // All three must hold: the page has non-empty stuffing bounds, a gift card exists, and the
        // page starts in chapter index 0; the cast assumes the start anchor is an EPUB char
        // anchor.
        if (!stuffingBounds.isEmpty() && this.mGiftCard != null && ((EpubCharAnchor) getPageDrawable().getPageAnchor().getStartAnchor()).getChapterIndex() == 0) {
            // Inflated without attaching, so the addView below adds it exactly once.
            this.mGiftView = (GiftView) LayoutInflater.from(getContext()).inflate(R.layout.reading__gift_view, this, false);
            this.mGiftView.setGiftCart(this.mGiftCard);
            this.mGiftView.setStatusColor(ManagedContext.of(getContext()).queryFeature(ReadingFeature.class).getStatusColor());
            Rect pageBoundsOnScreen = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class).getPageBoundsOnScreen();
            Rect pagePadding = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class).getDocument().getLayoutParams().getPagePadding();
            // The padding places the gift content inside the stuffing rectangle, offset by the
            // page padding: on a 1080 px wide page with stuffing from 100 to 980 and side padding
            // 40, left is 100+40=140 and right is (1080-980)+40=140.
            this.mGiftView.setPadding(stuffingBounds.left + pagePadding.left, stuffingBounds.top + pagePadding.top, (pageBoundsOnScreen.width() - stuffingBounds.right) + pagePadding.right, (pageBoundsOnScreen.height() - stuffingBounds.bottom) + pagePadding.bottom);
            addView(this.mGiftView);
        }
    }

    @Override
    public void setStatusColor(int color) {
        super.setStatusColor(color);
        // Keeps the gift view's color in step with the page's status color.
        if (this.mGiftView != null) {
            this.mGiftView.setStatusColor(color);
        }
    }

    @Override
    public boolean hasAd() {
        return this.mAdView != null;
    }

    @Override
    public void markAdShown() {
        if (!hasAd()) {
            return;
        }
        // The ad factory is told about the exact view that was shown.
        this.mReadingFeature.getAdFactory().markAdShown(this.mAdView);
    }

    @Override
    public void onPageActive() {
        super.onPageActive();
        if (this.mAdView != null) {
            // Only an ad containing a video view with this id reacts; other ads are left as they
            // are.
            AdVideoView adVideoView = (AdVideoView) this.mAdView.findViewById(R.id.reading__video_view__video);
            if (adVideoView != null) {
                adVideoView.start();
                adVideoView.requestFocus();
            }
        }
    }

    @Override
    public void onPageDeactive() {
        super.onPageDeactive();
        if (this.mAdView != null) {
            // The video is found the same way as in onPageActive and paused when the page leaves
            // the active position.
            AdVideoView adVideoView = (AdVideoView) this.mAdView.findViewById(R.id.reading__video_view__video);
            if (adVideoView != null) {
                adVideoView.pause();
            }
        }
    }

    @Override
    protected DocPageStatusView newPageStatusView(Context context) {
        return new ChapterPageStatusView(context);
    }

    @Override
    protected void drawPage(Canvas canvas, boolean decorate) {
        // Pages with no drawable yet, and non-ad pages, draw normally. For an ad page with bleed
        // off, the page is drawn without decoration and the background drawable is then painted
        // after it. The drawable is bounded to the first page bounds of a CouplePageDrawable, or
        // to the whole drawable otherwise. With bleed on, nothing is drawn here.
        if (this.mPageDrawable == null) {
            super.drawPage(canvas, decorate);
        } else if (!(this.mDocPage.getPageIndicator() instanceof AdPageIndicator)) {
            super.drawPage(canvas, decorate);
        } else if (!this.mPageDrawable.getLayoutParams().mBleedEnabled) {
            super.drawPage(canvas, false);
            DocRenderParams renderParams = this.mPageDrawable.getRenderParams();
            if (this.mPageDrawable instanceof CouplePageDrawable) {
                renderParams.mBackgroundDrawable.setBounds(((CouplePageDrawable) this.mPageDrawable).getFirstPageBounds());
            } else {
                renderParams.mBackgroundDrawable.setBounds(this.mPageDrawable.getBounds());
            }
            renderParams.mBackgroundDrawable.draw(canvas);
        }
    }
}
