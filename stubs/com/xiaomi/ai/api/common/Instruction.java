// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: an instruction the engine sends back (namespace, name, payload).
package com.xiaomi.ai.api.common;

public class Instruction<T> {
    private final String mNamespace;
    private final String mName;
    private final T mPayload;

    public Instruction(String namespace, String name, T payload) {
        mNamespace = namespace;
        mName = name;
        mPayload = payload;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getName() {
        return mName;
    }

    public String getFullName() {
        return mNamespace + "." + mName;
    }

    public T getPayload() {
        return mPayload;
    }
}
