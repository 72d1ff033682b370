// Stand-in for the Qingting audio SDK: one edition (bit rate) of a program with its playable URLs.
package fm.qingting.qtsdk.entity;

import java.util.ArrayList;
import java.util.List;

public class Edition {
    private final int mBitrate;
    private final List<String> mUrls;

    public Edition(int bitrate, List<String> urls) {
        mBitrate = bitrate;
        mUrls = urls == null ? new ArrayList<String>() : urls;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public List<String> getUrl() {
        return mUrls;
    }
}
