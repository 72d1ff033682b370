// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: an event sent to the engine: a payload, its id and its contexts.
package com.xiaomi.ai.api.common;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Event<T> {
    private final T mPayload;
    private final String mId;
    private final List<EventContext<?>> mContexts = new ArrayList<EventContext<?>>();

    Event(T payload, String id) {
        mPayload = payload;
        mId = id == null ? UUID.randomUUID().toString() : id;
    }

    public T getPayload() {
        return mPayload;
    }

    public String getId() {
        return mId;
    }

    public void addContext(EventContext<?> context) {
        mContexts.add(context);
    }

    public List<EventContext<?>> getContexts() {
        return mContexts;
    }
}
