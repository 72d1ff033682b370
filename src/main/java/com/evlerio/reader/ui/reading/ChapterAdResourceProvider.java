/*
 * Tells the chapter ad UI which layout and view ids to use for a MimoAdInfo. layoutFor picks a
 * layout by ad style and by whether an icon, images or text info are present, and detailAreas
 * lists the views treated as detail click areas. The remaining methods return fixed ids for the
 * close and download controls and string resources for their labels.
 */
package com.evlerio.reader.ui.reading;

import android.text.TextUtils;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.evlerio.reader.domain.ad.MimoAdInfo;
import com.evlerio.readercore.R;

import java.util.HashSet;
import java.util.Set;

class ChapterAdResourceProvider implements AdResourceProvider<MimoAdInfo> {

    public ChapterAdResourceProvider() {
    }

    /**
     * Returns 0, never a valid resource id, for styles without a case and for any Throwable, such
     * as a null adInfo.
     */
    @Override
    public int layoutFor(MimoAdInfo adInfo) {
        try {
            switch (adInfo.mAdStyle) {
                case 4:
                    return TextUtils.isEmpty(adInfo.mIconUrl) ? R.layout.reading__large_image_ad_view : R.layout.reading__large_image_logo_ad_view;
                case 6:
                    // A download-target style-6 ad uses the image layout when its image list is
                    // non-empty and the icon variant otherwise; other targets get the plain
                    // layout.
                    if (adInfo.mTargetType == MimoAdInfo.DOWNLOAD) {
                        if (adInfo.mImageUrls != null && ! adInfo.mImageUrls.isEmpty()) {
                            return R.layout.reading__single_image_ad_view_download;
                        } else {
                            return R.layout.reading__single_image_ad_view_download_icon;
                        }
                    } else {
                        return R.layout.reading__single_image_ad_view;
                    }
                case 20:
                    return adInfo.hasValidTextInfo() ? R.layout.reading__fullscreen_ad_info_view : R.layout.reading__fullscreen_ad_image_view;
                case 7:
                    return TextUtils.isEmpty(adInfo.mIconUrl) ? R.layout.reading__multi_image_ad_view : R.layout.reading__multi_image_logo_ad_view;
                case 60:
                    return TextUtils.isEmpty(adInfo.mIconUrl) ? R.layout.reading__video_ad_view : R.layout.reading__video_logo_ad_view;
                default:
                    return 0;
            }
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * A new set is built on each call. Opt-style is checked before style 20, and anything else
     * falls back to R.id.self.
     */
    @Override
    public Set<Integer> detailAreas(MimoAdInfo adInfo) {
        Set<Integer> detailAreas = new HashSet<>();
        if (adInfo.isOptStyle()) {
            detailAreas.add(R.id.reading__large_image_view__image);
            detailAreas.add(R.id.reading__large_image_view__image_multi);
            detailAreas.add(R.id.reading__app_ad_view__info);
        } else if (adInfo.mAdStyle == 20) {
            detailAreas.add(R.id.reading__fullscreen_ad_image_view__response_area);
        } else {
            detailAreas.add(R.id.self);
        }
        return detailAreas;
    }

    /**
     * The action and the download control share one view id.
     */
    @Override
    public int actionViewId() {
        return R.id.reading__app_ad_view__download;
    }

    @Override
    public @IdRes int closeViewId() {
        return R.id.reading__app_ad_view__close;
    }

    @Override
    public @IdRes int downloadViewId() {
        return R.id.reading__app_ad_view__download;
    }

    @Override
    public int downloadingLabel() {
        return R.string.general__shared__downloading;
    }

    @Override
    public int clickDownloadLabel() {
        return R.string.general__shared__click_download;
    }

    /**
     * Opt-style ads get a different label on the download control.
     */
    @Override
    public int downloadLabel(@NonNull MimoAdInfo adInfo) {
        return adInfo.isOptStyle() ? R.string.general__shared__ad_free_experience : R.string.general__shared__download;
    }

    @Override
    public int installedLabel() {
        return R.string.general__shared__launch;
    }

    @Override
    public int installStartLabel() {
        return R.string.general__shared__install_start;
    }

}
