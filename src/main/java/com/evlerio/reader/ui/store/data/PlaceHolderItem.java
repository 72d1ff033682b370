package com.evlerio.reader.ui.store.data;

/**
 * 占位item
 */
public class PlaceHolderItem extends FeedItem {
}
