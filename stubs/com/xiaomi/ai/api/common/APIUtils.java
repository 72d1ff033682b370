// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: builders of events and contexts, and the shared JSON mapper.
package com.xiaomi.ai.api.common;

import com.fasterxml.jackson.databind.ObjectMapper;

public class APIUtils {
    private static final ObjectMapper sObjectMapper = new ObjectMapper();

    public static <T> Event<T> buildEvent(T payload) {
        return new Event<T>(payload, null);
    }

    public static <T> Event<T> buildEvent(T payload, Object header, String id) {
        return new Event<T>(payload, id);
    }

    public static <T> EventContext<T> buildContext(T payload) {
        return new EventContext<T>(payload);
    }

    public static ObjectMapper getObjectMapper() {
        return sObjectMapper;
    }
}
