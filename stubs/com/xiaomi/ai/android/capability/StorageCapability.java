// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: the key/value storage the app lends the engine.
package com.xiaomi.ai.android.capability;

public abstract class StorageCapability extends Capability {
    public abstract String readKeyValue(String key);

    public abstract boolean writeKeyValue(String key, String value);

    public abstract boolean removeKeyValue(String key);
}
