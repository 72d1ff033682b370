/*
 * Drawable page type for text documents that adds nothing to the general one.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.PageDrawable;

public abstract class TxtPageDrawable extends PageDrawable {
}
