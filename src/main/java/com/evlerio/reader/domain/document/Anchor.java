package com.evlerio.reader.domain.document;

/**
 * A position in a document: a point (one character) or a range (a page, a text run).
 */
public abstract class Anchor {
    public abstract boolean getIsValid();

    public abstract boolean getIsWeak();

    public boolean getIsStrong() {
        return !getIsWeak();
    }

    /**
     * A permanent anchor stays meaningful across typesetting changes and can be saved.
     */
    public boolean getIsPermanent() {
        return false;
    }

    public boolean getIsCalibrated() {
        return true;
    }

    public abstract boolean waitForStrong();

    public abstract boolean waitForStrong(long maxWaitTime);

    public abstract boolean isBefore(Anchor another);

    public abstract boolean isAfter(Anchor another);

    public boolean isBeforeOrEqual(Anchor another) {
        return !isAfter(another);
    }

    public boolean isAfterOrEqual(Anchor another) {
        return !isBefore(another);
    }
}
