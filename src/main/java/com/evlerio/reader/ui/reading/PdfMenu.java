/*
 * Builds the reading menu for PDF books, wiring bottom buttons for switching between fixed and
 * reflow mode, cropping margins, choosing the view type and, where supported, taking handwritten
 * notes. The mode, crop and note actions are handed to requestDetach as a Runnable rather than run
 * directly. On each attach, the buttons shown depend on the current mode, and refreshUi marks the
 * crop button selected when margins are set. Clicks on the mode, crop and view-type buttons are
 * also reported to the Umeng statistics manager.
 */
package com.evlerio.reader.ui.reading;

import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.TopFrameFeature;
import com.evlerio.reader.ui.general.FixedPagesView;
import com.evlerio.readercore.R;

class PdfMenu extends ReadingBookMenu {
    private final View mBrightnessView;
    private final View mClipView;
    private final TextView mFixedPageNumView;
    private final View mModeView;
    private final View mOptionView;
    private final Controller mReadingViewTypeController;
    private final View mViewTypeView;

    class ModeClickListener implements View.OnClickListener {
        ModeClickListener() {
        }

        public void onClick(View view) {
            // Toggles the mode: from fixed mode it switches to reflow, otherwise it switches back
            // to fixed.
            if (PdfMenu.this.mReadingFeature.inFixedMode()) {
                UmengManager.get().onEvent("V2_READING_MENU", "PDF-Reflow");
                PdfMenu.this.requestDetach(new Runnable() {
                    public void run() {
                        PdfMenu.this.mReadingFeature.setFixedMode(false);
                    }
                });
                return;
            }
            UmengManager.get().onEvent("V2_READING_MENU", "PDF-Exit-Reflow");
            PdfMenu.this.requestDetach(new Runnable() {
                public void run() {
                    PdfMenu.this.mReadingFeature.setFixedMode(true);
                }
            });
        }
    }

    class ClipClickListener implements View.OnClickListener {
        ClipClickListener() {
        }

        public void onClick(View view) {
            UmengManager.get().onEvent("V2_READING_MENU", "PDF-Crop");
            PdfMenu.this.requestDetach(new Runnable() {
                public void run() {
                    // Applies the margins chosen on the crop screen; a rollback resets them to a
                    // single empty RectF.
                    ClipListener clipListener = new ClipListener() {
                        public void onFixedClipInfoChanged(RectF[] margins) {
                            PdfMenu.this.mReadingFeature.setPageContentMargins(margins);
                        }

                        public void onClipRollBack() {
                            PdfMenu.this.mReadingFeature.setPageContentMargins(new RectF[]{new RectF()});
                        }
                    };
                    // The crop controller is pushed as a half page through TopFrameFeature, using
                    // the listener above.
                    PdfMenu.this.getContext().queryFeature(TopFrameFeature.class).pushHalfPageSmoothly(new FixedPageClipController(PdfMenu.this.getContext(), PdfMenu.this.mReadingFeature, clipListener), null);
                }
            });
        }
    }

    class ViewTypeClickListener implements View.OnClickListener {
        ViewTypeClickListener() {
        }

        public void onClick(View view) {
            // The showSubMenu override below hides the fixed page number while the view-type
            // submenu is open.
            PdfMenu.this.showSubMenu(PdfMenu.this.mReadingViewTypeController);
            UmengManager.get().onEvent("V2_READING_MENU", "PDF-View-Type");
        }
    }

    /**
     * Lets the crop screen report either new margins or a rollback.
     */
    public interface ClipListener {
        void onClipRollBack();

        void onFixedClipInfoChanged(RectF[] margins);
    }

    public PdfMenu(ManagedContextBase managedContextBase) {
        super(managedContextBase);
        this.mModeView = findViewById(R.id.reading__reading_menu_bottom_view_pdf__mode);
        this.mClipView = findViewById(R.id.reading__reading_menu_bottom_view__clip);
        this.mViewTypeView = findViewById(R.id.reading__reading_menu_bottom_view__viewtype);
        this.mOptionView = findViewById(R.id.reading__reading_menu_bottom_view__options);
        this.mFixedPageNumView = (TextView) findViewById(R.id.reading__reading_menu_view_pdf__fixed_page_num);
        this.mReadingViewTypeController = new ReadingViewTypeController(getContext());
        this.mBrightnessView = findViewById(R.id.reading__reading_menu_bottom_view__brightness);
        // Brightness is hidden on e-ink devices or when checkReadingModeFlags(2) holds.
        if (DkApp.get().forEInk() || this.mReadingFeature.checkReadingModeFlags(2)) {
            this.mBrightnessView.setVisibility(View.GONE);
        } else {
            this.mBrightnessView.setVisibility(View.VISIBLE);
        }
        this.mModeView.setOnClickListener(new ModeClickListener());
        this.mClipView.setOnClickListener(new ClipClickListener());
        this.mViewTypeView.setOnClickListener(new ViewTypeClickListener());
        // The note button is shown and wired only when handwritten notes are supported; otherwise
        // it keeps the visibility set by the layout.
        if (this.mReadingFeature.canHandWritingNote()) {
            View noteView = findViewById(R.id.reading__reading_menu_bottom_view__note);
            noteView.setVisibility(View.VISIBLE);
            noteView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PdfMenu.this.requestDetach(new Runnable() {
                        public void run() {
                            PdfMenu.this.mReadingFeature.setTakeNoteMode(true);
                        }
                    });
                }
            });
        }
    }

    protected View newContentView() {
        return inflate(R.layout.reading__reading_menu_view_pdf, null);
    }

    protected void onAttachToStub() {
        super.onAttachToStub();
        // A selected mode button means reflow mode is active.
        this.mModeView.setSelected(!this.mReadingFeature.inFixedMode());
        if (this.mReadingFeature.inFixedMode()) {
            this.mClipView.setVisibility(View.VISIBLE);
            this.mOptionView.setVisibility(View.GONE);
            // On e-ink the view-type button is hidden and the method returns early, so its icon is
            // not set.
            if (ReaderEnv.get().forEInk()) {
                this.mViewTypeView.setVisibility(View.GONE);
                return;
            }
            Drawable drawable;
            Resources resources = getResources();
            FixedPagesView.PageScaleType scaleType = this.mReadingFeature.getCurrentFixedInfo().getScaleType();
            FixedPagesView.PageScaleType pageScaleType = FixedPagesView.PageScaleType.MATCH_INSIDE;
            int i = R.drawable.reading__reading_menu_bottom_view_pdf__single_page;
            // The single-page icon is used for MATCH_INSIDE and the scroll icon for any other
            // scale type.
            if (scaleType == pageScaleType) {
                drawable = resources.getDrawable(i);
            } else {
                drawable = resources.getDrawable(R.drawable.reading__reading_menu_bottom_view_pdf__scroll);
            }
            ((TextView) this.mViewTypeView).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            this.mViewTypeView.setVisibility(View.VISIBLE);
            return;
        }
        // Reflow mode hides crop and view type and shows options instead.
        this.mClipView.setVisibility(View.GONE);
        this.mOptionView.setVisibility(View.VISIBLE);
        this.mViewTypeView.setVisibility(View.GONE);
    }

    protected void showSubMenu(Controller controller) {
        // Hides the page number while any submenu is shown.
        this.mFixedPageNumView.setVisibility(View.INVISIBLE);
        super.showSubMenu(controller);
    }

    protected void refreshUi() {
        if (this.mReadingFeature.inFixedMode()) {
            // In fixed mode only, the crop button is selected when the saved margins are not
            // empty.
            this.mClipView.setSelected(!this.mReadingFeature.getCurrentFixedInfo().marginsIsEmpty());
        }
        super.refreshUi();
    }

    protected View getFixedPageNumView() {
        return this.mFixedPageNumView;
    }
}
