/*
 * Idea is an annotation that adds a note text, a public flag and a server id to the shared anchor,
 * sample and date fields. The three fields travel together as one JSON body through
 * getBodyJsonString and setBodyJsonString. toJson builds a separate flat export object, in which
 * getRefPos encodes each anchor as a five-element array.
 */
package com.evlerio.reader.domain.bookshelf;

import com.evlerio.reader.domain.document.epub.EpubCharAnchor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Idea extends Annotation {
    private String mNoteText;
    private boolean mPublic = false;
    private String mServerId = "";

    protected Idea() {
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.IDEA;
    }

    public String getNoteText() {
        return mNoteText;
    }

    public void setNoteText(String s) {
        mNoteText = s;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String mServerId) {
        this.mServerId = mServerId;
    }

    public boolean isPublic() {
        return mPublic;
    }

    public void setPublic(boolean p) {
        mPublic = p;
    }

    @Override
    public Annotation copy() {
        // Each base and body field is set one by one, so any field not listed here keeps its
        // default in the copy.
        Idea that = new Idea();
        that.setId(this.getId());
        that.setBookId(this.getBookId());
        that.setSample(this.getOriginalSample());
        that.setAddedDate(this.getAddedDate());
        that.setModifiedDate(this.getModifiedDate());
        that.setEndAnchor(this.getEndAnchor());
        that.setStartAnchor(this.getStartAnchor());
        that.setNoteText(this.getNoteText());
        that.setAnnotationUuid(this.getAnnotationUuid());
        that.setServerId(this.getServerId());
        that.setPublic(this.isPublic());
        return that;
    }

    @Override
    public String getBodyJsonString() {
        try {
            JSONObject bodyObject = new JSONObject();
            // org.json drops a key whose value is null, so a null note leaves note_text out, and
            // setBodyJsonString reads that back as an empty string.
            bodyObject.put("note_text", mNoteText);
            bodyObject.put("public", mPublic);
            bodyObject.put("server_id", mServerId);
            return bodyObject.toString();
        } catch (JSONException e) {
        }
        return "";
    }

    @Override
    public void setBodyJsonString(String s) {
        try {
            // For absent keys, optString falls back to an empty string and optBoolean to false, so
            // a body from makeBodyJsonString gives public false and an empty server id. If parsing
            // fails, all three fields stay as they were.
            JSONObject bodyObject = new JSONObject(s);
            mNoteText = bodyObject.optString("note_text");
            mPublic = bodyObject.optBoolean("public");
            mServerId = bodyObject.optString("server_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a body with only note_text. When it is fed to setBodyJsonString, the other two fields
     * take their fallback values.
     */
    public static String makeBodyJsonString(String noteText) {
        try {
            JSONObject bodyObject = new JSONObject();
            bodyObject.put("note_text", noteText);
            return bodyObject.toString();
        } catch (JSONException e) {
        }
        return "";
    }

    public String toJson() {
        JSONObject ret = new JSONObject();
        try {
            // The casts require EpubCharAnchor anchors. If a cast or a put throws, the Throwable
            // catch keeps whatever keys were already put, and that partial object is still
            // returned.
            ret.put("BeginRefPos", getRefPos((EpubCharAnchor) getStartAnchor()));
            ret.put("EndRefPos", getRefPos((EpubCharAnchor) getEndAnchor()));
            ret.put("Content", getNoteText());
            // Dates are held in milliseconds and exported in whole seconds; integer division
            // truncates, so 1999 ms becomes 1.
            ret.put("CreateTime", getAddedDate() / 1000L);
            ret.put("LastModifyTime", getModifiedDate() / 1000L);
            ret.put("RefContent", getOriginalSample());
            ret.put("Open", isPublic() ? 1 : 0);
            ret.put("Type", "IDEA");
            ret.put("DataID", getAnnotationUuid());
        } catch (Throwable e) {
        }
        return ret.toString();
    }

    /**
     * Encodes the anchor as a positional array in a fixed order: chapter id, byte offset, chapter
     * index, paragraph index, atom index.
     */
    private JSONArray getRefPos(EpubCharAnchor anchor) {
        JSONArray ret = new JSONArray();
        ret.put(anchor.getChapterId());
        ret.put(anchor.getByteOffset());
        ret.put(anchor.getChapterIndex());
        ret.put(anchor.getParaIndex());
        ret.put(anchor.getAtomIndex());
        return ret;
    }
}
