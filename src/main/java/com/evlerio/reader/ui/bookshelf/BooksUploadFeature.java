/*
 * Declares a feature that supplies cloud storage quota information and handles a back request.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.core.app.Feature;
import com.evlerio.reader.domain.micloud.MiCloudQuota;

/* 上传书籍抽象接口 */
public interface BooksUploadFeature extends Feature {
    // 获取云存储信息
    MiCloudQuota getCloudQuota();
    void requestBack();
}
