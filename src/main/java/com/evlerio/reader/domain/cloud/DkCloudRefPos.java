/*
 * Holds a reading position as chapter id, chapter index, paragraph index, atom index and byte
 * offset, each of which can be changed through a setter. isAfter and isBefore order two positions
 * by chapter index first and byte offset second, and toJson writes all five values into a JSON
 * array.
 */
package com.evlerio.reader.domain.cloud;

import org.json.JSONArray;

public class DkCloudRefPos {
    private String mChapterId;
    private long mChapterIndex;
    private long mParaIndex;
    private long mAtomIndex;
    private long mByteOffset;

    /**
     * The chapter id comes fourth here, after the three indices, which is a different order from
     * the one toJson writes.
     */
    public DkCloudRefPos(long chapterIndex, long paraIndex, long atomIndex, String chapterId, long byteOffset) {
        mChapterIndex = chapterIndex;
        mParaIndex = paraIndex;
        mAtomIndex = atomIndex;
        mChapterId = chapterId;
        mByteOffset = byteOffset;
    }

    public void setChapterId(String chapterGuid) {
        mChapterId = chapterGuid;
    }

    public String getChapterId() {
        return mChapterId;
    }

    public void setChapterIndex(long chapterIndex) {
        mChapterIndex = chapterIndex;
    }

    public long getChapterIndex() {
        return mChapterIndex;
    }

    public void setParaIndex(long paraIndex) {
        mParaIndex = paraIndex;
    }

    public long getParaIndex() {
        return mParaIndex;
    }

    public void setAtomIndex(long atomIndex) {
        mAtomIndex = atomIndex;
    }

    public long getAtomIndex() {
        return mAtomIndex;
    }

    public void setByteOffset(long offset) {
        mByteOffset = offset;
    }

    public long getByteOffset() {
        return mByteOffset;
    }

    /**
     * A null argument gives false, and equal chapter index and offset also give false, so the test
     * is strict. Paragraph index, atom index and chapter id are never compared. For example,
     * chapter 3 at offset 10 against chapter 3 at offset 4 returns true.
     */
    public boolean isAfter(DkCloudRefPos pos) {
        if (pos == null) {
            return false;
        }
        if (mChapterIndex > pos.getChapterIndex()) {
            return true;
        } else if (mChapterIndex < pos.getChapterIndex()) {
            return false;
        } else {
            if (mByteOffset > pos.getByteOffset()) {
                return true;
            } else if (mByteOffset < pos.getByteOffset()) {
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Mirrors isAfter, so a position is neither before nor after itself or null.
     */
    public boolean isBefore(DkCloudRefPos pos) {
        if (pos == null) {
            return false;
        }
        if (mChapterIndex < pos.getChapterIndex()) {
            return true;
        } else if (mChapterIndex > pos.getChapterIndex()) {
            return false;
        } else {
            if (mByteOffset < pos.getByteOffset()) {
                return true;
            } else if (mByteOffset > pos.getByteOffset()) {
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Readers of the array depend on these slots: 0 id, 1 byte offset, 2 chapter index, 3
     * paragraph index, 4 atom index.
     */
    public JSONArray toJson() {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(mChapterId);
        jsonArray.put(mByteOffset);
        jsonArray.put(mChapterIndex);
        jsonArray.put(mParaIndex);
        jsonArray.put(mAtomIndex);
        return jsonArray;
    }
}
