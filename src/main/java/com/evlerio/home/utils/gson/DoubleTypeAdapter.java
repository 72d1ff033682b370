package com.evlerio.home.utils.gson;

import android.text.TextUtils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;

/**
 *  用于类型不匹配, 为了保证不崩溃的兼容方法
 *  (包括数据为string, 或者为int类型,同样可以按string/int 来解析)
 */
public class DoubleTypeAdapter extends TypeAdapter<Number> {
    public static final String TAG = "JsonTypeAdapter";

    @Override
    public void write(JsonWriter jsonWriter, Number number) throws IOException {
        jsonWriter.value(number);
    }

    /**
     * Returns 0 rather than null for a JSON null, and for numbers or strings that cannot be
     * parsed.
     */
    @Override
    public Number read(JsonReader jsonReader) throws IOException {

        double value = 0;
        JsonToken jsonToken = jsonReader.peek();
        switch (jsonToken) {
            case NULL:
                jsonReader.nextNull();
                break;
            case NUMBER:
            case STRING:
                String strValue = "";
                try {
                    // nextString reads both number and string tokens, so 2.5 and "2.5" both give
                    // 2.5.
                    strValue = jsonReader.nextString();
                    value = Double.parseDouble(strValue);
                } catch (Exception e) {
                    // An empty or unreadable string such as "abc" is left at 0.
                    if(!TextUtils.isEmpty(strValue)){
                        try {
                            BigDecimal decimal = new BigDecimal(strValue);
                            value = decimal.doubleValue();
                        } catch (Exception e2) {
                        }
                    }
                }
                break;
            case BOOLEAN:
            case NAME:
            default:
                // Boolean and name tokens are not read here and give 0.
                break;
        }

        return value;
    }
}
