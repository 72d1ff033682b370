package com.evlerio.reader.domain.cloud;

public class DkCloudThought extends DkCloudAnnotation {
}
