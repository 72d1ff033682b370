/*
 * A book resource identified by descriptor, MD5 string, URI and size, read through a stream, with
 * flags for DRM, availability, unbound and low-quality states, and an optional alternative
 * resource.
 */
package com.evlerio.reader.domain.document.epub;

public interface EpubResource {
    public EpubResourceDescriptor getDescriptor();
    public String getMd5();
    public String getResourceUri();
    public int getResourceSize();
    public EpubResourceStream getStream();
    public boolean hasDrm();
    public boolean isAvailable();
    public boolean isUnbound();
    public boolean isLowQuality();
    public EpubResource getAlternative();
}
