/*
 * Dialog listing three permissions (phone state, storage, record audio), each with an open or
 * closed label. Tapping any row opens the system app-details settings page for a fixed package
 * name. The phone-state row is shown only below Android Q, and the storage row is hidden when
 * scoped storage applies. refreshState is public, so the labels can be checked again after the
 * dialog is built.
 */
package com.evlerio.home.personal.privacy;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;

public class PermissionDialog extends CancelableDialogBox {

    /**
     * The settings page opened is always the one for this fixed package, whatever package is
     * running the dialog.
     */
    private static final String PACKAGE_NAME = "com.evlerio.einkreader";

    /**
     * listenType is passed to setText(int), so it must be a string resource id for the title.
     */
    public PermissionDialog(Context context, int listenType) {
        super(context);
        setContentView(R.layout.home_list_content_dialog_view);
        findViewById(R.id.general_view__back).setOnClickListener(v -> {
            dismiss();
        });
        ((TextView) findViewById(R.id.general__view__title)).setText(listenType);
        init();
    }

    private void init() {
        View permissionInfo = findViewById(R.id.system__permission_dialog_info);
        View permissionStorage = findViewById(R.id.system__permission_dialog_storage);
        View permissionRecod = findViewById(R.id.system__permission_dialog_record);
        permissionInfo.setOnClickListener(v -> jumpSystemPermissionPage());
        permissionStorage.setOnClickListener(v -> jumpSystemPermissionPage());
        permissionRecod.setOnClickListener(v -> jumpSystemPermissionPage());
        // Hidden rows still have their state labels set by refreshState; only their visibility
        // changes.
        permissionInfo.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? View.VISIBLE : View.GONE);
        permissionStorage.setVisibility(isScopedStorageOn() ? View.GONE : View.VISIBLE);
        refreshState();
    }

    /**
     * Returns true only when the device runs Q or later and the app also targets Q or later. For
     * example, a device on API 30 with an app targeting 28 returns false, so the storage row stays
     * visible.
     */
    public boolean isScopedStorageOn() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        return DkHomeApp.get().getApplicationContext()
            .getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q;
    }

    /**
     * Granted gives the open text in the 666666 colour; not granted gives the close text in the
     * 000000 colour.
     */
    private void refreshView(TextView textView, String permission) {
        if (PermissionUtils.checkSelfPermission(getContext(), permission)) {
            textView.setText(R.string.home_permission_dialog_open);
            textView.setTextColor(getContext().getResources().getColor(R.color.general__day_night__666666));
        } else {
            textView.setText(R.string.home_permission_dialog_close);
            textView.setTextColor(getContext().getResources().getColor(R.color.general__day_night__000000));
        }
    }

    /**
     * Any exception, such as no activity handling the intent, is only printed, and the user sees
     * nothing.
     */
    private void jumpSystemPermissionPage() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", PACKAGE_NAME, null));
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads all three permissions again on each call.
     */
    public void refreshState() {
        TextView permissionInfo = (TextView) findViewById(R.id.system__permission_dialog_info_state);
        TextView permissionStorage = (TextView) findViewById(R.id.system__permission_dialog_storage_state);
        TextView permissionRecod = (TextView) findViewById(R.id.system__permission_dialog_record_state);
        refreshView(permissionInfo, Manifest.permission.READ_PHONE_STATE);
        refreshView(permissionStorage, Manifest.permission.READ_EXTERNAL_STORAGE);
        refreshView(permissionRecod, Manifest.permission.RECORD_AUDIO);
    }
}
