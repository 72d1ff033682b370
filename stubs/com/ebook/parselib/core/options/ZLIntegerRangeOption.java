// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.core.options;

/** An integer option held in memory. */
public class ZLIntegerRangeOption {
    private volatile int myValue;

    public ZLIntegerRangeOption(int defaultValue) {
        myValue = defaultValue;
    }

    public int getValue() {
        return myValue;
    }

    public void setValue(int value) {
        myValue = value;
    }
}
