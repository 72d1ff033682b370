package com.evlerio.home.utils.gson;

import android.text.TextUtils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;

/**
 *  用于类型不匹配, 为了保证不crash的兼容方法
 *  (包括数据为string, 或者为int类型,同样可以按string/int 来解析)
 */
public class IntegerTypeAdapter extends TypeAdapter<Number> {
    @Override
    public void write(JsonWriter jsonWriter, Number value) throws IOException {
        jsonWriter.value(value);
    }

    @Override
    public Number read(JsonReader jsonReader) throws IOException {

        // JSON null and unreadable values give 0, never null, even for an Integer field.
        int value = 0;
        JsonToken jsonToken = jsonReader.peek();
            switch (jsonToken) {
                case NULL:
                    jsonReader.nextNull();
                    break;
                case NUMBER:
                case STRING:
                        String strTemp = "";
                        try {
                            strTemp = jsonReader.nextString();
                            // parseInt rejects "3.7" and "3000000000"; the BigDecimal fallback
                            // then turns them into 3 and -1294967296, the low 32 bits.
                            value = Integer.parseInt(strTemp);
                        } catch(Exception e) {
                            // String转int失败,按BigDecimal处理
                            if (!TextUtils.isEmpty(strTemp)) {
                                try {
                                    BigDecimal decimal = new BigDecimal(strTemp);
                                    value = decimal.intValue();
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
