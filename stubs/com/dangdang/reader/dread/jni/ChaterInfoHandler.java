// Stand-in for the DangDang reader SDK: the anchors of a parsed chapter.
package com.dangdang.reader.dread.jni;

import java.util.HashMap;
import java.util.Map;

public class ChaterInfoHandler {
    private final Map<String, ALabelInfo> mLabels = new HashMap<String, ALabelInfo>();

    public void addLabel(ALabelInfo label) {
        mLabels.put(label.getAnchor(), label);
    }

    public ALabelInfo getLableInfoByAnchor(String anchor) {
        return mLabels.get(anchor);
    }
}
