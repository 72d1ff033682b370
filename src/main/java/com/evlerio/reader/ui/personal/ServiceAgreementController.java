/*
 * Store page controller that titles itself with the service agreement and sets the page title to
 * the left; back detaches it and reports the press as handled.
 */
package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.readercore.R;

public class ServiceAgreementController extends StorePageController {
    public ServiceAgreementController(ManagedContextBase context) {
        super(context);

        setPageTitleLeft(true);
        setPageTitle(getString(R.string.personal__personal_settings_view__service_agreement));
    }

    @Override
    protected boolean onBack() {
        requestDetach();
        return true;
    }
}
