package com.evlerio.reader.ui.store;

/**
 * Where an entry sits in a card made of neighbouring entries.
 */
public enum GroupStyle {
    NONE,
    WHOLE,
    HEAD,
    BODY,
    TAIL
}
