/*
 * Int ids for reserved ads, with -1 marking an invalid id. These are static final constants rather
 * than an annotation, so the compiler inlines them into calling code.
 */
package com.evlerio.reader.ui.store.data.cms;

public class PreservedAdID {
    public static final int INVALID = -1;
    public static final int ROCK = 0x2;
    public static final int TOPIC = 0xa;
    public static final int LINK = 0xb;
    public static final int PERSISTENT = 0xc;
    public static final int IMAGE = 0x10;
    public static final int EXCHANGE = 0x11;

    public static final int FICTION_MALE_INFINITE = 947;
    public static final int FICTION_FEMALE_INFINITE = 949;
    public static final int PUBLISH_INFINITE = 945;
}
