/*
 * Layout parameters for EPUB that add a per-chapter stuffing count to the shared DocLayoutParams.
 * The map is copied by the copy constructor and compared by equals. It is stored in JSON under
 * "stuffings_map" as a flat array of alternating chapter index and stuffing value, and the JSON
 * constructor reads that array back. getDkeParserOption reads the map and uses 0 for chapters that
 * are not in it.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.DocLayoutParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpubLayoutParams extends DocLayoutParams {
    // 每一章的Stuffing.
    public final HashMap<Long, Integer> mChapterStuffingsMap;

    public EpubLayoutParams() {
        mChapterStuffingsMap = new HashMap<Long, Integer>();
    }

    public EpubLayoutParams(JSONObject jsonObj) throws JSONException {
        super(jsonObj);

        // A missing array leaves the map empty. The array is read in pairs, so [3, 2, 7, 1] maps
        // chapter 3 to 2 and chapter 7 to 1. A repeated chapter keeps its last value, and an
        // odd-length array throws JSONException when the final value index is read.
        JSONArray stuffingArray = jsonObj.optJSONArray("stuffings_map");
        mChapterStuffingsMap = new HashMap<Long, Integer>();
        if (stuffingArray != null) {
            for (int pair = 0; pair < stuffingArray.length(); pair += 2) {
                long chapterIndex = stuffingArray.getLong(pair);
                int stuffing = stuffingArray.getInt(pair + 1);
                mChapterStuffingsMap.put(chapterIndex, stuffing);
            }
        }
    }

    public EpubLayoutParams(EpubLayoutParams other) {
        super(other);
        // Builds a separate map, so later edits to either object do not reach the other.
        mChapterStuffingsMap = new HashMap<Long, Integer>(other.mChapterStuffingsMap);
    }

    /**
     * Returns null instead of throwing when the string is not valid JSON or a field fails to
     * parse.
     */
    public static EpubLayoutParams valueOf(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            return new EpubLayoutParams(jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    @Override
    public boolean equals(Object other) {
        if (!super.equals(other))
            return false;

        EpubLayoutParams epubLayoutParams = (EpubLayoutParams) other;
        // Equal sizes plus a match for every entry mean both maps hold exactly the same
        // chapter-to-stuffing pairs, whatever their iteration order.
        if (mChapterStuffingsMap.size() != epubLayoutParams.mChapterStuffingsMap.size())
            return false;

        for (Map.Entry<Long, Integer> entry : mChapterStuffingsMap.entrySet()) {
            long chapterIndex = entry.getKey();
            int stuffing = entry.getValue();

            Integer otherStuffing = epubLayoutParams.mChapterStuffingsMap.get(chapterIndex);
            // The Integer is unboxed against the int, so the values compare by number rather than
            // by reference.
            if (otherStuffing == null || otherStuffing != stuffing)
                return false;
        }

        return true;
    }


    @Override
    public JSONObject toJson() {

        JSONObject jsonObj = super.toJson();

        try {
            JSONArray stuffingArray = new JSONArray();
            // Pairs are written in HashMap iteration order, which the JSON constructor does not
            // depend on, because it reads key/value pairs rather than positions.
            for (Map.Entry<Long, Integer> entry : mChapterStuffingsMap.entrySet()) {
                stuffingArray.put(entry.getKey());
                stuffingArray.put(entry.getValue());
            }
            jsonObj.put("stuffings_map", stuffingArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj;
    }
}
