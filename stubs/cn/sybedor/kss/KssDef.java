// Stand-in for the KSS cloud-storage SDK's definitions: call results, network kinds and the
// transfer progress callback.
package cn.sybedor.kss;

public class KssDef {
    public enum KssAPIResult {
        OK,
        Error,
        Cancel,
        NeedRetry
    }

    public enum NetState {
        Wifi,
        MN2G,
        MN3G,
        MN4G
    }

    public interface OnUpDownload {
        void onDataSending(long sent, long total);

        void onDataReceived(long received, long total);
    }
}
