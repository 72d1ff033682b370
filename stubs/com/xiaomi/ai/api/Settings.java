// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: client settings sent with a session.
package com.xiaomi.ai.api;

public class Settings {
    public static class ClientInfo {
    }
}
