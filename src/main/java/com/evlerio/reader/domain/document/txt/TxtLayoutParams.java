/*
 * Layout parameters for text documents, built empty, from a JSON object, or by copying another
 * instance.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.DocLayoutParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TxtLayoutParams extends DocLayoutParams {
    public TxtLayoutParams() {
    }
    
    public TxtLayoutParams(JSONObject jo) throws JSONException {
        super(jo);
    }
    
    public TxtLayoutParams(TxtLayoutParams l) {
        super(l);
    }
    
    /**
     * Parses a JSON string. Any failure, including malformed JSON, prints the stack trace and
     * returns null instead of throwing.
     */
    public static TxtLayoutParams valueOf(String value) {
        try {
            JSONObject jo = new JSONObject(value);
            return new TxtLayoutParams(jo);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
