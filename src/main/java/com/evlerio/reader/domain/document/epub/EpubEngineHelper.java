/*
 * Static helpers that sit between the reader's EPUB domain objects and the kernel book. They open
 * and close a DkeBook, choosing its constructor from the subtype of the open parameters, and they
 * build the parser options and the flattened manifest that the kernel takes. They also re-anchor
 * stored selections after the book changes. fuzzyCalibrateSelections sorts the selections, tries a
 * fuzzy text match for each strong, permanent one, and otherwise rewrites its anchor with the new
 * revision and recalibrates it for the running kernel version. Position helpers read a page's
 * begin and end positions and test whether a position lies in a range.
 */
package com.evlerio.reader.domain.document.epub;

import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.ddlib.DdBook;
import com.evlerio.kernel.epublib.DkeBook;
import com.evlerio.kernel.epublib.DkeBookEx;
import com.evlerio.kernel.epublib.DkeFuzzyMatchResult;
import com.evlerio.kernel.epublib.DkePage;
import com.evlerio.kernel.epublib.DkeParserOption;
import com.evlerio.reader.common.DkTextUtils;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.DocumentSelection;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class EpubEngineHelper {
    /**
     * Lower bounds used by getDkeParserOption, so a zero or negative layout size still yields a
     * page box of at least 20 by 20.
     */
    public static final int MIN_PAGE_WIDTH = 20;
    public static final int MIN_PAGE_HEIGHT = 20;
    public static final int MIN_FONT_SIZE = 2;


    /**
     * Opens without a callback, so a DdEpubParams book takes its rights from mCertParts instead of
     * from a callback.
     */
    public static EpubOpenResult openEpub(String uri, EpubOpenParams params) {
        return openEpub(uri, params, null);
    }

    /**
     * Picks the book class by the type of the params, most specific test first. A DdEpubParams
     * that is also EpubDrmParams gets a DdBook, any other EpubDrmParams gets a DkeBookEx with its
     * certificate parts, EpubIncParams gets a DkeBookEx built from the flattened manifest, and
     * anything else, including null, gets a DkeBookEx with no certificate parts. The constructors
     * are called whatever the outcome, so the caller checks the book's validity.
     */
    public static EpubOpenResult openEpub(String uri, EpubOpenParams params, DkeBook.Callback callback) {
        EpubOpenResult result = new EpubOpenResult();
        String[] proxyInfoList = null;

        // Only the path component of the URI is used, so a file URI turns into a local file path
        // and any query or fragment is dropped.
        File file = new File(Uri.parse(uri).getPath());

        DkeBook book = null;
        if (params instanceof EpubDrmParams) {
            EpubDrmParams epubDrmParams = (EpubDrmParams) params;
            if (params instanceof DdEpubParams) {
                byte[][] rights = null;
                // With a callback, the rights are fetched fresh from updateDrm() instead of using
                // the stored certificate parts.
                if (callback != null) {
                    rights = callback.updateDrm();
                } else {
                    rights = epubDrmParams.mCertParts;
                }
                book = new DdBook(file.getAbsolutePath(), EpubEngine.get().getTempPath(), callback, rights);
            } else {
                book = new DkeBookEx(file.getAbsolutePath(), EpubEngine.get().getTempPath(), callback, epubDrmParams.mCertParts);
            }

        } else if (params instanceof EpubIncParams) {
            EpubIncParams epubIncParams = (EpubIncParams) params;
            // The incremental book is opened from id/path pairs rather than from a single packed
            // file, and the encrypted flag is taken from the params.
            proxyInfoList = getDkeManifest(epubIncParams.mManifest);
            book = new DkeBookEx(file.getAbsolutePath(), proxyInfoList, "", "",  EpubEngine.get().getTempPath(), epubIncParams.mEncrypted);
        } else {
            book = new DkeBookEx(file.getAbsolutePath(), EpubEngine.get().getTempPath(), callback, null);
        }

        // Stays null unless the incremental branch ran, which replaces the result's default empty
        // array.
        result.mDkeManifest = proxyInfoList;
        result.mDkeBook = book;
        return result;
    }

    /**
     * Closes the book only when it is still valid, then clears both fields. A second call is
     * therefore harmless, because it sees a null book.
     */
    public static void closeEpub(EpubOpenResult result) {
        if (result.mDkeBook != null && result.mDkeBook.isValid()) {
            result.mDkeBook.close();
        }

        result.mDkeBook = null;
        result.mDkeManifest = null;
    }

    public static EpubCharAnchor getCharAnchor(long chapterIndex, long paraIndex, long atomIndex) {
        return new EpubCharAnchor(chapterIndex, paraIndex, atomIndex);
    }

    public static EpubTextAnchor getTextAnchor(EpubCharAnchor startAnchor, EpubCharAnchor endAnchor) {
        return new EpubTextAnchor(startAnchor, endAnchor);
    }

    /**
     * 根据锚点类型，交由对应的锚点在给定的书中进行校准。
     * @param book
     * @param anchor
     */
    public static void calibrateAnchor(DkeBook book, Anchor anchor) {
        // Anchors of any other type are left untouched.
        if (anchor instanceof EpubCharAnchor) {
            EpubCharAnchor anchor0 = (EpubCharAnchor)anchor;
            anchor0.calibrate(book);
        } else if (anchor instanceof EpubTextAnchor) {
            EpubTextAnchor anchor0 = (EpubTextAnchor) anchor;
            anchor0.calibrate(book);
        }

    }

    /**
     * Sorts the caller's list in place by text anchor order. Two anchors that are neither before
     * nor after each other compare as equal. Returns true when at least one selection got a new
     * anchor, from either the fuzzy match or the revision update.
     */
    public static boolean fuzzyCalibrateSelections(DkeBook book, List<DocumentSelection<EpubTextAnchor>> selections) {
        Collections.sort(selections, new Comparator<DocumentSelection<EpubTextAnchor>>() {

            @Override
            public int compare(DocumentSelection<EpubTextAnchor> object1, DocumentSelection<EpubTextAnchor> object2) {
                if (object1.getTextAnchor().isBefore(object2.getTextAnchor()))
                    return -1;
                else if (object1.getTextAnchor().isAfter(object2.getTextAnchor()))
                    return 1;
                else return 0;
            }
        });

        boolean anyChanged = false;

        for (int i = 0; i < selections.size(); i++ ) {
            DocumentSelection<EpubTextAnchor> documentSelection = selections.get(i);

            // Only selections that are both strong and permanent are processed; all others keep
            // their anchors.
            if (documentSelection.getTextAnchor().getIsStrong() && documentSelection.getTextAnchor().getIsPermanent()) {
                // The search starts at paragraph 0, atom 0 of the selection's chapter and carries
                // the chapter id, so the chapter can be found by id. The revision and kernel
                // version are empty and the byte offset is -1.
                EpubCharAnchor searchPos = new EpubCharAnchor(documentSelection.getTextAnchor().getStartAnchor().getChapterIndex(), 0, 0,
                        "", documentSelection.getTextAnchor().getStartAnchor().getChapterId(), -1, "");
                boolean temp = fuzzyCalibrateSelection(book, searchPos, documentSelection);
                // Runs only when the fuzzy path refused or found nothing.
                if (!temp) {
                    // 虽然没法fuzzy了，但是还是要更新revision
                    temp = updateDocumentSelectionRevision(book, documentSelection);
                } else {
                    documentSelection.getTextAnchor().getStartAnchor();
                }

                // The fuzzy or update call has already run before this line, so the short-circuit
                // never skips any work.
                anyChanged = anyChanged || temp;
            }
        }

        return anyChanged;
    }


    /**
     * Returns false without touching the selection unless both revisions exist and the book's
     * revision compares strictly greater than the selection's. The sample text must also be long
     * enough: at least 40 characters for ASCII text, at least 10 otherwise. For example, a
     * 25-character English sample is rejected, while a 12-character Chinese sample goes on to the
     * match.
     */
    private static boolean fuzzyCalibrateSelection(DkeBook book, EpubCharAnchor searchPos, DocumentSelection<EpubTextAnchor> docSelection) {
        if (docSelection.getTextAnchor().getStartAnchor().getBookRevision() == null) {
            return false;
        }

        if (book.getBookRevision() == null) {
            return false;
        }

        // Equal revisions stop here, so a selection that was already rewritten with the current
        // revision is never searched again.
        if (book.getBookRevision().compareTo(docSelection.getTextAnchor().getStartAnchor().getBookRevision()) <= 0) {
            // case: 书的revision没有比划线的revision更新
            return false;
        }


        if (TextUtils.isEmpty(docSelection.getSampleText())) {
            return false;
        }

        boolean isAscii = DkTextUtils.isAsciiText(docSelection.getSampleText());
        if (isAscii) {
            if (docSelection.getSampleText().length() < 40) {
                return false;
            }
        } else {
            if (docSelection.getSampleText().length() < 10) {
                return false;
            }
        }

        // Uses the stored chapter id, or the id of the chapter at the stored index when the stored
        // id is empty. The index is then re-resolved from that id, so the search runs in the
        // chapter's place in the current book.
        String chapterId = TextUtils.isEmpty(searchPos.getChapterId()) ? book.getChapterId(searchPos.getChapterIndex()) : searchPos.getChapterId();
        DkFlowPosition startPos = searchPos.getDkFlowPosition(book);
        startPos.mChapterIndex = book.getChapterIndex(chapterId);

        DkeFuzzyMatchResult tempResult = book.fuzzyMatch(chapterId, startPos, docSelection.getSampleText());
        if (tempResult == null) {
            return false;
        }

        // When the search position comes from fuzzyCalibrateSelections, it already sits at 0,0, so
        // this retry is skipped.
        if (tempResult.isEmpty() && (startPos.mParaIndex != 0 || startPos.mAtomIndex != 0)) {
            // case: 在对应位置上没有搜到，从章节开头再搜索一遍
            startPos.mParaIndex = 0;
            startPos.mAtomIndex = 0;

            tempResult = book.fuzzyMatch(chapterId, startPos, docSelection.getSampleText());
        }

        if (tempResult.isEmpty()) {
            return false;
        }

        // 构造一个新的Anchor, search成功之后才设置
        EpubCharAnchor startAnchor = new EpubCharAnchor(tempResult.mStartPos.mChapterIndex, tempResult.mStartPos.mParaIndex, tempResult.mStartPos.mAtomIndex,
                book.getBookRevision(), book.getChapterId(tempResult.mStartPos.mChapterIndex), tempResult.mStartOffset, EpubEngine.get().getKernelVersion());
        EpubCharAnchor endAnchor = new EpubCharAnchor(tempResult.mEndPos.mChapterIndex, tempResult.mEndPos.mParaIndex, tempResult.mEndPos.mAtomIndex,
                book.getBookRevision(), book.getChapterId(tempResult.mEndPos.mChapterIndex), tempResult.mEndOffset, EpubEngine.get().getKernelVersion());
        EpubTextAnchor tempTextAnchor = new EpubTextAnchor(startAnchor, endAnchor);

        // Re-reads the text over the new range, so the stored sample matches what the book now
        // holds.
        String sampleText = book.getChapterTextOfRange(tempTextAnchor.getStartAnchor().getDkFlowPosition(book), tempTextAnchor.getEndAnchor().getDkFlowPosition(book));

        // 更新成功
        docSelection.setTextAnchor(tempTextAnchor);
        docSelection.setSampleText(sampleText);
        return true;
    }

    /**
     * Applies two independent updates. First, when the book's revision is strictly newer, both
     * ends take that revision and re-resolve their chapter index by chapter id, keeping the old
     * index when the lookup returns a negative value. Second, when the stored kernel version
     * differs from the running one, the anchor is recalibrated against the book. Returns false
     * only when neither update applied.
     */
    private static boolean updateDocumentSelectionRevision(DkeBook book, DocumentSelection<EpubTextAnchor> docSelection) {
        EpubTextAnchor tempTextAnchor = null;
        if (docSelection.getTextAnchor().getStartAnchor().getBookRevision() != null && book.getBookRevision() != null &&
                book.getBookRevision().compareTo(docSelection.getTextAnchor().getStartAnchor().getBookRevision()) > 0) {

            long startIndex = book.getChapterIndex(docSelection.getTextAnchor().getStartAnchor().getChapterId());
            long endIndex = book.getChapterIndex(docSelection.getTextAnchor().getEndAnchor().getChapterId());

            EpubCharAnchor startAnchor = new EpubCharAnchor(startIndex < 0 ? docSelection.getTextAnchor().getStartAnchor().getChapterIndex() : startIndex, docSelection.getTextAnchor().getStartAnchor().getParaIndex(), docSelection.getTextAnchor().getStartAnchor().getAtomIndex(),
                    book.getBookRevision(), docSelection.getTextAnchor().getStartAnchor().getChapterId(), docSelection.getTextAnchor().getStartAnchor().getByteOffset(), docSelection.getTextAnchor().getStartAnchor().getKernelVersion());
            EpubCharAnchor endAnchor = new EpubCharAnchor(endIndex < 0 ? docSelection.getTextAnchor().getEndAnchor().getChapterIndex() : endIndex, docSelection.getTextAnchor().getEndAnchor().getParaIndex(), docSelection.getTextAnchor().getEndAnchor().getAtomIndex(),
                    book.getBookRevision(), docSelection.getTextAnchor().getEndAnchor().getChapterId(), docSelection.getTextAnchor().getEndAnchor().getByteOffset(), docSelection.getTextAnchor().getEndAnchor().getKernelVersion());
            tempTextAnchor = new EpubTextAnchor(startAnchor, endAnchor);
        }

        if (!docSelection.getTextAnchor().getStartAnchor().getKernelVersion().equals(EpubEngine.get().getKernelVersion())) {
            if (tempTextAnchor == null) {
                // Copies every field unchanged, so calibration works on a fresh anchor rather than
                // on the one the selection still holds.
                EpubCharAnchor startAnchor = new EpubCharAnchor(docSelection.getTextAnchor().getStartAnchor().getChapterIndex(), docSelection.getTextAnchor().getStartAnchor().getParaIndex(), docSelection.getTextAnchor().getStartAnchor().getAtomIndex(),
                        docSelection.getTextAnchor().getStartAnchor().getBookRevision(), docSelection.getTextAnchor().getStartAnchor().getChapterId(), docSelection.getTextAnchor().getStartAnchor().getByteOffset(), docSelection.getTextAnchor().getStartAnchor().getKernelVersion());
                EpubCharAnchor endAnchor = new EpubCharAnchor(docSelection.getTextAnchor().getEndAnchor().getChapterIndex(), docSelection.getTextAnchor().getEndAnchor().getParaIndex(), docSelection.getTextAnchor().getEndAnchor().getAtomIndex(),
                        docSelection.getTextAnchor().getEndAnchor().getBookRevision(), docSelection.getTextAnchor().getEndAnchor().getChapterId(), docSelection.getTextAnchor().getEndAnchor().getByteOffset(), docSelection.getTextAnchor().getEndAnchor().getKernelVersion());
                tempTextAnchor = new EpubTextAnchor(startAnchor, endAnchor);
            }

            calibrateAnchor(book, tempTextAnchor);
        }

        if (tempTextAnchor == null) {
            return false;
        }

        docSelection.setTextAnchor(tempTextAnchor);
        return true;
    }

    /**
     * Writes into the caller's two positions in place and returns nothing, so the caller must pass
     * allocated positions.
     */
    public static void getDkePageRange(DkeBook book, long chapterIndex, long pageIndex, DkFlowPosition begin, DkFlowPosition end) {
        DkePage page = book.getPageOfChapterEx(chapterIndex, pageIndex);
        page.getBeginPosition(begin);
        page.getEndPosition(end);
    }

    /**
     * A half-open test: true when pos0 is at or after pos1 and before pos2. Chapter indices are
     * only checked to lie within the pos1 to pos2 range, and the paragraph and atom checks that
     * follow ignore the chapter. Example with pos1 at para 3 atom 5 and pos2 at para 3 atom 9:
     * atoms 5 to 8 of para 3 pass, and atom 9 fails. With pos1 at para 2 atom 4 and pos2 at para 5
     * atom 0, para 2 atom 3 fails, any atom of para 4 passes, and para 5 atom 0 fails.
     */
    public static boolean isPos0BetweenPos1Pos2(DkFlowPosition pos0, DkFlowPosition pos1, DkFlowPosition pos2) {
        if (pos0.mChapterIndex < pos1.mChapterIndex || pos0.mChapterIndex > pos2.mChapterIndex) {
            return false;
        }

        if (pos1.mParaIndex == pos2.mParaIndex) {
            return pos0.mParaIndex == pos1.mParaIndex &&
                    pos0.mAtomIndex >= pos1.mAtomIndex && pos0.mAtomIndex < pos2.mAtomIndex;
        } else {
            if (pos0.mParaIndex < pos1.mParaIndex || pos0.mParaIndex > pos2.mParaIndex) {
                return false;
            }

            return !(pos0.mParaIndex == pos1.mParaIndex && (pos0.mAtomIndex < pos1.mAtomIndex)) &&
                    !(pos0.mParaIndex == pos2.mParaIndex && pos0.mAtomIndex >= pos2.mAtomIndex);
        }
    }


    /**
     * The page box runs from (0,0) to the clamped size, and the padding box is that box inset by
     * the padding on each side. For example, a 600 by 800 page with padding 20 on every side gives
     * a padding box from (20,20) to (580,780). Chapters absent from the stuffings map get 0.
     */
    public static DkeParserOption getDkeParserOption(EpubLayoutParams layoutParams, long chapterIndex) {
        int pageWidth = Math.max(layoutParams.mPageWidth, MIN_PAGE_WIDTH);
        int pageHeight = Math.max(layoutParams.mPageHeight, MIN_PAGE_HEIGHT);
        Rect padding = layoutParams.getPagePadding();

        DkeParserOption parserOption = new DkeParserOption();
        parserOption.mPageBox = new DkBox();
        parserOption.mPageBox.mX0 = 0;
        parserOption.mPageBox.mY0 = 0;
        parserOption.mPageBox.mX1 = pageWidth;
        parserOption.mPageBox.mY1 = pageHeight;

        parserOption.mPaddingBox = new DkBox();
        parserOption.mPaddingBox.mX0 = padding.left;
        parserOption.mPaddingBox.mY0 = padding.top;
        parserOption.mPaddingBox.mX1 = pageWidth - padding.right;
        parserOption.mPaddingBox.mY1 = pageHeight - padding.bottom;

        parserOption.mPageTableMode = 1;
        parserOption.mChapterIndex = chapterIndex;
        parserOption.mStuffings = layoutParams.mChapterStuffingsMap.containsKey(chapterIndex) ?
                layoutParams.mChapterStuffingsMap.get(chapterIndex) : 0;
        parserOption.mBleed = layoutParams.mBleedEnabled;

        return parserOption;
    }

    public static String[] getDkeManifest(EpubManifest manifest) {
        // Flattens the manifest into alternating id and path entries, twice the chapter count
        // long. Chapters (c1, a.html) and (c2, b.html) give [c1, a.html, c2, b.html], and an empty
        // manifest gives an empty array.
        String[] proxyInfoList = new String[manifest.getChapterCount() * 2];
        for (int i = 0; i < manifest.getChapterCount(); i++) {
            EpubChapterItem item = manifest.getChapterItem(i);
            proxyInfoList[i * 2 + 0] = item.getItemId();
            proxyInfoList[i * 2 + 1] = item.getItemPath();
        }

        return proxyInfoList;
    }

}
