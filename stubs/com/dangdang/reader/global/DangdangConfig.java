// Stand-in for the DangDang reader SDK: its server settings. The media API is the local stand-in server named by the setting.
package com.dangdang.reader.global;

public class DangdangConfig {
    public static String SERVER_MEDIA_API2_URL = System.getProperty("dangdang.media.api", "http://127.0.0.1:8080/media/api2.go?");
}
