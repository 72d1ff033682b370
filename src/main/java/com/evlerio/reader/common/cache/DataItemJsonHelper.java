package com.evlerio.reader.common.cache;

/**
 * Turns a list cache's item JSON form (a JSON object, a JSON text...) into the text kept in the
 * store and back.
 */
public interface DataItemJsonHelper<TItemJson> {
    String toText(TItemJson json);

    TItemJson fromText(String text);
}
