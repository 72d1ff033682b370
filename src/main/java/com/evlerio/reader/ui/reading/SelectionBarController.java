/*
 * Builds a floating bubble for a text selection, inflates its command buttons and four color
 * swatches, and forwards each click to an OnCommandListener while recording the action in a
 * statistics map. A TranslationController sits in the bubble's bottom panel. Whether that panel is
 * open is stored in the reading preference "Dict", which refresh reads and setDict flips and
 * saves. Callers pass the selected text to refresh and the selection rectangles to showOutside or
 * showOutsideWithFixedHeight, and call hide to dismiss. showOutside records the rectangles so
 * setDict can later size the panel from them, and tapping the colors view widens it and animates
 * the swatches and toolbar buttons into their new places.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.BoxView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.CommentColorManager;
import com.evlerio.reader.ui.general.BubbleFloatingView;
import com.evlerio.reader.ui.general.MaskingDrawable;
import com.evlerio.reader.ui.general.ToolBarView;
import com.evlerio.readercore.R;

import java.util.HashMap;

public class SelectionBarController extends Controller {
    /**
     * Set to true by the colors-view click handler, which returns early while it is true, so the
     * expand layout and animations run only once per true state.
     */
    protected boolean mIsExpanded = false;
    // dict
    private String mCurrentWord = null;
    /**
     * Selection rectangles from the last showOutside or showOutsideWithFixedHeight call, read by
     * setDict to compute the panel height; null until one of those has run.
     */
    private Rect[] mCurrentRects = null;
    // view
    private final OnCommandListener mOnCommandListener;
    /**
     * Bubble that hosts the selection bar layout; it stays GONE until doShowOutside makes it
     * visible.
     */
    protected final BubbleFloatingView mFloatingView;
    /**
     * Its tool views are measured before and after the colors view widens, and the difference
     * drives toolBarButtonAnimation.
     */
    protected ToolBarView mToolBarView;
    protected LinearLayout.LayoutParams mToolLayoutParams;
    /**
     * Center view of the bubble; its width is fixed in the constructor and its max height is
     * recomputed on every show.
     */
    protected final BoxView mBarView;
    protected final LinearLayout mLineView1;
    protected final LinearLayout mLineView2;
    /**
     * Container holding whichever button line is showing: refresh puts line1 into it and
     * showExcerptView swaps in line2.
     */
    protected final LinearLayout mLineViewVisible;
    /**
     * Holds the translation panel; refresh and setDict keep its visibility, mLine's and the dict
     * buttons' selected state in step.
     */
    protected final FrameLayout mBottomPanelView;
    protected final View mLine; // line between button_bar and bottom_panel

    // button line
    protected final TextView mCorrectView;
    /**
     * Most commands have a plain button and a "Tool" twin. The plain one records its action under
     * Action1 and the twin under Action2, and both call the same listener method, except for the
     * comment pair (add versus edit).
     */
    protected final TextView mCorrectToolView;
    protected final TextView mShareView;
    protected final TextView mShareToolView;
    protected final TextView mCopyView;
    protected final TextView mCopyToolView;
    protected final TextView mExcerptView;
    protected final ViewGroup mCommentView;
    protected final ViewGroup mCommentToolView;
    protected final TextView mDictView;
    protected final TextView mDictToolView;
    protected final TextView mDeleteView;

    /**
     * Container whose first four children are the swatches; the constructor fetches them by index
     * 0 to 3.
     */
    protected final ViewGroup mColorsView;
    protected final View mColorView1;
    protected final View mColorView2;
    protected final View mColorView3;
    protected final View mColorView4;
    // icon for comment edit
    protected final ImageView mCommentPic;
    protected final ImageView mCommentToolPic;

    /**
     * Swatch index 0 to 3 that setSelectedColorIndex stores and the expand handler highlights; any
     * other value highlights nothing.
     */
    protected int mColorIndex;
    /**
     * Created with a -25dp left margin. The expand handler changes it to 15dp and assigns this one
     * instance to swatches 1 to 3, so they all share the same object.
     */
    protected final LinearLayout.LayoutParams mLayoutParams;
    /**
     * Uses the keys Action1, Action2 and DictVisible; each click overwrites the previous value
     * under its key.
     */
    protected final HashMap<String, String> mArgMap; // statistics args
    // dict view
    private TranslationController.ShowOutsideCallback mShowOutsideCallback;
    /**
     * Built in a field initializer, which runs after super(context) and before the constructor
     * body, so getContext and getReadingFeature already work here. The dismiss callback reads
     * mOnCommandListener only when it fires, by which time the constructor has assigned it.
     */
    private final TranslationController mTranslationController = new TranslationController(
            getContext(),
            new TranslationController.DismissCallback() {
                @Override
                public void dismiss() {
                    mOnCommandListener.onDismiss();
                }
            },
            getReadingFeature());

    /**
     * Receives every command from the bar; onColor1 to onColor4 correspond to swatch children 0 to
     * 3.
     */
    public interface OnCommandListener {
        void onCorrect();

        void onExcerpt();

        void onShare();

        void onCopy();

        void onAddComment();

        void onEditComment();

        void onColor1();

        void onColor2();

        void onColor3();

        void onColor4();

        void onSearch();

        void onDismiss();

        void onErase();
    }

    public SelectionBarController(ManagedContextBase context, final OnCommandListener onCommandListener) {
        super(context);
        mOnCommandListener = onCommandListener;
        mFloatingView = new BubbleFloatingView(getContext());
        // Hidden before it becomes the content view, so nothing shows until doShowOutside runs.
        mFloatingView.setVisibility(View.GONE);
        setContentView(mFloatingView);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mFloatingView.setCenterViewResource(R.layout.reading__selection_bar_view);
        mFloatingView.setUpArrow(R.drawable.reading__shared__arrow_top);
        mFloatingView.setDownArrow(R.drawable.reading__shared__arrow_bottom);
        // Adds 15dp of shadow on the left and right of the center view.
        mFloatingView.setCenterViewShadow(UiUtils.dip2px(getContext(), 15), 0, UiUtils.dip2px(getContext(), 15), 0);
        // create tool bar view
        mToolBarView = new ToolBarView(getContext(), null);
        mToolLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mToolLayoutParams.gravity = Gravity.CENTER;
        mToolBarView.setLayoutParams(mToolLayoutParams);
        mToolBarView.setScrollRightResource(R.drawable.general__shared__arrow_right_13dip_ffffff);
        mToolBarView.setScrollLeftResource(R.drawable.general__shared__arrow_left_13dip_ffffff);

        mBarView = (BoxView) mFloatingView.getCenterView();
        // Caps the bar at 360dp or the screen width, whichever is smaller; for example, a
        // 320px-wide screen at density 1 gives 320 rather than 360.
        mBarView.getLayoutParams().width = Math.min(getResources().getDisplayMetrics().widthPixels, UiUtils.dip2px(getContext(), 360));

        mLineView1 = (LinearLayout) findViewById(R.id.reading__selection_bar_view__line1);
        mLineView2 = (LinearLayout) findViewById(R.id.reading__selection_bar_view__line2);
        mLineViewVisible = (LinearLayout) findViewById(R.id.reading__selection_bar_view__line_visible);
        mBottomPanelView = (FrameLayout) findViewById(R.id.reading__selection_bar_view__bottom_panel);
        mLine = findViewById(R.id.reading__selection_bar_view__firstline);
        //button
        mCorrectView = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view, mLineView1, false);
        mCorrectToolView = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view, mLineView1, false);
        mShareView = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view, mLineView1, false);
        mShareToolView = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view, mLineView1, false);
        mCopyView = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view, mLineView1, false);
        mCopyToolView = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view, mLineView1, false);
        mExcerptView = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view, mLineView1, false);
        mCommentView = (ViewGroup) inflater.inflate(R.layout.reading__selection_bar_comment_button_view, mLineView1, false);
        mCommentToolView = (ViewGroup) inflater.inflate(R.layout.reading__selection_bar_annotation_button_view, mLineView1, false);
        mDictView = (TextView) inflater.inflate(R.layout.reading__selection_bar_dict_button_view, mLineView1, false);
        mDictToolView = (TextView) inflater.inflate(R.layout.reading__selection_bar_dict_button_view, mLineView1, false);
        // The delete button and colors view are inflated against line2, the line that
        // showExcerptView brings in.
        mDeleteView = (TextView) inflater.inflate(R.layout.reading__selection_bar_button_view, mLineView2, false);
        mColorsView = (ViewGroup) inflater.inflate(R.layout.reading__selection_colors_view, mLineView2, false);
        mColorView1 = mColorsView.getChildAt(0);
        mColorView2 = mColorsView.getChildAt(1);
        mColorView3 = mColorsView.getChildAt(2);
        mColorView4 = mColorsView.getChildAt(3);

        // set text
        mCorrectView.setText(getString(R.string.reading__selection_bar_view__correct));
        mCorrectToolView.setText(getString(R.string.reading__selection_bar_view__correct));
        mShareView.setText(getString(R.string.reading__selection_bar_view__share));
        mShareToolView.setText(getString(R.string.reading__selection_bar_view__share));
        mCopyView.setText(getString(R.string.reading__selection_bar_view__copy));
        mCopyToolView.setText(getString(R.string.reading__selection_bar_view__copy));
        mExcerptView.setText(getString(R.string.reading__selection_bar_view__excerpt));
        mDictView.setText(getString(R.string.reading__selection_bar_view__dict));
        mDictToolView.setText(getString(R.string.reading__selection_bar_view__dict));
        mDeleteView.setText(getString(R.string.reading__selection_bar_view__delete));

        // The comment buttons' first child is the pencil icon that setCommentDrawable tints.
        mCommentPic = (ImageView) mCommentView.getChildAt(0);
        mCommentToolPic = (ImageView) mCommentToolView.getChildAt(0);

        // put translate panel into bottom panel
        mBottomPanelView.addView(mTranslationController.getContentView());

        mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A negative left margin lets swatches overlap while collapsed; the expand handler later
        // sets it to 15dp.
        mLayoutParams.setMargins(UiUtils.dip2px(getContext(), -25), 0, 0, 0);


        //input stat args
        mArgMap = new HashMap<String, String>();

        mCorrectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action1", "CORRECT");
                mOnCommandListener.onCorrect();
            }
        });
        mCorrectToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action2", "CORRECT");
                mOnCommandListener.onCorrect();
            }
        });

        mShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action1", "SHARE");
                mOnCommandListener.onShare();
            }
        });
        mShareToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action2", "SHARE");
                mOnCommandListener.onShare();
            }
        });

        mCopyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action1", "COPY");
                mOnCommandListener.onCopy();
            }
        });
        mCopyToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action2", "COPY");
                mOnCommandListener.onCopy();
            }
        });
        mCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action1", "NOTE");
                mOnCommandListener.onAddComment();
            }
        });
        mCommentToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tool twin calls onEditComment, whereas the plain comment button calls
                // onAddComment.
                mArgMap.put("Action2", "NOTE");
                mOnCommandListener.onEditComment();
            }
        });
        mDictView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records no statistic here, because setDict writes DICT-OPEN or DICT-CLOSE under
                // Action1 itself.
                setDict();
            }
        });
        mDictToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDict();
            }
        });
        mDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Erase records nothing in the statistics map.
                mOnCommandListener.onErase();
            }
        });
        mColorsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsExpanded) {
                    return;
                }
                // Indexed like the tool positions. Both loops stop at i > 0, so slot 0 stays null
                // and the first tool is neither measured nor animated.
                Rect mViewsBoundsUnExpand[] = new Rect[mToolBarView.getToolCount()];
                // store unexpanded BoundsRect
                for (int i = mToolBarView.getToolCount() - 1; i > 0; i--) {
                    // Bounds are captured before the width change so they can be compared with the
                    // post-layout positions.
                    mViewsBoundsUnExpand[i] = UiUtils.getViewBounds(new Rect(), mToolBarView.getToolView(i), null);
                }

                // change color imagebutton width
                ViewGroup.LayoutParams params = mColorsView.getLayoutParams();
                // Widening the colors view to 200dp pushes the following toolbar buttons to the
                // right.
                params.width = UiUtils.dip2px(getContext(), 200);
                mColorsView.setLayoutParams(params);

                // change color imagebutton layout
                mLayoutParams.leftMargin = UiUtils.dip2px(getContext(), 15);
                // Starts at 1: the first swatch keeps its place, and each later one gets the 15dp
                // margin.
                for (int i = 1; i < mColorsView.getChildCount(); i++) {
                    mColorsView.getChildAt(i).setLayoutParams(mLayoutParams);
                }
                // start animation after layout ok
                UiUtils.runAfterLayout(mColorsView, new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 1; i < mColorsView.getChildCount(); i++) {
                            // Swatch i starts 40dp times i to its left and slides back. At density
                            // 2, swatch 2 starts 160px left of its new spot, close to where it sat
                            // when collapsed.
                            colorAnimation(mColorsView.getChildAt(i), UiUtils.dip2px(getContext(), 40) * i);
                        }
                        Rect mViewBounds;
                        for (int i = mToolBarView.getToolCount() - 1; i > 0; i--) {
                            mViewBounds = UiUtils.getViewBounds(new Rect(), mToolBarView.getToolView(i), null);
                            // The delta is the new left minus the old left, so each tool's parent
                            // begins at its pre-expansion spot and slides right to its new one.
                            toolBarButtonAnimation((View) mToolBarView.getToolView(i).getParent(), mViewBounds.left - mViewsBoundsUnExpand[i].left);
                        }
                    }
                });
                // all color button is enabled
                mColorView1.setClickable(true);
                mColorView2.setClickable(true);
                mColorView3.setClickable(true);
                mColorView4.setClickable(true);

                // Highlights the index last stored by setSelectedColorIndex.
                setSelectedColor(mColorIndex);

                mIsExpanded = true;
            }
        });
        mColorView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action2", "COLOR");
                // Uses the constructor parameter rather than the field; both refer to the same
                // listener.
                onCommandListener.onColor1();
            }
        });
        mColorView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action2", "COLOR");
                onCommandListener.onColor2();
            }
        });
        mColorView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action2", "COLOR");
                onCommandListener.onColor3();
            }
        });
        mColorView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArgMap.put("Action2", "COLOR");
                onCommandListener.onColor4();
            }
        });
        // color buttons are not clickable until the colors view is expanded
        mColorView1.setClickable(false);
        mColorView2.setClickable(false);
        mColorView3.setClickable(false);
        mColorView4.setClickable(false);
        // comment icon
        setCommentDrawable();
    }

    /**
     * show the translate panel if it was shown last time,
     * and dismiss it if it was not
     */
    public void refresh(String text, boolean isIdea, TranslationController.ShowOutsideCallback callback) {
        // Init
        mShowOutsideCallback = callback;
        // Resets both lines to hidden and empty. Clearing the container first detaches any line2
        // left by showExcerptView, so line1 can be added again without already having a parent.
        mLineView1.setVisibility(View.GONE);
        mLineView2.setVisibility(View.GONE);
        mLineViewVisible.removeAllViews();
        mLineViewVisible.addView(mLineView1);
        mLineView1.removeAllViews();
        mLineView2.removeAllViews();
        // According to whether dictPanel is expand or collapse to change view
        if (isDictVisible()) {
            mArgMap.put("DictVisible", "TRUE");
            mBottomPanelView.setVisibility(View.VISIBLE);
            mLine.setVisibility(View.VISIBLE);
            mDictView.setSelected(true);
            mDictToolView.setSelected(true);
            mTranslationController.refresh(text, callback);
        } else {
            mArgMap.put("DictVisible", "FALSE");
            mBottomPanelView.setVisibility(View.GONE);
            mLine.setVisibility(View.GONE);
            mDictView.setSelected(false);
            mDictToolView.setSelected(false);
            // The callback is dereferenced here, so it must be non-null whenever the dict panel is
            // closed.
            callback.showDynamic();
            mCurrentWord = text;
        }

        // comment icon
        setCommentDrawable();
    }

    /**
     * whether to show dictPanel , if it is not known,
     * return false, which will cause the panel to collapse
     */
    protected boolean isDictVisible() {
        // Reads the "Dict" flag from the READING private preferences, defaulting to false (panel
        // closed) when it has never been saved.
        return ReaderEnv.get().getPrefBoolean(BaseEnv.PrivatePref.READING, "Dict", false);
    }

    /**
     * Clears all four swatches, then selects one: index 2 selects the third swatch, and any value
     * outside 0 to 3 leaves all four cleared, the same as unSelectedColor.
     */
    public void setSelectedColor(int colorIndex) {
        mColorView1.setSelected(false);
        mColorView2.setSelected(false);
        mColorView3.setSelected(false);
        mColorView4.setSelected(false);
        switch (colorIndex) {
            case 0:
                mColorView1.setSelected(true);
                break;
            case 1:
                mColorView2.setSelected(true);
                break;
            case 2:
                mColorView3.setSelected(true);
                break;
            case 3:
                mColorView4.setSelected(true);
                break;
            default:
                break;
        }
    }

    public void unSelectedColor() {
        mColorView1.setSelected(false);
        mColorView2.setSelected(false);
        mColorView3.setSelected(false);
        mColorView4.setSelected(false);
    }

    /**
     * convert word select pop view to collapse or expand mode
     */
    public void setDict() {
        // Toggles on the panel's current visibility rather than the stored preference, then saves
        // and commits the new state so the next refresh follows it.
        if (mBottomPanelView.getVisibility() == View.GONE) {
            mArgMap.put("Action1", "DICT-OPEN");
            // A null word means the text was already looked up, either by refresh with the panel
            // open or by an earlier open, so the panel is only shown and its height is left
            // unchanged.
            if (mCurrentWord == null) {
                //Do nothing
            } else {
                // Sizes the panel to two thirds of the bubble's max height for the rectangles
                // recorded by showOutside.
                mBottomPanelView.getLayoutParams().height = getSuggestedBottomPanelHeight(mCurrentRects);
                mTranslationController.refresh(mCurrentWord, mShowOutsideCallback);
                mCurrentWord = null;
            }
            mBottomPanelView.setVisibility(View.VISIBLE);
            mLine.setVisibility(View.VISIBLE);
            mDictView.setSelected(true);
            mDictToolView.setSelected(true);
            ReaderEnv.get().setPrefBoolean(BaseEnv.PrivatePref.READING, "Dict", true);
            ReaderEnv.get().commitPrefs();
        } else {
            mArgMap.put("Action1", "DICT-CLOSE");
            mBottomPanelView.setVisibility(View.GONE);
            mLine.setVisibility(View.GONE);
            mDictView.setSelected(false);
            mDictToolView.setSelected(false);
            ReaderEnv.get().setPrefBoolean(BaseEnv.PrivatePref.READING, "Dict", false);
            ReaderEnv.get().commitPrefs();
        }
    }

    //show the excerptview
    public void showExcerptView() {
        // anim1 moves line1 up by one parent height, and anim2 brings line2 in from one parent
        // height below, so line2 replaces line1 from underneath.
        TranslateAnimation anim1 = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, -1);
        TranslateAnimation anim2 = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_PARENT, 0);
        anim1.setDuration(UiUtils.getScaledDuration(0));
        anim2.setDuration(UiUtils.getScaledDuration(0));

        // A view cannot be added to a second parent, so line2 is detached from any current parent
        // before the container takes it.
        mLineView1.setVisibility(View.GONE);
        mLineViewVisible.removeAllViews();
        mLineView2.setVisibility(View.VISIBLE);
        if (mLineView2.getParent() != null) {
            ((ViewGroup) mLineView2.getParent()).removeView(mLineView2);
        }
        mLineViewVisible.addView(mLineView2);
        mLineView1.startAnimation(anim1);
        mLineView2.startAnimation(anim2);
    }

    // animation of color button
    public void colorAnimation(View view, int position) {
        // Slides the view horizontally from position pixels to its left back to its laid-out spot;
        // the values are absolute pixels.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.ABSOLUTE, -position,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        anim.setDuration(UiUtils.getScaledDuration(0));
        view.startAnimation(anim);
    }

    // animation of button tool bar
    public void toolBarButtonAnimation(View view, int position) {
        // Subtracts 3px from the offset, so a 100px move starts 97px to the left.
        position = position - 3;
        TranslateAnimation anim = new TranslateAnimation(
                Animation.ABSOLUTE, -position,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        anim.setDuration(UiUtils.getScaledDuration(0));
        view.startAnimation(anim);
    }

    /**
     * show the bubble around the viewports and remember them for the dict panel
     */
    public void showOutside(Rect... viewports) {
        // Both entry points record the rectangles. setDict later sizes the panel from them.
        mCurrentRects = viewports;
        doShowOutside(viewports);
    }

    /**
     * show the bubble with a specified height
     */
    public void showOutsideWithFixedHeight(Rect... viewports) {
        // doShowOutside resets the panel height to WRAP_CONTENT, so the fixed height has to be set
        // afterwards; doing it in the other order would lose the fixed height.
        mCurrentRects = viewports;
        doShowOutside(viewports);
        mBottomPanelView.getLayoutParams().height = getSuggestedBottomPanelHeight(viewports);
    }

    public void setSelectedColorIndex(int colorIndex) {
        // Only stores the index; it is highlighted the next time the colors view expands.
        mColorIndex = colorIndex;
    }

    /**
     * show the bubble with a flex height according to the viewports
     */
    private void doShowOutside(Rect... viewports) {
        // Clears any fixed height left by an earlier showOutsideWithFixedHeight call.
        mBottomPanelView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        mBarView.setMaxHeight(getMaxHeight(viewports));

        mFloatingView.setVisibility(View.VISIBLE);
        mFloatingView.show(viewports, false, UiUtils.getScaledDuration(1));

        // The translation panel is shown along with the bubble, even when its bottom panel is
        // GONE.
        mTranslationController.show();
    }

    /**
     * suggested height of the translation panel: two thirds of the bubble's max height
     */
    private int getSuggestedBottomPanelHeight(Rect... viewports) {
        // Uses integer math: a max height of 601 gives 601 * 2 / 3 = 400.
        return getMaxHeight(viewports) * 2 / 3;
    }

    /**
     * Estimates the max height of the bubble.
     */
    private int getMaxHeight(Rect... viewports) {
        // Picks the largest of the space above, within and below the union of the viewports, each
        // reduced by a 15dp margin, and caps the result at half the screen height minus that
        // margin.
        final int MARGIN = UiUtils.dip2px(getContext(), 15);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int MAX_HEIGHT = dm.heightPixels / 2 - MARGIN;

        // The pooled rect must be released after use. A rect that is still empty is replaced by
        // the next viewport instead of being unioned with it.
        Rect rect = UiUtils.tempRects.acquire();
        for (Rect r : viewports) {
            if (rect.isEmpty()) {
                rect.set(r);
            } else {
                rect.union(r);
            }
        }

        // Example: screen height 1920, margin 45 (15dp at density 3), union from top 300 to bottom
        // 500. This gives up 255, middle 155, bottom 1375 and a cap of 915, so the result is 915.
        int up = rect.top - MARGIN;
        int middle = rect.height() - MARGIN;
        int bottom = dm.heightPixels - rect.bottom - MARGIN;
        // Released only after all three values have been read from it.
        UiUtils.tempRects.release(rect);

        return Math.min(Math.max(Math.max(up, middle), bottom), MAX_HEIGHT);
    }

    public void hide() {
        // Leaves mCurrentWord and mCurrentRects as they were, so a later setDict still uses the
        // last selection.
        mFloatingView.setVisibility(View.GONE);
        mTranslationController.hide();
    }

    // set comment icon color to bg
    protected void setCommentDrawable() {
        // Draws a ColorDrawable in the idea anchor color through MaskingDrawable, with the pencil
        // placeholder as the mask, into a bitmap of the pencil's intrinsic size. Both comment
        // icons show that one bitmap, and the mask is set back to null after drawing.
        Drawable pencilDrawable = getDrawable(R.drawable.reading__annotation_edit_view__placeholder_normal);
        MaskingDrawable mask = new MaskingDrawable(new ColorDrawable(CommentColorManager.get().getIdeaAnchorColor()));
        Bitmap bitmap = BitmapUtils.createBitmap(pencilDrawable.getIntrinsicWidth(), pencilDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mask.setMask(pencilDrawable);
        mask.setBounds(0, 0, pencilDrawable.getIntrinsicWidth(), pencilDrawable.getIntrinsicHeight());
        mask.draw(canvas);
        mask.setMask(null);
        mCommentPic.setImageBitmap(bitmap);
        mCommentToolPic.setImageBitmap(bitmap);
    }

    // book can correctable?
    protected boolean bookCorrectable() {
        // A book can be corrected only if it is a store book and not a serial; the reading book
        // must be non-null here.
        Book book = getReadingFeature().getReadingBook();
        return book.isDkStoreBook() && book.getBookType() != BookType.SERIAL;
    }

    protected ReadingFeature getReadingFeature() {
        // Queried from the context on every call; nothing is cached in a field.
        return getContext().queryFeature(ReadingFeature.class);
    }

    // statistics args map
    public HashMap<String, String> getArgMap() {
        // Returns the live map, so callers see later clicks and can change its entries.
        return mArgMap;
    }
}
