/*
 * Privacy page with two rows, each opening a SimpleWebDialog on a URL from HomeServerUriConfig.
 * One row opens the service agreement and the other the privacy policy. The back arrow calls
 * requestDetach. When the page becomes active, the back arrow's click is registered as the
 * back-event handler, so both lead to the same detach.
 */
package com.evlerio.home.personal.privacy;

import android.view.View;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.home.R;
import com.evlerio.home.domain.store.HomeServerUriConfig;
import com.evlerio.reader.common.ui.SimpleWebDialog;

public class PrivacyController extends Controller {
    public PrivacyController(final ManagedContext context) {
        super(context);

        setContentView(R.layout.system__privacy_view);

        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDetach();
            }
        });

        ((TextView) findViewById(R.id.general__page_title)).setText(R.string.home_setting__main_view__privacy);

        findViewById(R.id.system__privacy_view__user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog title is read from the row's displayed text at tap time, so it always
                // matches the label shown.
                SimpleWebDialog simpleWebDialog = new SimpleWebDialog(getContext(),
                        ((TextView) findViewById(R.id.system__privacy_view__user_title)).getText().toString(),
                        HomeServerUriConfig.get().getServiceAgreementUrl());
                simpleWebDialog.show();
            }
        });

        findViewById(R.id.system__privacy_view__privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleWebDialog simpleWebDialog = new SimpleWebDialog(getContext(),
                        ((TextView) findViewById(R.id.system__privacy_view__privacy_title)).getText().toString(),
                        HomeServerUriConfig.get().getPrivacyUrl());
                simpleWebDialog.show();
            }
        });

    }

    @Override
    protected void onActive(boolean reentered) {
        super.onActive(reentered);

        // The null check skips registration when the layout has no back view; otherwise a back
        // event runs the back arrow's own click, which is requestDetach.
        View backButton = findViewById(R.id.general__page_back);
        if (backButton != null) setOnBackEvent(backButton::callOnClick);
    }

}
