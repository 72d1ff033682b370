/*
 * An anchor for a single point that can be written out as a JSON object.
 */
package com.evlerio.reader.domain.document;

import org.json.JSONObject;

public abstract class PointAnchor extends Anchor {
	public abstract JSONObject toJson();
}
