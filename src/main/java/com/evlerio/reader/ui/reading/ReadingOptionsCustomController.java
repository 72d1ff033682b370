/*
 * Builds the custom typesetting sub-menu of the reader. It has five settings: line gap, paragraph
 * spacing, first-line indent, and the vertical and horizontal page inner padding factors. Each
 * setting has an add button and a reduce button. Every click steps the value in the feature's
 * prefs and clamps it to that setting's bounds, then commits the prefs, applies typesetting and
 * calls refreshView. refreshView rewrites the value labels and dims any button whose setting is
 * already at its bound. The prefs are the only store of the values, so the labels always come from
 * the prefs and never from the controller itself.
 */
package com.evlerio.reader.ui.reading;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.kernel.ddlib.DdBook;
import com.evlerio.reader.domain.document.epub.EpubDocument;
import com.evlerio.readercore.R;

/**
 * Its constructor wires all ten buttons and then fills the labels once. Afterwards only the click
 * handlers change state.
 */
public class ReadingOptionsCustomController extends ReadingSubMenuControllerBase {
    /**
     * Source of the prefs, theme, open document and book. The constructor and each handler reach
     * every setting through it.
     */
    private final ReadingFeature mReadingFeature;
    private final TextView mLineGapTextView;
    private final TextView mParagraphTextView;
    private final TextView mFirstLineIndentTextView;
    private final TextView mTopMaringTextView;
    private final TextView mLateralMaringTextView;
    private final View mLineGapAddView;
    private final View mLineGapReduceView;
    private final View mParagraphSpacingAddView;
    private final View mParagraphSpacingReduceView;
    private final View mFirstLineIndentAddView;
    private final View mFirstLineIndentReduceView;
    /**
     * Step sizes per click. The two spacing steps are floats, so repeated clicks can build up
     * rounding error, such as 1.6000001 instead of 1.6. niceFormat rounds that away for display.
     */
    private final float mLineGapStep = 0.1F;
    private final float mParaSpacingStep = 0.1F;
    /**
     * The indent is an integer setting, so it moves by whole units.
     */
    private final int mIntentationStep = 1;
    /**
     * The padding bounds are read once, in the constructor. The vertical and horizontal factors
     * share the same pair.
     */
    private final int MIN_PAGE_INNER_PADDING;
    private final int MAX_PAGE_INNER_PADDING;
    private final View mTopMaringAddView;
    private final View mTopMaringReduceView;
    private final View mLateralMaringAddView;
    private final View mLateralMaringReduceView;

    public ReadingOptionsCustomController(ManagedContextBase context) {
        super(context);
        // The layout must be inflated before any findViewById call below can find its views.
        this.setContentView(R.layout.reading__reading_custom_typesetting_view);
        this.mReadingFeature = this.getContext().queryFeature(ReadingFeature.class);
        LinearLayout lineLayout = (LinearLayout)this.findViewById(R.id.reading__custom_typesetting__linearlayout);
        // The side padding is the theme's left page padding plus 10 dp, applied to both sides. For
        // example, a theme padding of 30 px plus 20 px for 10 dp at density 2 gives 50 px on each
        // side.
        int paddingLeftright = this.mReadingFeature.getTheme().getPagePaddingLeft() + UiUtils.dip2px(this.getContext(), 10.0F);
        lineLayout.setPadding(paddingLeftright, 0, paddingLeftright, 0);
        this.mLineGapTextView = (TextView)this.findViewById(R.id.reading__custom_typesetting__line_spacing_value);
        this.mParagraphTextView = (TextView)this.findViewById(R.id.reading__custom_typesetting__paragraph_spacing_value);
        this.mFirstLineIndentTextView = (TextView)this.findViewById(R.id.reading__custom_typesetting__indent_value);
        this.mTopMaringTextView = (TextView)this.findViewById(R.id.reading__custom_typesetting__top_margin_value);
        this.mLateralMaringTextView = (TextView)this.findViewById(R.id.reading__custom_typesetting__lateral_margin_value);
        this.mLineGapAddView = this.findViewById(R.id.reading__custom_typesetting__line_spacing_add);
        this.mLineGapAddView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clamp pattern used by every handler: max(MIN, min(current ± step, MAX)). Suppose
                // MAX_LINE_GAP were 2.0 and the current gap were 1.95. Then min(2.05, 2.0) gives
                // exactly 2.0. Because the stored value equals MAX itself, the equality checks in
                // refreshView can dim the button.
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().setCustomLineGap(Math.max(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MIN_LINE_GAP, Math.min(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().getCustomLineGap() + mLineGapStep, ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MAX_LINE_GAP)));
                // Every handler keeps the same order: set, commit, applyTypesetting, refreshView.
                // The labels are redrawn last, so they show the committed value.
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().commit();
                ReadingOptionsCustomController.this.mReadingFeature.applyTypesetting();
                ReadingOptionsCustomController.this.refreshView();
            }
        });
        this.mLineGapReduceView = this.findViewById(R.id.reading__custom_typesetting__line_spacing_reduce);
        this.mLineGapReduceView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reducing still clamps on both sides. A value already below MIN comes back up to
                // MIN, and a value stored above MAX is pulled down to MAX.
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().setCustomLineGap(Math.max(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MIN_LINE_GAP, Math.min(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().getCustomLineGap() - mLineGapStep, ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MAX_LINE_GAP)));
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().commit();
                ReadingOptionsCustomController.this.mReadingFeature.applyTypesetting();
                ReadingOptionsCustomController.this.refreshView();
            }
        });
        this.mParagraphSpacingAddView = this.findViewById(R.id.reading__custom_typesetting__paragraph_spacing_add);
        this.mParagraphSpacingAddView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same clamp as the line gap, but against the paragraph-spacing bounds. For DdBook
                // content these handlers are cut off further down by making the buttons
                // unclickable.
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().setCustomParaSpacing(Math.max(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MIN_PARA_SPACING, Math.min(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().getCustomParaSpacing() + mParaSpacingStep, ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MAX_PARA_SPACING)));
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().commit();
                ReadingOptionsCustomController.this.mReadingFeature.applyTypesetting();
                ReadingOptionsCustomController.this.refreshView();
            }
        });
        this.mParagraphSpacingReduceView = this.findViewById(R.id.reading__custom_typesetting__paragraph_spacing_reduce);
        this.mParagraphSpacingReduceView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().setCustomParaSpacing(Math.max(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MIN_PARA_SPACING, Math.min(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().getCustomParaSpacing() - mParaSpacingStep, ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MAX_PARA_SPACING)));
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().commit();
                ReadingOptionsCustomController.this.mReadingFeature.applyTypesetting();
                ReadingOptionsCustomController.this.refreshView();
            }
        });
        this.mFirstLineIndentAddView = this.findViewById(R.id.reading__custom_typesetting__indent_add);
        this.mFirstLineIndentAddView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The indent clamps with integer bounds. An integer result here keeps the %d label
                // in refreshView valid.
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().setCustomFirstLineIndent(Math.max(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MIN_FIRST_LINE_INDENT, Math.min(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().getCustomFirstLineIndent() + mIntentationStep, ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MAX_FIRST_LINE_INDENT)));
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().commit();
                ReadingOptionsCustomController.this.mReadingFeature.applyTypesetting();
                ReadingOptionsCustomController.this.refreshView();
            }
        });
        this.mFirstLineIndentReduceView = this.findViewById(R.id.reading__custom_typesetting__indent_reduce);
        this.mFirstLineIndentReduceView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().setCustomFirstLineIndent(Math.max(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MIN_FIRST_LINE_INDENT, Math.min(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().getCustomFirstLineIndent() - mIntentationStep, ReadingOptionsCustomController.this.mReadingFeature.getPrefs().MAX_FIRST_LINE_INDENT)));
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().commit();
                ReadingOptionsCustomController.this.mReadingFeature.applyTypesetting();
                ReadingOptionsCustomController.this.refreshView();
            }
        });
        // The bounds are assigned here, but the handlers read them only when a button is clicked.
        // By then both final fields are set.
        this.MIN_PAGE_INNER_PADDING = this.mReadingFeature.getPrefs().getMinPageInnerPaddingFactor();
        this.MAX_PAGE_INNER_PADDING = this.mReadingFeature.getPrefs().getMaxPageInnerPaddingFactor();
        this.mTopMaringAddView = this.findViewById(R.id.reading__custom_typesetting__top_margin_add);
        this.mTopMaringAddView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The vertical step comes from the prefs' PAGE_PADDING_VERT_STEP, while the bounds
                // come from the fields cached above.
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().setCustomPageInnerPaddingVertFactor(Math.max(ReadingOptionsCustomController.this.MIN_PAGE_INNER_PADDING, Math.min(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().getCustomPageInnerPaddingVertFactor() + ReadingOptionsCustomController.this.mReadingFeature.getPrefs().PAGE_PADDING_VERT_STEP, ReadingOptionsCustomController.this.MAX_PAGE_INNER_PADDING)));
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().commit();
                ReadingOptionsCustomController.this.mReadingFeature.applyTypesetting();
                ReadingOptionsCustomController.this.refreshView();
            }
        });
        this.mTopMaringReduceView = this.findViewById(R.id.reading__custom_typesetting__top_margin_reduce);
        this.mTopMaringReduceView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This mirrors the top-margin add handler, but subtracts the vertical step.
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().setCustomPageInnerPaddingVertFactor(Math.max(ReadingOptionsCustomController.this.MIN_PAGE_INNER_PADDING, Math.min(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().getCustomPageInnerPaddingVertFactor() - ReadingOptionsCustomController.this.mReadingFeature.getPrefs().PAGE_PADDING_VERT_STEP, ReadingOptionsCustomController.this.MAX_PAGE_INNER_PADDING)));
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().commit();
                ReadingOptionsCustomController.this.mReadingFeature.applyTypesetting();
                ReadingOptionsCustomController.this.refreshView();
            }
        });
        this.mLateralMaringAddView = this.findViewById(R.id.reading__custom_typesetting__lateral_margin_add);
        this.mLateralMaringAddView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The horizontal factor uses its own step, PAGE_PADDING_HORZ_STEP, but the same
                // MIN and MAX as the vertical factor.
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().setCustomPageInnerPaddingHorzFactor(Math.max(ReadingOptionsCustomController.this.MIN_PAGE_INNER_PADDING, Math.min(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().getCustomPageInnerPaddingHorzFactor() + ReadingOptionsCustomController.this.mReadingFeature.getPrefs().PAGE_PADDING_HORZ_STEP, ReadingOptionsCustomController.this.MAX_PAGE_INNER_PADDING)));
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().commit();
                ReadingOptionsCustomController.this.mReadingFeature.applyTypesetting();
                ReadingOptionsCustomController.this.refreshView();
            }
        });
        this.mLateralMaringReduceView = this.findViewById(R.id.reading__custom_typesetting__lateral_margin_reduce);
        this.mLateralMaringReduceView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This mirrors the lateral add handler, but subtracts the horizontal step.
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().setCustomPageInnerPaddingHorzFactor(Math.max(ReadingOptionsCustomController.this.MIN_PAGE_INNER_PADDING, Math.min(ReadingOptionsCustomController.this.mReadingFeature.getPrefs().getCustomPageInnerPaddingHorzFactor() - ReadingOptionsCustomController.this.mReadingFeature.getPrefs().PAGE_PADDING_HORZ_STEP, ReadingOptionsCustomController.this.MAX_PAGE_INNER_PADDING)));
                ReadingOptionsCustomController.this.mReadingFeature.getPrefs().commit();
                ReadingOptionsCustomController.this.mReadingFeature.applyTypesetting();
                ReadingOptionsCustomController.this.refreshView();
            }
        });
        // Paragraph spacing is not adjustable for DdBook content.
        if (this.mReadingFeature.getDocument() instanceof EpubDocument) {
            // getDkebBook returns a plain Object, so the instanceof check decides whether this is
            // DdBook content.
            Object mDkebook = ((EpubDocument)this.mReadingFeature.getDocument()).getDkebBook();
            if (mDkebook instanceof DdBook) {
                // The paragraph-spacing container is faded to 0.4. The alpha values that
                // refreshView later sets on the two buttons are drawn through this faded parent.
                this.findViewById(R.id.reading__custom_typesetting__paragraph_spacing_container).setAlpha(0.4F);
                // These calls must follow the setOnClickListener calls above. Android's
                // setOnClickListener makes a view clickable again, so setting unclickable any
                // earlier would be undone.
                this.mParagraphSpacingReduceView.setClickable(false);
                this.mParagraphSpacingAddView.setClickable(false);
            }
        }
        // The navigation bar is set up on the content view only when EInkUtils reports support for
        // it.
        if (EInkUtils.supportNavigationBar()) {
            ViewUtils.initNavigationBar(getContentView());
        }
        // The first refresh fills the labels and button alphas before the user clicks anything.
        this.refreshView();
    }

    /**
     * The lint suppression covers View.setAlpha. Those calls run only behind the HONEYCOMB check
     * below.
     */
    @SuppressLint({"NewApi"})
    private void refreshView() {
        // Visibility of the indent panel is decided again on every refresh: hidden for books where
        // isDkStoreBook is true, shown otherwise.
        if(this.mReadingFeature.getReadingBook().isDkStoreBook()) {
            this.findViewById(R.id.reading__custom_typesetting_view__indent_panel).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.reading__custom_typesetting_view__indent_panel).setVisibility(View.VISIBLE);
        }

        this.mLineGapTextView.setText(this.niceFormat(this.mReadingFeature.getPrefs().getCustomLineGap()));
        this.mParagraphTextView.setText(this.niceFormat(this.mReadingFeature.getPrefs().getCustomParaSpacing()));
        // %d is safe here because the indent is an int. Formatting uses the default locale.
        this.mFirstLineIndentTextView.setText(String.format("%d", this.mReadingFeature.getPrefs().getCustomFirstLineIndent()));
        // The padding factors are shown divided by 10. For example, a factor of 15 is displayed as
        // "1.5".
        this.mTopMaringTextView.setText(this.niceFormat(this.mReadingFeature.getPrefs().getCustomPageInnerPaddingVertFactor() / 10.0F));
        this.mLateralMaringTextView.setText(this.niceFormat(this.mReadingFeature.getPrefs().getCustomPageInnerPaddingHorzFactor() / 10.0F));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A button is dimmed to 0.5 alpha when its setting exactly equals the bound it moves
            // toward. Exact float equality works here because the clamp stores the bound value
            // itself.
            this.mLineGapAddView.setAlpha(this.mReadingFeature.getPrefs().MAX_LINE_GAP == this.mReadingFeature.getPrefs().getCustomLineGap() ? 0.5F : 1.0F);
            this.mLineGapReduceView.setAlpha(this.mReadingFeature.getPrefs().MIN_LINE_GAP == this.mReadingFeature.getPrefs().getCustomLineGap() ? 0.5F : 1.0F);
            this.mParagraphSpacingAddView.setAlpha(this.mReadingFeature.getPrefs().MAX_PARA_SPACING == this.mReadingFeature.getPrefs().getCustomParaSpacing() ? 0.5F : 1.0F);
            this.mParagraphSpacingReduceView.setAlpha(this.mReadingFeature.getPrefs().MIN_PARA_SPACING == this.mReadingFeature.getPrefs().getCustomParaSpacing() ? 0.5F : 1.0F);
            this.mFirstLineIndentAddView.setAlpha(this.mReadingFeature.getPrefs().MAX_FIRST_LINE_INDENT == this.mReadingFeature.getPrefs().getCustomFirstLineIndent() ? 0.5F : 1.0F);
            this.mFirstLineIndentReduceView.setAlpha(this.mReadingFeature.getPrefs().MIN_FIRST_LINE_INDENT == this.mReadingFeature.getPrefs().getCustomFirstLineIndent() ? 0.5F : 1.0F);
            // Padding buttons compare against the cached bounds, which are the same values the
            // handlers clamp to.
            this.mTopMaringAddView.setAlpha(this.MAX_PAGE_INNER_PADDING == this.mReadingFeature.getPrefs().getCustomPageInnerPaddingVertFactor() ? 0.5F : 1.0F);
            this.mTopMaringReduceView.setAlpha(this.MIN_PAGE_INNER_PADDING == this.mReadingFeature.getPrefs().getCustomPageInnerPaddingVertFactor() ? 0.5F : 1.0F);
            this.mLateralMaringAddView.setAlpha(this.MAX_PAGE_INNER_PADDING == this.mReadingFeature.getPrefs().getCustomPageInnerPaddingHorzFactor() ? 0.5F : 1.0F);
            this.mLateralMaringReduceView.setAlpha(this.MIN_PAGE_INNER_PADDING == this.mReadingFeature.getPrefs().getCustomPageInnerPaddingHorzFactor() ? 0.5F : 1.0F);
        }

    }

    /**
     * Rounds to one decimal place and formats the result. A value that rounds to zero prints as
     * "0"; anything else gets one decimal place. For example, 1.6000001 × 10 = 16.000001, which
     * rounds to 16, and 16 / 10 gives "1.6". A value of 1.0 prints "1.0", and 0.04 rounds to 0 and
     * prints "0".
     */
    private String niceFormat(float value) {
        float floatVal = Math.round(value * 10.0F) / 10.0F;
        int intVal = (int)floatVal;
        // The two conditions together reduce to floatVal being 0. Whole numbers other than 0 still
        // get one decimal place. %.1f follows the default locale, so some locales print a comma as
        // the decimal separator.
        return intVal == floatVal && intVal == 0 ? String.format("%d", intVal) : String.format("%.1f", floatVal);
    }
}
