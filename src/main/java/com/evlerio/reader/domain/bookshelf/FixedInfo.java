package com.evlerio.reader.domain.bookshelf;

import android.graphics.RectF;

import com.evlerio.reader.ui.general.FixedPagesView;
import com.evlerio.reader.ui.reading.PageAnimationMode;
import com.evlerio.reader.ui.reading.ReadingOrientation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fixed-layout view state a book keeps with its reading position (PDF and comics): whether the
 * fixed mode is on, crop margins (one for every page, or two for even and odd pages, as fractions
 * of the page), scale type, zoom, the visible page's left-top, font size, orientation and page
 * animation.
 */
public class FixedInfo {
    private boolean mIsValid = true;
    private RectF[] mContentMargins = new RectF[]{new RectF()};
    private FixedPagesView.PageScaleType mScaleType = null;
    private float mZoomFactor = 1.0f;
    private int mLeft = 0;
    private int mTop = 0;
    private int mFontSize = 0;
    private ReadingOrientation mReadingOrientation = null;
    private PageAnimationMode mPageAnimationMode = null;

    public FixedInfo() {
    }

    public FixedInfo(String serialized) {
        this();
        if (serialized == null || serialized.length() == 0) {
            return;
        }
        try {
            fromJson(new JSONObject(serialized));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FixedInfo(JSONObject json) {
        this();
        if (json != null) {
            fromJson(json);
        }
    }

    private void fromJson(JSONObject json) {
        mIsValid = json.optBoolean("valid", true);
        mZoomFactor = (float) json.optDouble("zoom_factor", 1.0);
        mLeft = json.optInt("left", 0);
        mTop = json.optInt("top", 0);
        mFontSize = json.optInt("font_size", 0);
        JSONArray margins = json.optJSONArray("content_margins");
        if (margins != null && margins.length() > 0) {
            RectF[] rects = new RectF[margins.length()];
            for (int i = 0; i < rects.length; i++) {
                JSONArray m = margins.optJSONArray(i);
                rects[i] = m == null ? new RectF() : new RectF((float) m.optDouble(0, 0), (float) m.optDouble(1, 0),
                        (float) m.optDouble(2, 0), (float) m.optDouble(3, 0));
            }
            mContentMargins = rects;
        }
        String scaleType = json.optString("scale_type", "");
        if (scaleType.length() > 0) {
            try {
                mScaleType = FixedPagesView.PageScaleType.valueOf(scaleType);
            } catch (Exception ignored) {
            }
        }
        String orientation = json.optString("orientation", "");
        if (orientation.length() > 0) {
            try {
                mReadingOrientation = ReadingOrientation.valueOf(orientation);
            } catch (Exception ignored) {
            }
        }
        String animation = json.optString("page_animation", "");
        if (animation.length() > 0) {
            try {
                mPageAnimationMode = PageAnimationMode.valueOf(animation);
            } catch (Exception ignored) {
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("valid", mIsValid);
            json.put("zoom_factor", (double) mZoomFactor);
            json.put("left", mLeft);
            json.put("top", mTop);
            json.put("font_size", mFontSize);
            JSONArray margins = new JSONArray();
            for (RectF rect : mContentMargins) {
                JSONArray m = new JSONArray();
                m.put((double) rect.left);
                m.put((double) rect.top);
                m.put((double) rect.right);
                m.put((double) rect.bottom);
                margins.put(m);
            }
            json.put("content_margins", margins);
            if (mScaleType != null) {
                json.put("scale_type", mScaleType.name());
            }
            if (mReadingOrientation != null) {
                json.put("orientation", mReadingOrientation.name());
            }
            if (mPageAnimationMode != null) {
                json.put("page_animation", mPageAnimationMode.name());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public boolean isValid() {
        return mIsValid;
    }

    public void setIsValid(boolean valid) {
        mIsValid = valid;
    }

    public RectF[] getContentMargins() {
        return mContentMargins;
    }

    public void setContentMargins(RectF[] margins) {
        mContentMargins = (margins == null || margins.length == 0) ? new RectF[]{new RectF()} : margins;
    }

    /**
     * True when one set of margins applies to every page (not separate even and odd margins).
     */
    public boolean marginsFitAllPages() {
        return mContentMargins.length < 2 || mContentMargins[0].equals(mContentMargins[1]);
    }

    public boolean marginsIsEmpty() {
        for (RectF rect : mContentMargins) {
            if (rect.left != 0 || rect.top != 0 || rect.right != 0 || rect.bottom != 0) {
                return false;
            }
        }
        return true;
    }

    public FixedPagesView.PageScaleType getScaleType() {
        return mScaleType;
    }

    public void setScaleType(FixedPagesView.PageScaleType scaleType) {
        mScaleType = scaleType;
    }

    public float getZoomFactor() {
        return mZoomFactor;
    }

    public void setZoomFactor(float zoomFactor) {
        mZoomFactor = zoomFactor;
    }

    public void setLeftTop(int left, int top) {
        mLeft = left;
        mTop = top;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setFontSize(int fontSize) {
        mFontSize = fontSize;
    }

    public ReadingOrientation getReadingOrientation() {
        return mReadingOrientation;
    }

    public void setReadingOrientation(ReadingOrientation orientation) {
        mReadingOrientation = orientation;
    }

    public PageAnimationMode getPageAnimationMode() {
        return mPageAnimationMode;
    }

    public void setPageAnimationMode(PageAnimationMode mode) {
        mPageAnimationMode = mode;
    }
}
