package com.evlerio.reader.domain.cloud;

public abstract class DkCloudAnnotation {
}
