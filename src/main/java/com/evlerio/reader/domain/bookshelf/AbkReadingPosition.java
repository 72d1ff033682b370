/*
 * Holds an immutable reading position made of chapter index, offset, chapter id and a percent, and
 * converts it to and from a JSON string and a DkCloudRefPos. Equality between two positions
 * deliberately ignores the percent.
 */
package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;

import com.evlerio.reader.domain.cloud.DkCloudRefPos;

import org.json.JSONObject;

public class AbkReadingPosition {
    public final String mChapterId;
    public final int mIndex;
    public final int mPosition;
    public final float mPercent;

    public AbkReadingPosition(int index, int position, String chapterId, float percent) {
        mIndex = index;
        mPosition = position;
        mChapterId = chapterId;
        // Clamps percent into 0 to 100, so 150 becomes 100 and -5 becomes 0.
        mPercent = Math.max(0F, Math.min(percent, 100F));
    }

    @Override
    public String toString() {
        JSONObject root = new JSONObject();
        try {
            root.put("index", mIndex);
            root.put("position", mPosition);
            root.put("chapter_id", mChapterId);
            root.put("percent", mPercent);
        } catch (Throwable ignored) {
        }
        return root.toString();
    }

    /**
     * Returns null when the JSON is malformed or lacks index, position or chapter_id; percent
     * falls back to 0 when absent.
     */
    public static AbkReadingPosition fromJsonString(String json) {
        try {
            JSONObject root = new JSONObject(json);
            return new AbkReadingPosition(root.getInt("index"), root.getInt("position"), root.getString("chapter_id"), (float) root.optDouble("percent", 0.0));
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static AbkReadingPosition fromPos(DkCloudRefPos pos) {
        // The chapter index and byte offset are narrowed to int by cast, and percent is not
        // carried over, so it starts at 0.
        return pos == null ? null : new AbkReadingPosition((int)pos.getChapterIndex(), (int)pos.getByteOffset() , pos.getChapterId(), 0F);
    }

    public static DkCloudRefPos toDkCloudRefPos(AbkReadingPosition abkReadingPosition) {
        return abkReadingPosition == null ? null : new DkCloudRefPos(abkReadingPosition.mIndex, 0L, 0L, abkReadingPosition.mChapterId, abkReadingPosition.mPosition);
    }

    public static boolean equals(AbkReadingPosition first, AbkReadingPosition second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        // Percent is left out, so positions differing only in percent compare equal.
        return TextUtils.equals(first.mChapterId, second.mChapterId) && first.mIndex == second.mIndex && first.mPosition == second.mPosition;
    }
}
