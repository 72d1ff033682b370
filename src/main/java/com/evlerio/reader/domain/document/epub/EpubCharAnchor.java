package com.evlerio.reader.domain.document.epub;

import android.text.TextUtils;

import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.epublib.DkeBook;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.RangeAnchor;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The position of one character of an EPUB: chapter, paragraph and atom index. It may also carry a
 * reference position (book revision, chapter id, byte offset in the chapter, kernel version) that
 * lets it be moved to the same text in a later revision of the book.
 */
public class EpubCharAnchor extends CharAnchor {
    private long mChapterIndex;
    private long mParaIndex;
    private long mAtomIndex;
    private String mBookRevision;
    private String mChapterId;
    private long mByteOffset;
    private String mKernelVersion;

    /**
     * The page index in its chapter found by the last typesetting, valid for the context below.
     */
    public long mCachedChapterPageIndex = -1;
    private WeakReference<EpubTypesettingContext> mCachedIndexContext = null;

    protected EpubCharAnchor(long chapterIndex, long paraIndex, long atomIndex) {
        this(chapterIndex, paraIndex, atomIndex, "", "", -1, "");
    }

    protected EpubCharAnchor(long chapterIndex, long paraIndex, long atomIndex,
                             String bookRevision, String chapterId, long byteOffset, String kernelVersion) {
        mChapterIndex = chapterIndex;
        mParaIndex = paraIndex;
        mAtomIndex = atomIndex;
        mBookRevision = bookRevision == null ? "" : bookRevision;
        mChapterId = chapterId == null ? "" : chapterId;
        mByteOffset = byteOffset;
        mKernelVersion = kernelVersion == null ? "" : kernelVersion;
    }

    public long getChapterIndex() {
        return mChapterIndex;
    }

    public long getParaIndex() {
        return mParaIndex;
    }

    public long getAtomIndex() {
        return mAtomIndex;
    }

    public String getBookRevision() {
        return mBookRevision;
    }

    public String getChapterId() {
        return mChapterId;
    }

    public long getByteOffset() {
        return mByteOffset;
    }

    public String getKernelVersion() {
        return mKernelVersion;
    }

    public void setCachedIndexContextReference(EpubTypesettingContext context) {
        mCachedIndexContext = context == null ? null : new WeakReference<EpubTypesettingContext>(context);
    }

    public EpubTypesettingContext getCachedIndexContextReference() {
        return mCachedIndexContext == null ? null : mCachedIndexContext.get();
    }

    public DkFlowPosition getDkFlowPosition(DkeBook book) {
        return new DkFlowPosition(mChapterIndex, mParaIndex, mAtomIndex);
    }

    /**
     * Brings the anchor in line with the given book. An anchor made for another revision of the book
     * is moved through its chapter id and byte offset; an anchor without a reference position gets
     * one from the book. Returns whether the anchor changed.
     */
    protected boolean calibrate(DkeBook book) {
        if (book == null || !book.isValid()) {
            return false;
        }
        String revision = book.getBookRevision();
        if (revision == null) {
            revision = "";
        }
        if (!TextUtils.isEmpty(mBookRevision) && !TextUtils.equals(mBookRevision, revision)
                && !TextUtils.isEmpty(mChapterId) && mByteOffset >= 0) {
            long chapterIndex = book.getChapterIndex(mChapterId);
            if (chapterIndex < 0) {
                return false;
            }
            long byteOffset = book.updateByteOffset(mChapterId, mByteOffset, mBookRevision, revision);
            DkFlowPosition[] range = book.getFlowPositionRange(chapterIndex, byteOffset, chapterIndex, byteOffset);
            if (range == null || range.length == 0 || range[0] == null) {
                return false;
            }
            mChapterIndex = range[0].mChapterIndex;
            mParaIndex = range[0].mParaIndex;
            mAtomIndex = range[0].mAtomIndex;
            mByteOffset = byteOffset;
            mBookRevision = revision;
            return true;
        }
        if (TextUtils.isEmpty(mBookRevision) || TextUtils.isEmpty(mChapterId) || mByteOffset < 0) {
            DkFlowPosition position = getDkFlowPosition(book);
            long[] offsets = book.getByteOffsetRange(position, position);
            mChapterId = book.getChapterId(mChapterIndex);
            mByteOffset = offsets != null && offsets.length > 0 ? offsets[0] : 0;
            mBookRevision = revision;
            if (TextUtils.isEmpty(mKernelVersion)) {
                mKernelVersion = EpubEngine.get() == null ? "" : EpubEngine.get().getKernelVersion();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean getIsCalibrated() {
        return !TextUtils.isEmpty(mBookRevision) && !TextUtils.isEmpty(mChapterId) && mByteOffset >= 0;
    }

    public static EpubCharAnchor valueOf(String data) {
        try {
            return valueOf(new JSONObject(data));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static EpubCharAnchor valueOf(JSONObject jsonObject) {
        try {
            return new EpubCharAnchor(
                    jsonObject.optLong("chapter_index", 0),
                    jsonObject.optLong("para_index", 0),
                    jsonObject.optLong("atom_index", 0),
                    jsonObject.optString("book_revision", ""),
                    jsonObject.optString("chapter_id", ""),
                    jsonObject.optLong("byte_offset", -1),
                    jsonObject.optString("kernel_version", ""));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("chapter_index", mChapterIndex);
            jo.put("para_index", mParaIndex);
            jo.put("atom_index", mAtomIndex);
            jo.put("book_revision", mBookRevision);
            jo.put("chapter_id", mChapterId);
            jo.put("byte_offset", mByteOffset);
            jo.put("kernel_version", mKernelVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo;
    }

    private int compareTo(EpubCharAnchor other) {
        if (mChapterIndex != other.mChapterIndex) {
            return mChapterIndex < other.mChapterIndex ? -1 : 1;
        }
        if (mParaIndex != other.mParaIndex) {
            return mParaIndex < other.mParaIndex ? -1 : 1;
        }
        if (mAtomIndex != other.mAtomIndex) {
            return mAtomIndex < other.mAtomIndex ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean getIsValid() {
        return true;
    }

    @Override
    public boolean getIsWeak() {
        return false;
    }

    @Override
    public boolean getIsPermanent() {
        return true;
    }

    @Override
    public boolean waitForStrong() {
        return true;
    }

    @Override
    public boolean waitForStrong(long maxWaitTime) {
        return true;
    }

    @Override
    public boolean isBefore(Anchor another) {
        if (another instanceof RangeAnchor) {
            Anchor start = ((RangeAnchor) another).getStartAnchor();
            return start != null && isBefore(start);
        }
        return compareTo((EpubCharAnchor) another) < 0;
    }

    @Override
    public boolean isAfter(Anchor another) {
        if (another instanceof RangeAnchor) {
            Anchor end = ((RangeAnchor) another).getEndAnchor();
            return end != null && !isBefore(end);
        }
        return compareTo((EpubCharAnchor) another) > 0;
    }

    /**
     * Two anchors are the same position when their indices match; the reference data does not count.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EpubCharAnchor)) {
            return false;
        }
        EpubCharAnchor other = (EpubCharAnchor) o;
        return mChapterIndex == other.mChapterIndex && mParaIndex == other.mParaIndex && mAtomIndex == other.mAtomIndex;
    }

    @Override
    public int hashCode() {
        return (int) (mChapterIndex * 961 + mParaIndex * 31 + mAtomIndex);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
