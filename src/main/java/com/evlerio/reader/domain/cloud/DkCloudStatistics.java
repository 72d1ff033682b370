package com.evlerio.reader.domain.cloud;

public class DkCloudStatistics {
    public static DkCloudStatistics get() { return null; }
}
