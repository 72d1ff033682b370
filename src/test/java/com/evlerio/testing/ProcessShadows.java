package com.evlerio.testing;

import com.evlerio.reader.BasePrivacyManager;
import com.evlerio.reader.domain.account.BaseAccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * For a test that runs the reader's process beside home's in this one JVM (AppHarness.startReaderProcessBesideHome):
 * each process's own account and privacy manager, as the classes of that process find them. In two processes each
 * class's get() reads its own process's static; here both share one static, so a test class that runs code of both
 * processes at once names these in @Config(shadows = {...}). Each get() answers the shared static when it holds that
 * process's manager (and remembers it), else the one last seen there.
 */
public final class ProcessShadows {
    private ProcessShadows() {
    }

    @Implements(com.evlerio.home.domain.account.AccountManager.class)
    public static class HomeAccountManager {
        @Implementation
        protected static com.evlerio.home.domain.account.AccountManager get() {
            Object current = BaseAccountManager.get();
            if (current instanceof com.evlerio.home.domain.account.AccountManager) {
                AppHarness.sHomeAccount = current;
            }
            return (com.evlerio.home.domain.account.AccountManager) AppHarness.sHomeAccount;
        }
    }

    @Implements(com.evlerio.reader.domain.account.AccountManager.class)
    public static class ReaderAccountManager {
        @Implementation
        protected static com.evlerio.reader.domain.account.AccountManager get() {
            Object current = BaseAccountManager.get();
            if (current instanceof com.evlerio.reader.domain.account.AccountManager) {
                AppHarness.sReaderAccount = current;
            }
            return (com.evlerio.reader.domain.account.AccountManager) AppHarness.sReaderAccount;
        }
    }

    @Implements(com.evlerio.home.HomePrivacyManager.class)
    public static class HomePrivacyManager {
        @Implementation
        protected static com.evlerio.home.HomePrivacyManager get() {
            Object current = BasePrivacyManager.get();
            if (current instanceof com.evlerio.home.HomePrivacyManager) {
                AppHarness.sHomePrivacy = current;
            }
            return (com.evlerio.home.HomePrivacyManager) AppHarness.sHomePrivacy;
        }
    }

    @Implements(com.evlerio.reader.PrivacyManager.class)
    public static class ReaderPrivacyManager {
        @Implementation
        protected static com.evlerio.reader.PrivacyManager get() {
            Object current = BasePrivacyManager.get();
            if (current instanceof com.evlerio.reader.PrivacyManager) {
                AppHarness.sReaderPrivacy = current;
            }
            return (com.evlerio.reader.PrivacyManager) AppHarness.sReaderPrivacy;
        }
    }
}
