// Stand-in for the KSS cloud-storage SDK: the app side that asks the cloud service for transfers.
package cn.sybedor.android.kss;

import cn.sybedor.android.exception.KscException;
import cn.sybedor.android.kss.upload.KssUploadInfo;
import cn.sybedor.android.kss.upload.UploadFileInfo;

import java.io.File;

public interface IKssRequestor<T extends KssMaster.IRemote> {
    IKssUploadRequestResult requestUpload(File file, T remote, UploadFileInfo info) throws KscException, InterruptedException;

    void commitUpload(File file, T remote, KssUploadInfo info) throws KscException, InterruptedException;

    IKssDownloadRequestResult requestDownload(T remote) throws KscException, InterruptedException;
}
