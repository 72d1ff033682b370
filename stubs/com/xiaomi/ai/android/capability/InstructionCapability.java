// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: receives the engine's instructions (recognition results...).
package com.xiaomi.ai.android.capability;

import com.xiaomi.ai.api.common.Instruction;

public abstract class InstructionCapability extends Capability {
    public abstract boolean process(Instruction instruction);
}
