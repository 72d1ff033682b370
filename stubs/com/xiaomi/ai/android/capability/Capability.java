// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: a part the app plugs into the engine.
package com.xiaomi.ai.android.capability;

public abstract class Capability {
}
