package com.evlerio.reader.ui.reading;

public enum SlideShowEffect {
    NONE, SIMPLE
}
