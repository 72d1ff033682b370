package com.evlerio.reader.domain.document;

import org.json.JSONException;
import org.json.JSONObject;

public class DocLayoutParams {
    public DocLayoutParams() {
    }

    public DocLayoutParams(DocLayoutParams other) {
    }

    public DocLayoutParams(JSONObject jsonObj) throws JSONException {
    }

    public JSONObject toJson() {
        return new JSONObject();
    }
}
