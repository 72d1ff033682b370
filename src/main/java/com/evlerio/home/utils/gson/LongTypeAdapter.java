package com.evlerio.home.utils.gson;

import android.text.TextUtils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;

public class LongTypeAdapter extends TypeAdapter<Number> {
    @Override
    public void write(JsonWriter jsonWriter, Number value) throws IOException {
        jsonWriter.value(value);
    }

    @Override
    public Number read(JsonReader jsonReader) throws IOException {

        // JSON null and unreadable values give 0L, never null.
        long value = 0;
        JsonToken jsonToken = jsonReader.peek();
            switch (jsonToken) {
                case NULL:
                    jsonReader.nextNull();
                    break;
                case NUMBER:
                case STRING:
                    String strTemp="";
                    try {
                        strTemp = jsonReader.nextString();
                        // parseLong rejects "12.9" and "1e3"; the BigDecimal fallback gives 12 and
                        // 1000, and values beyond the long range keep only their low 64 bits.
                        value = Long.parseLong(strTemp);
                    } catch (Exception e) {
                        if (!TextUtils.isEmpty(strTemp)) {
                            try {
                                BigDecimal decimal = new BigDecimal(strTemp);
                                value = decimal.longValue();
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
