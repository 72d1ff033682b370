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
 * A highlighted passage with its colour (XML tag Color) and optional note.
 */
public class DkCloudComment extends DkCloudThought {
    private final int mHighlightColor;

    public DkCloudComment(String bookRevision, String kernelVersion, String cloudId, long version,
                          Date creationDate, Date modifiedDate, DkCloudRefPos startPos, DkCloudRefPos endPos,
                          String sample, String noteText, int highlightColor, Optional<Boolean> isPublic) {
        super(bookRevision, kernelVersion, cloudId, version, creationDate, modifiedDate, startPos, endPos, sample, noteText, isPublic);
        mHighlightColor = highlightColor;
    }

    public DkCloudComment(String bookRevision, String kernelVersion, Node xmlNode, long version)
            throws DOMException, ParseException {
        super(bookRevision, kernelVersion, xmlNode, version);
        mHighlightColor = (int) optLong(xmlNode, "Color");
    }

    @Override
    public int getHighlightColor() {
        return mHighlightColor;
    }

    @Override
    public String getType() {
        return "COMMENT";
    }

    @Override
    protected void fillXmlNode(Node xmlNode) {
        super.fillXmlNode(xmlNode);
        XmlHelper.insertTag(xmlNode, "Type", "COMMENT");
        XmlHelper.insertTag(xmlNode, "Color", Integer.toString(mHighlightColor));
    }

    @Override
    protected void fillJsonObject(JSONObject jsonObject) throws JSONException {
        super.fillJsonObject(jsonObject);
        jsonObject.put("Color", mHighlightColor);
    }
}
