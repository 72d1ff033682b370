/*
 * Supplies the advertisement views placed between reading pages and keeps count of what happens to
 * them. getPageAdView turns each slot id into an AdRequestParameter and tries them in order. For
 * each one, getAdView checks the AdFilter gates, then tries the sign-in card list, then
 * MimoAdManager, then Shenghuo, until a source yields a view. Every returned view carries its ad
 * info as its tag, which markAdShown, the close handlers and the wrapping FrameLayout use to find
 * the ad again. The shared AdCounter is fed by binding, viewing, clicking and Taobao returns, and
 * is read out through the pop methods; package events are relayed to the AdLifecycleManager that
 * drives the download labels.
 */
package com.evlerio.reader.ui.reading.ad;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.IntentUtils;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.ad.AdActionOnClickListener;
import com.evlerio.reader.domain.ad.AdCounter;
import com.evlerio.reader.domain.ad.AdDetailOnClickListener;
import com.evlerio.reader.domain.ad.AdFilter;
import com.evlerio.reader.domain.ad.AdInfo;
import com.evlerio.reader.domain.ad.AdLifecycleManager;
import com.evlerio.reader.domain.ad.AdOnClickSetter;
import com.evlerio.reader.domain.ad.AdTrackClosedListener;
import com.evlerio.reader.domain.ad.AdUtil;
import com.evlerio.reader.domain.ad.MimoAdInfo;
import com.evlerio.reader.domain.ad.MimoAdManager;
import com.evlerio.reader.domain.ad.MiuiAdService;
import com.evlerio.reader.domain.ad.NewMediaAdInfo;
import com.evlerio.reader.domain.ad.PackageUtil;
import com.evlerio.reader.domain.ad.ShenghuoAdInfo;
import com.evlerio.reader.domain.ad.ShenghuoAdManager;
import com.evlerio.reader.domain.ad.ShenghuoAdProduct;
import com.evlerio.reader.domain.ad.ShenghuoAdTypeFactory;
import com.evlerio.reader.domain.ad.ShenghuoAdTypesetter;
import com.evlerio.reader.domain.ad.action.DownloadAdAction;
import com.evlerio.reader.domain.ad.action.H5Action;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.SignInManager;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.ui.bookshelf.ProgressButton;
import com.evlerio.reader.ui.general.PicDrawable;
import com.evlerio.reader.ui.general.WebWindow;
import com.evlerio.reader.ui.general.glide.GlideRoundTransformCore;
import com.evlerio.reader.ui.reading.AdFreeCounter;
import com.evlerio.reader.ui.reading.AdRequestParameter;
import com.evlerio.reader.ui.reading.AdResourceProvider;
import com.evlerio.reader.ui.reading.AdVideoView;
import com.evlerio.reader.ui.reading.OnAdClosedListener;
import com.evlerio.reader.ui.reading.OpenTaobaoBlocker;
import com.evlerio.reader.ui.reading.ReadingFeature;
import com.evlerio.reader.ui.reading.TaobaoAdBackCounter;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holds one AdLifecycleManager shared by the MIUI ad service, the action click listeners and the
 * download label listeners, so package and download events reach every ad view this provider has
 * bound.
 */
class AdProvider implements BaseAdProvider {
    private final AdLifecycleManager mAdLifecycleManager;
    private final MiuiAdService mMiuiAdService;
    private final AdFreeCounter mAdFreeCounter;
    private OnAdClosedListener mOnAdClosedListener;
    /**
     * Shared tally of valid, H5, viewed and Taobao-return events; initView increments it under
     * synchronized(this), the click listeners receive it, and the pop methods read it out.
     */
    private final AdCounter mAdCounter = new AdCounter();

    private final AdResourceProvider mLayoutMap;
    /**
     * Recently shown Mimo ads, oldest first; getMimoAdView appends each rendered ad, moves a
     * re-shown one to the end, and trims the head once more than AD_INFO_HAS_SHOW_LIST_LENGTH
     * entries are held.
     */
    private ArrayList<MimoAdInfo> mHasShowAdList = new ArrayList<>(); // 已经显示的广告列表
    /**
     * Cap for mHasShowAdList; it is a mutable static, so changing it affects every provider
     * instance at once.
     */
    static int AD_INFO_HAS_SHOW_LIST_LENGTH = 10;

    /**
     * The AdLifecycleManager is created first because MiuiAdService is constructed around it; both
     * live as long as this provider.
     */
    AdProvider(@NonNull AdFreeCounter adFreeCounter, @NonNull AdResourceProvider layoutMap) {
        mAdFreeCounter = adFreeCounter;
        mAdLifecycleManager = new AdLifecycleManager();
        mMiuiAdService = new MiuiAdService(mAdLifecycleManager);
        mLayoutMap = layoutMap;
    }

    @Override
    public void setReadingBook(@NonNull Book book) {
        // Only books flagged as carrying ads prepare MimoAdManager for that book id, but the
        // read-character counter is reset for every book, so the gap before the first page ad
        // restarts on each new book.
        if (book.getHasAd()) {
            MimoAdManager.get().initForBook(book.getBookUuid());
        }
        mAdFreeCounter.clear();
    }

    @Override
    public void resetReadingBook() {
        MimoAdManager.get().resetBookId();
    }

    @Override
    public void addReadChars(int charCount) {
        // Feeds mAdFreeCounter, whose canShowFullscreenAd() is checked by getPageAdView and which
        // getPageAdView clears again after each shown ad.
        mAdFreeCounter.update(charCount);
    }

    @Override
    public void setOnAdClosedListener(OnAdClosedListener onAdClosedListener) {
        mOnAdClosedListener = onAdClosedListener;
    }

    @Nullable
    @Override
    public View getPageAdView(@NonNull Context context, ViewGroup container,
                              String[] mimoIds,
                              int maxHeightDp, boolean withShengHuoAd) {
        // No ad is offered until mAdFreeCounter allows one, and an empty id array also yields null
        // before any request is built.
        if (!mAdFreeCounter.canShowFullscreenAd()) {
            return null;
        }
        if (mimoIds.length == 0) {
            return null;
        }
        // One parameter per slot id, kept in array order, so earlier ids win: for ids {a, b}, b is
        // only tried when a produces no view. Every request gets the same height limit and
        // Shenghuo flag, does not skip installed apps and has no exclusion list.
        LinkedList<AdRequestParameter> list = new LinkedList<>();
        for (int i = 0; i < mimoIds.length; i++) {
            String mimoAdId = mimoIds[i];
            AdRequestParameter adRequestParameter = new AdRequestParameter();
            adRequestParameter.mAdRequestId = mimoAdId;
            adRequestParameter.mMaxSpaceHeight = maxHeightDp;
            adRequestParameter.mIgnoreInstalled = false;
            adRequestParameter.mExceptList = null;
            adRequestParameter.mSupportShenghuoAd = withShengHuoAd;
            list.add(adRequestParameter);
        }
        View view = getAdViewWithFilterParams(context, container, list);
        // Mimo ads whose style is not 20 and that are not opt-style are wrapped in a full-size
        // FrameLayout that centers them; the wrapper copies the tag so appAdInfo and markAdShown
        // still find the MimoAdInfo on the view the caller receives.
        if (view != null && view.getTag() instanceof MimoAdInfo) {
            MimoAdInfo tag = (MimoAdInfo) view.getTag();
            if (tag.mAdStyle != 20 && !tag.isOptStyle()) {
                FrameLayout frameLayout = new FrameLayout(context);
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                frameLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                frameLayout.setTag(view.getTag());
                view = frameLayout;
            }
        }
        // Showing any ad clears the read-character count, so the next page ad has to wait for a
        // fresh quota of read text.
        if (view != null) {
            mAdFreeCounter.clear();
        }
        return view;
    }

    @Nullable
    private View getAdViewWithFilterParams(Context context, ViewGroup root,
                                           @NonNull LinkedList<AdRequestParameter> loop) {
        // Returns the first non-null view in list order, or null when the list is empty or every
        // request fails.
        if (loop == null || loop.isEmpty()) {
            return null;
        }
        for (AdRequestParameter parameter : loop) {
            if (!(parameter instanceof AdRequestParameter)) {
                continue;
            }
            final View adView = getAdView(context, root, parameter);
            if (adView != null) {
                return adView;
            }
        }
        return null;
    }

    @Nullable
    private View getAdView(@NonNull Context context,
                           ViewGroup root, AdRequestParameter parameter) {
        if (parameter == null) {
            return null;
        }
        // Two AdFilter gates run before any source is asked: the fit check for this context, and
        // the close-time check tied to the AdFilter.updateXoutTime() call that closeAdView makes
        // on every dismissal.
        if (!AdFilter.isFit(context)) {
            return null;
        }
        if (AdFilter.isXoutTime()) {
            return null;
        }
        //签到卡片广告
        if (TextUtils.equals(parameter.mAdRequestId, "1.45.a.3")) {
            View view = getNewMediaAdView(context, root);
            if (view != null) {
                return view;
            }
        }
        // Mimo is always asked before Shenghuo; getShenghuoAdView itself returns null unless the
        // request allows Shenghuo ads.
        View mimoAdView = getMimoAdView(context, root, parameter);
        if (mimoAdView != null) {
            return mimoAdView;
        }
        return getShenghuoAdView(context, root, parameter);
    }

    private View getNewMediaAdView(@NonNull Context context, ViewGroup root) {
        // Rotates through the SignInManager list: the head is polled and re-added at the tail, so
        // with entries A, B, C successive calls show A, B, C, A. The shared list's order changes
        // on every call.
        LinkedList<NewMediaAdInfo> list = SignInManager.get().getNewMediaAdList();
        if (list == null || list.isEmpty()) {
            return null;
        }
        NewMediaAdInfo poll = list.poll();
        list.add(poll);
        final NewMediaAdInfo adInfo = poll;
        // The layout comes from mLayoutMap for this ad; the banner goes into the single image
        // view, and the title and description fill the title and summary views.
        final View adView = LayoutInflater.from(context).inflate(mLayoutMap.layoutFor(adInfo), root, false);
        ImageView imageView = adView.findViewById(R.id.reading__single_image_view__image);
        TextView title = adView.findViewById(R.id.reading__app_ad_view__title);
        TextView summary = adView.findViewById(R.id.reading__app_ad_view__summary);
        Glide.with(context).load(adInfo.mBanner).into(imageView);
        title.setText(adInfo.mTitle);
        summary.setText(adInfo.mDesc);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is always reported to DkReporter, even without a jump target. With a
                // target, opening it through jumpMiuiMarket is tried first, and in-app navigation
                // through ReaderFeature is used only when that returns false.
                DkReporter.get().trackChannel("click", adInfo.getChannel(), adInfo.getTag());
                if (TextUtils.isEmpty(adInfo.mJumpId)) {
                    return;
                }
                ReaderFeature feature = ManagedContext.of(adView.getContext()).queryFeature(ReaderFeature.class);
                if (IntentUtils.jumpMiuiMarket(DkApp.get().getTopActivity(), Uri.parse(adInfo.mJumpId))) {
                    return;
                }
                feature.navigateSmoothly(adInfo.mJumpId);
            }
        });
        // The close control is optional in the layout; when present it passes the shared
        // AdUtil.checkClickable gate before closeAdView hides the ad.
        View viewById = adView.findViewById(mLayoutMap.closeViewId());
        if (viewById != null) {
            viewById.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AdUtil.checkClickable(adView)) {
                        return;
                    }
                    closeAdView(adView);
                }
            });
        }
        // markAdShown reads this tag to send the expose report for the sign-in ad.
        adView.setTag(adInfo);
        return adView;
    }

    @Nullable
    private View getMimoAdView(Context context, ViewGroup root, AdRequestParameter parameter) {
        // Null from MimoAdManager means no ad matches this slot id, height limit, title,
        // installed-app and exclusion settings, so getAdView falls back to Shenghuo.
        MimoAdInfo adInfo = MimoAdManager.get().getAdInfo(parameter.mAdRequestId, parameter.mMaxSpaceHeight,
                parameter.mExceptNoTitle, parameter.mIgnoreInstalled, parameter.mExceptList);
        if (adInfo == null) {
            return null;
        }
        View adView = null;
        // Inflation and all binding run inside one try block; any Throwable turns the result into
        // null, so an ad that fails to bind makes getAdView move on to the Shenghuo source instead
        // of breaking the page.
        try {
            adView = LayoutInflater.from(context).inflate(mLayoutMap.layoutFor(adInfo), root, false);
            switch (adInfo.mAdStyle) {
                case 6:
                    ImageView imageView = adView.findViewById(R.id.reading__single_image_view__image);
                    // Image choice for case 6: the first image URL when the list has entries,
                    // otherwise the icon URL, otherwise the empty string is handed to Glide.
                    String picUrl = "";
                    if (adInfo.mImageUrls == null || adInfo.mImageUrls.isEmpty()) {
                        if (!TextUtils.isEmpty(adInfo.mIconUrl)) {
                            picUrl = adInfo.mIconUrl;
                        }
                    } else {
                        picUrl = adInfo.mImageUrls.get(0).mUrl;

                    }
                    Glide.with(context).load(picUrl).into(imageView);
                    break;
                case 7:
                    // The three image slots are filled only when at least three URLs exist; with
                    // two or fewer they stay empty. These images go through loadImage and
                    // PicDrawable rather than Glide.
                    if (adInfo.mImageUrls != null && adInfo.mImageUrls.size() >= 3) {
                        ImageView iv1 = adView.findViewById(R.id.reading__multi_image_view__img1);
                        loadImage(context, iv1, adInfo.mImageUrls.get(0).mUrl);
                        ImageView iv2 = adView.findViewById(R.id.reading__multi_image_view__img2);
                        loadImage(context, iv2, adInfo.mImageUrls.get(1).mUrl);
                        ImageView iv3 = adView.findViewById(R.id.reading__multi_image_view__img3);
                        loadImage(context, iv3, adInfo.mImageUrls.get(2).mUrl);
                    }
                    // With an icon, it goes into the logo view, center-cropped and rounded with a
                    // 9dp radius, or into the single image view when the layout has no logo;
                    // without an icon the info block gets 14dp side padding instead.
                    if (!TextUtils.isEmpty(adInfo.mIconUrl)) {
                        ImageView logo = adView.findViewById(R.id.reading__app_ad_view__logo);
                        if (logo != null) {
                            BitmapTransformation[] transforms = {new CenterCrop(context), new GlideRoundTransformCore(context, UiUtils.dip2px(context, 9.0f))};
                            Glide.with(context).load(adInfo.mIconUrl).transform(transforms).into(logo);
                        } else {
                            ImageView image = adView.findViewById(R.id.reading__single_image_view__image);
                            if (image != null) {
                                Glide.with(context).load(adInfo.mIconUrl).into(image);
                            }
                        }
                    } else {
                        View content = adView.findViewById(R.id.reading__app_ad_view__info);
                        if (content != null) {
                            int padding = UiUtils.dip2px(context, 14.0f);
                            content.setPadding(padding, 0, padding, 0);
                        }
                    }
                    break;
                case 60:
                    // Video plays only when a URL is present and the layout has the video view;
                    // the volume button toggles mute and swaps its icon to match the new state.
                    if (!TextUtils.isEmpty(adInfo.mVideoUrl)) {
                        final AdVideoView videoView = adView.findViewById(R.id.reading__video_view__video);
                        if (videoView != null) {
                            videoView.playVideo(adInfo.mVideoUrl);
                            final ImageView volumeView = adView.findViewById(R.id.reading__app_ad_view__volume);
                            volumeView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (videoView.isMute()) {
                                        videoView.unMute();
                                        volumeView.setImageResource(R.drawable.reading__video_view__unmute);
                                    } else {
                                        videoView.mute();
                                        volumeView.setImageResource(R.drawable.reading__video_view__mute);
                                    }
                                }
                            });
                        }
                    }
                    // Icon binding matches case 7: a rounded 9dp logo when the layout has one,
                    // otherwise the single image view; case 7's padding fallback for a missing
                    // icon is not applied here.
                    if (adInfo.mIconUrl != null) {
                        ImageView logo = adView.findViewById(R.id.reading__app_ad_view__logo);
                        if (logo != null) {
                            BitmapTransformation[] transforms = {new CenterCrop(context), new GlideRoundTransformCore(context, UiUtils.dip2px(context, 9.0f))};
                            Glide.with(context).load(adInfo.mIconUrl).transform(transforms).into(logo);
                        } else {
                            ImageView image = adView.findViewById(R.id.reading__single_image_view__image);
                            if (image != null) {
                                Glide.with(context).load(adInfo.mIconUrl).into(image);
                            }
                        }
                    }
                    break;
                case 20:
                    // Case 20 shows the first image in the large image view; when the ad has valid
                    // text, the download control is hidden for H5 targets and shown for every
                    // other target type.
                    if (adInfo.mImageUrls != null && !adInfo.mImageUrls.isEmpty()) {
                        ImageView iv = adView.findViewById(R.id.reading__large_image_view__image);
                        Glide.with(context).load(adInfo.mImageUrls.get(0).mUrl).into(iv);
                    }
                    if (adView != null && adInfo.hasValidTextInfo()) {
                        if (adInfo.mTargetType == MimoAdInfo.H5) {
                            adView.findViewById(mLayoutMap.downloadViewId()).setVisibility(View.GONE);
                        } else {
                            adView.findViewById(mLayoutMap.downloadViewId()).setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 4:
                    // Case 4 reuses picUrl declared in case 6, since all switch cases share one
                    // scope; the large image is loaded only when that view exists in the layout.
                    if (adInfo.mImageUrls != null && !adInfo.mImageUrls.isEmpty()) {
                        picUrl = adInfo.mImageUrls.get(0).mUrl;
                        ImageView iv = adView.findViewById(R.id.reading__large_image_view__image);
                        if (iv != null) {
                            Glide.with(context).load(picUrl).into(iv);
                        }
                    }
                    if (adInfo.mIconUrl != null) {
                        ImageView logo = adView.findViewById(R.id.reading__app_ad_view__logo);
                        if (logo != null) {
                            BitmapTransformation[] transforms = {new CenterCrop(context), new GlideRoundTransformCore(context, UiUtils.dip2px(context, 9.0f))};
                            Glide.with(context).load(adInfo.mIconUrl).transform(transforms).into(logo);
                        } else {
                            ImageView image = adView.findViewById(R.id.reading__single_image_view__image);
                            if (image != null) {
                                Glide.with(context).load(adInfo.mIconUrl).into(image);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // initView runs before initOnClickListener: it sets mHasInstalled and the tag, and the
            // close handler it installs reads the tag back through appAdInfo.
            if (adView != null) {
                initView(context, adInfo, adView);
                initOnClickListener(context, adInfo, adView);
            }
        } catch (Throwable e) {
            adView = null;
        }
        // 放在广告视图 渲染之后
        if (adView != null) {
            if (!mHasShowAdList.contains(adInfo)) {
                mHasShowAdList.add(adInfo);
                if (mHasShowAdList.size() > AD_INFO_HAS_SHOW_LIST_LENGTH) {
                    mHasShowAdList.remove(0);
                }
            } else {
                // contains() above compares with equals(), while this scan compares the mId text;
                // the last entry with a matching id is removed and the current adInfo appended, so
                // ids [A, B, C] with B shown again become [A, C, B].
                int sameAdIndex = -1;
                Iterator<MimoAdInfo> iterator = mHasShowAdList.iterator();
                while (iterator.hasNext()) {
                    MimoAdInfo next = iterator.next();
                    if (next instanceof MimoAdInfo) {
                        if (next.mId.contentEquals(adInfo.mId)) {
                            sameAdIndex = mHasShowAdList.indexOf(next);
                        }
                    }
                }
                if (sameAdIndex != -1) {
                    mHasShowAdList.remove(sameAdIndex);
                    mHasShowAdList.add(adInfo);
                }
            }
        }

        return adView;
    }

    @Nullable
    private View getShenghuoAdView(@NonNull Context context, ViewGroup root,
                                   @NonNull AdRequestParameter parameter) {
        // Only requests that allow Shenghuo ads reach ShenghuoAdManager; a null or empty
        // ShenghuoAdInfo also yields null.
        if (!parameter.mSupportShenghuoAd) {
            return null;
        }
        final ShenghuoAdInfo adInfo = ShenghuoAdManager.get().getAdInfo();
        if (adInfo == null || adInfo.isEmpty()) {
            return null;
        }
        ViewGroup adView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.reading__taobao_item_ad_view, root, false);
        // The typesetter mode comes from the low bit of the IMEI group index: an odd index such as
        // 5 gives 1, so mode 1; an even index such as 4 gives 0, which is mapped to mode 2.
        int mode = AccountManager.get().getImeiGroupIndex() & 1;
        mode = mode == 1 ? 1 : 2;
        ShenghuoAdTypesetter typesetter = new ShenghuoAdTypesetter(ShenghuoAdTypeFactory.create(mode));
        // If assemble() returns false, the inflated view is dropped and no Shenghuo ad is shown
        // for this request.
        if (!typesetter.assemble(context, adInfo, adView, new ShenghuoAdTypesetter.OnAdClickListener() {
            @Override
            public void onItemClick(View view, ShenghuoAdProduct product) {
                // A product click opens its URL in a WebWindow guarded by an OpenTaobaoBlocker and
                // starts a TaobaoAdBackCounter; when the window is dismissed and the counter
                // reports a valid return, the Taobao return tally in mAdCounter grows.
                final WebWindow webWindow = new WebWindow(context, new OpenTaobaoBlocker());
                webWindow.load(product.mUrl);
                webWindow.show();
                TaobaoAdBackCounter taobaoAdBackCounter = new TaobaoAdBackCounter();
                taobaoAdBackCounter.start();
                webWindow.setOnDismissListener(new DialogBox.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogBox box) {
                        if (taobaoAdBackCounter.isValidReturn()) {
                            mAdCounter.increaseReturnFromTaobao();
                        }
                    }
                });
            }

            @Override
            public void onXoutClick(View view) {
                AdProvider.this.closeAdView(adView);
            }
        })) {
            return null;
        }
        // Tagging with the ShenghuoAdInfo lets markAdShown route this view to AutoLogManager.
        adView.setTag(adInfo);
        return adView;
    }

    private void initView(Context context, MimoAdInfo adInfo, final View adView) {
        // Counting happens at bind time. A download ad whose package is not installed counts as a
        // valid ad, any non-download target counts as an H5 ad, and an installed download ad
        // counts as neither. mHasInstalled is set here and read by the action label below.
        if (adInfo.mTargetType == MimoAdInfo.DOWNLOAD) {
            if (PackageUtil.isPackageInstalled(context, adInfo.mPackageName)) {
                adInfo.mHasInstalled = true;
            } else {
                synchronized (this) {
                    mAdCounter.increaseValidAd();
                }
                adInfo.mHasInstalled = false;
            }
        } else {
            synchronized (this) {
                mAdCounter.increaseH5Ad();
            }
            adInfo.mHasInstalled = false;
        }
        View boldAdSign = adView.findViewById(R.id.reading__app_ad_view__ad_sign_bold);
        View adSign = adView.findViewById(R.id.reading__app_ad_view__ad_sign);
        final TextView title = adView.findViewById(R.id.reading__app_ad_view__title);
        // A brand name fills the title and shows the plain ad sign; without one the title is
        // hidden and the bold ad sign is shown instead. The signs are switched only when the
        // layout has both.
        if (!TextUtils.isEmpty(adInfo.mBrand)) {
            if (title != null) {
                title.setText(adInfo.mBrand.trim());
                title.setVisibility(View.VISIBLE);
            }
            if (boldAdSign != null && adSign != null) {
                boldAdSign.setVisibility(View.GONE);
                adSign.setVisibility(View.VISIBLE);
            }
        } else {
            if (title != null) {
                title.setVisibility(View.GONE);
            }
            if (boldAdSign != null && adSign != null) {
                boldAdSign.setVisibility(View.VISIBLE);
                adSign.setVisibility(View.GONE);
            }
        }

        final TextView summary = adView.findViewById(R.id.reading__app_ad_view__summary);
        if (!TextUtils.isEmpty(adInfo.mSummary) && summary != null) {
            // 单卡和文卡，如果summary只有一行，给summary设置paddingTop = 10dp
            summary.setText(adInfo.mSummary.trim());
            // For a style 6 download ad without images, the one-line check is posted so it runs
            // after the text has been laid out; only a single-line summary gets the 10dp top
            // padding.
            if (6 == adInfo.mAdStyle
                    && adInfo.mTargetType == MimoAdInfo.DOWNLOAD
                    && (adInfo.mImageUrls == null || adInfo.mImageUrls.isEmpty())) {
                summary.post(new Runnable() {
                    @Override
                    public void run() {
                        if (summary.getLineCount() == 1) {
                            summary.setPadding(0, UiUtils.dip2px(context, 10.0f), 0, 0);
                        }
                    }
                });
            }
        }
        // Download ads label the action view by state: the installed label; the downloading label
        // when mAdLifecycleManager reports the package downloading; the click-to-download label
        // for style 6 with images; otherwise the ad-specific download label.
        TextView actionView = adView.findViewById(mLayoutMap.downloadViewId());
        if (actionView != null && adInfo.mTargetType == MimoAdInfo.DOWNLOAD) {
            if (!adInfo.mHasInstalled) {
                if (mAdLifecycleManager.isDownloading(adInfo.mPackageName)) {
                    actionView.setText(mLayoutMap.downloadingLabel());
                } else {
                    if (adInfo.mAdStyle == 6 && adInfo.mImageUrls != null && !adInfo.mImageUrls.isEmpty()) {
                        actionView.setText(mLayoutMap.clickDownloadLabel());
                    } else {
                        actionView.setText(mLayoutMap.downloadLabel(adInfo));
                    }
                }
            } else {
                actionView.setText(mLayoutMap.installedLabel());
            }
        }
        View closeView = adView.findViewById(mLayoutMap.closeViewId());
        if (closeView != null) {
            // On MIUI the close is first reported to MimoAdManager, and the view is hidden only if
            // the callback's reason is not -1; elsewhere it is hidden at once. The ad info is read
            // from the tag at click time, not captured at bind time.
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AdUtil.checkClickable(adView)) {
                        return;
                    }
                    if (DkPublic.isMiui()) {
                        AdInfo adInfo = appAdInfo(adView);
                        if (adInfo instanceof MimoAdInfo) {
                            MimoAdManager.get().trackClosed((MimoAdInfo) adInfo, new AdTrackClosedListener() {
                                @Override
                                public void onFinished(int reason) {
                                    if (reason != -1) {
                                        closeAdView(adView);
                                    }
                                }
                            });
                        }
                    } else {
                        closeAdView(adView);
                    }
                }
            });
        }
        // Tagging here leaves the MimoAdInfo on the view after binding, which the close handler
        // above and markAdShown read.
        adView.setTag(adInfo);
    }

    private void closeAdView(View adView) {
        // The close is recorded in AdFilter first, then the view is hidden with INVISIBLE, so its
        // space stays reserved until the pages are rebuilt.
        AdFilter.updateXoutTime();
        adView.setVisibility(View.INVISIBLE);
        // Going back to the current page anchor and reloading lets the reader lay the page out
        // again without the ad; when the context offers no ReadingFeature, only the listener is
        // told.
        ReadingFeature feature = ManagedContext.of(adView.getContext()).queryFeature(ReadingFeature.class);
        if (feature != null) {
            feature.gotoPage(feature.getCurrentPageAnchor());
            feature.reloadPages(false);
        }
        if (mOnAdClosedListener != null) {
            mOnAdClosedListener.onAdClosed();
        }
    }

    /**
     * 广告点击事件
     */
    private void initOnClickListener(Context context, final MimoAdInfo adInfo, @NonNull final View adView) {

        if (adView == null) {
            return;
        }

        // H5 ads attach one AdDetailOnClickListener with an H5Action to the action view and to
        // every detail area.
        if (adInfo.mTargetType == MimoAdInfo.H5) {
            AdDetailOnClickListener adDetailOnClickListener = new AdDetailOnClickListener(adInfo, adView,
                    mAdCounter, new H5Action(DkApp.get().getTopActivity(), adInfo));
            AdOnClickSetter.with(adView).id(mLayoutMap.actionViewId())
                    .ids(mLayoutMap.detailAreas(adInfo))
                    .setOnClickListener(adDetailOnClickListener);
        } else {
            // Other targets: the detail areas open the ad through a DownloadAdAction. The action
            // view gets its own AdActionOnClickListener, and the download labels follow lifecycle
            // events, but both only when the API level is above KitKat.
            AdDetailOnClickListener adDetailOnClickListener = new AdDetailOnClickListener(adInfo, adView,
                    mAdCounter, new DownloadAdAction(context, adInfo));
            AdOnClickSetter.with(adView)
                    .ids(mLayoutMap.detailAreas(adInfo)).setOnClickListener(adDetailOnClickListener);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                AdOnClickSetter.with(adView).id(mLayoutMap.actionViewId())
                        .setOnClickListener(new AdActionOnClickListener(context, adInfo,
                                adView, mMiuiAdService, mAdCounter, mAdLifecycleManager, mLayoutMap));

                final TextView downloadView = adView.findViewById(mLayoutMap.downloadViewId());
                final ProgressButton progressBg = adView.findViewById(R.id.bookshelf__bottom_banner_ad__download_bg);
                // Every callback routes its view changes through MainThread.run rather than
                // touching the views on the calling thread.
                AdLifecycleManager.AdLifecycleListener adLifecycleListener =
                        new AdLifecycleManager.AdLifecycleListener() {
                            @Override
                            public void onInstallSuccess() {
                                if (downloadView == null) {
                                    return;
                                }

                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadView.setText(mLayoutMap.installedLabel());
                                    }
                                });
                            }

                            @Override
                            public void onRemoved() {
                                if (downloadView == null) {
                                    return;
                                }

                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After removal the label returns to the same choice
                                        // initView makes for an uninstalled ad: click-to-download
                                        // for style 6 with images, otherwise the ad's download
                                        // label.
                                        if (adInfo.mAdStyle == 6 && adInfo.mImageUrls != null && !adInfo.mImageUrls.isEmpty()) {
                                            downloadView.setText(mLayoutMap.clickDownloadLabel());
                                        } else {
                                            downloadView.setText(mLayoutMap.downloadLabel(adInfo));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onInstallStart() {
                                if (downloadView == null) {
                                    return;
                                }
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Once installation starts, the progress bar is stopped
                                        // and hidden, and the label switches to the install-start
                                        // text.
                                        downloadView.setText(mLayoutMap.installStartLabel());
                                        if (progressBg != null) {
                                            progressBg.blockProgress();
                                            progressBg.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onDownloadProgress(final int percent) {
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Progress needs no downloadView; the bar becomes visible
                                        // on the first progress report and shows the given
                                        // percent.
                                        if (progressBg != null) {
                                            progressBg.setVisibility(View.VISIBLE);
                                            progressBg.setProgress(percent);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onDownloadStart() {
                                if (downloadView == null) {
                                    return;
                                }
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadView.setText(mLayoutMap.downloadingLabel());
                                    }
                                });
                            }

                            // The label does not change on download success; it next moves at
                            // onInstallStart or onInstallSuccess.
                            @Override
                            public void onDownloadSuccess() {
                            }

                            @Override
                            public void onDownloadFail() {
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (downloadView == null) {
                                            return;
                                        }
                                        if (adInfo.mAdStyle == 6 && adInfo.mImageUrls != null && !adInfo.mImageUrls.isEmpty()) {
                                            downloadView.setText(mLayoutMap.clickDownloadLabel());
                                        } else {
                                            downloadView.setText(mLayoutMap.downloadLabel(adInfo));
                                        }
                                    }
                                });

                            }

                            @Override
                            public void onDownloadPause() {
                                if (downloadView == null) {
                                    return;
                                }
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A paused download offers the resume label;
                                        // onDownloadResume puts the downloading label back.
                                        downloadView.setText(R.string.general__shared__resume);
                                    }
                                });
                            }

                            @Override
                            public void onDownloadResume() {
                                if (downloadView == null) {
                                    return;
                                }
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadView.setText(mLayoutMap.downloadingLabel());
                                    }
                                });

                            }

                            @Override
                            public void onDownloadCancel() {
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (downloadView == null) {
                                            return;
                                        }
                                        if (adInfo.mAdStyle == 6 && adInfo.mImageUrls != null && !adInfo.mImageUrls.isEmpty()) {
                                            downloadView.setText(mLayoutMap.clickDownloadLabel());
                                        } else {
                                            downloadView.setText(mLayoutMap.downloadLabel(adInfo));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onDownloadDenied() {
                                if (downloadView == null) {
                                    return;
                                }
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Denied downloads use fixed string resources, not the
                                        // mLayoutMap labels that the fail and cancel callbacks
                                        // use.
                                        if (adInfo.mAdStyle == 6 && adInfo.mImageUrls != null && !adInfo.mImageUrls.isEmpty()) {
                                            downloadView.setText(R.string.general__shared__click_download);
                                        } else {
                                            downloadView.setText(R.string.general__shared__download);
                                        }
                                    }
                                });

                            }
                        };
                // The listener is registered with the manager for this ad and also stored under
                // tag_view_ad_listener, so the view keeps a reference to it for as long as the
                // view itself lives.
                mAdLifecycleManager.addWeakAdLifecycleListener(adInfo, adLifecycleListener);
                adView.setTag(R.id.tag_view_ad_listener, adLifecycleListener);
            }
        }
    }

    /**
     * Sets a PicDrawable that takes the URI itself; a null context or view, or an empty URI,
     * leaves the image view unchanged.
     */
    private void loadImage(Context context, ImageView imageView, String uri) {
        if (context == null || imageView == null || TextUtils.isEmpty(uri)) {
            return;
        }
        PicDrawable drawable = new PicDrawable(context);
        drawable.setPicUri(uri);
        imageView.setImageDrawable(drawable);
    }

    @Override
    public void markAdShown(View view) {
        // mHasViewed makes each ad count once, however often its page is shown; only the first
        // call logs it. Shenghuo ads go to AutoLogManager, Mimo ads raise the viewed count and are
        // tracked by MimoAdManager, and sign-in ads are auto-logged and reported as an expose
        // event.
        AdInfo adInfo = appAdInfo(view);
        if (adInfo == null || adInfo.mHasViewed) {
            return;
        }
        adInfo.mHasViewed = true;
        if (adInfo instanceof ShenghuoAdInfo) {
            AutoLogManager.get().onView(view);
        } else if (adInfo instanceof MimoAdInfo) {
            mAdCounter.increaseViewCount();
            MimoAdManager.get().trackViewed((MimoAdInfo) adInfo);
        } else if (adInfo instanceof NewMediaAdInfo) {
            AutoLogManager.get().onView(view);
            NewMediaAdInfo newMediaAdInfo = (NewMediaAdInfo) adInfo;
            DkReporter.get().trackChannel("expose", newMediaAdInfo.getChannel(), newMediaAdInfo.getTag());
        }
    }

    @Override
    public boolean showVideoAd() {
        // True only on Wi-Fi and when the viewed count is one short of a multiple of 11: with 10
        // viewed, (10 + 1) % 11 == 0 gives true; with 11 viewed, 12 % 11 == 1 gives false; the
        // next true comes at 21.
        if (!NetworkMonitor.get().isWifiConnected()) {
            return false;
        }
        return ((mAdCounter.getViewedNum() + 1) % 11) == 0;
    }

    /**
     * The pop methods pass through to mAdCounter, whose tallies come from initView, markAdShown,
     * the click listeners and the Taobao return listener.
     */
    @Override
    public int popViewedNum() {
        return mAdCounter.popViewedNum();
    }

    @Override
    public int popClickedNum() {
        return mAdCounter.popClickedNum();
    }

    @Override
    public int popDownloadNum() {
        return mAdCounter.popDownloadNum();
    }

    @Override
    public int popValidAdNum() {
        return mAdCounter.popValidAdNum();
    }

    @Override
    public int popH5AdNum() {
        return mAdCounter.popH5AdNum();
    }

    @Override
    public int popValidReturn() {
        return mAdCounter.popValidReturn();
    }


    @Nullable
    private AdInfo appAdInfo(View view) {
        if (view == null) {
            return null;
        }
        if (!(view.getTag() instanceof AdInfo)) {
            return null;
        }
        return (AdInfo) view.getTag();
    }

    /**
     * False for a null view or for any tag other than a MimoAdInfo; otherwise it uses the ad's own
     * opt-style flag, the same flag getPageAdView checks before wrapping.
     */
    protected boolean isOptStyle(View adView) {
        if (adView == null || !(adView.getTag() instanceof MimoAdInfo)) {
            return false;
        }
        return ((MimoAdInfo) adView.getTag()).isOptStyle();
    }

    @Override
    public void notifyPackageInstalled(String packageName) {
        // Install, download and install-start events are forwarded only when the MIUI ad service
        // is not available; removal is always forwarded.
        if (!mMiuiAdService.available()) {
            mAdLifecycleManager.notifyPackageInstallSuccess(packageName);
        }
    }

    @Override
    public void notifyPackageRemoved(String packageName) {
        mAdLifecycleManager.notifyPackageRemoved(packageName);
    }

    @Override
    public void notifyPackageDownload(String packageName) {
        if (!mMiuiAdService.available()) {
            mAdLifecycleManager.notifyPackageDownloadSuccess(packageName);
        }
    }

    @Override
    public void notifyPackageInstallStart(String packageName) {
        if (!mMiuiAdService.available()) {
            mAdLifecycleManager.notifyPackageInstallStart(packageName);
        }
    }

}
