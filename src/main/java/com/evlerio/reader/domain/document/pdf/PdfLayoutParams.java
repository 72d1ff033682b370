/*
 * Adds a font scale and per-sub-page content margins to the shared document layout parameters,
 * with JSON round-tripping and value equality. In JSON the margins are one flat array holding four
 * numbers per rect, in left, top, right, bottom order. toJson writes that array and the JSON
 * constructor reads it back.
 */
package com.evlerio.reader.domain.document.pdf;

import android.graphics.RectF;

import com.evlerio.reader.domain.document.DocLayoutParams;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfLayoutParams extends DocLayoutParams {
    public float mFontScale = 1.0f;
    public RectF[] mContentMargins = new RectF[0];

    public PdfLayoutParams() {
    }

    public PdfLayoutParams(PdfLayoutParams params) {
        super(params);
        this.mFontScale = params.mFontScale;
        // The copy shares the same margin array reference as the source, so replacing an element
        // through either object affects both.
        this.mContentMargins = params.mContentMargins;
    }

    public PdfLayoutParams(JSONObject jsonObj) throws JSONException {
        super(jsonObj);
        mFontScale = (float)jsonObj.getDouble("font_scale");
        final JSONArray margins = jsonObj.getJSONArray("content_margins");
        // Values that don't complete a group of four are dropped; a 10-element array yields two
        // rects.
        mContentMargins = new RectF[margins.length() / 4];
        for (int i = 0; i < mContentMargins.length; ++i) {
            mContentMargins[i] = new RectF((float)margins.getDouble(4 * i + 0),
                    (float)margins.getDouble(4 * i + 1),
                    (float)margins.getDouble(4 * i + 2),
                    (float)margins.getDouble(4 * i + 3));
        }
    }

    /**
     * Fixed layout needs both page dimensions negative; a single negative dimension does not
     * count.
     */
    public boolean isFixed() {
        return mPageWidth < 0 && mPageHeight < 0;
    }

    /**
     * Any failure, such as malformed text or a missing key, is printed and returns null instead of
     * throwing.
     */
    public static PdfLayoutParams valueOf(String jsonStr) {
        try {
            final JSONObject jsonObj = new JSONObject(jsonStr);
            return new PdfLayoutParams(jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject toJson() {
        final JSONObject jsonObj = super.toJson();
        try {
            jsonObj.put("font_scale", mFontScale);
            final JSONArray margins = new JSONArray();
            for (int i = 0; i < mContentMargins.length; ++i) {
                margins.put(4 * i + 0, mContentMargins[i].left);
                margins.put(4 * i + 1, mContentMargins[i].top);
                margins.put(4 * i + 2, mContentMargins[i].right);
                margins.put(4 * i + 3, mContentMargins[i].bottom);
            }
            jsonObj.put("content_margins", margins);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }

        final PdfLayoutParams other = (PdfLayoutParams)o;
        if (Float.compare(mFontScale, other.mFontScale) != 0) {
            return false;
        }
        // Arrays.equals compares the rects one by one with RectF.equals, so equal coordinates held
        // in separate arrays still match.
        if (!Arrays.equals(mContentMargins, other.mContentMargins)) {
            return false;
        }

        return true;
    }
}
