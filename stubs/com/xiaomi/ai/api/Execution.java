// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: request controls (which parts of the answer are not wanted).
package com.xiaomi.ai.api;

import java.util.ArrayList;
import java.util.List;

public class Execution {
    public enum RequestControlType {
        TTS,
        NLP
    }

    public static class RequestControl {
        private List<RequestControlType> mDisabled = new ArrayList<RequestControlType>();

        public void setDisabled(List<RequestControlType> disabled) {
            mDisabled = disabled == null ? new ArrayList<RequestControlType>() : disabled;
        }

        public List<RequestControlType> getDisabled() {
            return mDisabled;
        }
    }
}
