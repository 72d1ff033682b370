/*
 * Subtype of EpubDrmParams that adds no fields or behaviour.
 */
package com.evlerio.reader.domain.document.epub;

public class DdEpubParams extends EpubDrmParams {
}
