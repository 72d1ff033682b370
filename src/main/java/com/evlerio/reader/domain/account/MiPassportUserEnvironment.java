/*
 * Passport user environment that always reports no Bluetooth id.
 */
package com.evlerio.reader.domain.account;

import com.xiaomi.passport.PassportUserEnvironment;

public class MiPassportUserEnvironment extends PassportUserEnvironment {

    @Override
    public String getBluetoothId() {
        return null;
    }
}
