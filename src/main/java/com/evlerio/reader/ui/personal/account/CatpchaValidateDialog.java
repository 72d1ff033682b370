/*
 * Abstract captcha dialog: it shows the given bitmap next to a text field. Confirm passes the
 * typed text to onEnterCaptCode and then dismisses the dialog. The cancel button goes through the
 * dialog box's cancel path instead. Subclasses decide what the code means; AccountCaptchaTask's
 * subclass completes its future with it.
 */
package com.evlerio.reader.ui.personal.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.einkreader.R;

public abstract  class CatpchaValidateDialog extends CancelableDialogBox {
    private final Bitmap mCatpchaBitmap;
    private final ImageView mCatpchaImg;

    public CatpchaValidateDialog(Context context, Bitmap image) {
        super(context);
        setContentView(R.layout.account__mi_login_view__catpcha);
        mCatpchaBitmap = image;
        mCatpchaImg = (ImageView) findViewById(R.id.account__mi_login_view__catpcha_img);
        final EditText catpchaCode = (EditText) findViewById(R.id.account__mi_login_view__catpch);
        findViewById(R.id.account__mi_login_view__confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, including an empty string; the abstract method is
                // called before dismiss.
                onEnterCaptCode(catpchaCode.getText().toString());
                dismiss();
            }
        });

        findViewById(R.id.account__mi_login_view__cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 cancel();
            }
        });
    }

    @Override
    protected void onShow() {
        super.onShow();
        // The image is applied each time the dialog is shown, not when it is constructed.
        mCatpchaImg.setImageBitmap(mCatpchaBitmap);
    }

    /**
     * Package-private, so subclasses must be in this package, as the anonymous one in
     * AccountCaptchaTask is.
     */
    abstract void onEnterCaptCode(String code);
}
