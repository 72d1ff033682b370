package com.evlerio.reader.ui.general;

/**
 * How a picture fills its bounds: kept whole inside them, or stretched over all of them.
 */
public enum PicStretch {
    SCALE_INSIDE,
    SCALE_FILL
}
