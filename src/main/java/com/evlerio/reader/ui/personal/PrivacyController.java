/*
 * Store web page shown under the privacy settings title, aligned left. Back detaches this page and
 * returns true so the back press goes no further.
 */
package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.readercore.R;

class PrivacyController extends StorePageController {
    public PrivacyController(ManagedContextBase managedContextBase) {
        super(managedContextBase);
        setPageTitleLeft(true);
        setPageTitle(getString(R.string.personal__personal_settings_view__privacy));
    }

    @Override // com.evlerio.reader.ui.general.web.StorePageController, com.evlerio.core.app.Controller
    protected boolean onBack() {
        requestDetach();
        return true;
    }
}
