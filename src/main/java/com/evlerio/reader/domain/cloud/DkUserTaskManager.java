package com.evlerio.reader.domain.cloud;

public class DkUserTaskManager {
    public static DkUserTaskManager get() { return null; }
}
