// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: uploads the engine's logs.
package com.xiaomi.ai.android.capability;

import com.xiaomi.ai.android.core.Engine;

public abstract class LogUploadCapability extends Capability {
    protected final Engine engine;

    public LogUploadCapability(Engine engine) {
        this.engine = engine;
    }

    public abstract boolean onCheckCachedLog();

    public abstract boolean onUploadLog(int fileType, String extra, String file);

    public abstract boolean uploadFile(String uploadFilePath);
}
