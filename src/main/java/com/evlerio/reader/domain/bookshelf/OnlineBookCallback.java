/*
 * Empty class with no fields or methods.
 */
package com.evlerio.reader.domain.bookshelf;

public class OnlineBookCallback {
}
