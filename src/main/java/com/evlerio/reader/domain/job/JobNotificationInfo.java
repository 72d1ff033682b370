package com.evlerio.reader.domain.job;

public class JobNotificationInfo {
}
