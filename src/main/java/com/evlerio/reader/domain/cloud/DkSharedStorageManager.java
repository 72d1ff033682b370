package com.evlerio.reader.domain.cloud;

public class DkSharedStorageManager {
    public static DkSharedStorageManager get() { return null; }
}
