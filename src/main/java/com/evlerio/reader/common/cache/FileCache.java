package com.evlerio.reader.common.cache;

import com.evlerio.core.sys.DigestUtils;

import java.io.File;
import java.io.Serializable;

/**
 * A cache of files in a directory, one file per key (named from the key's name). A file stays
 * after the process ends, so a later process finds it again; a discarded key's file is deleted.
 */
public class FileCache extends Cache<File> {
    public static class CacheKey extends Cache.CacheKey implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String mName;

        public CacheKey(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CacheKey && ((CacheKey) obj).mName.equals(mName);
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }
    }

    private final File mDirectory;

    private final CacheValueFactory<File> mFileFactory = new CacheValueFactory<File>() {
        @Override
        public File newCacheValue(Object[] args) {
            return (File) args[0];
        }

        @Override
        public boolean reuseCacheValue(File value, Object[] args) {
            return true;
        }
    };

    public FileCache(String name, File directory, int cacheLimit) {
        super(name, cacheLimit, null);
        mDirectory = directory;
        mDirectory.mkdirs();
    }

    private File fileOf(Cache.CacheKey key) {
        return new File(mDirectory, DigestUtils.sum(((CacheKey) key).getName(), "md5"));
    }

    /**
     * A slot for writing the key's file anew.
     */
    public CacheSlot<File> aquireNewSlot(CacheKey key) {
        final File file = fileOf(key);
        file.delete();
        return aquireNewSlot(key, mFileFactory, file);
    }

    @Override
    protected CacheSlot<File> findCacheSlot(Cache.CacheKey key, boolean includeDiscarded) {
        CacheSlot<File> slot = super.findCacheSlot(key, includeDiscarded);
        if (slot == null && super.findCacheSlot(key, true) == null) {
            // A file kept by an earlier process.
            final File file = fileOf(key);
            if (file.isFile()) {
                slot = addCacheSlot(key, mFileFactory, file);
            }
        }
        return slot;
    }

    @Override
    protected void doDiscardCacheSlot(CacheSlot<File> slot) {
        slot.mValue.delete();
    }

    @Override
    protected boolean doRecycleCacheValue(File value, boolean forFull) {
        // A file pushed out by the limit is deleted; otherwise it stays for later.
        if (forFull) {
            value.delete();
        }
        return true;
    }
}
