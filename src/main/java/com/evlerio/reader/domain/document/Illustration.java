/*
 * A marker subtype of Picture that declares no members of its own.
 */
package com.evlerio.reader.domain.document;

public interface Illustration extends Picture {
}
