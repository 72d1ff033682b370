/*
 * Lists the serial-chapter questions the reading screen asks, on top of ChapterFeature. Price,
 * discount, purchase, auto-pay and load state are looked up by long chapter index, while pulling
 * state, pull errors and availability use a string chapter id. Two methods list chapter ids for a
 * page drawable; Optional results allow an answer to be absent.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.core.sys.Optional;
import com.evlerio.reader.domain.bookshelf.PullFileResult;
import com.evlerio.reader.domain.document.PageDrawable;

import java.util.List;

public interface SerialFeature extends ChapterFeature {
    boolean checkSerialChapterDiscount(long chapterIndex);

    Optional<Integer> checkSerialChapterAutoPayResult(long chapterIndex);

    boolean checkSerialChapterLoaded(long chapterIndex);

    boolean checkSerialChapterMissing(long chapterIndex);

    Optional<Boolean> checkSerialChapterPurchased(long chapterIndex);

    PullFileResult getPullingSerialChapterError(String chapterId);

    short getSerialChapterPrice(long chapterIndex);

    boolean isPullingSerialChapter(String chapterId);

    boolean isSerialChapterAvailable(String chapterId);

    List<String> listMissingSerialChapters(PageDrawable pageDrawable);

    List<String> listSerialChapters(PageDrawable pageDrawable);
}
