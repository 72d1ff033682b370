// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.core.options;

/** A string option held in memory. */
public class ZLStringOption {
    private volatile String myValue;

    public ZLStringOption(String defaultValue) {
        myValue = defaultValue;
    }

    public String getValue() {
        return myValue;
    }

    public void setValue(String value) {
        myValue = value;
    }
}
