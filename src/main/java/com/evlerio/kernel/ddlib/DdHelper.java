/*
 * Builds engine page indexes, addressing a page by its chapter's file path plus its index within
 * that chapter.
 */
package com.evlerio.kernel.ddlib;

import com.dangdang.reader.dread.jni.BaseJniWarp;
import com.dangdang.reader.format.Chapter;

public abstract class DdHelper {

  public static BaseJniWarp.EPageIndex newPageIndex(Chapter chapter, long pageIndex) {
    BaseJniWarp.EPageIndex index = new BaseJniWarp.EPageIndex();
    index.filePath = chapter.getPath();
    index.pageIndexInChapter = (int) pageIndex;
    return index;
  }

}
