/*
 * Decides whether a download or upload may go ahead, based on the network type and the wifi-only
 * setting. The result goes to a listener as a go-ahead flag plus a FlowChargingTransferChoice. Off
 * mobile data, or on mobile data with the setting off, the listener is called at once. With mobile
 * data and the setting on, a confirm dialog is shown and its buttons call the listener. The
 * download and upload methods differ only in their string resources.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;

import com.evlerio.core.sys.Optional;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.readercore.R;

public class FileTransferPrompter {

    public static enum FlowChargingTransferChoice {
        Default,
        Transfer,
        NoTransfer;

        /**
         * Maps the choice to a wifi-only setting: Default gives an empty Optional, NoTransfer
         * gives true and Transfer gives false.
         */
        public Optional<Boolean> wifiOnly() {
            if (this == Default) {
                return new Optional<Boolean>();
            }
            if (this == NoTransfer) {
                return new Optional<Boolean>(true);
            }
            return new Optional<Boolean>(false);
        }
    }

    public static interface IFileTransferChoiceListener {
        /**
         * transfer says whether to go ahead. writeSettings is the choice the caller can turn into
         * a wifi-only value through wifiOnly().
         */
        public void onChoice(boolean transfer, FlowChargingTransferChoice writeSettings);
    }

    public static void promptFileSizeForDownload(Context context, long fileSize, String name, String prompt,
            final IFileTransferChoiceListener listener) {
        // When not on mobile data, the transfer goes ahead, reported with NoTransfer, which
        // wifiOnly() turns into true.
        if (!NetworkMonitor.get().isMobileConnected()) {
            listener.onChoice(true, FlowChargingTransferChoice.NoTransfer);
        } else if (ReaderEnv.get().getIsOnlyWifiUploadDownload()) {
            // OK goes ahead and reports Transfer (wifi-only false). Cancel stops the transfer and
            // reports NoTransfer (wifi-only true). Each callback runs only after the dialog's own
            // handling.
            ConfirmDialogBox dialog = new ConfirmDialogBox(context) {
                @Override
                protected void onOk() {
                    super.onOk();
                    listener.onChoice(true, FlowChargingTransferChoice.Transfer);
                }

                @Override
                protected void onCancel() {
                    super.onCancel();
                    listener.onChoice(false, FlowChargingTransferChoice.NoTransfer);
                }
            };
            dialog.setTitle(name);
            // The shared data-plan warning comes first, then a space and the caller's prompt.
            dialog.setPrompt(context.getResources().getString(R.string.general__shared__data_plan_download_prompt) + " " + prompt);
            dialog.setOkLabel(R.string.general__shared__continue_download);
            dialog.setCancelLabel(R.string.general__shared__cancel);
            dialog.show();
        } else {
            // On mobile data with the wifi-only setting off, the transfer goes ahead with no
            // dialog.
            listener.onChoice(true, FlowChargingTransferChoice.Transfer);
        }
    }

    public static void promptFileSizeForUpload(Context context, long fileSize, String name, String prompt,
            final IFileTransferChoiceListener listener) {
        // Same decision as the download method; only the upload prompt and button strings differ.
        if (!NetworkMonitor.get().isMobileConnected()) {
            listener.onChoice(true, FlowChargingTransferChoice.NoTransfer);
        } else if (ReaderEnv.get().getIsOnlyWifiUploadDownload()) {
            ConfirmDialogBox dialog = new ConfirmDialogBox(context) {
                @Override
                protected void onOk() {
                    super.onOk();
                    listener.onChoice(true, FlowChargingTransferChoice.Transfer);
                }

                @Override
                protected void onCancel() {
                    super.onCancel();
                    listener.onChoice(false, FlowChargingTransferChoice.NoTransfer);
                }
            };
            dialog.setTitle(name);
            dialog.setPrompt(context.getResources().getString(R.string.general__shared__data_plan_upload_prompt) + " " + prompt);
            dialog.setOkLabel(R.string.general__shared__continue_upload);
            dialog.setCancelLabel(R.string.general__shared__cancel);
            dialog.show();
        } else {
            listener.onChoice(true, FlowChargingTransferChoice.Transfer);
        }
    }
}
