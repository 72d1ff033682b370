package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;

import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.document.epub.EpubTextAnchor;
import com.evlerio.reader.domain.document.mobi.MobiCharAnchor;
import com.evlerio.reader.domain.document.pdf.PdfCharAnchor;
import com.evlerio.reader.domain.document.sbk.SbkCharAnchor;
import com.evlerio.reader.domain.document.txt.TxtCharAnchor;

import org.json.JSONObject;

/**
 * Where a book was last read: the anchor in the book's own format, the percentage read (0 to
 * 100), the fixed-layout state and the last text read aloud. Stored as the JSON text of
 * toString() in the books table.
 */
public class ReadingPosition {
    private final BookFormat mBookFormat;
    private final PointAnchor mInitialAnchor;
    private final boolean mStored;
    public PointAnchor mAnchor;
    public float mPercent = 0f;
    public FixedInfo mFixedInfo;
    private TextAnchor mLastPlayAudioTextAnchor = null;

    public ReadingPosition(BookFormat format, String serialized) {
        mBookFormat = format == null ? BookFormat.UNKNOWN : format;
        JSONObject json = null;
        if (!TextUtils.isEmpty(serialized)) {
            try {
                json = new JSONObject(serialized);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PointAnchor anchor = null;
        if (json != null) {
            JSONObject anchorJson = json.optJSONObject("anchor");
            if (anchorJson != null) {
                anchor = parseAnchor(mBookFormat, anchorJson);
            }
            mPercent = Math.max(0f, Math.min((float) json.optDouble("percent", 0), 100f));
            mFixedInfo = new FixedInfo(json.optJSONObject("fixed_info"));
            JSONObject audioJson = json.optJSONObject("audio_text_anchor");
            if (audioJson != null && mBookFormat == BookFormat.EPUB) {
                mLastPlayAudioTextAnchor = EpubTextAnchor.valueOf(audioJson);
            }
        } else {
            mFixedInfo = new FixedInfo();
        }
        mStored = anchor != null && (json == null || !json.optBoolean("first_open", false));
        if (anchor == null) {
            anchor = parseAnchor(mBookFormat, new JSONObject());
        }
        mAnchor = anchor;
        mInitialAnchor = anchor;
    }

    static PointAnchor parseAnchor(BookFormat format, JSONObject json) {
        switch (format) {
            case TXT:
                return TxtCharAnchor.valueOf(json);
            case PDF:
                return PdfCharAnchor.valueOf(json);
            case SBK:
                return SbkCharAnchor.valueOf(json);
            case MOBI:
            case AZW3:
                return MobiCharAnchor.valueOf(json);
            default:
                return EpubCharAnchor.valueOf(json);
        }
    }

    public BookFormat getBookFormat() {
        return mBookFormat;
    }

    /**
     * True until a reading anchor was stored or set for the book.
     */
    public boolean isFirstOpen() {
        return !mStored && mAnchor == mInitialAnchor;
    }

    public FixedInfo getFixedInfo() {
        if (mFixedInfo == null) {
            mFixedInfo = new FixedInfo();
        }
        return mFixedInfo;
    }

    public TextAnchor getLastPlayAudioTextAnchor() {
        return mLastPlayAudioTextAnchor;
    }

    public void setLastPlayAudioTextAnchor(TextAnchor anchor) {
        mLastPlayAudioTextAnchor = anchor;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (mAnchor != null) {
                json.put("anchor", mAnchor.toJson());
            }
            json.put("first_open", isFirstOpen());
            json.put("percent", (double) mPercent);
            json.put("fixed_info", getFixedInfo().toJson());
            if (mLastPlayAudioTextAnchor instanceof EpubTextAnchor) {
                json.put("audio_text_anchor", ((EpubTextAnchor) mLastPlayAudioTextAnchor).toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
