package com.evlerio.reader.domain.micloud;

public class KssFileDownloadData {
}
