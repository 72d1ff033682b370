package com.evlerio.reader.domain.document;

public enum WritingDirection {
    LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM
}
