package com.evlerio.reader.ui.bookshelf;

public interface Draggable {
}
