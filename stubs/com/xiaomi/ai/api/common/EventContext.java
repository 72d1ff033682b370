// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: a context attached to an event.
package com.xiaomi.ai.api.common;

public class EventContext<T> {
    private final T mPayload;

    EventContext(T payload) {
        mPayload = payload;
    }

    public T getPayload() {
        return mPayload;
    }
}
