package com.evlerio.reader.ui.bookshelf;

/**
 * How a shelf cell takes part in a drag: not at all, picked up (left in place), the moving proxy,
 * or the target under the dragged item.
 */
public enum DragItemStatus {
    Normal,
    Draged,
    Dragging,
    Actived
}
