// Stand-in for the Xiaomi passport SDK: what the SDK asks the app about the device.
package com.xiaomi.passport;

public abstract class PassportUserEnvironment {
    private static volatile PassportUserEnvironment sInstance;

    public static void setInstance(PassportUserEnvironment environment) {
        sInstance = environment;
    }

    public static PassportUserEnvironment getInstance() {
        return sInstance;
    }

    public abstract String getBluetoothId();
}
