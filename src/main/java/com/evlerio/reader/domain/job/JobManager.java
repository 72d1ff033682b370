package com.evlerio.reader.domain.job;

public class JobManager {
    public static JobManager get() { return null; }
}
