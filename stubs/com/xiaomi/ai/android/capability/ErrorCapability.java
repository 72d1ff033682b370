// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: hears the engine's errors.
package com.xiaomi.ai.android.capability;

import com.xiaomi.ai.error.AivsError;

public abstract class ErrorCapability extends Capability {
    public abstract void onError(AivsError error);
}
