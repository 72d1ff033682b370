/*
 * Shows a confirm dialog asking the user to approve the permission described by a
 * PermissionContext, and turns the button pressed into a result for the listener.
 */
package com.evlerio.common.permission;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.readercore.R;

public class CtaPermissionRequest extends ConfirmDialogBox {
    private final PermissionContext mPermissionContext;
    private final PermissionRequestResult mPermissionRequestResult;

    public CtaPermissionRequest(@NonNull Context context,
                                @NonNull PermissionContext permissionContext,
                                @NonNull PermissionRequestResult requestResult) {
        super(context);

        mPermissionRequestResult = requestResult;
        mPermissionContext = permissionContext;

        setTitle(R.string.welcome__web_access_view__title);
        setPrompt(permissionContext.description());
        setNoLabel(R.string.welcome__web_access_view__cancel);
        setOkLabel(R.string.welcome__web_access_view__ok);

        // The back key and outside taps do not cancel the dialog, which leaves the yes and no
        // buttons to report an outcome.
        setCancelOnBack(false);
        setCancelOnTouchOutside(false);
    }

    public void request() {
        show();
    }

    @Override
    protected void onOk() {
        // The approval is stored before the listener is notified, so a listener that checks
        // isCtaConfirmed sees true.
        mPermissionContext.setCtaConfirmed();
        mPermissionRequestResult.onSuccess();
    }

    @Override
    protected void onNo() {
        mPermissionRequestResult.onFail();
    }
}
