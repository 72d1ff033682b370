package com.evlerio.reader.domain.cloud;

public class DkCloudBook {
}
