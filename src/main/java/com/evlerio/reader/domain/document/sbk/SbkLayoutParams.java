/*
 * Extends the generic layout parameters with a font scale and a list of content margin rectangles,
 * and round-trips them through JSON. In JSON the margins are one flat number array, four values
 * per rectangle in left, top, right, bottom order. valueOf parses a JSON string into an instance,
 * and equals adds the font scale and margins to the base comparison.
 */
package com.evlerio.reader.domain.document.sbk;

import android.graphics.RectF;

import com.evlerio.reader.domain.document.DocLayoutParams;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SbkLayoutParams extends DocLayoutParams {

    /**
     * Defaults to 1.0 and is stored under the font_scale key.
     */
    public float mFontScale = 1.0f;

    // "content_margins": []
    public RectF[] mContentMargins = new RectF[0];

    public SbkLayoutParams() {
        super();
    }

    public SbkLayoutParams(SbkLayoutParams other) {
        super(other);

        mFontScale = other.mFontScale;

        // Shallow copy.
        mContentMargins = other.mContentMargins;
    }

    /**
     * Both keys are required, and getDouble or getJSONArray throw JSONException if either is
     * missing. The rectangle count is the array length divided by 4 with integer division, so a
     * 9-value array yields 2 rectangles and the ninth value is ignored.
     */
    public SbkLayoutParams(JSONObject json) throws JSONException {
        super(json);

        mFontScale = (float) json.getDouble("font_scale");

        JSONArray jsonArray = json.getJSONArray("content_margins");
        mContentMargins = new RectF[jsonArray.length() / 4];
        for (int i = 0; i < mContentMargins.length; ++i) {
            mContentMargins[i] = new RectF((float) jsonArray.getDouble(i * 4 + 0),
                    (float) jsonArray.getDouble(i * 4 + 1),
                    (float) jsonArray.getDouble(i * 4 + 2),
                    (float) jsonArray.getDouble(i * 4 + 3));
        }
    }

    @Override
    public boolean isFixed() {
        // Counts as fixed only when both page width and page height are negative; one negative
        // dimension alone is not enough.
        return (mPageWidth < 0) && (mPageHeight < 0);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        // Any failure is caught and printed, and the JSON is still returned, possibly without
        // font_scale or content_margins. Each rectangle fills slots i*4 to i*4+3, so rectangle 1
        // occupies indexes 4 to 7.
        try {
            json.put("font_scale", mFontScale);

            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < mContentMargins.length; ++i) {
                jsonArray.put(i * 4 + 0, mContentMargins[i].left);
                jsonArray.put(i * 4 + 1, mContentMargins[i].top);
                jsonArray.put(i * 4 + 2, mContentMargins[i].right);
                jsonArray.put(i * 4 + 3, mContentMargins[i].bottom);
            }
            json.put("content_margins", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Returns null instead of throwing when the text is not valid JSON or a required key is
     * missing.
     */
    public static SbkLayoutParams valueOf(String jsonText) {
        try {
            JSONObject json = new JSONObject(jsonText);
            SbkLayoutParams layoutParams = new SbkLayoutParams(json);

            return layoutParams;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }

        SbkLayoutParams other = (SbkLayoutParams)o;

        if (Float.compare(mFontScale, other.mFontScale) != 0) {
            return false;
        }

        // Arrays.equals compares the margins element by element using RectF.equals, so two
        // distinct arrays with the same coordinates count as equal.
        if (!Arrays.equals(mContentMargins, other.mContentMargins)) {
            return false;
        }

        return true;
    }
}
