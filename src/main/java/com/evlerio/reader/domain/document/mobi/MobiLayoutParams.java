/*
 * MOBI layout parameters, built empty, copied from another instance, or read from JSON by the base
 * class.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.DocLayoutParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MobiLayoutParams extends DocLayoutParams
{
    public MobiLayoutParams()
    {
        super();
    }

    public MobiLayoutParams(MobiLayoutParams layoutParams)
    {
        super(layoutParams);
    }

    public MobiLayoutParams(JSONObject jsonObject) throws JSONException
    {
        super(jsonObject);
    }

    /**
     * Parses a JSON string; any failure, from bad JSON or from the JSONObject constructor, is
     * printed and gives null.
     */
    public static MobiLayoutParams valueOf(String data)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(data);
            return new MobiLayoutParams(jsonObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
