package com.evlerio.reader.common.webservices;

/**
 * A web query's answer: the status of {@link WebQueryResultBase} plus the parsed value.
 */
public class WebQueryResult<T> extends WebQueryResultBase {
    public T mValue = null;

    public WebQueryResult() {
    }

    public void setValue(T value) {
        mValue = value;
    }
}
