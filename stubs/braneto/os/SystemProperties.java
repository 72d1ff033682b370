// Stand-in for the ROM SDK's braneto.os.SystemProperties: reads the device's system properties through the platform.
package braneto.os;

public class SystemProperties {
    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }
}
