package com.evlerio.reader.ui.reading;

public enum ReadingOrientation {
    PORTRAIT, LANDSCAPE
}
