/*
 * Holds a book's chapter entries in one package-private list field.
 */
package com.evlerio.home.store;

import com.evlerio.home.domain.shelf.ChapterBaseInfo;

import java.util.List;

public class BookCatalogItem {
    List<ChapterBaseInfo> mChapterInfos;
}
