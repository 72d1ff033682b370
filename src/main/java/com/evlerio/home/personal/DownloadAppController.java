/*
 * Full-screen page showing a QR code for the app download address, with a title and a back button
 * that only requests detaching this controller; all setup happens in the constructor.
 */
package com.evlerio.home.personal;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.R;
import com.evlerio.reader.common.QRCodeUtils;

public class DownloadAppController extends Controller {
    /**
     * Address encoded into the QR code; 320 is the size argument passed to
     * QRCodeUtils.createQRCode.
     */
    private static final String APP_URL = "https://www.evlerio.com/product";

    public DownloadAppController(ManagedContextBase context) {
        super(context);

        setContentView(R.layout.personal__download_app_view);

        findViewById(R.id.general__page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDetach();
            }
        });

        ((TextView) findViewById(R.id.general__page_title)).setText("App下载");

        ((ImageView)findViewById(R.id.personal__download_app_view__url)).setImageBitmap(QRCodeUtils.createQRCode(APP_URL, 320));
    }
}
