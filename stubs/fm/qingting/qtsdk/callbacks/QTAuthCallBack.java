// Stand-in for the Qingting audio SDK: the answer of a login.
package fm.qingting.qtsdk.callbacks;

import fm.qingting.qtsdk.QTException;
import fm.qingting.qtsdk.entity.UserToken;

public interface QTAuthCallBack {
    void onComplete(UserToken token);

    void onCancel();

    void onException(QTException e);
}
