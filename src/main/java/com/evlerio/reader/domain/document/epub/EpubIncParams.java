/*
 * Open parameters that send openEpub down its incremental path, supplying a chapter manifest and
 * an encrypted flag that defaults to true.
 */
package com.evlerio.reader.domain.document.epub;

public class EpubIncParams extends EpubOpenParams {
    public EpubManifest mManifest = null;
    public boolean mEncrypted = true;
}
