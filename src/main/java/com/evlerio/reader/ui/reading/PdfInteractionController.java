/*
 * Supplies the PDF menu as the reading menu and serves the top, bottom and side-button views from
 * it. newReadingMenu must run before the three getters, because they read mPdfMenu, which only
 * newReadingMenu assigns.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.common.ui.PopupsController;

public class PdfInteractionController extends ReadingInteractionController {
    private PdfMenu mPdfMenu;

    public PdfInteractionController(ManagedContextBase managedContextBase, ReadingFeature readingFeature, ReadingView readingView) {
        super(managedContextBase, readingFeature, readingView);
    }

    protected PopupsController newReadingMenu() {
        this.mPdfMenu = new PdfMenu(getContext());
        return this.mPdfMenu;
    }

    protected View getTopView() {
        return this.mPdfMenu.getTopView();
    }

    protected View getBottomView() {
        return this.mPdfMenu.getBottomView();
    }

    protected View getSideButtonView() {
        return this.mPdfMenu.getSideButtonView();
    }
}
