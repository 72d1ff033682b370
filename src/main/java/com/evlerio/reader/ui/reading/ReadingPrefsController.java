/*
 * Builds the reading-preferences panel, binds each row to a stored setting and shows the current
 * values. Toggle rows flip their own selected state and write the new value at once. Choice rows
 * open a SpirtDialogBox whose clicked position is mapped back to a value, stored, and redrawn by
 * refreshView. mPreviousDialogBox is the one piece of shared state, so that only one picker is
 * open at a time. Attaching and detaching the controller call changeReadingMode with mirrored
 * arguments, and detaching applies prefs first. Fixed-mode and SBK books hide some rows.
 */
package com.evlerio.reader.ui.reading;

import android.text.TextUtils;
import android.view.View;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.readercore.R;

/**
 * 阅读设置nav。
 */
public class ReadingPrefsController extends Controller {
    /**
     * The picker opened last, shared by all four choice methods. Each method dismisses it if it is
     * still showing and then replaces it. It is null until the first picker opens.
     */
    private SpirtDialogBox mPreviousDialogBox;

    /** 阅读功能. */
    private final ReadingFeature mReadingFeature;

    /** 标题栏. */
    private final HeaderView mHeaderView;

    /** 动画名称. */
    private final DkLabelView mAnimeNameView;

    /** 标注样式名称. */
    private final DkLabelView mAnnotationStyleNameView;

    /** 屏幕超时时间. */
    private final DkLabelView mScreenTimeoutView;

    /** 点左操作view. */
    private final DkLabelView mLeftTapOperationView;

    /** 左文本view. */
    private final DkLabelView mLeftTapTextView;

    /**
     * 构造函数.
     *
     * @param context      阅读上下文
     */
    public ReadingPrefsController(ManagedContextBase context) {
        super(context);
        // Looked up once and kept. Every toggle, picker and refreshView reads and writes settings
        // through it, so it must be set before any listener is attached.
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);

        // The content view must be set before the findViewById calls below, which look up ids
        // inside this layout.
        setContentView(R.layout.reading__reading_prefs_view);
        mHeaderView = (HeaderView) findViewById(R.id.reading__reading_prefs_view__header);
        mHeaderView.setLeftTitle(getString(R.string.reading__reading_prefs_view__title));

        final LinearScrollView scrollerView = (LinearScrollView) findViewById(R.id.reading__reading_prefs_view__scrollerview);
        // Only landscape reading on a notched device gets side padding. The theme's left page
        // padding is applied to both left and right; top and bottom stay 0.
        if (mReadingFeature.isLandscapeOriented() && ReaderEnv.get().isNotchDevice()) {
            int padding = mReadingFeature.getTheme().getPagePaddingLeft();
            scrollerView.setPadding(padding, 0, padding, 0);
        }

        mAnimeNameView = (DkLabelView) findViewById(R.id.reading__reading_prefs_view__anim_name);
        View animationsView = findViewById(R.id.reading__reading_prefs_view__animations);
        // Choice rows like this one only open a picker. The value is written inside the picker's
        // item listener, not here.
        animationsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFlipAnime();
            }
        });

        mAnnotationStyleNameView = (DkLabelView) findViewById(R.id.reading__reading_prefs_view__annotation_style_name);
        View annotationStyleView = findViewById(R.id.reading__reading_prefs_view__annotation_style);
        annotationStyleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAnnotationStyle();
            }
        });

        mScreenTimeoutView = (DkLabelView) findViewById(R.id.reading__reading_prefs_view__screen_timeout_time);
        View view = findViewById(R.id.reading__reading_prefs_view__screen);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreenTimeout();
            }
        });
        mLeftTapOperationView = (DkLabelView) findViewById(R.id.reading__reading_prefs_view__left_tap_operation);
        mLeftTapTextView = (DkLabelView) findViewById(R.id.reading__reading_prefs_view__left_text);
        view = findViewById(R.id.reading__reading_prefs_view__left_tap);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLeftHandMode();
            }
        });

        // Must run after all four label fields above are assigned, since refreshView writes to
        // each of them. Called any earlier, it would meet null fields. The toggle rows below set
        // their own selected state and don't depend on it.
        refreshView();

        view = findViewById(R.id.reading__reading_prefs_view__read_last);
        // The selected state doubles as the on/off mark. This row reads and writes ReaderEnv
        // rather than the reading prefs, and makes no commit call.
        view.setSelected(ReaderEnv.get().getKeepReading());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is flipped first and its new state is then stored, so the stored value
                // equals what the row shows.
                v.setSelected(!v.isSelected());
                ReaderEnv.get().setKeepReading(v.isSelected());
            }
        });

        view = findViewById(R.id.reading__reading_prefs_view__volume_key);
        view.setSelected(mReadingFeature.getTurnPageByVolKeys());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                // Goes through the feature's own setter instead of getPrefs(), and no commit is
                // made in this listener.
                mReadingFeature.setTurnPageByVolKeys(v.isSelected());
            }
        });

        View rapidSlideView = findViewById(R.id.reading__reading_prefs_view__rapid_slide);
        rapidSlideView.setSelected(mReadingFeature.getPrefs().getLongClickToMark());
        rapidSlideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                // The pref is negated from its stored value instead of copied from the view. The
                // view and the pref started equal in the constructor and flip together on each
                // click, so they stay in step while nothing else changes this pref.
                mReadingFeature.getPrefs().setLongClickToMark(!mReadingFeature.getPrefs().getLongClickToMark());
                // Committed right after each change rather than when the panel closes. The same
                // holds for the system bar, chapter name, status bar and data plan rows.
                mReadingFeature.getPrefs().commit();
            }
        });

        // 显示系统状态栏
        View systemBarView = findViewById(R.id.reading__custom_screen_view__show_system_bar);
        // This row is hidden for SBK books in the block at the end of the constructor, even though
        // its listener is still attached here.
        systemBarView.setSelected(mReadingFeature.getPrefs().getShowSystemBar());
        systemBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                mReadingFeature.getPrefs().setShowSystemBar(!mReadingFeature.getPrefs().getShowSystemBar());
                mReadingFeature.getPrefs().commit();
            }
        });

        // 阅读界面章节标题
        view = findViewById(R.id.reading__custom_screen_view__show_chapter_name);
        view.setSelected(mReadingFeature.getPrefs().getShowTopStatusBar());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                mReadingFeature.getPrefs().setShowTopStatusBar(!mReadingFeature.getPrefs().getShowTopStatusBar());
                mReadingFeature.getPrefs().commit();
            }
        });

        // 阅读状态栏
        view = findViewById(R.id.reading__custom_screen_view__show_reading_status);
        view.setSelected(mReadingFeature.getPrefs().getShowBottomStatusBar());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                mReadingFeature.getPrefs().setShowBottomStatusBar(!mReadingFeature.getPrefs().getShowBottomStatusBar());
                mReadingFeature.getPrefs().commit();
            }
        });

        // 省流量模式设置
        view = findViewById(R.id.reading__reading_prefs_view__limited_data_plan);
        view.setSelected(mReadingFeature.getPrefs().getLimitedDataPlan());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                // Like the read-last and volume-key rows, this one copies the view's new state.
                // The three rows above negate the stored pref instead.
                mReadingFeature.getPrefs().setLimitedDataPlan(v.isSelected());
                mReadingFeature.getPrefs().commit();
            }
        });

        //处于固定阅读模式，将部分栏目隐藏
        //有声书'系统状态栏''长按划词'不能用
        if (mReadingFeature.inFixedMode() || mReadingFeature.getReadingBook().getBookFormat() == BookFormat.SBK) {
            animationsView.setVisibility(View.GONE);
            findViewById(R.id.reading__reading_prefs_view__normal_pref_panel).setVisibility(View.GONE);

            //tts有声书
            if (mReadingFeature.getReadingBook().getBookFormat() == BookFormat.SBK) {
                annotationStyleView.setVisibility(View.GONE);
                rapidSlideView.setVisibility(View.GONE);
                systemBarView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        ManagedContext mc = ManagedContext.of(getContext());
        // Attach passes (0, 128) and detach passes (128, 0), the same two numbers in reverse
        // order.
        mc.queryFeature(ReadingFeature.class).changeReadingMode(0, 128);
    }

    @Override
    protected void onDetachFromStub() {
        // Prefs are applied before the reading mode is switched back in the next line.
        mReadingFeature.applyPrefs();
        ManagedContext mc = ManagedContext.of(getContext());
        mc.queryFeature(ReadingFeature.class).changeReadingMode(128, 0);
    }

    /**
     * 构造spiritdialogbox.
     *
     * @return 对话框
     */
    private SpirtDialogBox createSpirtDialogBox() {
        // Returns a new dialog on every call, bound to this controller's context. The caller keeps
        // the reference in mPreviousDialogBox.
        return new SpirtDialogBox(getContext());
    }

    /**
     * 修改动画状态.
     */
    private void changeFlipAnime() {
        // Any picker still open from an earlier tap is closed before the field is overwritten.
        // Otherwise the old dialog would be left showing once the field no longer points to it.
        if (mPreviousDialogBox != null) {
            if (mPreviousDialogBox.isShowing()) {
                mPreviousDialogBox.dismiss();
            }
        }
        mPreviousDialogBox = createSpirtDialogBox();
        ManagedContext managedContext = ManagedContext.of(getContext());
        // The dialog's rows are indented by the theme's left page padding, the same value the
        // constructor uses for the notch padding.
        int ledtPadding = managedContext.queryFeature(ReadingFeature.class).getTheme().getPagePaddingLeft();
        mPreviousDialogBox.setSubViewLeftPadding(ledtPadding);
        mPreviousDialogBox.setTitle(R.string.reading__reading_prefs_view__animation);
        // Items are added in the order the switch below expects, from position 0 (OVERLAP) to
        // position 5 (NONE). Reordering these calls requires reordering the cases.
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__anim_overlap,
                PageAnimationMode.OVERLAP);
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__anim_3d,
                PageAnimationMode.THREE_DIMEN);
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__anim_hscroll,
                PageAnimationMode.HSCROLL);
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__anim_vscroll,
                PageAnimationMode.VSCROLL);
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__anim_fade_in,
                PageAnimationMode.FADE_IN);
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__anim_none,
                PageAnimationMode.NONE);
        // Passes the stored mode, which is one of the values given to addItem above.
        mPreviousDialogBox.setSelectedItem(mReadingFeature.getPrefs().getPageAnimationMode());
        mPreviousDialogBox.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
            public void onItemClick(int position) {
                // Maps the clicked position back to a mode; for example, position 3 stores
                // VSCROLL. A position outside 0 to 5 falls back to OVERLAP. Each case commits and
                // then calls refreshView, so the summary label shows the new mode.
                switch (position) {
                    case 0:
                        mReadingFeature.getPrefs().setPageAnimationMode(PageAnimationMode.OVERLAP);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                    case 1:
                        mReadingFeature.getPrefs().setPageAnimationMode(PageAnimationMode.THREE_DIMEN);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                    case 2:
                        mReadingFeature.getPrefs().setPageAnimationMode(PageAnimationMode.HSCROLL);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                    case 3:
                        mReadingFeature.getPrefs().setPageAnimationMode(PageAnimationMode.VSCROLL);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                    case 4:
                        mReadingFeature.getPrefs().setPageAnimationMode(PageAnimationMode.FADE_IN);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                    case 5:
                        mReadingFeature.getPrefs().setPageAnimationMode(PageAnimationMode.NONE);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                    default:
                        mReadingFeature.getPrefs().setPageAnimationMode(PageAnimationMode.OVERLAP);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                }
            }
        });
        mPreviousDialogBox.show();
    }

    /**
     * 修改标注样式.
     */
    private void changeAnnotationStyle() {
        if (mPreviousDialogBox != null) {
            if (mPreviousDialogBox.isShowing()) {
                mPreviousDialogBox.dismiss();
            }
        }
        mPreviousDialogBox = createSpirtDialogBox();
        ManagedContext managedContext = ManagedContext.of(getContext());
        int ledtPadding = managedContext.queryFeature(ReadingFeature.class).getTheme().getPagePaddingLeft();
        mPreviousDialogBox.setSubViewLeftPadding(ledtPadding);
        mPreviousDialogBox.setTitle(R.string.reading__reading_prefs_view__annotation_style);
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__annotation_style_bubble,
                AnnotationStyle.BUBBLE);
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__annotation_style_note,
                AnnotationStyle.PAPERTAPE);
        // The stored style is passed here to match one of the two values given to addItem above.
        mPreviousDialogBox.setSelectedItem(mReadingFeature.getPrefs().getAnnotationStyle());
        mPreviousDialogBox.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
            public void onItemClick(int position) {
                // Only position 0 is tested: it stores BUBBLE. Every other position, including 1,
                // stores PAPERTAPE.
                switch (position) {
                    case 0:
                        mReadingFeature.getPrefs().setAnnotationStyle(AnnotationStyle.BUBBLE);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                    default:
                        mReadingFeature.getPrefs().setAnnotationStyle(AnnotationStyle.PAPERTAPE);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                }
            }
        });
        mPreviousDialogBox.show();
    }

    /**
     * 设置左手模式.
     */
    private void setLeftHandMode() {
        if (mPreviousDialogBox != null) {
            if (mPreviousDialogBox.isShowing()) {
                mPreviousDialogBox.dismiss();
            }
        }
        mPreviousDialogBox = createSpirtDialogBox();
        ManagedContext managedContext = ManagedContext.of(getContext());
        int ledtPadding = managedContext.queryFeature(ReadingFeature.class).getTheme().getPagePaddingLeft();
        mPreviousDialogBox.setSubViewLeftPadding(ledtPadding);
        mPreviousDialogBox.setTitle(R.string.reading__reading_prefs_view__left_tap);
        // The values here are plain strings: position 0 is "pageUp" and position 1 is "pageDown".
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__left_tap_backward,
                "pageUp");
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__left_tap_forward,
                "pageDown");
        // Left-hand mode on selects the "pageDown" item and off selects "pageUp". This matches the
        // switch below, where position 1 turns the mode on.
        mPreviousDialogBox.setSelectedItem(mReadingFeature.getPrefs().getLeftHandMode() ?
                "pageDown" : "pageUp");
        mPreviousDialogBox.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
            public void onItemClick(int position) {
                switch (position) {
                    case 1:
                        // Set through the feature rather than getPrefs(), with no commit in this
                        // method. refreshView then reads the mode back through inLeftHandMode().
                        mReadingFeature.setLeftHandMode(true);
                        refreshView();
                        break;
                    default:
                        mReadingFeature.setLeftHandMode(false);
                        refreshView();
                        break;
                }
            }
        });
        mPreviousDialogBox.show();
    }

    /**
     * 修改屏幕超时时间.
     */
    private void changeScreenTimeout() {
        if (mPreviousDialogBox != null) {
            if (mPreviousDialogBox.isShowing()) {
                mPreviousDialogBox.dismiss();
            }
        }
        mPreviousDialogBox = createSpirtDialogBox();
        ManagedContext managedContext = ManagedContext.of(getContext());
        int ledtPadding = managedContext.queryFeature(ReadingFeature.class).getTheme().getPagePaddingLeft();
        mPreviousDialogBox.setSubViewLeftPadding(ledtPadding);
        mPreviousDialogBox.setTitle(R.string.reading__reading_prefs_view__screen_timeout);
        // Values are in milliseconds: 2 * 60 * 1000 = 120000, 5 minutes = 300000 and 10 minutes =
        // 600000. Integer.MAX_VALUE is the value of the forever item.
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__2min, Integer.valueOf(2 * 60 * 1000));
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__5min, Integer.valueOf(5 * 60 * 1000));
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__10min, Integer.valueOf(10 * 60 * 1000));
        mPreviousDialogBox.addItem(R.string.reading__reading_prefs_view__forever, Integer.valueOf(Integer.MAX_VALUE));
        mPreviousDialogBox.setSelectedItem(mReadingFeature.getPrefs().getScreenTimeout());
        mPreviousDialogBox.setOnItemClickListener(new SpirtDialogBox.ItemClickListener() {
            public void onItemClick(int position) {
                // Position 1, the 5-minute item, has no case of its own. It is handled by default,
                // which stores 300000, as is any position outside 0 to 3.
                switch (position) {
                    case 0:
                        mReadingFeature.getPrefs().setScreenTimeout(2 * 60 * 1000);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                    case 2:
                        mReadingFeature.getPrefs().setScreenTimeout(10 * 60 * 1000);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                    case 3:
                        mReadingFeature.getPrefs().setScreenTimeout(Integer.MAX_VALUE);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                    default:
                        mReadingFeature.getPrefs().setScreenTimeout(5 * 60 * 1000);
                        mReadingFeature.getPrefs().commit();
                        refreshView();
                        break;
                }
            }
        });
        mPreviousDialogBox.show();
    }

    /**
     * 刷新页面.
     */
    private void refreshView() {
        // Each mode shows its matching label. An unrecognised value shows the overlap label, the
        // same fallback the picker uses.
        switch (mReadingFeature.getPrefs().getPageAnimationMode()) {
            case OVERLAP:
                mAnimeNameView.setText(R.string.reading__reading_prefs_view__anim_overlap);
                break;
            case THREE_DIMEN:
                mAnimeNameView.setText(R.string.reading__reading_prefs_view__anim_3d);
                break;
            case HSCROLL:
                mAnimeNameView.setText(R.string.reading__reading_prefs_view__anim_hscroll);
                break;
            case VSCROLL:
                mAnimeNameView.setText(R.string.reading__reading_prefs_view__anim_vscroll);
                break;
            case FADE_IN:
                mAnimeNameView.setText(R.string.reading__reading_prefs_view__anim_fade_in);
                break;
            case NONE:
                mAnimeNameView.setText(R.string.reading__reading_prefs_view__anim_none);
                break;
            default:
                mAnimeNameView.setText(R.string.reading__reading_prefs_view__anim_overlap);
        }
        // Only BUBBLE gets its own label. Any other style shows the note label, in line with
        // PAPERTAPE being the picker's default branch.
        switch (mReadingFeature.getPrefs().getAnnotationStyle()) {
            case BUBBLE:
                mAnnotationStyleNameView.setText(R.string.reading__reading_prefs_view__annotation_style_bubble);
                break;
            default:
                mAnnotationStyleNameView.setText(R.string.reading__reading_prefs_view__annotation_style_note);
        }
        // Reads the mode from the feature, where setLeftHandMode writes it. On shows the forward
        // label and off shows the backward label, matching the "pageDown" and "pageUp" items.
        if (mReadingFeature.inLeftHandMode()) {
            mLeftTapOperationView.setText(R.string.reading__reading_prefs_view__left_tap_forward);
        } else {
            mLeftTapOperationView.setText(R.string.reading__reading_prefs_view__left_tap_backward);
        }
        // Single line with marquee ellipsizing. As with a TextView, the marquee only scrolls while
        // the view is selected, hence setSelected(true).
        mLeftTapOperationView.setSingleLine(true);
        mLeftTapOperationView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mLeftTapOperationView.setSelected(true);
        // Each of the two left-tap labels is capped at half of the screen width minus 38 dp. For
        // example, on a 1080 px screen where dip2px returns 114 for 38 dp, each label gets at most
        // (1080 - 114) / 2 = 483 px. Together the two then never exceed the width minus that
        // margin.
        mLeftTapOperationView.setMaxWidth(
                (UiUtils.getScreenWidth(getContext()) - UiUtils.dip2px(getContext(), 38.0f)) / 2);
        mLeftTapTextView.setMaxWidth(
                (UiUtils.getScreenWidth(getContext()) - UiUtils.dip2px(getContext(), 38.0f)) / 2);
        mLeftTapTextView.setSingleLine(true);
        mLeftTapTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mLeftTapTextView.setSelected(true);
        // The cases are constant expressions and must match the stored value exactly. Only 120000,
        // 600000 and Integer.MAX_VALUE get their own labels. Every other value, 300000 included,
        // shows the 5-minute label.
        switch (mReadingFeature.getPrefs().getScreenTimeout()) {
            case 2 * 60 * 1000:
                mScreenTimeoutView.setText(R.string.reading__reading_prefs_view__2min);
                break;
            case 10 * 60 * 1000:
                mScreenTimeoutView.setText(R.string.reading__reading_prefs_view__10min);
                break;
            case Integer.MAX_VALUE:
                mScreenTimeoutView.setText(R.string.reading__reading_prefs_view__forever);
                break;
            default:
                mScreenTimeoutView.setText(R.string.reading__reading_prefs_view__5min);
        }
    }
}
