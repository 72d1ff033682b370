package com.evlerio.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.evlerio.core.sys.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The reader process's environment: build and device values, the app's directories and the
 * preferences (the "env" preferences file, one key space per {@link BaseEnv.PrivatePref}).
 * Values written with the setters are kept when the process restarts.
 */
public class ReaderEnv extends BaseEnv {
    public enum BookShelfType {
        Tradition,
        Simple,
        List
    }

    public enum BookshelfItemStyle {
        SIMPLE,
        TRADITIONAL
    }

    private static class Keys {
        static final String FIRST_VERSION_CODE = "global__first_version_code";
        static final String LAST_VERSION_CODE = "global__last_version_code";
        static final String LAST_VERSION_CHANGE_TIME = "global__last_version_change_time";
        static final String EARLY_ACCESS_ID = "global__early_access_id";
        static final String EARLY_ACCESS_DATA = "global__early_access_data";
        static final String SHOULD_SHOW_PRIVACY_AGREEMENT = "global__should_show_privacy_agreement";
        static final String LAST_PRIVACY_POLICY_VERSION = "global__last_privacy_policy_version";
        static final String ANONYMOUS_ACCOUNT_STATE = "global__anonymous_account_state";
        static final String TEENAGER_MODE = "global__teenager_mode";
        static final String NEVER_CHECK_SYSTEM_ACCOUNT_VISIBILITY = "global__never_check_system_account_visibility";
        static final String LAST_GET_CDN_IP_DATE = "global__last_get_cdn_ip_date";
        static final String MARKET_CDN_IP_ON_WAP = "global__market_cdn_ip_on_wap";
        static final String MARKET_CDN_IP_ON_WIFI = "global__market_cdn_ip_on_wifi";
        static final String SECONDARY_STORAGE = "global__secondary_storage";
        static final String IS_SEND_NOW = "global__is_send_now";
        static final String UNZIP_FONTS_RESOURCE = "global__unzip_fonts_resource";
        static final String ADVANCED_ACTION_TIME = "global__advanced_action_time";
        static final String SHOPPING_CART_SITUATION = "store__shopping_cart_situation";
        static final String ONLY_WIFI_UPLOAD_DOWNLOAD = "personal__only_wifi_upload_download";
        static final String ONLY_WIFI_SYNC_EVERNOTE = "personal__only_wifi_sync_evernote";
        static final String BOOKSHELF_ITEM_STYLE = "bookshelf__item_style";
        static final String LAST_HIDE_PULL_DOWN_DAY = "bookshelf__last_hide_pull_down_day";
        static final String GO_TO_DK_FREE_COUNTDOWN = "reading__go_to_dk_free_countdown__";
        static final String READING_XOUT_TIME = "reading__xout_time";
        static final String SHOW_IDEA_HINT = "reading__show_idea_hint";
        static final String SHOW_PURCHASED_HINT = "reading__show_purchased_hint";
        static final String SHOW_DISCOUNT_TOAST_TIME = "reading__show_discount_toast_time";
        static final String SHOW_CHAPTER_DISCOUNT_HINT = "reading__show_chapter_discount_hint";
        static final String READING_PAGE_LAST_SHOW_PRIVACY_DAY = "reading__last_show_privacy_dialog_day";
        static final String KEEP_READING = "reading__keep_reading";
        static final String LAST_SHOW_GUIDE_VIEW_DAY = "welcome__last_show_guide_view_day";
        static final String SKIP_NEWBIE_GUIDE = "welcome__skip_newbie_guide";
        static final String SHOULD_SHOW_NEWBIE_GUIDE = "welcome__should_show_newbie_guide";
        static final String NEED_ADD_NEWBIE_BOOK = "welcome__need_add_newbie_book";
        static final String BOOK_OPEN_TIMES = "reading__book_open_times";
    }

    private static final String DIR_CACHE = "Cache";
    private static final String DIR_TEMP = "Cache/temp";
    private static final String DIR_READING_CACHE = "Cache/reading";
    private static final String DIR_FONTS = "Fonts";
    private static final String DIR_PLUGINS = "Plugins";
    private static final String DIR_MICLOUD_BOOKS = "MiCloudBooks";

    private static ReaderEnv sReaderEnv = null;

    private final DkApp mApp;
    private final SharedPreferences mPrefs;
    private final File mExternalFilesDir;
    private final boolean mFreshInstall;
    private ObjectStore mDb = null;

    protected ReaderEnv(DkApp app) {
        mApp = app;
        mPrefs = app.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
        File external = null;
        try {
            external = app.getExternalFilesDir(null);
        } catch (Throwable t) {
            // no external storage
        }
        mExternalFilesDir = external != null ? external : new File(app.getFilesDir(), "external");
        ensureDirectoryExists(mExternalFilesDir);

        // Remembers the first installed version and when the version last changed.
        final int versionCode = getVersionCode();
        mFreshInstall = !mPrefs.contains(Keys.FIRST_VERSION_CODE);
        final SharedPreferences.Editor editor = mPrefs.edit();
        if (mFreshInstall) {
            editor.putInt(Keys.FIRST_VERSION_CODE, versionCode);
            editor.putBoolean(Keys.IS_SEND_NOW, true);
            editor.putBoolean(Keys.UNZIP_FONTS_RESOURCE, true);
            editor.putBoolean(Keys.NEED_ADD_NEWBIE_BOOK, true);
        }
        if (mPrefs.getInt(Keys.LAST_VERSION_CODE, -1) != versionCode) {
            editor.putInt(Keys.LAST_VERSION_CODE, versionCode);
            editor.putLong(Keys.LAST_VERSION_CHANGE_TIME, System.currentTimeMillis());
        }
        editor.apply();
    }

    public static synchronized void startup(DkApp app) {
        if (sReaderEnv == null) {
            sReaderEnv = new ReaderEnv(app);
            if (mSingleton == null) {
                mSingleton = sReaderEnv;
            }
        }
    }

    public static ReaderEnv get() {
        return sReaderEnv;
    }

    // ---- device and build traits

    /**
     * The voice search's speech service ships with every build of the app.
     */
    public static boolean supportXiaoAiInput() {
        return true;
    }

    /**
     * This build has no third-party apps tab.
     */
    public static boolean supportThirdApp() {
        return false;
    }

    public boolean forHd() {
        return mApp.forHd();
    }

    public boolean forEInk() {
        return mApp.forEInk();
    }

    public boolean onMiui() {
        return !TextUtils.isEmpty(systemProperty("ro.miui.ui.version.name"));
    }

    public boolean isNotchDevice() {
        return "1".equals(systemProperty("ro.miui.notch"));
    }

    public boolean systemNoLessThanQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public String getDeviceType() {
        return Build.MODEL;
    }

    private static String systemProperty(String key) {
        try {
            final Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Throwable t) {
            return "";
        }
    }

    // ---- versions and ids

    @Override
    public int getVersionCode() {
        final PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public String getVersionName() {
        final PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private PackageInfo packageInfo() {
        try {
            return mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getBuildName() {
        return Build.DISPLAY == null ? "" : Build.DISPLAY;
    }

    public String getKernelVersion() {
        try {
            return com.evlerio.kernel.epublib.DkeBook.getKernelVersion();
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public String getDistChannel() {
        return DkPublic.getDkDistChannel(mApp);
    }

    @Override
    public String getAppId() {
        return mApp.getPackageName();
    }

    @Override
    public String getDeviceId() {
        return getReaderDeviceId(mApp);
    }

    /**
     * The version of the device id scheme the DRM certificates are bound to.
     */
    public int getDeviceIdVersion() {
        return 1;
    }

    @Override
    public synchronized String getEarlyAccessId() {
        String id = mPrefs.getString(Keys.EARLY_ACCESS_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString(Keys.EARLY_ACCESS_ID, id).apply();
        }
        return id;
    }

    public String getEarlyAccessData(String defaultValue) {
        return mPrefs.getString(Keys.EARLY_ACCESS_DATA, defaultValue);
    }

    public void setEarlyAccessData(String data) {
        mPrefs.edit().putString(Keys.EARLY_ACCESS_DATA, data).apply();
    }

    @Override
    public String getOaid() {
        return "";
    }

    @Override
    public String getAndroidIdAsMd5() {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            // no id
        }
        return DigestUtils.sum(androidId == null ? "" : androidId, "md5");
    }

    public boolean isFreshInstall() {
        return mFreshInstall;
    }

    public int getFirstVersionCode() {
        return mPrefs.getInt(Keys.FIRST_VERSION_CODE, getVersionCode());
    }

    public boolean isFirstInstalledVersion() {
        return getFirstVersionCode() == getVersionCode();
    }

    public long getLastVersionChangeTime() {
        return mPrefs.getLong(Keys.LAST_VERSION_CHANGE_TIME, 0);
    }

    @Override
    public boolean isWebAccessEnabled() {
        return mApp.isWebAccessEnabled();
    }

    // ---- directories

    private static File ensureDirectoryExists(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public File getExternalFilesDirectory() {
        return mExternalFilesDir;
    }

    public File getSecondaryFilesDirectory() {
        final String path = mPrefs.getString(Keys.SECONDARY_STORAGE, "");
        return TextUtils.isEmpty(path) ? mExternalFilesDir : ensureDirectoryExists(new File(path));
    }

    public void setSecondaryStorageDirectory(File directory) {
        mPrefs.edit().putString(Keys.SECONDARY_STORAGE, new File(directory, "files").getAbsolutePath()).apply();
    }

    @Override
    public File getCacheDirectory() {
        return ensureDirectoryExists(new File(mExternalFilesDir, DIR_CACHE));
    }

    public File getTempDirectory() {
        return ensureDirectoryExists(new File(mExternalFilesDir, DIR_TEMP));
    }

    public File getReadingCacheDirectory() {
        return ensureDirectoryExists(new File(mExternalFilesDir, DIR_READING_CACHE));
    }

    public File getPrivateCacheDirectory() {
        return ensureDirectoryExists(mApp.getCacheDir());
    }

    public File getDatabaseDirectory() {
        return ensureDirectoryExists(new File(mApp.getFilesDir().getParentFile(), "databases"));
    }

    public File getUserFontDirectory() {
        return ensureDirectoryExists(new File(mExternalFilesDir, DIR_FONTS));
    }

    public File getKernelDirectory() {
        return ensureDirectoryExists(new File(mApp.getFilesDir(), "kernel"));
    }

    public File getKernelFontDirectory() {
        return ensureDirectoryExists(new File(getKernelDirectory(), "fonts"));
    }

    public File getPluginsDirectory() {
        return ensureDirectoryExists(new File(mExternalFilesDir, DIR_PLUGINS));
    }

    public boolean isMiCloudBookPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return new File(path).getAbsolutePath().startsWith(new File(mExternalFilesDir, DIR_MICLOUD_BOOKS).getAbsolutePath());
    }

    public File getSystemFontFileZh() {
        return firstExisting("/system/fonts/NotoSansCJK-Regular.ttc", "/system/fonts/NotoSansCJK.ttc",
                "/system/fonts/NotoSansSC-Regular.otf", "/system/fonts/DroidSansFallback.ttf");
    }

    public File getSystemFontFileEn() {
        return firstExisting("/system/fonts/Roboto-Regular.ttf", "/system/fonts/DroidSans.ttf");
    }

    private static File firstExisting(String... paths) {
        for (String path : paths) {
            final File file = new File(path);
            if (file.exists()) {
                return file;
            }
        }
        return new File(paths[0]);
    }

    /**
     * A small store of serializable objects, one file each, under the database directory.
     */
    public synchronized ObjectStore getDb() {
        if (mDb == null) {
            mDb = new ObjectStore(new File(getDatabaseDirectory(), "objects"));
        }
        return mDb;
    }

    public static class ObjectStore {
        private final File mDir;

        ObjectStore(File dir) {
            mDir = ensureDirectoryExists(dir);
        }

        private File fileOf(String key) {
            return new File(mDir, DigestUtils.sum(key, "md5"));
        }

        public synchronized Object readObject(String key) {
            final File file = fileOf(key);
            if (!file.exists()) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return in.readObject();
            } catch (Exception e) {
                return null;
            }
        }

        public synchronized boolean writeObject(String key, Object value) {
            final File file = fileOf(key);
            if (value == null) {
                return file.delete();
            }
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject((Serializable) value);
                return true;
            } catch (IOException | ClassCastException e) {
                file.delete();
                return false;
            }
        }
    }

    // ---- generic preferences

    private static String keyOf(PrivatePref pref, String key) {
        return (pref.toString() + "__" + key).toLowerCase();
    }

    @Override
    public boolean getPrefBoolean(PrivatePref pref, String key, boolean defaultValue) {
        return mPrefs.getBoolean(keyOf(pref, key), defaultValue);
    }

    @Override
    public void setPrefBoolean(PrivatePref pref, String key, boolean value) {
        mPrefs.edit().putBoolean(keyOf(pref, key), value).apply();
    }

    @Override
    public String getPrefString(PrivatePref pref, String key, String defaultValue) {
        return mPrefs.getString(keyOf(pref, key), defaultValue);
    }

    @Override
    public void setPrefString(PrivatePref pref, String key, String value) {
        mPrefs.edit().putString(keyOf(pref, key), value).apply();
    }

    @Override
    public int getPrefInt(PrivatePref pref, String key, int defaultValue) {
        return mPrefs.getInt(keyOf(pref, key), defaultValue);
    }

    @Override
    public void setPrefInt(PrivatePref pref, String key, int value) {
        mPrefs.edit().putInt(keyOf(pref, key), value).apply();
    }

    @Override
    public long getPrefLong(PrivatePref pref, String key, long defaultValue) {
        return mPrefs.getLong(keyOf(pref, key), defaultValue);
    }

    @Override
    public void setPrefLong(PrivatePref pref, String key, long value) {
        mPrefs.edit().putLong(keyOf(pref, key), value).apply();
    }

    /**
     * Writes the preferences to disk now.
     */
    @Override
    public void commitPrefs() {
        mPrefs.edit().commit();
    }

    @Override
    public synchronized long getLastGetCDNIpTime() {
        return mPrefs.getLong(Keys.LAST_GET_CDN_IP_DATE, 0);
    }

    @Override
    public synchronized void setLastGetCDNIpTime(long time) {
        mPrefs.edit().putLong(Keys.LAST_GET_CDN_IP_DATE, time).apply();
    }

    @Override
    public synchronized Set<String> getMarketCDNIpOnWifi() {
        return new HashSet<>(mPrefs.getStringSet(Keys.MARKET_CDN_IP_ON_WIFI, new HashSet<String>()));
    }

    @Override
    public synchronized void setMarketCDNIpOnWifi(Set<String> marketIp) {
        mPrefs.edit().putStringSet(Keys.MARKET_CDN_IP_ON_WIFI, marketIp).apply();
    }

    @Override
    public synchronized Set<String> getMarketCDNIpOnWap() {
        return new HashSet<>(mPrefs.getStringSet(Keys.MARKET_CDN_IP_ON_WAP, new HashSet<String>()));
    }

    @Override
    public synchronized void setMarketCDNIpOnWap(Set<String> marketIp) {
        mPrefs.edit().putStringSet(Keys.MARKET_CDN_IP_ON_WAP, marketIp).apply();
    }

    // ---- named preferences

    private static int today() {
        return localDayCount(System.currentTimeMillis());
    }

    private static int localDayCount(long millis) {
        return (int) ((millis + TimeZone.getDefault().getRawOffset()) / (24 * 60 * 60 * 1000L));
    }

    public void setShouldShowPrivacyAgreement(boolean show) {
        mPrefs.edit().putBoolean(Keys.SHOULD_SHOW_PRIVACY_AGREEMENT, show).apply();
    }

    public boolean getShouldShowPrivacyAgreement() {
        return mPrefs.getBoolean(Keys.SHOULD_SHOW_PRIVACY_AGREEMENT, false);
    }

    public int getLastPrivacyPolicyVersion() {
        return mPrefs.getInt(Keys.LAST_PRIVACY_POLICY_VERSION, 0);
    }

    public void setLastPrivacyPolicyVersion(int version) {
        mPrefs.edit().putInt(Keys.LAST_PRIVACY_POLICY_VERSION, version).apply();
    }

    public int getAnonymousAccountState() {
        return mPrefs.getInt(Keys.ANONYMOUS_ACCOUNT_STATE, -1);
    }

    public void setAnonymousAccountState(int state) {
        mPrefs.edit().putInt(Keys.ANONYMOUS_ACCOUNT_STATE, state).apply();
    }

    public boolean getTeenagerMode() {
        return mPrefs.getBoolean(Keys.TEENAGER_MODE, false);
    }

    /**
     * Returns whether the mode was saved.
     */
    public boolean setTeenagerMode(boolean enable) {
        return mPrefs.edit().putBoolean(Keys.TEENAGER_MODE, enable).commit();
    }

    public boolean getNeverCheckSystemAccountVisibility() {
        return mPrefs.getBoolean(Keys.NEVER_CHECK_SYSTEM_ACCOUNT_VISIBILITY, false);
    }

    public void setNeverCheckSystemAccountVisibility() {
        mPrefs.edit().putBoolean(Keys.NEVER_CHECK_SYSTEM_ACCOUNT_VISIBILITY, true).apply();
    }

    public BookshelfItemStyle getBookshelfItemStyle() {
        try {
            return BookshelfItemStyle.valueOf(mPrefs.getString(Keys.BOOKSHELF_ITEM_STYLE, BookshelfItemStyle.TRADITIONAL.name()));
        } catch (IllegalArgumentException e) {
            return BookshelfItemStyle.TRADITIONAL;
        }
    }

    public void setBookshelfItemStyle(BookshelfItemStyle style) {
        mPrefs.edit().putString(Keys.BOOKSHELF_ITEM_STYLE, style.name()).apply();
    }

    public boolean getIsOnlyWifiUploadDownload() {
        return mPrefs.getBoolean(Keys.ONLY_WIFI_UPLOAD_DOWNLOAD, false);
    }

    public void setIsOnlyWifiUploadDownload(boolean onlyWifi) {
        mPrefs.edit().putBoolean(Keys.ONLY_WIFI_UPLOAD_DOWNLOAD, onlyWifi).apply();
    }

    public boolean getIsOnlyWifiSyncEvernote() {
        return mPrefs.getBoolean(Keys.ONLY_WIFI_SYNC_EVERNOTE, true);
    }

    public void setIsOnlyWifiSyncEvernote(boolean onlyWifi) {
        mPrefs.edit().putBoolean(Keys.ONLY_WIFI_SYNC_EVERNOTE, onlyWifi).apply();
    }

    /**
     * The local day (days since the epoch) the shelf's pull-down panel was last hidden.
     */
    public long getLastHideBookshelfPullDownViewDay() {
        return mPrefs.getLong(Keys.LAST_HIDE_PULL_DOWN_DAY, -1);
    }

    /**
     * Stores the day of the given time; 0 clears it.
     */
    public void setLastHideBookshelfPullDownDay(long millis) {
        mPrefs.edit().putLong(Keys.LAST_HIDE_PULL_DOWN_DAY, millis <= 0 ? -1 : localDayCount(millis)).apply();
    }

    public int getGoToDkFreeCountdown(String bookUuid) {
        return mPrefs.getInt(Keys.GO_TO_DK_FREE_COUNTDOWN + bookUuid, 0);
    }

    public void setGoToDkFreeCountdown(String bookUuid, int countdown) {
        mPrefs.edit().putInt(Keys.GO_TO_DK_FREE_COUNTDOWN + bookUuid, countdown).apply();
    }

    public void setAdvancedActionTime(long time) {
        mPrefs.edit().putLong(Keys.ADVANCED_ACTION_TIME, time).apply();
    }

    public long getAdvancedActionTime() {
        return mPrefs.getLong(Keys.ADVANCED_ACTION_TIME, 0);
    }

    public long getReadingXoutTime() {
        return mPrefs.getLong(Keys.READING_XOUT_TIME, 0);
    }

    public void setReadingXoutTime() {
        mPrefs.edit().putLong(Keys.READING_XOUT_TIME, System.currentTimeMillis()).apply();
    }

    public int getShoppingCartSituation() {
        return mPrefs.getInt(Keys.SHOPPING_CART_SITUATION, 2);
    }

    public void setShoppingCartSituation(int situation) {
        mPrefs.edit().putInt(Keys.SHOPPING_CART_SITUATION, situation).apply();
    }

    public boolean getShowIdeaHint() {
        return mPrefs.getBoolean(Keys.SHOW_IDEA_HINT, true);
    }

    public void setShowIdeaHint(boolean show) {
        mPrefs.edit().putBoolean(Keys.SHOW_IDEA_HINT, show).apply();
    }

    public int getShowPurchasedHint() {
        return mPrefs.getInt(Keys.SHOW_PURCHASED_HINT, 1);
    }

    public void setShowPurchasedHint(int show) {
        mPrefs.edit().putInt(Keys.SHOW_PURCHASED_HINT, show).apply();
    }

    public int getShowDiscountToastTime() {
        return mPrefs.getInt(Keys.SHOW_DISCOUNT_TOAST_TIME, 0);
    }

    public void setShowDiscountToastTime(int day) {
        mPrefs.edit().putInt(Keys.SHOW_DISCOUNT_TOAST_TIME, day).apply();
    }

    public boolean getShowChapterDiscountHint() {
        return mPrefs.getBoolean(Keys.SHOW_CHAPTER_DISCOUNT_HINT, true);
    }

    public void setShowChapterDiscountHint(boolean show) {
        mPrefs.edit().putBoolean(Keys.SHOW_CHAPTER_DISCOUNT_HINT, show).apply();
    }

    public int getReadingPageLastShowPrivacyDialogDay() {
        return mPrefs.getInt(Keys.READING_PAGE_LAST_SHOW_PRIVACY_DAY, -1);
    }

    public void updateReadingPageLastShowPrivacyDialogDay() {
        mPrefs.edit().putInt(Keys.READING_PAGE_LAST_SHOW_PRIVACY_DAY, today()).apply();
    }

    public int getLastShowGuideViewDay() {
        return mPrefs.getInt(Keys.LAST_SHOW_GUIDE_VIEW_DAY, -1);
    }

    /**
     * Stores today as the day the guide was last shown and returns it.
     */
    public int updateLastShowGuideViewDay() {
        final int day = today();
        mPrefs.edit().putInt(Keys.LAST_SHOW_GUIDE_VIEW_DAY, day).apply();
        return day;
    }

    public boolean getKeepReading() {
        return mPrefs.getBoolean(Keys.KEEP_READING, true);
    }

    public void setKeepReading(boolean keep) {
        mPrefs.edit().putBoolean(Keys.KEEP_READING, keep).apply();
    }

    public void setSkipNewbieGuide(boolean skip) {
        mPrefs.edit().putBoolean(Keys.SKIP_NEWBIE_GUIDE, skip).apply();
    }

    public boolean getSkipNewbieGuide() {
        return mPrefs.getBoolean(Keys.SKIP_NEWBIE_GUIDE, false);
    }

    public void setShouldShowNewBieGuide(boolean show) {
        mPrefs.edit().putBoolean(Keys.SHOULD_SHOW_NEWBIE_GUIDE, show).apply();
    }

    public boolean getShouldShowNewBieGuide() {
        return mPrefs.getBoolean(Keys.SHOULD_SHOW_NEWBIE_GUIDE, mFreshInstall);
    }

    public boolean needAddNewbieBook() {
        return mPrefs.getBoolean(Keys.NEED_ADD_NEWBIE_BOOK, false);
    }

    public void setNeedAddNewbieBook(boolean need) {
        mPrefs.edit().putBoolean(Keys.NEED_ADD_NEWBIE_BOOK, need).apply();
    }

    public boolean getIsSendNow() {
        return mPrefs.getBoolean(Keys.IS_SEND_NOW, false);
    }

    public void setIsSendNow(boolean sendNow) {
        mPrefs.edit().putBoolean(Keys.IS_SEND_NOW, sendNow).apply();
    }

    /**
     * Whether the bundled fonts still have to be unpacked.
     */
    public boolean unzipFontsResource() {
        return mPrefs.getBoolean(Keys.UNZIP_FONTS_RESOURCE, true);
    }

    public void setUnzipFontsResource(boolean unzip) {
        mPrefs.edit().putBoolean(Keys.UNZIP_FONTS_RESOURCE, unzip).apply();
    }

    /**
     * How many times a book was opened for reading.
     */
    public int getBookOpenTimes() {
        return mPrefs.getInt(Keys.BOOK_OPEN_TIMES, 0);
    }

    public void increaseBookOpenTimes() {
        mPrefs.edit().putInt(Keys.BOOK_OPEN_TIMES, getBookOpenTimes() + 1).apply();
    }
}
