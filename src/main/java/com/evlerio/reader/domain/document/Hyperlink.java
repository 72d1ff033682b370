/*
 * An abstract link whose target is given as a point anchor, a type string and a URI.
 */
package com.evlerio.reader.domain.document;

public abstract class Hyperlink {

    public abstract PointAnchor getTargetAnchor();

    public abstract String getTargetType();

    public abstract String getTargetUri();
}
