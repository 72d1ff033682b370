/*
 * Abstract point anchor subtype with no members of its own; ContentTable.doFindEntry searches by
 * it.
 */
package com.evlerio.reader.domain.document;

public abstract class CharAnchor extends PointAnchor {
    protected CharAnchor()
    {
    }
}
