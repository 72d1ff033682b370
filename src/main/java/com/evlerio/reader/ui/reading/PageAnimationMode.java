package com.evlerio.reader.ui.reading;

public enum PageAnimationMode {
    OVERLAP, THREE_DIMEN, HSCROLL, VSCROLL, FADE_IN, NONE
}
