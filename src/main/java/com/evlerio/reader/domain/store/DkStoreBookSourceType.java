package com.evlerio.reader.domain.store;

/**
 * How a purchased book came to its owner.
 */
public enum DkStoreBookSourceType {
    NORMAL,
    GIFT,
    GIFTED;

    public static DkStoreBookSourceType fromValue(int value) {
        switch (value) {
            case 1:
                return GIFT;
            case 2:
                return GIFTED;
            default:
                return NORMAL;
        }
    }
}
