/*
 * Represents a bookmark as a cloud annotation, built either from field values or from an XML node.
 * Both constructors hand everything to the superclass, and this class only adds its type tag to
 * XML output.
 */
package com.evlerio.reader.domain.cloud;

import com.evlerio.reader.common.xml.XmlHelper;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class DkCloudBookmark extends DkCloudAnnotation {
	public DkCloudBookmark(String serverId, String bookId, String fileId,
			long bookSize, Date creationDate, Date modifiedDate,
			DkCloudRefPos position, String content) {
		// Passes null for the superclass argument between the position and the content.
		super(serverId, bookId, fileId, bookSize, creationDate, modifiedDate, position, null, content);
	}
	

	public DkCloudBookmark(String bookId, String fileId, Node xmlNode, long bookSize) throws DOMException, ParseException {
		super(bookId, fileId, xmlNode, bookSize);
	}
	
	@Override
	protected void fillXmlNode(Node xmlNode) {
		super.fillXmlNode(xmlNode);
		// The Type tag is added after the superclass has written its own fields.
		XmlHelper.insertTag(xmlNode, "Type", "BOOKMARK");
	}
	
	/**
	 * Empty and without a superclass call, so a bookmark adds no fields to JSON.
	 */
	@Override
	protected void fillJsonObject(JSONObject jsonObject) throws JSONException {
	}
}
