package com.evlerio.kernel;

/**
 * A position in a flowing document: chapter, paragraph (node) and atom (character) index.
 */
public class DkFlowPosition {
    public long mChapterIndex = 0;
    public long mParaIndex = 0;
    public long mAtomIndex = 0;

    public DkFlowPosition() {
    }

    public DkFlowPosition(long chapterIndex, long paraIndex, long atomIndex) {
        mChapterIndex = chapterIndex;
        mParaIndex = paraIndex;
        mAtomIndex = atomIndex;
    }

    public DkFlowPosition(DkFlowPosition other) {
        this(other.mChapterIndex, other.mParaIndex, other.mAtomIndex);
    }

    public int compareTo(DkFlowPosition other) {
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
    public boolean equals(Object o) {
        if (!(o instanceof DkFlowPosition)) {
            return false;
        }
        DkFlowPosition p = (DkFlowPosition) o;
        return mChapterIndex == p.mChapterIndex && mParaIndex == p.mParaIndex && mAtomIndex == p.mAtomIndex;
    }

    @Override
    public int hashCode() {
        return (int) (mChapterIndex * 31 * 31 + mParaIndex * 31 + mAtomIndex);
    }

    @Override
    public String toString() {
        return "(" + mChapterIndex + ", " + mParaIndex + ", " + mAtomIndex + ")";
    }
}
