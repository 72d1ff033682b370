package com.evlerio.reader.ui.reading;

public enum TypesettingStyle {
    ORIGINAL, TIGHT, NORMAL, LOOSE, CUSTOM
}
