// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.core.options;

/** A boolean option held in memory. */
public class ZLBooleanOption {
    private volatile boolean myValue;

    public ZLBooleanOption(boolean defaultValue) {
        myValue = defaultValue;
    }

    public boolean getValue() {
        return myValue;
    }

    public void setValue(boolean value) {
        myValue = value;
    }
}
