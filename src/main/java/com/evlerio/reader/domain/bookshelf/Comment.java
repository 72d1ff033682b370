package com.evlerio.reader.domain.bookshelf;

import com.evlerio.core.sys.Optional;

import org.json.JSONObject;

/**
 * A highlighted passage with its colour and an optional note; whether the note is public is unset
 * until the reader chooses.
 */
public class Comment extends Annotation {
    private String mNoteText = "";
    private int mHighlightColor = 0;
    private final Optional<Boolean> mPublic = new Optional<Boolean>();

    protected Comment() {
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.COMMENT;
    }

    public String getNoteText() {
        return mNoteText;
    }

    public void setNoteText(String noteText) {
        mNoteText = noteText == null ? "" : noteText;
    }

    public int getHighlightColor() {
        return mHighlightColor;
    }

    public void setHighlightColor(int color) {
        mHighlightColor = color;
    }

    public Optional<Boolean> isPublic() {
        return mPublic;
    }

    public void setPublicValue(boolean isPublic) {
        mPublic.setValue(isPublic);
    }

    @Override
    public Annotation copy() {
        Comment that = new Comment();
        copyTo(that);
        that.setNoteText(getNoteText());
        that.setHighlightColor(getHighlightColor());
        if (mPublic.hasValue()) {
            that.setPublicValue(mPublic.getValue());
        }
        return that;
    }

    @Override
    public String getBodyJsonString() {
        JSONObject body = new JSONObject();
        try {
            body.put("note_text", mNoteText);
            body.put("highlight_color", mHighlightColor);
            if (mPublic.hasValue()) {
                body.put("public", mPublic.getValue().booleanValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    @Override
    public void setBodyJsonString(String s) {
        try {
            JSONObject body = new JSONObject(s);
            mNoteText = body.optString("note_text");
            mHighlightColor = body.optInt("highlight_color", 0);
            if (body.has("public")) {
                mPublic.setValue(body.optBoolean("public"));
            } else {
                mPublic.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
