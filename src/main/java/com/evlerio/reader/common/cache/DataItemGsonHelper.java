package com.evlerio.reader.common.cache;

/**
 * Items kept as JSON texts (made by Gson); the text is stored as it is.
 */
public class DataItemGsonHelper implements DataItemJsonHelper<String> {
    public static final DataItemGsonHelper Default = new DataItemGsonHelper();

    @Override
    public String toText(String json) {
        return json;
    }

    @Override
    public String fromText(String text) {
        return text;
    }
}
