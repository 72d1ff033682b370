// Stand-in for the KSS cloud-storage SDK: progress of a KSS transfer.
package cn.sybedor.android.http;

public interface IKscTransferListener {
    void setSendTotal(long total);

    void setSendPos(long pos);

    void sended(long length);

    void setReceiveTotal(long total);

    void setReceivePos(long pos);

    void received(long length);
}
