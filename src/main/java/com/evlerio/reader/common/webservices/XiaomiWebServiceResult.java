package com.evlerio.reader.common.webservices;

/**
 * The answer of a cloud service call: its code (0 is ok), its description and the parsed value.
 */
public class XiaomiWebServiceResult<T> {
    public int mCode = -1;
    public String mDescription = "";
    public T mValue = null;

    public boolean isOk() {
        return mCode == 0;
    }
}
