package com.evlerio.reader.domain.document.epub;

import com.evlerio.kernel.epublib.DkeResourceDescriptor;

/**
 * A resource of a book package as the reader sees it; made from the kernel's descriptor.
 */
public class EpubResourceDescriptor {
    public final String packUri;
    public final String resourceUri;
    public final long resourceSize;
    public final String resourceMd5;
    public final String lowQualityUri;
    public final long lowQualitySize;
    public final String lowQualityMd5;
    public final boolean hasDrm;
    public final EpubResourceType resourceType;

    public EpubResourceDescriptor(DkeResourceDescriptor desc) {
        packUri = desc.packUri;
        resourceUri = desc.resourceUri;
        resourceSize = desc.resourceSize;
        resourceMd5 = desc.resourceMd5;
        lowQualityUri = desc.lowQualityUri;
        lowQualitySize = desc.lowQualitySize;
        lowQualityMd5 = desc.lowQualityMd5;
        hasDrm = desc.hasDrm;
        EpubResourceType[] types = EpubResourceType.values();
        resourceType = desc.resourceType >= 0 && desc.resourceType < types.length ? types[desc.resourceType] : EpubResourceType.STRUCT;
    }
}
