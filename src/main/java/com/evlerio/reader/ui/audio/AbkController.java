/*
 * Runs the audiobook player page. It builds a header that fades in as the page scrolls, a
 * cover-and-controls panel with a custom-drawn seek bar, and a web detail page, all inside one
 * scrolling content view. Static factories keep one shared controller and one floating dialog; the
 * controller is reused across books, or closed and rebuilt when a different book is opened while
 * it is detached. On attach it installs one AbkPlayer callback and a MediaSessionManager, and
 * routes player events to the shared page when it is attached, or otherwise to the floating
 * dialog. Starting playback runs initPlay, then startPlay, doStartPlay and startSafePlay.
 */
package com.evlerio.reader.ui.audio;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evlerio.common.UriParamUtils;
import com.evlerio.common.permission.PermissionRequestResult;
import com.evlerio.common.permission.ReadWritePermission;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.OkNoCancelDialog;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.MediaSessionManager.MediaSessionInfo;
import com.evlerio.core.sys.MediaSessionManager.MediaSessionManager;
import com.evlerio.core.sys.MediaSessionManager.MediaSessionManagerListener;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.core.ui.ItemsAdapterBase;
import com.evlerio.core.ui.ItemsView;
import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.WebpageView;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.oauth.weixin.WeixinFactory;
import com.evlerio.reader.domain.audio.AbkPlayRequest;
import com.evlerio.reader.domain.audio.AbkPlayer;
import com.evlerio.reader.domain.audio.AbkPlayerCallback;
import com.evlerio.reader.domain.audio.AbkPlayerError;
import com.evlerio.reader.domain.audio.PlayerStatus;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.bookshelf.AbkChapterInfo;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.cloud.DkCloudStatistics;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DefaultSessionConfig;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreCouponInfo;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreItem;
import com.evlerio.reader.domain.store.DkStoreOrderService;
import com.evlerio.reader.services.UserVipStatus;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.general.CommonDialogBox;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkListView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.HorzLineDrawable;
import com.evlerio.reader.ui.general.MaskingDrawable;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.RoundDrawable;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.reader.ui.welcome.CommonPermissionDialogBox;
import com.evlerio.readercore.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class AbkController extends StorePageController implements DkUserPurchasedFictionsManager.DkUserPurchasedFictionsListener {
    /**
     * The one shared page instance. createAudioPage returns it, and the player callback reads this
     * static field rather than the instance that created the callback, so events always reach
     * whichever controller is current.
     */
    private static AbkController sAudioController = null;
    /**
     * The floating mini-player dialog. Only one is kept so that a new dialog, or a reopened full
     * page, can dismiss the one already showing. While the page is detached, the player callback
     * pauses, resumes or dismisses it.
     */
    private static AbkFloatDialog sAbkDialog = null;
    /**
     * Animator that spins the loading ring. It is kept so that a new PREPARING status, or the end
     * of loading, can cancel the earlier one.
     */
    private ObjectAnimator mLoadingAnimator = null;
    /**
     * Pay-UI JSON keyed by chapter index. showAbkPurchaseDialog uses an entry only when it is
     * present and non-null; otherwise it fetches the data from the server.
     */
    private final HashMap<Integer, JSONObject> mServerInfoes = new HashMap<>();
    /**
     * Formats millisecond spans as minutes and seconds, for the sleep-timer countdown and for
     * chapter lengths in the menu.
     */
    private final SimpleDateFormat minuteFormat = new SimpleDateFormat("mm:ss");
    /**
     * Formats chapter update times in the chapter menu; the seconds value is multiplied by 1000
     * before formatting.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Shared player obtained from AbkPlayer.get(). It lives independently of this page, so
     * playback can carry on in the floating dialog after detach.
     */
    private final AbkPlayer mPlayer;
    private final LinearScrollView mContentView;
    private final LinearLayout mPlayerView;
    private final FrameLayout mHeaderView;
    private final TextView mHeaderTextView;
    private final View mCopyRightView;
    private final TextView mVipView;
    private final TextView mTitleView;
    private final TextView mAuthorView;
    private final TextView mCasterView;
    private final TextView mSerialStatusView;
    private final TextView mListenerView;
    private final TextView mAddBookshelfView;
    private final View mPlayBgView;
    private final ImageView mPlayImgView;
    private final TextView mCurrentPositionView;
    private final TextView mTotalLengthView;
    private final View mPrevView;
    private final View mNextView;
    private final View mTimerView;
    private final View mSpeedView;
    private final TextView mTimerDesView;
    private final TextView mSpeedHintView;
    private final TextView mSpeedDesView;
    private final ImageView mCoverView;
    private final ImageView mCoverVipView;
    private final View mPurchaseContainer;
    private final TextView mPurchaseHintView;
    private final TextView mPurchaseView;
    private final SeekBar mSeekerView;
    /**
     * Created on the first attach and handed to the player. close() nulls it, so a later attach
     * would install a fresh callback.
     */
    private AbkPlayerCallback mAbkPlayerCallback = null;
    /**
     * Book given to createAudioPage(context, book). initPlay plays it directly, without a
     * bookshelf lookup or store fetch, when its uuid matches mBookUuid.
     */
    private AbkBook mReadyToPlayBook = null;
    /**
     * Url waiting to be loaded once the blank page started by reloadUrl has finished;
     * onPageFinished loads it and clears this field.
     */
    private String mReloadUrl;
    /**
     * Store detail from fetchStoreDetail or the store fetch in initPlay. refreshBookInfo reads its
     * play count; while it is null the listener count is blank.
     */
    private DkStoreFictionDetail mAudioDetail = null;
    /**
     * Blurred snapshot of the cover, used as the panel background. It is built lazily inside
     * genBackgroundDrawable's draw, and recycled when a new cover loads or when the factory
     * switches books.
     */
    private Bitmap mBlurBitmap = null;
    /**
     * Uuid of the book this page shows. While it is empty, the factory reuses the controller for
     * any uuid without cleaning up.
     */
    private String mBookUuid = "";
    /**
     * Detail page url. startPlay reads its _t and _ab query parameters, and initPlay loads it into
     * the web view.
     */
    private String mDetailUrl = "";
    /**
     * Set after the first prepared play of this instance, so syncReadingPosition runs once per
     * controller; later plays pass false to the play runnable.
     */
    private boolean mIsReadingPositionSynced = false;
    /**
     * Current purchase popup. showPurchaseUi replaces it, and onCloudFictionsChanged uses it to
     * resume the chapter that was being bought.
     */
    private AbkPurchaseController mAbkPurchaseController = null;
    /**
     * Media session for lock-screen and headset controls. It is null before the first attach and
     * after removeMediaSession, and onAttachToStub recreates it when it is null.
     */
    private MediaSessionManager mMediaSessionManager = null;
    /**
     * True while the content is scrolled below its top. chooseStatusBarStyle reports it, and
     * onScroll requests a system-UI update only when the value flips.
     */
    private boolean mLightStatusBar = false;
    /**
     * Makes onBack act once: repeated back presses before detach are swallowed. onDetachFromStub
     * resets it.
     */
    private boolean mQuit = false;
    /**
     * Chapter menu popup while it is open. The player callback refreshes its rows, and the menu's
     * own onDetachFromStub clears this field.
     */
    private AbkMenuController mAbkMenu = null;
    /**
     * Holds the flag passed back by syncReadingPosition. The next PLAYING status on the attached
     * page shows the continue toast and clears it.
     */
    private boolean mIsReadingPositionChanged = false;
    /**
     * Whether the last coupon query found valid coupons. getServerUi sets it, and
     * showAbkPurchaseDialog passes it to the purchase popup.
     */
    private boolean mHasCoupons = false;

    /**
     * Wires all views once. The header is inflated separately and added to the content root at the
     * theme's header height, so it sits over the scrolling content. The back and share icons are
     * drawables that work out their tint from the scroll offset on every draw, so onScroll only
     * has to invalidate them.
     */
    public AbkController(ManagedContextBase context) {
        super(context);
        mPlayer = AbkPlayer.get();
        mContentView = (LinearScrollView) findViewById(R.id.audio__audio_player_view__audio_content_view);
        mPlayerView = (LinearLayout) findViewById(R.id.audio__audio_player_view__audio_panel);
        mWebView.setWebViewType(1);
        mWebView.setVerticalOverScrollMode(Scrollable.OverScrollMode.NEVER);
        mHeaderView = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.audio__audio_player_header_view, null, false);
        int horzHeaderHeight = getContext().queryFeature(ThemeFeature.class).getTheme().getPageHeaderHeight();
        ((ViewGroup) getContentView()).addView(mHeaderView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, horzHeaderHeight));
        View backView = mHeaderView.findViewById(R.id.audio__audio_player_view__close);
        View shareView = mHeaderView.findViewById(R.id.audio__audio_player_view__share);
        Drawable backIcon = getDrawable(R.drawable.audio__audio_player_view__close);
        Drawable shareIcon = getDrawable(R.drawable.audio__audio_player_view__share);
        Drawable backDrawable = new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                // Scroll offset of the content. A negative value means the content is pulled past
                // its top; the header is hidden then, so nothing is drawn.
                float y = mContentView.getViewportBounds().top;
                if (y < 0) {
                    return;
                }
                // Fraction of the header height scrolled, capped at 1. Example: with a 120px
                // header scrolled 60px, percent is 0.5 and color is round(127.5) = 128, so the
                // icon is mid grey and the header background alpha is 127. At 120px or more the
                // icon is black on opaque white.
                float percent = Math.min(y / mHeaderView.getHeight(), 1);
                int color = Math.round(255 * (1 - percent));
                // The rect comes from a shared pool and must be released after drawing. The icon
                // sits 30px from the left and 15px from the top, at its intrinsic size.
                Rect bounds = UiUtils.tempRects.acquire();
                bounds.set(30, 15, 30 + backIcon.getIntrinsicWidth(), 15 + backIcon.getIntrinsicHeight());
                drawHeaderIcon(Color.rgb(color, color, color), backIcon, bounds, canvas);
                UiUtils.tempRects.release(bounds);
                // The title uses the same grey as the icons only after more than half the header
                // height has scrolled. Below that point it is transparent.
                if (percent > 0.5f) {
                    mHeaderTextView.setTextColor(Color.rgb(color, color, color));
                } else {
                    mHeaderTextView.setTextColor(Color.TRANSPARENT);
                }
                // This draw also fades the header background from transparent to opaque white.
                // Apart from the constructor, it is the only place that sets that colour, so the
                // header changes only when this drawable is invalidated.
                mHeaderView.setBackgroundColor(Color.argb(((int) (255 * percent)), 255, 255, 255));
            }

            // The alpha and colour-filter hooks do nothing, because each draw computes its own
            // colours from the scroll offset.
            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }
        };
        // Mirrors the back icon but is right-aligned: the left edge is the view width minus 30px
        // minus the icon width. It leaves the title and background alone, since the back drawable
        // already updates them.
        Drawable shareDrawable = new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                float y = mContentView.getViewportBounds().top;
                if (y < 0) {
                    return;
                }
                float percent = Math.min(y / mHeaderView.getHeight(), 1);
                int color = Math.round(255 * (1 - percent));
                Rect bounds = UiUtils.tempRects.acquire();
                bounds.set(shareView.getWidth() - 30 - shareIcon.getIntrinsicWidth(), 15, shareView.getWidth() - 30, 15 + shareIcon.getIntrinsicHeight());
                drawHeaderIcon(Color.rgb(color, color, color), shareIcon, bounds, canvas);
                UiUtils.tempRects.release(bounds);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }
        };
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through requestBack so that onBack records the close statistics once before
                // the page detaches.
                requestBack();
            }
        });
        backView.setBackgroundDrawable(backDrawable);
        backView.setContentDescription(getContext().getString(R.string.general__shared__close));
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares whatever book the player holds, which after initPlay is the book for
                // mBookUuid.
                ReaderFeature feature = getContext().queryFeature(ReaderFeature.class);
                feature.shareBooks(AbkController.this, mPlayer.getBook());
            }
        });
        shareView.setContentDescription(getContext().getString(R.string.general__shared__share));
        shareView.setBackgroundDrawable(shareDrawable);
        // The share button is hidden but keeps its layout space when isWeiXinInstalled returns
        // false.
        if (!new WeixinFactory().build(PrivacyManager.get()).isWeiXinInstalled(getContext())) {
            shareView.setVisibility(View.INVISIBLE);
        }
        mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.audio__audio_player_view__title);
        mHeaderView.setBackgroundColor(Color.TRANSPARENT);
        mCopyRightView = findViewById(R.id.audio__audio_player_view__copyright);
        mVipView = (TextView) findViewById(R.id.audio__audio_player_view__vip);
        mVipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the VIP purchase page as a half page. When the privilege changes, playback
                // restarts only if the book is VIP-free, the user is now VIP, the current chapter
                // has a nonzero price, and the player is neither playing nor paused.
                StorePageController controller = new StorePageController(ManagedContext.of(getContext())) {
                    @Override
                    public void onPrivilegeChanged(UserVipStatus status) {
                        super.onPrivilegeChanged(status);
                        Book book = mPlayer.getBook();
                        if (book == null) {
                            return;
                        }
                        boolean isVipFree = book.isVipFree();
                        if (isVipFree && DkUserPrivilegeManager.get().isCurrentUserVip()) {
                            int index = mPlayer.getCurrentChapterIndex();
                            // A zero price means the chapter was already playable, so nothing
                            // needs to restart after the VIP change.
                            if (mPlayer.getBook().getSerialChapterPrice(index) == 0) {
                                return;
                            }
                            if (!mPlayer.isPlaying() && !mPlayer.isPausing()) {
                                initPlay();
                            }
                            return;
                        }
                    }
                };
                controller.loadUrl(DkServerUriConfig.get().getVipPurchaseUrl());
                getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(controller, null);
            }
        });
        mTitleView = (TextView) findViewById(R.id.audio__audio_player_view__audio_title);
        mAuthorView = (TextView) findViewById(R.id.audio__audio_player_view__audio_author);
        mCasterView = (TextView) findViewById(R.id.audio__audio_player_view__audio_caster);
        mSerialStatusView = (TextView) findViewById(R.id.audio__audio_player_view__audio_serial_status);
        mListenerView = (TextView) findViewById(R.id.audio__audio_player_view__listener);
        findViewById(R.id.audio__audio_player_view__menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbkBook book = mPlayer.getBook();
                if (book != null) {
                    // A new menu is built on every tap from the player's current book. It is
                    // stored so that the player callback can refresh its rows while it is open.
                    mAbkMenu = new AbkMenuController(getContext(), book);
                    getContext().queryFeature(ReaderFeature.class).pushPopupPageSmoothly(mAbkMenu, null);
                }
            }
        });
        mAddBookshelfView = (TextView) findViewById(R.id.audio__audio_player_view__add_bookshelf);
        mAddBookshelfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbkBook book = mPlayer.getBook();
                // Only a temporary book can be added. On success the label switches to the
                // on-shelf style and a new-book read is logged with zero values; failures are
                // ignored.
                if (book != null && book.isTemporary()) {
                    book.makePermanent(new LocalBookshelf.OnAddBookListener() {
                        @Override
                        public void onSucceeded(Book book) {
                            refreshAddBookshelfView(book);
                            DkReporter.get().logReadNewBook(book, 0, 0);
                        }

                        @Override
                        public void onFailed(String msg) {
                        }
                    });
                }
            }
        });
        findViewById(R.id.audio__audio_player_view__audio_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button has three states: playing pauses, paused resumes, and anything else
                // goes through initPlay, which also loads the book if the player does not hold it
                // yet.
                if (mPlayer.isPlaying()) {
                    pausePlay();
                } else if (mPlayer.isPausing()) {
                    resumePlay();
                } else {
                    initPlay();
                }
            }
        });
        mPlayBgView = findViewById(R.id.audio__audio_player_view__audio_play_loading);
        mPlayImgView = (ImageView) findViewById(R.id.audio__audio_player_view__audio_play_img);
        mCurrentPositionView = (TextView) findViewById(R.id.audio__audio_player_view__audio_current_position);
        mTotalLengthView = (TextView) findViewById(R.id.audio__audio_player_view__audio_total_length);
        mPrevView = findViewById(R.id.audio__audio_player_view__audio_prev);
        mPrevView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prev and next go straight to the player. The chapter change returns through
                // onIndexedChanged, which refreshes the title and the enabled state of these
                // buttons.
                mPlayer.prev();
            }
        });
        mNextView = findViewById(R.id.audio__audio_player_view__audio_next);
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlayer.next();
            }
        });
        mTimerView = findViewById(R.id.audio__audio_player_view__audio_timer);
        mTimerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTimer();
            }
        });
        mSpeedView = findViewById(R.id.audio__audio_player_view__audio_speed);
        mSpeedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSpeed();
            }
        });
        mTimerDesView = (TextView) findViewById(R.id.audio__audio_player_view__audio_timer_des);
        mSpeedHintView = (TextView) findViewById(R.id.audio__audio_player_view__audio_speed_hint);
        mSpeedDesView = (TextView) findViewById(R.id.audio__audio_player_view__audio_speed_des);
        mCoverView = (ImageView) findViewById(R.id.audio__audio_player_view__audio_cover);
        mCoverVipView = (ImageView) findViewById(R.id.audio__audio_player_view__audio_cover_vip);
        mPurchaseContainer = findViewById(R.id.audio__audio_player_view__purchase_container);
        mPurchaseHintView = (TextView) findViewById(R.id.audio__audio_player_view__purchase_hint);
        mPurchaseView = (TextView) findViewById(R.id.audio__audio_player_view__purchase);
        mPlayerView.setBackground(genDefaultDrawable());
        mSeekerView = (SeekBar) findViewById(R.id.audio__audio_player_view__audio_seeker);
        Drawable thumbDrawable = getDrawable(R.drawable.audio__audio_player_view__thumb);
        // Side padding of half the thumb width keeps the thumb inside the view at both ends of the
        // range.
        mSeekerView.setPadding(thumbDrawable.getIntrinsicWidth() / 2, 0, thumbDrawable.getIntrinsicWidth() / 2, 0);
        // Draws three 9px bars centred vertically: a light grey full track, a darker buffered bar
        // scaled by secondary progress, and an orange played bar. Progress is read on a 0–100
        // scale. Example: width 400, thumb 40, progress 50 puts the played bar's end at 40 + 360 ×
        // 50 / 100 = 220.
        mSeekerView.setBackground(new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Paint paint = UiUtils.tempPaints.acquire();
                float y1 = mSeekerView.getHeight() / 2f - 4.5f;
                float y2 = mSeekerView.getHeight() / 2f + 4.5f;
                float x = thumbDrawable.getIntrinsicWidth() + (mSeekerView.getWidth() - thumbDrawable.getIntrinsicWidth()) * mSeekerView.getProgress() / 100f;
                paint.setColor(Color.parseColor("#cccccc"));
                canvas.drawRect(0, y1, mSeekerView.getRight(), y2, paint);
                paint.setColor(Color.parseColor("#b3b3b3"));
                canvas.drawRect(0, y1, mSeekerView.getSecondaryProgress() / 100f * mSeekerView.getRight(), y2, paint);
                paint.setColor(Color.parseColor("#e76d13"));
                canvas.drawRect(0, y1, x, y2, paint);
                UiUtils.tempPaints.release(paint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }
        });
        mSeekerView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Programmatic setProgress calls from onProgressChange and
                // onIndexChange must not feed back into seekTo.
                if (fromUser) {
                    mPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mContentView.setOnScrollListener(new Scrollable.OnScrollListener() {
            @Override
            public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState oldScrollState, Scrollable.ScrollState scrollState) {
                if (scrollState == Scrollable.ScrollState.IDLE) {
                    // When scrolling settles, the inherited scroll-end handling is notified.
                    notifyScrollEnd();
                }
            }

            @Override
            public void onScroll(Scrollable view, boolean dueToUser) {
                // Scrolls not caused by the user, such as scrollTo(0, 0) in initPlay, leave the
                // header and status bar styling as they were.
                if (!dueToUser) {
                    return;
                }
                float y = view.getViewportBounds().top;
                // Light status bar while the content is scrolled down. updateSystemUi is asked for
                // only when the state changes, and chooseStatusBarStyle then reads
                // mLightStatusBar.
                boolean lightStatusBar = y > 0;
                if (mLightStatusBar != lightStatusBar) {
                    mLightStatusBar = lightStatusBar;
                    getContext().queryFeature(ReaderFeature.class).updateSystemUi(true);
                }
                // Pulling past the top hides the header. Otherwise both icon drawables are
                // redrawn, and the back drawable's draw also restyles the title and the
                // background.
                if (y < 0) {
                    mHeaderView.setVisibility(View.INVISIBLE);
                } else {
                    mHeaderView.setVisibility(View.VISIBLE);
                    backDrawable.invalidateSelf();
                    shareDrawable.invalidateSelf();
                }
            }
        });
    }

    /**
     * Sets up the shared controller from the book's uuid with the default detail url, then records
     * the book so that initPlay plays it without a lookup.
     */
    public static AbkController createAudioPage(ManagedContextBase context, @NonNull AbkBook book) {
        sAudioController = createAudioPage(context, book.getBookUuid(), null);
        sAudioController.mReadyToPlayBook = book;
        return sAudioController;
    }

    /**
     * Returns the shared controller for uuid. The first call creates it. When a different book was
     * shown, the blurred cover is dropped; an attached controller saves its position and is
     * reused, while a detached one is closed and replaced. The same uuid, or an empty current
     * uuid, reuses the controller unchanged. Every call dismisses a showing floating dialog.
     */
    public static AbkController createAudioPage(ManagedContextBase context, @NonNull String uuid, String detailUrl) {
        if (sAudioController == null) {
            sAudioController = new AbkController(context);
        } else if (!TextUtils.isEmpty(sAudioController.mBookUuid) && !sAudioController.mBookUuid.equals(uuid)) {
            if (sAudioController.mBlurBitmap != null) {
                sAudioController.mBlurBitmap.recycle();
                sAudioController.mBlurBitmap = null;
            }
            if (sAudioController.isAttached()) {
                if (sAudioController.mPlayer != null && sAudioController.mPlayer.getBook() != null) {
                    sAudioController.mPlayer.getBook().resetSerialUpdates();
                }
                sAudioController.saveReadingPosition();
            } else {
                sAudioController.close();
                sAudioController = new AbkController(context);
            }
        }
        sAudioController.mBookUuid = uuid;
        if (!TextUtils.isEmpty(detailUrl)) {
            sAudioController.mDetailUrl = detailUrl;
        } else {
            // Without a detail url, the default book detail url is built from the uuid.
            sAudioController.mDetailUrl = DkServerUriConfig.get().getBookDetailUrlV4("0", 9, uuid, null);
        }
        if (sAbkDialog != null && sAbkDialog.isShowing()) {
            sAbkDialog.dismiss();
        }
        return sAudioController;
    }


    /**
     * Keeps a single floating dialog: any showing one is dismissed before the new one replaces the
     * static reference.
     */
    public static AbkFloatDialog createAbkDialog(Context context) {
        if (sAbkDialog != null && sAbkDialog.isShowing()) {
            sAbkDialog.dismiss();
        }
        sAbkDialog = new AbkFloatDialog(context);
        return sAbkDialog;
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.audio__audio_player_view);
    }

    @Override
    protected void webPageError(boolean timeout) {
    }

    @Override
    public void onPageFinished(WebpageView web, String url) {
        super.onPageFinished(web, url);
        // Second half of reloadUrl. When the blank page finishes, the pending url is loaded and
        // cleared, so finishing that url does not start another reload.
        if (!TextUtils.isEmpty(mReloadUrl) && TextUtils.equals(url, "about:blank")) {
            loadUrl(mReloadUrl);
            mReloadUrl = null;
        }
        // Pull-to-refresh is switched off again after every finished load.
        mWebView.setPullDownRefreshEnabled(false);
        // A page in error hides the whole web area rather than showing an error state.
        if (checkPageError()) {
            mWebRootView.setVisibility(View.GONE);
        } else {
            mWebRootView.setVisibility(View.VISIBLE);
        }
    }

    // Loads a blank page first; onPageFinished then loads the pending url.
    private void reloadUrl(String url) {
        mReloadUrl = url;
        mWebView.loadUrl("about:blank");
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        if (mAbkPlayerCallback == null) {
            mAbkPlayerCallback = new AbkPlayerCallback() {
                @Override
                public void onIndexedChanged(int index) {
                    // Index and progress updates go to the shared controller and are dropped while
                    // no page is attached; the floating dialog has no use for them.
                    if (sAudioController == null || !sAudioController.isAttached()) {
                        return;
                    }
                    sAudioController.onIndexChange(index);
                }

                @Override
                public void onProgress(int progress) {
                    if (sAudioController == null || !sAudioController.isAttached()) {
                        return;
                    }
                    sAudioController.onProgressChange(progress);
                }

                @Override
                public void onPlayerStatusChanged(PlayerStatus status) {
                    // Maps player status onto the media session: PREPARED rebuilds the metadata,
                    // PLAYING sets playing and active, PAUSE and COMPLETE set paused, and IDLE
                    // deactivates the session.
                    if (status == PlayerStatus.PREPARED) {
                        updataMediaSessionManager();
                    } else if (status == PlayerStatus.PLAYING) {
                        if (mMediaSessionManager != null) {
                            mMediaSessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                            mMediaSessionManager.setActive(true);
                        }
                    } else if (status == PlayerStatus.PAUSE || status == PlayerStatus.COMPLETE) {
                        if (mMediaSessionManager != null) {
                            mMediaSessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        }
                    } else if (status == PlayerStatus.IDLE) {
                        if (mMediaSessionManager != null) {
                            mMediaSessionManager.setActive(false);
                        }
                    }
                    // With no attached page, a showing floating dialog follows the status. Without
                    // a dialog, a PLAYING status asks the top activity's ReaderFeature to show
                    // one, so playback started elsewhere still has a visible control.
                    if (sAudioController == null || !sAudioController.isAttached()) {
                        if (sAbkDialog != null && sAbkDialog.isShowing()) {
                            if (status == PlayerStatus.PLAYING) {
                                sAbkDialog.resume();
                            } else if (status == PlayerStatus.PAUSE) {
                                sAbkDialog.pause();
                            } else if (status != PlayerStatus.PREPARING && status != PlayerStatus.PREPARED) {
                                sAbkDialog.dismiss();
                            }
                        } else {
                            Activity activity = DkApp.get().getTopActivity();
                            if (activity != null) {
                                ReaderFeature feature = ManagedContext.of(activity).queryFeature(ReaderFeature.class);
                                if (feature == null) {
                                    return;
                                }
                                if (status == PlayerStatus.PLAYING) {
                                    feature.showAudioDialog();
                                }
                            }
                        }
                    } else {
                        // With the page attached, the play button and any open chapter menu are
                        // refreshed, and the first PLAYING after a synced position change shows
                        // the continue toast once.
                        sAudioController.refreshPlayView(status);
                        if (sAudioController.mAbkMenu != null) {
                            sAudioController.mAbkMenu.notifyItemsChange();
                        }
                        if (status == PlayerStatus.PLAYING && mIsReadingPositionChanged) {
                            mIsReadingPositionChanged = false;
                            DkToast.makeText(getContext(), R.string.audio__audio_player_view__continue, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onPurchaseStateError(AbkPlayRequest request) {
                    // The floating dialog is dismissed first. Then, on an attached page: no
                    // network shows a network toast; a chapter already purchased shows a resource
                    // failure toast; otherwise the purchase dialog opens for the requested
                    // chapter.
                    Debugger.get().printLine(LogLevel.ERROR, "abk", "purchase state error");
                    if (sAbkDialog != null && sAbkDialog.isShowing()) {
                        sAbkDialog.dismiss();
                    }
                    if (sAudioController == null || !sAudioController.isAttached()) {
                        return;
                    }
                    updataMediaSessionManager();
                    if (!NetworkMonitor.get().isNetworkConnected()) {
                        DkToast.makeText(getContext(), R.string.report_no_network_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (request.isChapterPurchased()) {
                        DkToast.makeText(getContext(), R.string.abk__get_book_resource_uri__fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    sAudioController.showAbkPurchaseDialog(request.mBook, request.mChapterIndex);
                }

                @Override
                public void onPlayerError(AbkPlayerError error) {
                    if (sAbkDialog != null && sAbkDialog.isShowing()) {
                        sAbkDialog.dismiss();
                    }
                }

                // Asks before playing on a metered connection. The runnable runs only on OK; both
                // No and Cancel log the same event and drop the play.
                @Override
                public void showWifiAlertDialog(Runnable runnable) {
                    ConfirmDialogBox dialogBox = new ConfirmDialogBox(DkApp.get().getTopActivity());
                    dialogBox.setTitle(R.string.audio__audio_player_view__listen_prompt);
                    dialogBox.setOkLabel(R.string.general__shared__continue);
                    dialogBox.setCancelLabel(R.string.general__shared__cancel);
                    dialogBox.setCancelOnTouchOutside(true);
                    dialogBox.open(new OkNoCancelDialog.OnOkNoCancelListener() {
                        @Override
                        public void onOk(OkNoCancelDialog dialog) {
                            UmengManager.get().onEvent("ABK_PLAY_V1", "使用流量");
                            if (runnable != null) {
                                runnable.run();
                            }
                        }

                        @Override
                        public void onNo(OkNoCancelDialog dialog) {
                            UmengManager.get().onEvent("ABK_PLAY_V1", "不使用流量");
                        }

                        @Override
                        public void onCancel(OkNoCancelDialog dialog) {
                            UmengManager.get().onEvent("ABK_PLAY_V1", "不使用流量");
                        }
                    });
                }

                @Override
                public void onBuffering(int progress) {
                    if (sAudioController == null || !sAudioController.isAttached()) {
                        return;
                    }
                    // Buffer progress feeds secondary progress, which the seek bar's background
                    // draws as the darker buffered bar.
                    sAudioController.mSeekerView.setSecondaryProgress(progress);
                }
            };
            mPlayer.setPlayerCallback(mAbkPlayerCallback);
        }
        if (mMediaSessionManager == null) {
            mMediaSessionManager = new MediaSessionManager(getContext());
            // Media buttons map to the same actions as the on-screen button: play resumes a paused
            // player or otherwise goes through initPlay; pause, next and previous go straight to
            // the player.
            mMediaSessionManager.setListener(new MediaSessionManagerListener() {
                @Override
                public void onPlay() {
                    if (mPlayer.isPausing()) {
                        resumePlay();
                    } else {
                        initPlay();
                    }
                }

                @Override
                public void onPause() {
                    mPlayer.pause();
                }

                @Override
                public void onSkipToNext() {
                    mPlayer.next();
                }

                @Override
                public void onSkipToPrevious() {
                    mPlayer.prev();
                }
            });
        }
        // Runs on every attach. initPlay decides whether to resume, restart, or load the book
        // first.
        initPlay();

        // Paired with binder.detach() in onDetachFromStub.
        AbkNotificationService.AbkBinder binder = mPlayer.getBinder();
        if (binder != null) {
            binder.attach();
        }
        DkUserPurchasedFictionsManager.get().addListener(this);
        getContext().queryFeature(ReaderFeature.class).addSystemUiConditioner(this);
    }

    /**
     * Builds lock-screen info from the player's book and its current chapter, with the index
     * clamped by getCurrentIndex, so the player must hold a book. The cover loads through Glide as
     * a bitmap. Metadata, playing state and activation are pushed only when the load finishes or
     * fails, with the placeholder resource used on failure. The null checks cover a session
     * released while the load is in flight.
     */
    private void updataMediaSessionManager() {
        if (mMediaSessionManager == null) {
            return;
        }
        AbkChapterInfo info = mPlayer.getBook().listChapterInfo().get(getCurrentIndex(mPlayer.getBook()));
        final MediaSessionInfo sessionInfo = new MediaSessionInfo();
        AbkBook book = mPlayer.getBook();
        sessionInfo.mAuthor = book.getAuthor();
        sessionInfo.mAlbum = book.getItemName();
        sessionInfo.mDuration = mPlayer.getDuration();
        sessionInfo.mSessionTitle = info.title;
        Glide.with(DkApp.get())
                .load(AbkPlayer.get().getBook().getOnlineCoverUri())
                .asBitmap()
                .placeholder(R.drawable.audio__audio_background__placeholder)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        sessionInfo.mBitMap = resource;
                        if (mMediaSessionManager != null) {
                            mMediaSessionManager.updateLocMsg(sessionInfo);
                            mMediaSessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                            mMediaSessionManager.setActive(true);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        sessionInfo.mBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.audio__audio_background__placeholder);
                        if (mMediaSessionManager != null) {
                            mMediaSessionManager.updateLocMsg(sessionInfo);
                            mMediaSessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                            mMediaSessionManager.setActive(true);
                        }
                    }
                });

    }

    /**
     * On a chapter switch the position resets to 0, the total shows the new chapter's duration,
     * the seek bar returns to 0, and the purchase banner is re-evaluated. The index is used as
     * given, without clamping.
     */
    private void onIndexChange(int index) {
        refreshPrevNextView();
        AbkChapterInfo info = mPlayer.getBook().listChapterInfo().get(index);
        mTitleView.setText(info.title);
        mCurrentPositionView.setText(ReaderUi.formatTimeLength(getContext(), 0L));
        mTotalLengthView.setText(ReaderUi.formatTimeLength(getContext(), info.duration));
        mSeekerView.setProgress(0);
        refreshPurchaseView(mPlayer.getBook());
    }

    /**
     * The shown position is clamped to the range from 0 to the duration: a position of −50 shows
     * 0, and one past the end shows the duration. The total uses the display duration, which can
     * differ from the clamp bound.
     */
    private void onProgressChange(int progress) {
        mSeekerView.setProgress(progress);
        mCurrentPositionView.setText(ReaderUi.formatTimeLength(getContext(), Math.max(0, Math.min(mPlayer.getDuration(), mPlayer.getCurrentPosition()))));
        mTotalLengthView.setText(ReaderUi.formatTimeLength(getContext(), mPlayer.getDisplayDuration()));
    }

    @Override
    public void onPageHeightChange(int height) {
        if (height <= 0) {
            mWebRootView.setVisibility(View.GONE);
            return;
        }
        mWebRootView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = mWebRootView.getLayoutParams();
        height = UiUtils.dip2px(getContext(), height + 10);
        if (params.height == height) {
            return;
        }
        params.height = height;
        mWebRootView.setLayoutParams(params);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        // Reset so that back works again on the next attach.
        mQuit = false;
        DkUserPurchasedFictionsManager.get().removeListener(this);
        AbkNotificationService.AbkBinder binder = mPlayer.getBinder();
        if (binder != null) {
            binder.detach();
        }
        AbkBook book = mPlayer.getBook();
        if (book != null) {
            book.resetSerialUpdates();
            book.flush();
        }
        if (!mPlayer.isPlaying()) {
            saveReadingPosition();
            stopPlay();
            removeMediaSession();
            if (book != null && book.isTemporary()) {
                book.clearDownloadedFiles();
            }
        } else {
            Bookshelf.get().addReadHistory(mPlayer.getBook());
            getContext().queryFeature(ReaderFeature.class).showAudioDialog();
        }
    }

    @Override
    protected void onActive(boolean active) {
        super.onActive(active);
        if (active) {
            DkUserPurchasedFictionsManager.get().tryRevealFiction(mBookUuid);
        }
        refreshTimer();
        refreshSpeedView();
        if (mVipView.getVisibility() == View.VISIBLE) {
            try {
                AutoLogManager.get().onView(mVipView);
            } catch (Throwable tr) {
            }
        }
    }

    @Override
    public void chooseStatusBarStyle(Optional<Boolean> forceDark) {
        if (isActive()) {
            forceDark.setValue(mLightStatusBar);
        }
    }

    /**
     * PREPARING shows the loading ring spinning a full turn, linear and without end, and cancels
     * any earlier spin. Any other status hides a visible ring and cancels its animator. The icon
     * shows pause only while PLAYING and play in every other state.
     */
    private void refreshPlayView(PlayerStatus status) {
        if (status == PlayerStatus.PREPARING) {
            mPlayBgView.setVisibility(View.VISIBLE);
            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("rotation", 0, 360);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(mPlayBgView, holder).setDuration(3000);
            anim.setDuration(2000);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(ValueAnimator.INFINITE);
            if (mLoadingAnimator != null) {
                mLoadingAnimator.cancel();
            }
            mLoadingAnimator = anim;
            anim.start();

        } else if (mPlayBgView.getVisibility() == View.VISIBLE) {
            mPlayBgView.setVisibility(View.INVISIBLE);
            mPlayBgView.clearAnimation();
            // The ring turns by an animator, which clearAnimation leaves running.
            if (mLoadingAnimator != null) {
                mLoadingAnimator.cancel();
            }
        }
        if (status == PlayerStatus.PLAYING) {
            mPlayImgView.setImageResource(R.drawable.audio__audio_player_view__audio_pause);
            mPlayImgView.setContentDescription(getString(R.string.audio__abk_view_pause));
        } else {
            mPlayImgView.setImageResource(R.drawable.audio__audio_player_view__audio_play);
            mPlayImgView.setContentDescription(getString(R.string.audio__abk_view_play));
        }
    }

    /**
     * Below API 23 the speed control is greyed out and fixed at 1. Otherwise a factor below 0.75
     * or above 2 is reset to 1 on the player. The label uses the factor times 100, truncated and
     * divided by 100; for example 1.25 becomes 125 and is shown as "1.25". A factor of exactly 1
     * uses the normal-speed string.
     */
    private void refreshSpeedView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mSpeedDesView.setTextColor(getResources().getColor(R.color.general__shared__cccccc));
            mSpeedHintView.setTextColor(getResources().getColor(R.color.general__shared__cccccc));
            mSpeedHintView.setText(String.valueOf(1f));
            mSpeedHintView.setBackgroundDrawable(getResources().getDrawable(R.drawable.audio__audio_player_view__audio_speed_disabled));
            return;
        }
        float rate = mPlayer.getSpeedFactor();
        int rateFor2 = (int) (rate * 100);
        if (rate < 0.75f || rate > 2f) {
            mPlayer.setSpeedFactor(1f);
            rate = 1f;
        }
        String speedDes = rate == 1f ? getString(R.string.audio__audio_player_view__speed_normal) : String.format(getString(R.string.audio__audio_player_view__speed_custom), String.valueOf(rateFor2 / 100d));
        mSpeedDesView.setText(speedDes);
        mSpeedHintView.setText(String.valueOf(rateFor2 / 100d));
    }

    private void refreshPrevNextView() {
        if (!mPlayer.hasPrev()) {
            mPrevView.setEnabled(false);
        } else {
            mPrevView.setEnabled(true);
        }
        if (!mPlayer.hasNext()) {
            mNextView.setEnabled(false);
        } else {
            mNextView.setEnabled(true);
        }
    }

    /**
     * Cycles 1 → 1.25 → 1.5 → 2 → 0.75 → 1. Any other factor goes back to 1. The exact float
     * comparisons work for these steps because 0.75, 1.25 and 1.5 are exactly representable in
     * binary. Below API 23 it only refreshes the disabled label.
     */
    private void setSpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            refreshSpeedView();
            return;
        }
        float nextRate;
        float rate = mPlayer.getSpeedFactor();
        if (rate == 1f) {
            nextRate = 1.25f;
        } else if (rate == 1.25f) {
            nextRate = 1.5f;
        } else if (rate == 1.5f) {
            nextRate = 2f;
        } else if (rate == 2f) {
            nextRate = 0.75f;
        } else {
            nextRate = 1f;
        }
        mPlayer.setSpeedFactor(nextRate);
        refreshSpeedView();
    }

    /**
     * Opens the sleep-timer dialog. Its dismiss listener calls refreshTimer, which restarts the
     * countdown display.
     */
    private void setTimer() {
        AbkTimerDialog timerDialog = new AbkTimerDialog(getContext());
        timerDialog.show();
    }

    /**
     * While the page is active and the pause deadline is still ahead, shows the remaining time as
     * mm:ss and calls itself again after one second on the main thread. Example: a deadline 90 s
     * away shows 01:30. Once the deadline has passed, or was cleared to −1, it shows the plain
     * timer label and the chain ends; going inactive also ends it.
     */
    private void refreshTimer() {
        if (!isActive()) {
            return;
        }
        if (mPlayer.getPauseTime() <= System.currentTimeMillis()) {
            mTimerDesView.setText(R.string.audio__audio_player_view__timer);
        } else {
            mTimerDesView.setText(minuteFormat.format(new Date(mPlayer.getPauseTime() - System.currentTimeMillis())));
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    refreshTimer();
                }
            }, 1000);

        }
    }

    /**
     * Only fee modes 1 and 3 can show the banner. It is hidden when the whole book is paid, the
     * chapter list is empty, or the first chapter has a price. Free chapters are counted by zero
     * price. Example: prices 0, 0, 0, 5, 5 give a count of 3; index 1 is below 3 and shows the
     * orange hint with 3, while index 4 shows the red must-purchase hint.
     */
    private void refreshPurchaseView(AbkBook book) {
        if (book == null) {
            return;
        }
        if (book.getSerialFeeMode() == 1 || book.getSerialFeeMode() == 3) {
            if (book.isEntirePaid()) {
                mPurchaseContainer.setVisibility(View.INVISIBLE);
                return;
            }
            List<AbkChapterInfo> chapterInfos = book.listChapterInfo();
            if (chapterInfos.isEmpty() || chapterInfos.get(0).price > 0) {
                mPurchaseContainer.setVisibility(View.INVISIBLE);
                return;
            }
            int freeChapterCount = 0;
            for (AbkChapterInfo info : chapterInfos) {
                if (info.price == 0) {
                    freeChapterCount++;
                }
            }
            if (freeChapterCount == 0) {
                mPurchaseContainer.setVisibility(View.INVISIBLE);
                return;
            }
            if (getCurrentIndex(book) < freeChapterCount) {
                mPurchaseContainer.setBackgroundColor(Color.parseColor("#f2ff942b"));
                mPurchaseView.setTextColor(Color.parseColor("#ff942b"));
                mPurchaseHintView.setText(String.format(getString(R.string.audio__audio_player_view__purchase_hint), freeChapterCount));
            } else {
                mPurchaseContainer.setBackgroundColor(Color.parseColor("#f2ff6e51"));
                mPurchaseView.setTextColor(Color.parseColor("#ff6e51"));
                mPurchaseHintView.setText(getString(R.string.audio__audio_player_view__need_purchase_hint));
            }
            // The purchase button always opens the dialog for chapter 0, whichever chapter is
            // playing.
            mPurchaseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAbkPurchaseDialog(book, 0);
                }
            });
            // Fades in only from a hidden state, so that repeated refreshes while the banner is
            // shown do not restart the fade.
            if (mPurchaseContainer.getVisibility() != View.VISIBLE) {
                UiUtils.fadeViewIn(mPurchaseContainer, new Runnable() {
                    @Override
                    public void run() {
                        mPurchaseContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            mPurchaseContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * If the player holds no book or a different one, it plays mReadyToPlayBook when that matches
     * mBookUuid, or else the bookshelf copy when it is an AbkBook, or else fetches the store
     * detail and plays a temporary serial. If the player already holds this book, a paused book
     * resumes, a playing one is only restyled, and an idle one is started again. Finally the
     * detail page loads unless it is already showing.
     */
    public void initPlay() {
        AbkBook book = mPlayer.getBook();
        if (book == null || !book.getBookUuid().equals(mBookUuid)) {
            if (mReadyToPlayBook != null && mReadyToPlayBook.getBookUuid().equals(mBookUuid)) {
                startPlay(mReadyToPlayBook);
                fetchStoreDetail(mReadyToPlayBook);
            } else {
                Book tempBook = Bookshelf.get().findBookByUuid(mBookUuid);
                if (tempBook instanceof AbkBook) {
                    AbkBook abkBook = (AbkBook) tempBook;
                    startPlay(abkBook);
                    fetchStoreDetail(abkBook);
                } else {
                    // Zero placeholders fill the serial status and listener fields until the store
                    // detail arrives.
                    mSerialStatusView.setText(String.format(getString(R.string.audio__audio_player_view__serial_status_complete), 0));
                    mListenerView.setText(String.format(getString(R.string.audio__audio_player_view__listener), 0));
                    DkStore.get().fetchFictionDetail(mBookUuid, false, new DkStore.FetchBookDetailHandler() {
                        @Override
                        public void onFetchBookDetailOk(DkStoreItem storeItem) {
                            // The fetched detail becomes a temporary serial. Being temporary, it
                            // shows the add-to-bookshelf button, and its downloads are deleted on
                            // detach if playback has stopped.
                            mAudioDetail = (DkStoreFictionDetail) storeItem;
                            AbkBook tempBook = (AbkBook) Bookshelf.get().addTemporarySerial(mAudioDetail);
                            startPlay(tempBook);
                        }

                        @Override
                        public void onFetchBookDetailError(String reason) {
                            DkToast.makeText(getContext(), R.string.get_book_detail_fail, Toast.LENGTH_SHORT).show();
                            // Without a detail response there is nothing to play, so the page
                            // closes after the toast.
                            requestDetach();
                        }
                    });
                }
            }
        } else {
            if (mPlayer.isPlaying() || mPlayer.isPausing()) {
                if (mPlayer.isPausing()) {
                    resumePlay();
                } else {
                    refreshPlayView(PlayerStatus.PLAYING);
                }
                refreshBookInfo(book);
                Bookshelf.get().markLastReadBook(book);
                mContentView.scrollTo(0, 0);
            } else {
                startPlay(book);
                fetchStoreDetail(book);
            }
        }
        // Comparing against the current url avoids reloading the detail page on every re-attach
        // for the same book.
        if (!getCurrentUrl().equals(mDetailUrl)) {
            reloadUrl(mDetailUrl);
        }
    }

    /**
     * Refreshes the serial info without forcing it, then stores the returned detail and redraws
     * the book info, which fills in the listener count.
     */
    private void fetchStoreDetail(AbkBook book) {
        book.updateSerialInfo(false, new ParamRunnable<DkStoreFictionDetail>() {
            @Override
            public void run(DkStoreFictionDetail param) {
                mAudioDetail = param;
                refreshBookInfo(book);
            }
        }, null);
    }

    /**
     * Copies the _t and _ab query parameters of the detail url onto the book as trace info. If
     * storage permission is missing, a prompt comes first: OK requests the permission and plays on
     * success. Refusing the prompt, or failing the request, only shows a toast.
     */
    private void startPlay(AbkBook book) {
        if (book == null) {
            return;
        }
        HashMap<String, String> parameters = UriParamUtils.getParameters(mDetailUrl);
        String t = parameters.get("_t");
        String ab = parameters.get("_ab");
        book.setBookTraceInfo(t, ab);
        if (!ReadWritePermission.get().isGranted()) {
            new CommonPermissionDialogBox(getActivity(), getResources().getString(R.string.welcome__permission_read_access_view__prompt)) {
                @Override
                protected void onOk() {
                    super.onOk();
                    ReadWritePermission.get().request((ManagedActivity) getActivity(), new PermissionRequestResult() {
                        @Override
                        public void onSuccess() {
                            doStartPlay(book);
                        }

                        @Override
                        public void onFail() {
                            DkToast.makeText(getContext(), getResources().getString(R.string.report_no_write_permission), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                protected void onNo() {
                    super.onNo();
                    DkToast.makeText(getContext(), getResources().getString(R.string.report_no_write_permission), Toast.LENGTH_SHORT).show();
                }
            }.show();
        } else {
            doStartPlay(book);
        }
    }

    /**
     * Books whose isQingtingResource() returns true need the privacy agreement under the "qtplay"
     * key before they play. Declining closes the page.
     */
    private void doStartPlay(AbkBook book) {
        if (book.isQingtingResource()) {
            PrivacyManager.get().checkPrivacyAgreed(new PrivacyManager.PrivacyHandler() {
                @Override
                public void onOk() {
                    startSafePlay(book);
                }

                @Override
                public void onNo() {
                    requestDetach();
                }
            }, "qtplay");
            return;
        }
        startSafePlay(book);
    }

    /**
     * Shows the cached book info at once, then prepares the book. On success it fills in the
     * chapter title, serial status and purchase banner, then plays: the first time through
     * syncReadingPosition, afterwards directly with a false position-changed flag. A prepare error
     * shows a toast and closes the page.
     */
    private void startSafePlay(AbkBook book) {
        if (book == null) {
            return;
        }
        refreshBookInfo(book);
        book.prepare(new AbkBook.PrepareBook() {
            @Override
            public void onSuccess() {
                mTitleView.setText(book.listChapterInfo().get(getCurrentIndex(book)).title);
                mSerialStatusView.setText(String.format(book.getSerialDetail().mIsFinished ? getString(R.string.audio__audio_player_view__serial_status_complete) : getString(R.string.audio__audio_player_view__serial_status_in_progress), book.getSerialChapterCount()));
                refreshPurchaseView(book);
                ParamRunnable<Boolean> createTimeRunnable = new ParamRunnable<Boolean>() {
                    @Override
                    public void run(Boolean param) {
                        mIsReadingPositionChanged = param;
                        UmengManager.get().onEvent("ABK_PLAY_V1", "开始播放");
                        mPlayer.play(book);

                    }
                };
                // The flag set here never resets, so a position sync happens once per controller
                // instance, even across books reused by the factory.
                if (!mIsReadingPositionSynced) {
                    book.syncReadingPosition(createTimeRunnable);
                    mIsReadingPositionSynced = true;
                } else {
                    createTimeRunnable.run(false);
                }
                mContentView.scrollTo(0, 0);
            }

            @Override
            public void onError() {
                DkToast.makeText(getContext(), R.string.reading__shared__fail_to_open_book, Toast.LENGTH_SHORT).show();
                requestDetach();
            }
        }, getContext());
    }

    /**
     * Fills every text and badge from the book. The VIP badges need a VIP-free book and privilege
     * support; their label depends on whether the user is VIP now. Empty author or caster fields
     * hide their rows. The listener count is blank with no detail, or when the play count is "0"
     * or empty. The title is the current chapter, or the book name when there are no chapters.
     */
    private void refreshBookInfo(AbkBook book) {
        mHeaderTextView.setText(book.getItemName());
        mCopyRightView.setVisibility(book.isQingtingResource() ? View.VISIBLE : View.INVISIBLE);
        mCoverVipView.setVisibility(book.isVipFree() && DkUserPrivilegeManager.get().support() ? View.VISIBLE : View.INVISIBLE);
        mVipView.setVisibility(book.isVipFree() && DkUserPrivilegeManager.get().support() ? View.VISIBLE : View.INVISIBLE);
        mVipView.setText(DkUserPrivilegeManager.get().isCurrentUserVip() ? R.string.audio__audio_player_view__is_vip : R.string.audio__audio_player_view__vip);
        String author = book.getAuthor();
        if (TextUtils.isEmpty(author)) {
            mAuthorView.setVisibility(View.GONE);
        } else {
            mAuthorView.setVisibility(View.VISIBLE);
            mAuthorView.setText(String.format(getString(R.string.audio__audio_player_view__author), author));
        }
        refreshAddBookshelfView(book);
        String caster = book.getSerialDetail().mSpeaker;
        if (TextUtils.isEmpty(caster)) {
            mCasterView.setVisibility(View.GONE);
        } else {
            mCasterView.setVisibility(View.VISIBLE);
            mCasterView.setText(String.format(getString(R.string.audio__audio_player_view__caster), caster));
        }
        mSerialStatusView.setText(String.format(book.getSerialDetail().mIsFinished ? getString(R.string.audio__audio_player_view__serial_status_complete) : getString(R.string.audio__audio_player_view__serial_status_in_progress), book.getSerialChapterCount()));
        if (mAudioDetail == null) {
            mListenerView.setText("");
        } else {
            String listener = mAudioDetail.getPlayCount();
            if (TextUtils.equals(listener, "0") || TextUtils.isEmpty(listener)) {
                mListenerView.setText("");
            } else {
                mListenerView.setText(String.format(getString(R.string.audio__audio_player_view__listener), listener));
            }
        }
        if (book.listChapterInfo().size() > 0) {
            mTitleView.setText(book.listChapterInfo().get(getCurrentIndex(book)).title);
        } else {
            mTitleView.setText(book.getItemName());
        }

        // Loads the cover through Glide with the application context. The result also decides the
        // panel background: blurred from the cover on success, and the default grey on failure.
        Glide.with(getContext().getApplicationContext()).load(book.getOnlineCoverUri()).placeholder(R.drawable.audio__audio_player_view__placeholder).into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                mCoverView.setImageDrawable(resource);
                // The old blur is recycled and cleared so that the next draw of the new background
                // snapshots the freshly set cover.
                if (mBlurBitmap != null) {
                    mBlurBitmap.recycle();
                    mBlurBitmap = null;
                }
                mPlayerView.setBackground(genBackgroundDrawable());
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                mCoverView.setImageDrawable(errorDrawable);
                mPlayerView.setBackground(genDefaultDrawable());
            }
        });
    }

    /**
     * Temporary books show the orange add label at full opacity; books already on the shelf show
     * the grey on-shelf label at half opacity. A null book leaves the view as it is.
     */
    private void refreshAddBookshelfView(Book book) {
        if (book == null) {
            return;
        }
        if (book.isTemporary()) {
            mAddBookshelfView.setText(R.string.audio__audio_player_view__add_bookshelf);
            mAddBookshelfView.setTextColor(Color.parseColor("#ed7d0f"));
            mAddBookshelfView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio__audio_player_view__add_bookshelf, 0, 0);
            mAddBookshelfView.setAlpha(1f);
        } else {
            mAddBookshelfView.setText(R.string.audio__audio_player_view__on_bookshelf);
            mAddBookshelfView.setTextColor(Color.parseColor("#8d8d8d"));
            mAddBookshelfView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio__audio_player_view__on_bookshelf, 0, 0);
            mAddBookshelfView.setAlpha(0.5f);
        }
    }

    /**
     * Default panel background: light grey above the middle of the seek bar, white below it, and
     * the cover shadow drawn over the grey part.
     */
    private Drawable genDefaultDrawable() {
        return new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Rect rect = UiUtils.tempRects.acquire();
                // The colour boundary sits at the seek bar's vertical centre: its bottom minus
                // half its height.
                rect.set(mPlayerView.getLeft(), mPlayerView.getTop(), mPlayerView.getRight(), mSeekerView.getBottom() - mSeekerView.getHeight() / 2);
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#e5e5e5"));
                canvas.drawRect(rect, paint);
                paint.setColor(Color.WHITE);
                canvas.drawRect(mPlayerView.getLeft(), mSeekerView.getBottom() - mSeekerView.getHeight() / 2, mPlayerView.getRight(), mPlayerView.getBottom(), paint);
                Drawable coverShadowDrawable = getDrawable(R.drawable.audio__audio_player_view__cover_shadow);
                coverShadowDrawable.setBounds(rect);
                coverShadowDrawable.draw(canvas);
                UiUtils.tempRects.release(rect);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }
        };
    }

    /**
     * Tints an icon by drawing a solid colour through the icon used as a mask, so one icon
     * resource can show any grey from white to black.
     */
    private void drawHeaderIcon(int color, Drawable icon, Rect bounds, Canvas canvas) {
        ColorDrawable drawable = new ColorDrawable(color);
        MaskingDrawable maskingDrawable = new MaskingDrawable(drawable);
        maskingDrawable.setMask(icon);
        maskingDrawable.setBounds(bounds);
        maskingDrawable.draw(canvas);
    }

    /**
     * On the first draw after mBlurBitmap is cleared, it snapshots the cover view at its current
     * size and blurs it with argument 60. Bitmap.createBitmap rejects a zero width or height, so
     * the cover view must be laid out before this draw. The blur is stretched over the area above
     * the seek bar's centre, with white below and the shadow on top.
     */
    private Drawable genBackgroundDrawable() {
        return new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Rect bound = UiUtils.tempRects.acquire();
                bound.set(mPlayerView.getLeft(), mPlayerView.getTop(), mPlayerView.getRight(), mSeekerView.getBottom() - mSeekerView.getHeight() / 2);
                if (mBlurBitmap == null) {
                    mBlurBitmap = Bitmap.createBitmap(mCoverView.getWidth(), mCoverView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas tempCanvas = new Canvas(mBlurBitmap);
                    mCoverView.draw(tempCanvas);
                    DkUtils.blurBitmap(mBlurBitmap, 60);
                }
                Rect rect = UiUtils.tempRects.acquire();
                // The source rect starts 10 dp in from the left and top edges of the blurred
                // snapshot and runs to its far corner, so that edge strip is left out of the
                // stretched image.
                rect.set(UiUtils.dip2px(getContext(), 10), UiUtils.dip2px(getContext(), 10), mBlurBitmap.getWidth(), mBlurBitmap.getHeight());
                canvas.drawBitmap(mBlurBitmap, rect, bound, null);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                canvas.drawRect(mPlayerView.getLeft(), mSeekerView.getBottom() - mSeekerView.getHeight() / 2, mPlayerView.getRight(), mPlayerView.getBottom(), paint);
                UiUtils.tempRects.release(rect);
                Drawable coverShadowDrawable = getDrawable(R.drawable.audio__audio_player_view__cover_shadow);
                coverShadowDrawable.setBounds(bound);
                coverShadowDrawable.draw(canvas);
                UiUtils.tempRects.release(bound);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }
        };
    }

    /**
     * Clamps the player's chapter index to a valid position, or 0 otherwise. Example: index −1, or
     * 12 with 10 chapters, returns 0. An empty chapter list also returns 0, so callers must check
     * for emptiness before get, as refreshBookInfo does.
     */
    private int getCurrentIndex(AbkBook book) {
        int index = mPlayer.getCurrentChapterIndex();
        if (index < 0 || index >= book.listChapterInfo().size()) {
            index = 0;
        }
        return index;
    }

    private void stopPlay() {
        mPlayer.reset();
    }

    private void pausePlay() {
        mPlayer.pause();
    }

    private void resumePlay() {
        mPlayer.resume();
    }

    /**
     * The first press records the close statistics and requests detach. Every press returns true,
     * so it is consumed, and later presses are ignored until onDetachFromStub clears mQuit.
     */
    @Override
    protected boolean onBack() {
        if (mQuit) {
            return true;
        }
        mQuit = true;
        AbkBook book = mPlayer.getBook();
        if (book != null) {
            DkCloudStatistics.get().closeBook(book);
        }
        requestDetach();
        return true;
    }

    /**
     * Released and nulled so that the next onAttachToStub builds a fresh session.
     */
    private void removeMediaSession() {
        if (mMediaSessionManager != null) {
            mMediaSessionManager.release();
            mMediaSessionManager = null;
        }
    }

    /**
     * While the purchase popup is attached, any change to purchased fictions is treated as a
     * finished purchase. The popup closes and the chapter it was opened for plays.
     */
    @Override
    public void onCloudFictionsChanged() {
        if (mAbkPurchaseController != null && mAbkPurchaseController.isAttached()) {
            mAbkPurchaseController.requestDetach();
            AbkBook book = mAbkPurchaseController.getPurchaseBook();
            int currentIndex = mAbkPurchaseController.getCurrentChapterIndex();
            AbkPlayRequest request = new AbkPlayRequest.Builder().book(book).chapterIndex(currentIndex).build();
            mPlayer.play(request);
        }
    }

    @Override
    public void onCloudFictionsAdded(List<DkCloudStoreBook> books) {
    }

    @Override
    public void onCloudFictionsHided(String[] fictionIds) {
    }

    /**
     * Full teardown, used by the factory before it replaces a detached controller. It saves the
     * position, resets the player, releases the session, removes the player callback, and destroys
     * the web view, so this instance is not used again afterwards.
     */
    public void close() {
        mAbkPlayerCallback = null;
        saveReadingPosition();
        stopPlay();
        removeMediaSession();
        mPlayer.removePlayerCallback();
        mWebView.destroy();
    }

    /**
     * Syncs the player's position and adds its book to read history.
     */
    private void saveReadingPosition() {
        if (mPlayer != null) {
            mPlayer.syncCurrentReadingPosition();
            Bookshelf.get().addReadHistory(mPlayer.getBook());
        }
    }

    /**
     * Uses the cached pay-UI JSON for this chapter when there is one; otherwise it fetches the
     * data, and showPurchaseUi runs when the web session closes.
     */
    private void showAbkPurchaseDialog(AbkBook book, int index) {
        if (mServerInfoes.containsKey(index) && mServerInfoes.get(index) != null) {
            showPurchaseUi(mServerInfoes.get(index), book, index, mHasCoupons);
        } else {
            getServerUi(book, index);
        }
    }

    /**
     * Runs both the pay-UI query and the coupon query in one web session. The chapter info is read
     * before the session, so index must be valid for the chapter list. Results are kept only when
     * their status code is 0, and an exception while reading coupon validity leaves mHasCoupons
     * unchanged.
     */
    private void getServerUi(AbkBook book, int index) {
        if (book == null) {
            return;
        }
        AbkChapterInfo info = book.listChapterInfo().get(index);
        new WebSession(DefaultSessionConfig.VALUE) {
            WebQueryResult<JSONObject> mWebQueryResult = null;
            WebQueryResult<DkStoreCouponInfo> mCouponsQueryResult = null;
            JSONObject mServerResult = null;
            DkStoreCouponInfo mCouponsResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                DkStoreOrderService orderService = new DkStoreOrderService(this, new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class)));
                // The chapter price is cast to int for the order service.
                mWebQueryResult = orderService.getPayUi(book.getBookUuid(), info.id, index, (int) info.price);
                mCouponsQueryResult = orderService.getValidateCouponInfo();
            }

            @Override
            protected void onSessionSucceeded() {
                if (mWebQueryResult.mStatusCode == 0) {
                    mServerResult = mWebQueryResult.mValue;
                }
                if (mCouponsQueryResult.mStatusCode == 0) {
                    mCouponsResult = mCouponsQueryResult.mValue;
                    try {
                        mHasCoupons = mCouponsResult != null && mCouponsResult.haveValidCoupons();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            protected void onSessionFailed() {

            }

            @Override
            protected void onSessionClosed() {
                // Shows the purchase UI from the close callback. When no pay-UI JSON was obtained,
                // showPurchaseUi returns without showing anything.
                showPurchaseUi(mServerResult, book, index, mHasCoupons);
            }
        }.open();
    }

    /**
     * Needs a non-null JSON. Any attached popup is detached and replaced; the push is posted
     * through MainThread.run so that it happens on the main thread even when called from a web
     * session callback.
     */
    private void showPurchaseUi(JSONObject serverResult, AbkBook book, int index, boolean hasCoupons) {
        if (serverResult == null) {
            return;
        }
        if (mAbkPurchaseController != null && mAbkPurchaseController.isAttached()) {
            mAbkPurchaseController.requestDetach();
        }
        mAbkPurchaseController = new AbkPurchaseController(getContext(), book, index, serverResult, hasCoupons);
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                getContext().queryFeature(ReaderFeature.class).pushPopupPageSmoothly(mAbkPurchaseController, null);
            }
        });
    }

    /**
     * Popup with the chapter list and a download button. For a book that must be bought whole, the
     * button opens a purchase; otherwise it adds the book to the shelf and opens the catalog page.
     */
    private class AbkMenuController extends Controller {
        private final AbkMenuAdapter mAbkMenuAdapter;

        public AbkMenuController(ManagedContextBase context, AbkBook book) {
            super(context);
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.audio__audio_menu_view, null);
            int cornerSize = UiUtils.dip2px(getContext(), 6);
            int fillColor = getContext().getResources().getColor(R.color.general__shared__ffffff);
            // True only for fee modes 1 and 3 when the book is not yet paid in full.
            boolean needEntirePaid = book.getSerialFeeMode() == 1 || book.getSerialFeeMode() == 3;
            needEntirePaid = needEntirePaid && !book.isEntirePaid();
            contentView.setBackgroundDrawable(new RoundDrawable(new ColorDrawable(fillColor), cornerSize));
            setContentView(contentView);
            ((TextView) contentView.findViewById(R.id.audio__audio_menu_view__chapter_count)).setText(String.format(getString(R.string.audio__audio_menu_view__chapter_count), book.getSerialChapterCount()));
            final boolean finalNeedEntirePaid = needEntirePaid;
            contentView.findViewById(R.id.audio__audio_menu_view__download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the menu and looks for the first priced chapter that reports as
                    // unpurchased; free chapters are skipped. If none reports unpurchased, nothing
                    // opens. The purchase dialog goes through the shared controller.
                    if (finalNeedEntirePaid) {
                        requestBack();
                        AbkChapterInfo chapterInfo = null;
                        int firstNotPurchased = -1;
                        for (Iterator<AbkChapterInfo> it = book.listChapterInfo().iterator(); it.hasNext(); ) {
                            chapterInfo = it.next();
                            int chapterIndex = book.listChapterInfo().indexOf(chapterInfo);
                            if (chapterInfo.price == 0) {
                                continue;
                            }
                            if (book.checkSerialChapterPurchased(chapterIndex).equalsValue(false)) {
                                firstNotPurchased = chapterIndex;
                                break;
                            }
                        }
                        if (firstNotPurchased != -1) {
                            sAudioController.showAbkPurchaseDialog(book, firstNotPurchased);
                        }
                    } else {
                        // Uses the player's book rather than the menu's. On success the main
                        // page's shelf label is refreshed and the audio catalog page is pushed;
                        // failures are ignored.
                        mPlayer.getBook().makePermanent(new LocalBookshelf.OnAddBookListener() {
                            @Override
                            public void onSucceeded(Book book) {
                                refreshAddBookshelfView(book);
                                StorePageController controller = new StorePageController(ManagedContext.of(getContext()));
                                controller.loadUrl(DkServerUriConfig.get().getAudioCatalog(book.getBookUuid()));
                                getContext().queryFeature(ReaderFeature.class).pushPageSmoothly(controller, null);
                            }

                            @Override
                            public void onFailed(String msg) {
                            }
                        });
                    }
                }
            });
            TextView downloadLabel = (TextView) contentView.findViewById(R.id.audio__audio_menu_view__download_label);
            if (needEntirePaid) {
                downloadLabel.setText(R.string.audio__audio_menu_view__download_entire);
            }
            final DkListView abkMenuView = (DkListView) contentView.findViewById(R.id.audio__audio_menu_view__chapter_list);
            abkMenuView.setSeekEnabled(true);
            abkMenuView.setRowSpacing(0);
            abkMenuView.setRowDivider(new HorzLineDrawable(Color.parseColor("#c6c6c6")));
            abkMenuView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
            View closeView = contentView.findViewById(R.id.audio__audio_menu_view__close);
            closeView.setBackgroundDrawable(new RoundDrawable(getContext().getResources().getDrawable(R.drawable.general__shared__dialog_button_background), UiUtils.dip2px(getContext(), 8), 12));
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestBack();
                }
            });
            mAbkMenuAdapter = new AbkMenuAdapter(book);
            abkMenuView.setAdapter(mAbkMenuAdapter);
            mAbkMenuAdapter.loadItems();
            abkMenuView.setOnItemClickListener(new ItemsView.OnItemClickListener() {
                @Override
                public void onItemClick(ItemsView view, final View itemView, final int position) {
                    // Tapping the chapter already loaded toggles pause and resume; tapping any
                    // other chapter plays it through a new request.
                    if (mPlayer.getCurrentChapterIndex() == position) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                        } else {
                            mPlayer.resume();
                        }
                        return;
                    }
                    AbkPlayRequest request = new AbkPlayRequest.Builder().book(book).chapterIndex(position).build();
                    mPlayer.play(request);
                }
            });
            // After layout, scrolls the current chapter into the bounds of the first item,
            // centred. Nothing happens when the list is empty.
            UiUtils.runAfterLayout(abkMenuView, new Runnable() {
                @Override
                public void run() {
                    if (abkMenuView.getItemCount() == 0) {
                        return;
                    }
                    abkMenuView.requestItemInRect(getCurrentIndex(book), abkMenuView.getItemBounds(0), Gravity.CENTER);
                }
            });
        }

        @Override
        protected void onDetachFromStub() {
            super.onDetachFromStub();
            // Clears the outer reference so that the player callback stops refreshing a closed
            // menu.
            mAbkMenu = null;
        }

        public void notifyItemsChange() {
            mAbkMenuAdapter.notifyItemsChanged();
        }
    }

    /**
     * Adapter over the book's chapter list. It starts empty and is filled by loadItems.
     */
    private class AbkMenuAdapter extends ItemsAdapterBase {
        private final AbkBook mBook;
        private List<AbkChapterInfo> mChapters = new LinkedList<>();

        public AbkMenuAdapter(AbkBook book) {
            mBook = book;
        }

        public void loadItems() {
            mChapters = mBook.listChapterInfo();
            notifyItemsChanged();
        }

        @Override
        public int getItemCount() {
            return mChapters.size();
        }

        @Override
        public Object getItem(int i) {
            return mChapters.get(i);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getItemView(final int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.audio__audio_player_view__menu_item_view, viewGroup, false);
            }
            AbkChapterInfo info = (AbkChapterInfo) getItem(i);
            TextView chapterNameView = (TextView) view.findViewById(R.id.audio__audio_player_view__menu_item_view__chapter_name);
            chapterNameView.setText(info.title);
            ((TextView) view.findViewById(R.id.audio__audio_player_view__menu_item_view__chapter_length)).setText(String.format(getString(R.string.audio__audio_menu_view__chapter_length), minuteFormat.format(info.duration * 1000L)));
            ((TextView) view.findViewById(R.id.audio__audio_player_view__menu_item_view__update_time)).setText(dateFormat.format(info.updateTime * 1000L));
            if (getCurrentIndex(mBook) == i) {
                chapterNameView.setTextColor(Color.parseColor("#ff8400"));
            } else {
                chapterNameView.setTextColor(Color.parseColor("#333333"));
            }
            View playView = view.findViewById(R.id.audio__audio_player_view__menu_item_view__play);
            if (mBook.checkSerialChapterPurchased(i).equalsValue(true) || mBook.serialChapterFileExist(info.id)
                    || (mBook.isVipFree() && DkUserPrivilegeManager.get().isCurrentUserVip())) {
                // For the loaded chapter, the icon is an animation while playing and the pause
                // icon otherwise; other playable chapters show the play icon.
                if (mPlayer.isChapterReading(i)) {
                    if (mPlayer.isPlaying()) {
                        AnimationDrawable animationDrawable = (AnimationDrawable) getDrawable(R.drawable.audio__audio_menu_view__playing);
                        playView.setBackgroundDrawable(animationDrawable);
                        if (mPlayer.isPlaying()) {
                            animationDrawable.start();
                        }
                    } else {
                        playView.clearAnimation();
                        playView.setBackgroundResource(R.drawable.audio__audio_menu_view__pause);
                    }
                } else {
                    playView.clearAnimation();
                    playView.setBackgroundResource(R.drawable.audio__audio_menu_view__play);
                }
            } else {
                playView.clearAnimation();
                playView.setBackgroundResource(R.drawable.audio__audio_menu_view__unpurchased);
            }
            return view;
        }
    }

    /**
     * Sleep-timer dialog. Each option passes a duration in milliseconds (15 minutes is 900000) and
     * its index from 0 to 3. Reset passes −1 for both. Every choice dismisses the dialog, which
     * refreshes the countdown.
     */
    private class AbkTimerDialog extends CommonDialogBox {
        private final TextView mTimerFifteenView;
        private final TextView mTimerThirtyView;
        private final TextView mTimerFortyFiveView;
        private final TextView mTimerSixtyView;

        public AbkTimerDialog(Context context) {
            super(context);
            ViewGroup contentView = (ViewGroup) getContentView();
            contentView.removeAllViews();
            View view = LayoutInflater.from(getContext()).inflate(R.layout.audio__audio_timer_view, null);
            int cornerSize = UiUtils.dip2px(getContext(), 6);
            int fillColor = getContext().getResources().getColor(R.color.general__shared__ffffff);
            view.setBackgroundDrawable(new RoundDrawable(new ColorDrawable(fillColor), cornerSize));
            contentView.addView(view);
            mTimerFifteenView = (TextView) view.findViewById(R.id.audio__audio_player_view__timer_15);
            mTimerFifteenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPlayer.setPauseTime((long) 15 * 60 * 1000);
                    mPlayer.setPauseSelectedIndex(0);
                    dismiss();
                }
            });
            mTimerThirtyView = (TextView) view.findViewById(R.id.audio__audio_player_view__timer_30);
            mTimerThirtyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPlayer.setPauseTime((long) 30 * 60 * 1000);
                    mPlayer.setPauseSelectedIndex(1);
                    dismiss();
                }
            });
            mTimerFortyFiveView = (TextView) view.findViewById(R.id.audio__audio_player_view__timer_45);
            mTimerFortyFiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPlayer.setPauseTime((long) 45 * 60 * 1000);
                    mPlayer.setPauseSelectedIndex(2);
                    dismiss();
                }
            });
            mTimerSixtyView = (TextView) view.findViewById(R.id.audio__audio_player_view__timer_60);
            mTimerSixtyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPlayer.setPauseTime((long) 60 * 60 * 1000);
                    mPlayer.setPauseSelectedIndex(3);
                    dismiss();
                }
            });
            view.findViewById(R.id.audio__audio_player_view__timer_reset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPlayer.setPauseTime(-1);
                    mPlayer.setPauseSelectedIndex(-1);
                    dismiss();
                }
            });
            View closeView = view.findViewById(R.id.audio__audio_player_view__timer_close);
            closeView.setBackgroundDrawable(new RoundDrawable(getContext().getResources().getDrawable(R.drawable.general__shared__dialog_button_background), UiUtils.dip2px(getContext(), 8), 12));
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            setOnDismissListener(new DialogBox.OnDismissListener() {
                @Override
                public void onDismiss(DialogBox dialog) {
                    refreshTimer();
                }
            });
            // A deadline already in the past clears the stored selection, so that no option is
            // highlighted for an expired timer.
            int selectedIndex = mPlayer.getPauseSelectedIndex();
            if (mPlayer.getPauseTime() <= System.currentTimeMillis()) {
                selectedIndex = -1;
                mPlayer.setPauseSelectedIndex(-1);
            }
            refreshSelectedView(selectedIndex);
        }

        /**
         * Marks only the option matching the index. −1, or any value outside 0 to 3, leaves every
         * option unselected.
         */
        private void refreshSelectedView(int selectedIndex) {
            switch (selectedIndex) {
                case 0:
                    mTimerFifteenView.setSelected(true);
                    break;
                case 1:
                    mTimerThirtyView.setSelected(true);
                    break;
                case 2:
                    mTimerFortyFiveView.setSelected(true);
                    break;
                case 3:
                    mTimerSixtyView.setSelected(true);
                    break;
            }
        }
    }


}
