package com.evlerio.kernel.epublib;

/**
 * A resource of a book package (a chapter, an image, a font...): its path in the package, where to
 * fetch it, its size and digest, and its type (0 structure, 1 text, 2 image, 3 font, 4 media).
 */
public class DkeResourceDescriptor {
    public String packUri = "";
    public String resourceUri = "";
    public long resourceSize = 0;
    public String resourceMd5 = "";
    public String lowQualityUri = "";
    public long lowQualitySize = 0;
    public String lowQualityMd5 = "";
    public boolean hasDrm = false;
    public int resourceType = 0;
}
