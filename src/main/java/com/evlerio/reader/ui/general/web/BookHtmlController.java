/*
 * Store page controller that only replaces the content view with the file-access web view layout;
 * everything else is inherited from StorePageController.
 */
package com.evlerio.reader.ui.general.web;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.readercore.R;

public class BookHtmlController extends StorePageController {

    public BookHtmlController(ManagedContextBase context) {
        super(context);
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.general__file_access_web_view);
    }
}
