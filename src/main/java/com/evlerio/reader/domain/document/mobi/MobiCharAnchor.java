/*
 * Identifies a text position in a MOBI document by three ints: paragraph, element and character
 * index. It converts to and from a JSON object with the keys para_index, element_index and
 * char_index. Positions compare in that order, paragraph first, so the three indexes act like the
 * digits of one ordered key. The anchor always reports itself valid, strong, permanent and
 * calibrated, so its wait methods return at once. toString prints the JSON form.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.RangeAnchor;

import org.json.JSONObject;

public class MobiCharAnchor extends CharAnchor
{
    private final int mParaIndex;
    private final int mElementIndex;
    private final int mCharIndex;

    protected MobiCharAnchor(int paraIndex, int elementIndex, int charIndex)
    {
        mParaIndex = paraIndex;
        mElementIndex = elementIndex;
        mCharIndex = charIndex;
    }

    public int getCharIndex()
    {
        return mCharIndex;
    }

    public int getParaIndex()
    {
        return mParaIndex;
    }

    public int getElementIndex()
    {
        return mElementIndex;
    }

    /**
     * Parses the text as JSON and hands it to the JSONObject overload; malformed text is caught,
     * printed and turned into null.
     */
    public static MobiCharAnchor valueOf(String data)
    {
        try
        {
            return valueOf(new JSONObject(data));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Missing keys default to 0 through optInt, so {"para_index":3} gives the anchor (3, 0, 0); a
     * null object throws inside the try and yields null.
     */
    public static MobiCharAnchor valueOf(JSONObject jsonObject)
    {
        try
        {
            int paraIndex = jsonObject.optInt("para_index", 0);
            int elementIndex = jsonObject.optInt("element_index", 0);
            int charIndex = jsonObject.optInt("char_index", 0);
            return new MobiCharAnchor(paraIndex, elementIndex, charIndex);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public JSONObject toJson()
    {
        // Errors from put are printed and swallowed, and whatever has been filled in so far is
        // still returned.
        JSONObject jo = new JSONObject();
        try
        {
            jo.put("para_index", getParaIndex());
            jo.put("element_index", getElementIndex());
            jo.put("char_index", getCharIndex());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public boolean getIsValid()
    {
        return true;
    }

    @Override
    public boolean getIsWeak()
    {
        return false;
    }

    @Override
    public boolean getIsPermanent()
    {
        return true;
    }

    @Override
    public boolean getIsCalibrated()
    {
        return true;
    }

    /**
     * Compares lexicographically on paragraph, then element, then character index: (2,9,9) is
     * before (3,0,0) and (3,1,4) is before (3,1,7), while equal anchors are neither. A RangeAnchor
     * is compared by its start anchor; any other argument must be a MobiCharAnchor or the cast
     * throws ClassCastException.
     */
    @Override
    public boolean isBefore(Anchor another)
    {
        if (another instanceof RangeAnchor)
        {
            return isBefore(((RangeAnchor)another).getStartAnchor());
        }

        MobiCharAnchor mca = (MobiCharAnchor)another;
        if (mParaIndex < mca.mParaIndex)
        {
            return true;
        }
        if (mParaIndex == mca.mParaIndex && mElementIndex < mca.mElementIndex)
        {
            return true;
        }
        if (mParaIndex == mca.mParaIndex && mElementIndex == mca.mElementIndex && mCharIndex < mca.mCharIndex)
        {
            return true;
        }
        return false;
    }

    /**
     * Mirror of isBefore with the comparisons reversed, except that a RangeAnchor counts as passed
     * only when this anchor is at or after its end anchor, through the inherited isAfterOrEqual.
     */
    @Override
    public boolean isAfter(Anchor another)
    {
        if (another instanceof RangeAnchor)
        {
            return isAfterOrEqual(((RangeAnchor)another).getEndAnchor());
        }

        MobiCharAnchor mca = (MobiCharAnchor)another;
        if (mParaIndex > mca.mParaIndex)
        {
            return true;
        }
        if (mParaIndex == mca.mParaIndex && mElementIndex > mca.mElementIndex)
        {
            return true;
        }
        if (mParaIndex == mca.mParaIndex && mElementIndex == mca.mElementIndex && mCharIndex > mca.mCharIndex)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean waitForStrong()
    {
        return true;
    }

    @Override
    public boolean waitForStrong(long maxWaitTime)
    {
        return true;
    }

    /**
     * Equal when all three indexes match; any object that is not a MobiCharAnchor, null included,
     * is unequal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof MobiCharAnchor == false)
        {
            return false;
        }
        MobiCharAnchor another = (MobiCharAnchor)o;
        return this.mParaIndex == another.mParaIndex &&
            this.mElementIndex == another.mElementIndex &&
            this.mCharIndex == another.mCharIndex;
    }

    @Override
    public String toString()
    {
        return toJson().toString();
    }
}
