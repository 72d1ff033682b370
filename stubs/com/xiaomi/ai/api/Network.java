// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: network kinds.
package com.xiaomi.ai.api;

public class Network {
    public enum NetworkType {
        UNKNOWN,
        WIFI,
        DATA
    }
}
