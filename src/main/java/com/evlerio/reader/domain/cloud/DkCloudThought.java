package com.evlerio.reader.domain.cloud;

import com.evlerio.core.sys.Optional;
import com.evlerio.reader.common.xml.XmlHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

import java.text.ParseException;
import java.util.Date;

/**
 * An annotation with the reader's own words: a note text and whether it is public (unset when the
 * reader never chose). In XML: Content and Open (1 or 0).
 */
public abstract class DkCloudThought extends DkCloudAnnotation {
    private String mNoteText;
    private Optional<Boolean> mIsPublic;

    protected DkCloudThought(String bookRevision, String kernelVersion, String cloudId, long version,
                             Date creationDate, Date modifiedDate, DkCloudRefPos startPos, DkCloudRefPos endPos,
                             String sample, String noteText, Optional<Boolean> isPublic) {
        super(bookRevision, kernelVersion, cloudId, version, creationDate, modifiedDate, startPos, endPos, sample);
        mNoteText = noteText == null ? "" : noteText;
        mIsPublic = isPublic == null ? new Optional<Boolean>() : isPublic;
    }

    protected DkCloudThought(String bookRevision, String kernelVersion, Node xmlNode, long version)
            throws DOMException, ParseException {
        super(bookRevision, kernelVersion, xmlNode, version);
        mNoteText = XmlHelper.optTagString(xmlNode, "Content", "");
        mIsPublic = new Optional<Boolean>();
        if (XmlHelper.hasTag(xmlNode, "Open")) {
            mIsPublic.setValue(optLong(xmlNode, "Open") != 0);
        }
    }

    public String getNoteText() {
        return mNoteText;
    }

    public void setNoteText(String noteText) {
        mNoteText = noteText == null ? "" : noteText;
    }

    public void setPublic(Optional<Boolean> isPublic) {
        mIsPublic = isPublic == null ? new Optional<Boolean>() : isPublic;
    }

    public Optional<Boolean> isPublic() {
        return mIsPublic;
    }

    /**
     * The highlight colour; plain thoughts have none (0).
     */
    public int getHighlightColor() {
        return 0;
    }

    @Override
    protected void fillXmlNode(Node xmlNode) {
        super.fillXmlNode(xmlNode);
        XmlHelper.insertTag(xmlNode, "Content", mNoteText);
        if (mIsPublic.hasValue()) {
            XmlHelper.insertTag(xmlNode, "Open", mIsPublic.getValue() ? "1" : "0");
        }
    }

    @Override
    protected void fillJsonObject(JSONObject jsonObject) throws JSONException {
        super.fillJsonObject(jsonObject);
        jsonObject.put("Content", mNoteText);
        if (mIsPublic.hasValue()) {
            jsonObject.put("Open", mIsPublic.getValue() ? 1 : 0);
        }
    }
}
