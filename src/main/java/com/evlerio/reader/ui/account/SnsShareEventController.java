/*
 * Shares an event whose text, link and cover all come from the caller. On first activation it
 * starts the base shareBooks. When that asks for data, this class picks the WeChat path, or for
 * exactly "weibo" a Weibo dialog built from the given fields, which hides the loading dialog once
 * it is shown.
 */
package com.evlerio.reader.ui.account;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.DialogBox;

public class SnsShareEventController extends SnsShareController {

    public SnsShareEventController(ManagedContextBase context, String type, String url,
                                   String title, String summary,
                                   String picUrl, ShareCallBack callback) {
        // Events are never shared as audio books.
        super(context, type, url, title, summary, picUrl, false, callback);
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        if (first) {
            shareBooks();
        }
    }

    @Override
    protected void getShareBookData() {
        // Non-weibo platforms reach here only when some field is empty, and they still go to
        // WeChat, with spaces for the empty fields.
        if (!mPlatform.equals("weibo")) {
            shareForWeiXin();
        } else {
            SinaShareDialog dlg = new SinaShareEventDialog(getActivity(), mUrl, mPicUrl, mSummary, mCallBack);
            dlg.setOnShowListener(new DialogBox.OnShowListener() {
                @Override
                public void onShow(DialogBox dialog) {
                    hideLoadingDialog();
                }
            });
            dlg.show();
        }
    }
}
