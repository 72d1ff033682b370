/*
 * Builds the e-ink reading preferences page. Each row in the inflated layout is bound to a
 * ReadingPrefs value that is flipped or chosen on tap, committed at once, and mirrored in the
 * row's selected state or label. The constructor loads prefs, binds every row, then hides rows by
 * device model, project build, and the open book's format or fixed mode. Choices made in a dialog
 * or sub-popup write prefs from their callbacks, then call refreshView to update labels. Attaching
 * and detaching the page switch the reading feature's mode, and detaching also calls applyPrefs.
 */
package com.evlerio.reader.ui.reading;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.einkreader.EInkReaderEnv;
import com.evlerio.einkreader.R;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.ui.PopupsController;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.SpirtContentPresenterFactory;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.util.MoanProjectUtil;

public class ReadingPrefsControllerEink extends PopupsController {
    private final DkLabelView mAnnotationStyleNameView;
    private final DkLabelView mFlipTapFrameOperationView;
    /**
     * Dialog item padding of 23 dp, converted to pixels for the screen density; field initializers
     * run after super(context), so getContext() is already usable here.
     */
    private final int mItemPadding = UiUtils.dip2px(getContext(), 23f);
    /**
     * May be null when no reading feature is registered on the context; every use below is guarded
     * by a null check.
     */
    private final ReadingFeature mReadingFeature;
    /**
     * Every setter call on this object is followed by commit(), so each change is persisted as
     * soon as it is made.
     */
    private final ReadingPrefs mPrefs;
    private final DkLabelView mScreenRefreshIntervalView;
    /**
     * Holds the dialog last opened from this page; opening a new one first dismisses it if still
     * showing, so at most one is on screen.
     */
    private SpirtDialogBox mPreviousDialogBox;

    public ReadingPrefsControllerEink(ManagedContextBase context) {
        super(context);
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);
        mPrefs = new ReadingPrefs(getContext());
        setContentView(R.layout.reading__reading_prefs_view);
        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is routed through the top activity's back handling; nothing happens if
                // there is no top activity or it is already finishing.
                Activity activity = DkApp.get().getTopActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.onBackPressed();
                }
            }
        });
        ((TextView) findViewById(R.id.general__page_title)).setText(getString(R.string.reading__reading_prefs_view__title));
        View screenView = findViewById(R.id.reading__reading_prefs_view__screen);
        screenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreenRefreshInterval();
            }
        });
        // For one specific project name and branch the refresh row is hidden, though its listener
        // and label are still set up below.
        if ("EPD406".equals(MoanProjectUtil.getProjectName()) && "A01".equals(MoanProjectUtil.getProjectBranchName())) {
            screenView.setVisibility(View.GONE);
        }
        mScreenRefreshIntervalView = (DkLabelView) findViewById(R.id.reading__reading_prefs_view__screen_timeout_time);
        // Shows the stored interval's message; the dialog callback in changeScreenRefreshInterval
        // rewrites it after a new choice.
        mScreenRefreshIntervalView.setText(mPrefs.getScreenRefreshInterval().getPrefMessage());

        ((LinearScrollView) findViewById(com.evlerio.readercore.R.id.reading__reading_prefs_view__scrollerview)).setThumbPinned(true);


        mAnnotationStyleNameView = (DkLabelView) findViewById(R.id.reading__reading_prefs_view__annotation_style_name);

        mFlipTapFrameOperationView = (DkLabelView) findViewById(R.id.reading__reading_prefs_view__left_tap_operation);
        findViewById(R.id.reading__reading_prefs_view__left_tap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTapFlipFrameHandMode();
            }
        });

        // Must run after both label fields are assigned, since it writes the annotation style and
        // tap-mode labels.
        refreshView();

        View palmRejectionView = findViewById(R.id.reading__reading_prefs_view__palm_rejection);
        // The palm rejection row is shown and wired only when the device supports it; otherwise it
        // keeps the layout's visibility and gets no listener.
        if (EInkReaderEnv.supportPalmRejection()) {
            palmRejectionView.setVisibility(View.VISIBLE);
            palmRejectionView.setSelected(mPrefs.getPalmRejection());
            palmRejectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This and the other toggles flip the view's selected state and the stored
                    // pref separately; they stay in step because both start from the same stored
                    // value at binding.
                    v.setSelected(!v.isSelected());
                    final boolean enable = !mPrefs.getPalmRejection();
                    mPrefs.setPalmRejection(enable);
                    mPrefs.commit();
                    if (mReadingFeature == null) {
                        return;
                    }
                    // Besides persisting, the new value is pushed into the live gesture; only the
                    // first matching gesture is updated, and nothing is pushed if none is found.
                    ViewGesture[] gestures = mReadingFeature.findReadingGestures(EInkPalmRejectGesture.class);
                    if (gestures != null && gestures.length > 0) {
                        EInkPalmRejectGesture gesture = (EInkPalmRejectGesture) gestures[0];
                        gesture.setPalmRejectOpen(enable);
                    }
                }
            });
        }

        View rapidSlideView = findViewById(R.id.reading__reading_prefs_view__rapid_slide);
        rapidSlideView.setSelected(mPrefs.getLongClickToMark());
        rapidSlideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                mPrefs.setLongClickToMark(!mPrefs.getLongClickToMark());
                mPrefs.commit();
            }
        });

        View showSystemBar = findViewById(R.id.reading__custom_screen_view__show_system_bar);
        showSystemBar.setSelected(mPrefs.getShowSystemBar());
        showSystemBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                mPrefs.setShowSystemBar(!mPrefs.getShowSystemBar());
                mPrefs.commit();
            }
        });
        View showChapterName = findViewById(R.id.reading__custom_screen_view__show_chapter_name);
        showChapterName.setSelected(mPrefs.getShowTopStatusBar());
        showChapterName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                mPrefs.setShowTopStatusBar(!mPrefs.getShowTopStatusBar());
                mPrefs.commit();
            }
        });
        View showReadingStatus = findViewById(R.id.reading__custom_screen_view__show_reading_status);
        showReadingStatus.setSelected(mPrefs.getShowBottomStatusBar());
        showReadingStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                mPrefs.setShowBottomStatusBar(!mPrefs.getShowBottomStatusBar());
                mPrefs.commit();
            }
        });

        View savePower = findViewById(R.id.reading__custom_screen_view__save_power);
        savePower.setSelected(mPrefs.getPowerSavingMode());
        savePower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                mPrefs.setPowerSavingMode(!mPrefs.getPowerSavingMode());
                mPrefs.commit();
            }
        });
        // Made visible only for the listed models, three matched by exact name and the last by
        // substring; on other devices the row keeps the layout's visibility.
        if ("EPD106".equals(Build.MODEL) || "MiEvleRioReaderPro".equals(Build.MODEL) ||
        "EPD103".equals(Build.MODEL) || Build.MODEL.contains("EPD101")) {
            savePower.setVisibility(View.VISIBLE);
        }
        // Fixed mode or an SBK book hides the normal pref panel; getReadingBook is only reached
        // here when not in fixed mode, but the inner check calls it in either case.
        if (mReadingFeature != null &&
                (mReadingFeature.inFixedMode() || mReadingFeature.getReadingBook().getBookFormat() == BookFormat.SBK)) {
            findViewById(R.id.reading__reading_prefs_view__normal_pref_panel).setVisibility(View.GONE);
            // SBK books additionally hide the rapid slide and system bar rows.
            if (mReadingFeature.getReadingBook().getBookFormat() == BookFormat.SBK) {
                rapidSlideView.setVisibility(View.GONE);
                showSystemBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        if (mReadingFeature != null) {
            // Entering calls changeReadingMode(0, 128) and onDetachFromStub makes the mirrored
            // call (128, 0), so the two calls must be kept paired.
            mReadingFeature.changeReadingMode(0, 128);
        }
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        if (mReadingFeature != null) {
            mReadingFeature.changeReadingMode(128, 0);
            // Called after the mode is switched back, so prefs committed while the page was open
            // are applied once, on leaving.
            mReadingFeature.applyPrefs();
        }
    }

    private SpirtDialogBox createSpirtDialogBox() {
        return new SpirtDialogBox(getContext(), SpirtContentPresenterFactory.SpirtType.EINK);
    }

    /**
     * Replaces any showing dialog with a refresh-interval picker preselected to the stored
     * interval; a pick commits it and updates the row label.
     */
    private void changeScreenRefreshInterval() {
        if (mPreviousDialogBox != null && mPreviousDialogBox.isShowing()) {
            mPreviousDialogBox.dismiss();
        }

        mPreviousDialogBox = new RefreshIntervalSelectedDialog(getContext(), new RefreshIntervalSelectedDialog.RefreshIntervalSelectedListener() {
            @Override
            public void onSeletedInterval(ScreenRefreshInterval interval) {
                mPrefs.setScreenRefreshInterval(interval);
                mPrefs.commit();

                mScreenRefreshIntervalView.setText(interval.getPrefMessage());
            }
        });
        mPreviousDialogBox.setTitle("阅读全刷频率");

        // The tip view is appended to the dialog content before show(), so it is in place on first
        // display.
        setBottomTips(getContext(), mPreviousDialogBox, "全刷时页面有闪烁，全刷后页面无残影，请选择最合适您的频率～");

        mPreviousDialogBox.setSelectedItem(mPrefs.getScreenRefreshInterval());
        mPreviousDialogBox.show();
    }

    /**
     * Wraps a wrap-content TextView in a new RelativeLayout, centred horizontally and pinned to
     * the bottom with 23.5 dp of bottom padding, then appends it to the dialog content. The
     * content view must be a ViewGroup or the cast throws ClassCastException.
     */
    private static void setBottomTips(Context context, SpirtDialogBox dialogBox, String tip) {
        RelativeLayout layout = new RelativeLayout(context);

        TextView tipCtrl = new TextView(context);
        tipCtrl.setTextColor(Color.BLACK);
        tipCtrl.setTextSize(13);
        tipCtrl.setText(tip);

        tipCtrl.setPadding(0, 0, 0, UiUtils.dip2px(context, 23.5f));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(tipCtrl, params);

        ViewGroup content = (ViewGroup) dialogBox.getContentView();
        content.addView(layout);
    }

    /**
     * Two-item picker: index 0 maps to BUBBLE and any other index to PAPERTAPE, so the switch
     * depends on the order the items are added.
     */
    private void changeAnnotationStyle() {
        if (mPreviousDialogBox != null && mPreviousDialogBox.isShowing()) {
            mPreviousDialogBox.dismiss();
        }

        mPreviousDialogBox = createSpirtDialogBox();
        mPreviousDialogBox.setSubViewLeftPadding(mItemPadding);
        mPreviousDialogBox.setTitle(R.string.reading__reading_prefs_view__annotation_style);

        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__annotation_style_bubble, AnnotationStyle.BUBBLE);
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__annotation_style_note, AnnotationStyle.PAPERTAPE);

        mPreviousDialogBox.setSelectedItem(mPrefs.getAnnotationStyle());
        mPreviousDialogBox.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
            @Override
            public void onItemClick(int which) {
                switch (which) {
                    case 0: {
                        mPrefs.setAnnotationStyle(AnnotationStyle.BUBBLE);
                        mPrefs.commit();
                        refreshView();
                        break;
                    }
                    default: {
                        mPrefs.setAnnotationStyle(AnnotationStyle.PAPERTAPE);
                        mPrefs.commit();
                        refreshView();
                        break;
                    }
                }
            }
        });
        mPreviousDialogBox.show();
    }

    /**
     * The sub-popup shares this page's ReadingPrefs instance; the Runnable passed in re-reads
     * prefs into this page's labels whenever the controller runs it.
     */
    private void setTapFlipFrameHandMode() {
        FlipTapFrameSettingController controller = new FlipTapFrameSettingController(getContext(), mPrefs, new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
        showPopup(controller);
    }

    /**
     * Any style other than BUBBLE shows the note label; left-hand mode true shows the full-screen
     * tap label, false the normal one.
     */
    private void refreshView() {
        switch (mPrefs.getAnnotationStyle()) {
            case BUBBLE:
                mAnnotationStyleNameView.setText(R.string.reading__reading_prefs_view__annotation_style_bubble);
                break;
            default:
                mAnnotationStyleNameView.setText(R.string.reading__reading_prefs_view__annotation_style_note);
                break;
        }

        if (mPrefs.getLeftHandMode()) {
            mFlipTapFrameOperationView.setText(R.string.eink_reading__reading_prefs_view__flip_tap_full_screen);
        } else {
            mFlipTapFrameOperationView.setText(R.string.eink_reading__reading_prefs_view__flip_tap_normal);
        }
    }
}
