package com.evlerio.reader.ui.reading;

public enum AnnotationStyle {
    BUBBLE, PAPERTAPE
}
