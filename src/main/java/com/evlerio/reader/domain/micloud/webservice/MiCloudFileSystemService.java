package com.evlerio.reader.domain.micloud.webservice;

public class MiCloudFileSystemService {
}
