// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.data;

import com.ebook.parselib.text.view.ZLTextPage;

/** One typed page and whether it reaches the end of the text. */
public class ZLPageResult {
    public ZLTextPage page;
    public boolean isEnd;
}
