/*
 * Static checks of the user's kind, read from PersonalPrefs and ReaderEnv.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.account.prefs.PersonalPrefsInterface;

public class UserTypeUtils {

    public static boolean isPublication() {
        int type = PersonalPrefs.get().getUserType();
        // The stored user type is an enum ordinal shifted by one, so if PUBLICATIONS had ordinal
        // 2, the stored value must be 3 to match.
        return type == (PersonalPrefsInterface.UserType.PUBLICATIONS.ordinal() + 1);
    }

    /**
     * 是否为新用户（新安装、且未选择性别）
     *
     * @return 是新用户
     */
    public static boolean isNewbie() {
        boolean isFreshInstall = ReaderEnv.get().isFreshInstall();
        int gender = PersonalPrefs.get().getUserGender();
        // A gender of -1 counts as not chosen, and both conditions must hold.
        return isFreshInstall && gender == -1;
    }
}
