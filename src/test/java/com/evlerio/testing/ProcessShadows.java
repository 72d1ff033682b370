package com.evlerio.testing;

import com.evlerio.reader.BasePrivacyManager;
import com.evlerio.reader.domain.account.BaseAccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * For a test that runs the reader's process beside home's in this one JVM (AppHarness.startReaderProcessBesideHome):
 * each process's own account and privacy manager, as the classes of that process find them. In two processes each
 * class's get() reads its own process's static; here both share one static, so a test class that runs code of both
 * processes at once names these in @Config(shadows = {...}).
 */
public final class ProcessShadows {
    private ProcessShadows() {
    }

    @Implements(com.evlerio.home.domain.account.AccountManager.class)
    public static class HomeAccountManager {
        @Implementation
        protected static com.evlerio.home.domain.account.AccountManager get() {
            Object home = AppHarness.sHomeAccount;
            return (com.evlerio.home.domain.account.AccountManager) (home != null ? home : BaseAccountManager.get());
        }
    }

    @Implements(com.evlerio.reader.domain.account.AccountManager.class)
    public static class ReaderAccountManager {
        @Implementation
        protected static com.evlerio.reader.domain.account.AccountManager get() {
            Object reader = AppHarness.sReaderAccount;
            return (com.evlerio.reader.domain.account.AccountManager) (reader != null ? reader : BaseAccountManager.get());
        }
    }

    @Implements(com.evlerio.home.HomePrivacyManager.class)
    public static class HomePrivacyManager {
        @Implementation
        protected static com.evlerio.home.HomePrivacyManager get() {
            Object home = AppHarness.sHomePrivacy;
            return (com.evlerio.home.HomePrivacyManager) (home != null ? home : BasePrivacyManager.get());
        }
    }

    @Implements(com.evlerio.reader.PrivacyManager.class)
    public static class ReaderPrivacyManager {
        @Implementation
        protected static com.evlerio.reader.PrivacyManager get() {
            Object reader = AppHarness.sReaderPrivacy;
            return (com.evlerio.reader.PrivacyManager) (reader != null ? reader : BasePrivacyManager.get());
        }
    }
}
