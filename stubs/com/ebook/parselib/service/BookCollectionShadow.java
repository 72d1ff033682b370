// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.service;

/** The engine keeps no book collection of its own; the app's shelf is the collection. */
public class BookCollectionShadow {
}
