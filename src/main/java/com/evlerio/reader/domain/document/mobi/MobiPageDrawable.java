/*
 * Empty abstract PageDrawable subtype for MOBI pages.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.PageDrawable;

public abstract class MobiPageDrawable extends PageDrawable
{
}
