// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: hears the engine's connection state.
package com.xiaomi.ai.android.capability;

public abstract class ConnectionCapability extends Capability {
    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract String onGetSSID();
}
