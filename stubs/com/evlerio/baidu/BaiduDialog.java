// Stand-in for the net-disc OAuth SDK: the sign-in step and the callbacks that report it.
package com.evlerio.baidu;

import android.os.Bundle;

public class BaiduDialog {
    public interface BaiduDialogListener {
        void onComplete(Bundle values);

        void onBaiduException(BaiduException e);

        void onError(BaiduDialogError e);

        void onCancel();
    }
}
