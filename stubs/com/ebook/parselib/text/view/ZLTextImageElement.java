// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

/** An image element (the single element of an image paragraph). */
public class ZLTextImageElement extends ZLTextElement {
    public final byte[] ImageData;

    public ZLTextImageElement(byte[] imageData) {
        ImageData = imageData;
    }
}
