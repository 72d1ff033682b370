package com.evlerio.reader.domain.cloud;

public class DkCloudComment extends DkCloudAnnotation {
}
