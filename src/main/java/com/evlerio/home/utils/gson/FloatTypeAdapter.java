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
public class FloatTypeAdapter extends TypeAdapter<Number> {

    @Override
    public void write(JsonWriter jsonWriter, Number value) throws IOException {
        jsonWriter.value(value);
    }

    @Override
    public Number read(JsonReader jsonReader) throws IOException {

        // JSON null and strings that cannot be parsed give 0f, never null.
        float value = 0;
        JsonToken jsonToken = jsonReader.peek();
        switch (jsonToken) {
            case NULL:
                jsonReader.nextNull();
                break;
            case NUMBER:
            case STRING:
                String strValue = "";
                try {
                    strValue = jsonReader.nextString();
                    // Out-of-range text such as "1e50" becomes Infinity instead of throwing.
                    value = Float.parseFloat(strValue);
                } catch (Exception e) {
                    // An empty string skips the BigDecimal fallback and stays 0f.
                    if(!TextUtils.isEmpty(strValue)){
                        try {
                            BigDecimal decimal = new BigDecimal(strValue);
                            value = decimal.floatValue();
                        } catch (Exception e2) {
                        }
                    }
                }
            // Falls through from the number case with no effect, because default only breaks.
            default:
                break;
        }

        return value;
    }
}
