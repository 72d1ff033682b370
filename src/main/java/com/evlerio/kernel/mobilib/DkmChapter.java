/*
 * Holds one chapter's title and starting paragraph index, as filled by DkmBook.getChapterInfo.
 */
package com.evlerio.kernel.mobilib;

public class DkmChapter {
    public int paraIndex;
    public String title;
}
