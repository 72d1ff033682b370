package com.evlerio.reader.domain.document;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Typesetting options of a document: page size, paddings, font size, spacing and fonts. Negative
 * page sizes mean a fixed layout (the page keeps the book's own size).
 */
public class DocLayoutParams {
    public int mPageWidth = 0;
    public int mPageHeight = 0;
    public Rect mPageOuterPadding = new Rect();
    public Rect mPageInnerPadding = new Rect();
    public int mFontSize = 0;
    public double mLineGap = -1.0;
    public double mParaSpacing = -1.0;
    public double mFirstLineIndent = -1.0;
    public HashMap<String, String> mFontMap = new HashMap<String, String>();
    public boolean mBleedEnabled = false;

    public DocLayoutParams() {
    }

    /**
     * The paddings and the font map are copied, so the copy can change without touching the source.
     */
    public DocLayoutParams(DocLayoutParams other) {
        mPageWidth = other.mPageWidth;
        mPageHeight = other.mPageHeight;
        mPageOuterPadding = new Rect(other.mPageOuterPadding);
        mPageInnerPadding = new Rect(other.mPageInnerPadding);
        mFontSize = other.mFontSize;
        mLineGap = other.mLineGap;
        mParaSpacing = other.mParaSpacing;
        mFirstLineIndent = other.mFirstLineIndent;
        mFontMap = new HashMap<String, String>(other.mFontMap);
        mBleedEnabled = other.mBleedEnabled;
    }

    public DocLayoutParams(JSONObject jsonObj) throws JSONException {
        mPageWidth = jsonObj.getInt("page_width");
        mPageHeight = jsonObj.getInt("page_height");
        mPageOuterPadding = rectOf(jsonObj.optJSONArray("page_outer_padding"));
        mPageInnerPadding = rectOf(jsonObj.optJSONArray("page_inner_padding"));
        mFontSize = jsonObj.optInt("font_size", 0);
        mLineGap = jsonObj.optDouble("line_gap", -1.0);
        mParaSpacing = jsonObj.optDouble("para_spacing", -1.0);
        mFirstLineIndent = jsonObj.optDouble("first_line_indent", -1.0);
        mBleedEnabled = jsonObj.optBoolean("bleed_enabled", false);
        JSONObject fonts = jsonObj.optJSONObject("font_map");
        if (fonts != null) {
            Iterator<String> keys = fonts.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mFontMap.put(key, fonts.getString(key));
            }
        }
    }

    private static Rect rectOf(JSONArray array) throws JSONException {
        if (array == null || array.length() < 4) {
            return new Rect();
        }
        return new Rect(array.getInt(0), array.getInt(1), array.getInt(2), array.getInt(3));
    }

    private static JSONArray jsonOf(Rect rect) {
        JSONArray array = new JSONArray();
        array.put(rect.left);
        array.put(rect.top);
        array.put(rect.right);
        array.put(rect.bottom);
        return array;
    }

    /**
     * A fixed layout keeps the pages of the book as they are; it is asked for by negative sizes.
     */
    public boolean isFixed() {
        return mPageWidth < 0 || mPageHeight < 0;
    }

    /**
     * The whole padding between the page edge and the text: the outer plus the inner padding.
     */
    public Rect getPagePadding() {
        return new Rect(mPageOuterPadding.left + mPageInnerPadding.left,
                mPageOuterPadding.top + mPageInnerPadding.top,
                mPageOuterPadding.right + mPageInnerPadding.right,
                mPageOuterPadding.bottom + mPageInnerPadding.bottom);
    }

    /**
     * The text area of a page, in page coordinates.
     */
    public Rect getTextRect() {
        Rect padding = getPagePadding();
        return new Rect(padding.left, padding.top, mPageWidth - padding.right, mPageHeight - padding.bottom);
    }

    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("page_width", mPageWidth);
            jsonObj.put("page_height", mPageHeight);
            jsonObj.put("page_outer_padding", jsonOf(mPageOuterPadding));
            jsonObj.put("page_inner_padding", jsonOf(mPageInnerPadding));
            jsonObj.put("font_size", mFontSize);
            jsonObj.put("line_gap", mLineGap);
            jsonObj.put("para_spacing", mParaSpacing);
            jsonObj.put("first_line_indent", mFirstLineIndent);
            jsonObj.put("bleed_enabled", mBleedEnabled);
            JSONObject fonts = new JSONObject();
            for (Map.Entry<String, String> entry : mFontMap.entrySet()) {
                fonts.put(entry.getKey(), entry.getValue());
            }
            jsonObj.put("font_map", fonts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        DocLayoutParams other = (DocLayoutParams) o;
        return mPageWidth == other.mPageWidth
                && mPageHeight == other.mPageHeight
                && mPageOuterPadding.equals(other.mPageOuterPadding)
                && mPageInnerPadding.equals(other.mPageInnerPadding)
                && mFontSize == other.mFontSize
                && Double.compare(mLineGap, other.mLineGap) == 0
                && Double.compare(mParaSpacing, other.mParaSpacing) == 0
                && Double.compare(mFirstLineIndent, other.mFirstLineIndent) == 0
                && mFontMap.equals(other.mFontMap)
                && mBleedEnabled == other.mBleedEnabled;
    }

    @Override
    public int hashCode() {
        return mPageWidth * 31 + mPageHeight * 7 + mFontSize;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
