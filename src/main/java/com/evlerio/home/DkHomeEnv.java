/*
 * Holds app-wide environment for the home app as a singleton created by startup and returned by
 * get: storage directories under external storage, package version info, device identifiers and
 * key-value settings. Settings go through one MMKV instance opened with a fixed ID in the
 * constructor, either under the named keys in GlobalPrefKeys or under PrivatePref-scoped keys
 * built by getPrefKey. System font files are looked up on a pooled background thread at
 * construction and handed over through Coming holders, which getSystemFontFileZh and
 * getSystemFontFileEn read.
 */
package com.evlerio.home;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.sys.Coming;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.core.sys.MiuiUtils;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.home.utils.ServerUriConfig;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.BaseEnv;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * mSingleton, used by startup and get, is inherited from BaseEnv and is not declared here.
 */
public class DkHomeEnv extends BaseEnv {
    public static final String DEFAULT_PRIVACY_VERSION = "20220112";
    /**
     * Returned unchanged by getDeviceRegion; no device lookup is made.
     */
    private static final String DEVICE_REGION = "CN";           //设备区域的标识
    private static final String HOME_ENV_KEY = "home_env_key";  //存储key的值
    // Constants
	private static final String DIR_CACHE = File.separator + "Cache";
	/**
	 * Nested under the cache folder, so getTempDirectory resolves to Cache/temp inside
	 * mExternalFilesDir.
	 */
	private static final String DIR_CACHE_TEMP = DIR_CACHE + File.separator + "temp";

	// Runtime
	private final DkHomeApp mApp;
	private final File mExternalFilesDir;
	/**
	 * Empty until the constructor's background task calls receive; the getters read through
	 * Coming.get.
	 */
	private final Coming<File> mSystemFontFileZh = new Coming<File>();
	private final Coming<File> mSystemFontFileEn = new Coming<File>();
    private MMKV mmkv;
    /**
     * Lazily filled cache for getAndroidIdAsMd5.
     */
    private String mAndroidIdAsMd5;

	public DkHomeEnv(DkHomeApp app) {
		mApp = app;
        // MMKV must be initialized before mmkvWithID opens the named store, and every settings
        // method uses mmkv, so both steps come first.
        MMKV.initialize(mApp); //mmkv初始化
        mmkv = MMKV.mmkvWithID(HOME_ENV_KEY);

		// A folder named after the app at the external storage root; it is not created here, but
		// ensureDirectoryExists creates it along with a subfolder on first use.
		mExternalFilesDir = new File(Environment.getExternalStorageDirectory(), mApp.getAppName());

		// The lookup lists and sorts system font files, so it runs off the constructing thread; zh
		// is resolved first and the English lookup may fall back to the same search.
		PooledThread.runInQueue(new Runnable() {
			@Override
			public void run() {
				File zh = sysFontFileZh();
				File en = sysFontFileEn();

				mSystemFontFileZh.receive(zh);
				mSystemFontFileEn.receive(en);
			}
		});
	}

	/**
	 * Synchronized and null-checked, so repeated startup calls keep the first instance; get
	 * returns null before startup has run.
	 */
	public static synchronized void startup(DkHomeApp app) {
		if (mSingleton == null) {
			mSingleton = new DkHomeEnv(app);
		}
	}

	public static synchronized DkHomeEnv get() {
		return (DkHomeEnv) mSingleton;
	}

	public final File getExternalFilesDirectory() {
		return mExternalFilesDir;
	}

	public File getSystemFontFileZh() {
		return mSystemFontFileZh.get();
	}

	public File getSystemFontFileEn() {
		return mSystemFontFileEn.get();
	}

	/**
	 * Keys stored as written, not prefixed or lowercased the way getPrefKey treats PrivatePref
	 * keys.
	 */
	private static class GlobalPrefKeys {
		// @formatter:off
        private static final String SERVER_CONFIG = "sever_config";
        private static final String FIRST_LAUNCH_KEY = "first_launch_key";      //第一次启动
        private static final String VIP_CLAIMED = "vip_claimed";
		private static final String LAST_GET_CDN_IP_DATE = "global__last_get_cdn_ip_date";
		private static final String MARKET_CDN_IP_ON_WAP = "global__market_cdn_ip_on_wap";
		private static final String MARKET_CDN_IP_ON_WIFI = "global__market_cdn_ip_on_wifi";
        private static final String PREF_PRIVACY_PROTECTION_VERSION = "privacy_protection_version";
        private static final String PREF_WAIT_UPLOAD_AGREE_STATUS_PRIVACY_PROTECTION_VERSION = "wait_upload_agree_status_privacy_protection_version";
        private static final String PREF_LAST_REFUSE_PRIVACY_PROTECTION_VERSION = "last_refuse_privacy_protection_version";
        private static final String PREF_LAST_REFUSE_PRIVACY_PROTECTION_CONTENT = "last_refuse_privacy_protection_content";
        private static final String PREF_LAST_REFUSE_PRIVACY_PROTECTION_DISPLAY_STYLE =
                "last_refuse_privacy_protection_display_style";
		// @formatter:on
	}

    // 第一次启动
    public boolean getFirstLaunchState() {
        // Defaults to true when never written, so a fresh install reports a first launch until
        // setFirstLaunchState stores false.
        return mmkv.getBoolean(GlobalPrefKeys.FIRST_LAUNCH_KEY, true);
    }

    public void setFirstLaunchState() {
        mmkv.putBoolean(GlobalPrefKeys.FIRST_LAUNCH_KEY, false);
    }

    // 开通会员和领取会员
    public boolean vipClaimed() {
        // Set by the home controller's claim session; stays false until a claim succeeds or the
        // server reports an earlier claim.
        return mmkv.getBoolean(GlobalPrefKeys.VIP_CLAIMED, false);
    }

    public void setVipClaimed(boolean claimed) {
        mmkv.putBoolean(GlobalPrefKeys.VIP_CLAIMED, claimed);
    }

	@Override
	public File getCacheDirectory() {
		// Each call creates the folder if missing; mkdirs also creates mExternalFilesDir when
		// needed.
		File directory = new File(mExternalFilesDir, DIR_CACHE);
		ensureDirectoryExists(directory);
		return directory;
	}

	public File getTempDirectory() {
		File directory = new File(mExternalFilesDir, DIR_CACHE_TEMP);
		ensureDirectoryExists(directory);
		return directory;
	}

	public File getPrivateCacheDirectory() {
		File directory = mApp.getCacheDir();
		ensureDirectoryExists(directory);
		return directory;
	}

	/**
	 * Falls back to a fixed version string when the package lookup throws.
	 */
	public synchronized String getVersionName() {
		PackageManager pm = mApp.getPackageManager();
		try {
			PackageInfo pkgInfo;
			pkgInfo = pm.getPackageInfo(mApp.getPackageName(), 0);
			return pkgInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "1.7.0";
		}
	}

	@Override
	public String getAppId() {
		return mApp.getAppId();
	}

	@Override
	public String getBuildName() {
		return "";
	}

	@Override
	public String getDistChannel() {
		return "";
	}

	@Override
	public int getVersionCode() {
		// Returns 0 when the package lookup throws, so 0 marks a failed lookup.
		PackageManager pm = mApp.getPackageManager();
		PackageInfo pkgInfo;
		try {
			pkgInfo = pm.getPackageInfo(mApp.getPackageName(), 0);
			return pkgInfo.versionCode;
		} catch (Throwable t) {
			// Do nothing.
		}

		return 0;
	}

	@Override
	public String getEarlyAccessId() {
		return "";
	}

	@Override
	public String getOaid() {
		return "";
	}

	@Override
	public long getPrefLong(PrivatePref pref, String key, long defaultValue) {
		// Every typed getter and setter keys on getPrefKey, so values written by one pref never
		// collide with another pref's same key.
		return mmkv.getLong(getPrefKey(pref, key), defaultValue);
	}

	@Override
	public boolean getPrefBoolean(PrivatePref pref, String key, boolean defaultValue) {
        return mmkv.getBoolean(getPrefKey(pref, key), defaultValue);
	}

	@Override
	public int getPrefInt(PrivatePref pref, String key, int defaultValue) {
        return mmkv.getInt(getPrefKey(pref, key), defaultValue);
	}

	@Override
	public String getPrefString(PrivatePref pref, String key, String defaultValue) {
        return mmkv.getString(getPrefKey(pref, key), defaultValue);
	}

	@Override
	public void setPrefBoolean(PrivatePref pref, String key, boolean value) {
        mmkv.putBoolean(getPrefKey(pref, key), value);
	}

	@Override
	public void setPrefLong(PrivatePref pref, String key, long value) {
        mmkv.putLong(getPrefKey(pref, key), value);
	}

	@Override
	public void setPrefString(PrivatePref pref, String key, String value) {
        mmkv.putString(getPrefKey(pref, key), value);
	}

	@Override
	public void setPrefInt(PrivatePref pref, String key, int value) {
        mmkv.putInt(getPrefKey(pref, key), value);
	}

	@Override
	public boolean isWebAccessEnabled() {
		return false;
	}


    @Override
	public void commitPrefs() {
        mmkv.edit().apply();
	}

	@Override
	public synchronized Set<String> getMarketCDNIpOnWifi() {
        // A new empty set is the default when the key is absent.
        return mmkv.getStringSet(GlobalPrefKeys.MARKET_CDN_IP_ON_WIFI, new HashSet<>());
	}

	@Override
	public synchronized void setMarketCDNIpOnWifi(Set<String> value) {
        mmkv.putStringSet(GlobalPrefKeys.MARKET_CDN_IP_ON_WIFI, value);
        commitPrefs();
	}

	@Override
	public synchronized Set<String> getMarketCDNIpOnWap() {
        return mmkv.getStringSet(GlobalPrefKeys.MARKET_CDN_IP_ON_WAP, new HashSet<>());
	}

	@Override
	public synchronized void setMarketCDNIpOnWap(Set<String> value) {
        mmkv.putStringSet(GlobalPrefKeys.MARKET_CDN_IP_ON_WAP, value);
        commitPrefs();
	}

	@Override
	public synchronized long getLastGetCDNIpTime() {
        return mmkv.getLong(GlobalPrefKeys.LAST_GET_CDN_IP_DATE, 0L);
	}

	@Override
	public synchronized void setLastGetCDNIpTime(long value) {
        mmkv.putLong(GlobalPrefKeys.LAST_GET_CDN_IP_DATE, value);
        commitPrefs();
	}

    public synchronized void setServerConfig(ServerUriConfig config) {
        // Stored as the enum ordinal; getServerConfig indexes values() with it, defaulting to 0,
        // the first constant, so reordering ServerUriConfig changes which config a stored number
        // selects.
        mmkv.putInt(GlobalPrefKeys.SERVER_CONFIG, config.ordinal());
        commitPrefs();
    }

    public synchronized ServerUriConfig getServerConfig() {
        int config = mmkv.getInt(GlobalPrefKeys.SERVER_CONFIG, 0);
        return ServerUriConfig.values()[config];
    }

	@Override
	public String getDeviceId() {
		return mApp.getDeviceIdPrefix();
	}

	/**
	 * Returns "" when the secure-settings read throws.
	 */
	private String getAndroidId() {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
	}

	@Override
	public String getAndroidIdAsMd5() {
        // Computed on first use and cached; an empty cached value is recomputed on the next call.
        if (TextUtils.isEmpty(mAndroidIdAsMd5)) {
            mAndroidIdAsMd5 = DigestUtils.sum(getAndroidId(), "md5");
        }
        return mAndroidIdAsMd5;
	}

	private String getPrefKey(PrivatePref pref, String key) {
        // Example: a pref whose toString is "Reading" with key "FontSize" becomes
        // "reading__fontsize"; lowercasing makes keys that differ only in case share one slot.
        String k = pref.toString() + "__" + key;
        k = k.toLowerCase();
		return k;
	}

	public static String getDeviceRegion() {
        return DEVICE_REGION;

	}

	public String miuiVersion() {
		// Returns the build's incremental version string only when MiuiUtils.onMiui() holds, else
		// "".
		if (!MiuiUtils.onMiui()) {
			return "";
		}
		return Build.VERSION.INCREMENTAL;
	}

	private File sysFontFileZh() {
		String[] debianZhFonts = new String[]{
				"/system/fonts/NotoSansCJK.ttc",
				"/system/fonts/NotoSansCJK-Regular.ttc",
				"/system/fonts/NotoSansCJKsc-Regular.otf",
				"/system/fonts/NotoSansSC-Regular.otf"
		};
		// On API 23 and above the fixed candidate paths are tried first, in list order; below that
		// only the directory scan runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String font : debianZhFonts) {
				File fontFile = new File(font);
				if (fontFile.exists()) {
					return fontFile;
				}
			}
		}

		// Pick the largest Chinese font in the system font directory.
		List<File> files = FileUtils.listSubFiles(new File("/system/fonts"));
		// Sorts by size, largest first: a positive difference means file1 is bigger and -1 puts it
		// ahead, e.g. a 5 MB and a 2 MB file give diff > 0, so the 5 MB one comes first.
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				long diff = file1.length() - file2.length();
				if (diff > 0) {
					return -1;
				} else if (diff < 0) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		// The first match in size order wins, so the largest file DkUtils.isZhFont accepts is
		// returned.
		for (File file : files) {
			if (DkUtils.isZhFont(file.getAbsolutePath())) {
				return file;
			}
		}

		// No Chinese font found, fall back to DroidSansFallback.ttf.
		Debugger.get().assertUnreachable();
		// Reached only when the scan finds nothing; after the debugger assertion a fixed path is
		// returned whether or not that file exists.
		return new File("/system/fonts", "DroidSansFallback.ttf");
	}

	private File sysFontFileEn() {
		String[] debianEnFonts = new String[]{
				"/system/fonts/Roboto-Regular.ttf",
				"/system/fonts/DroidSans.ttf",
				"/system/fonts/NotoSerif-Regular.ttf"
		};

		// The first existing candidate in list order wins; with none, the Chinese lookup and its
		// scan decide.
		for (String font : debianEnFonts) {
			File en = new File(font);
			if (en.exists()) {
				return en;
			}
		}

		return sysFontFileZh();
	}

	private void ensureDirectoryExists(File directory) {
		// A null directory is ignored; an existing one is left as is.
		if (directory != null && !directory.exists()) {
			directory.mkdirs();
		}
	}

	public String getPrivacyProtctionVersion() {
		// Defaults to DEFAULT_PRIVACY_VERSION when nothing has been stored.
		return mmkv.getString(GlobalPrefKeys.PREF_PRIVACY_PROTECTION_VERSION, DEFAULT_PRIVACY_VERSION);
	}

	public synchronized void setPrivacyProtctionVersion(String privacyProtctionVersion) {
        // apply() runs on the editor returned by putString, then commitPrefs applies again.
        mmkv.putString(GlobalPrefKeys.PREF_PRIVACY_PROTECTION_VERSION, privacyProtctionVersion).apply();
        commitPrefs();
	}

	public String getWaitUploadAgreeStatusPrivacyProtctionVersion() {
        // An empty string means no version is stored.
        return mmkv.getString(GlobalPrefKeys.PREF_WAIT_UPLOAD_AGREE_STATUS_PRIVACY_PROTECTION_VERSION, "");
	}

	public synchronized void setWaitUploadAgreeStatusPrivacyProtctionVersion(String privacyProtctionVersion) {
        mmkv.putString(GlobalPrefKeys.PREF_WAIT_UPLOAD_AGREE_STATUS_PRIVACY_PROTECTION_VERSION,
                privacyProtctionVersion).apply();
        commitPrefs();
	}

	public String getLastRefusePrivacyProtctionVersion() {
        return mmkv.getString(GlobalPrefKeys.PREF_LAST_REFUSE_PRIVACY_PROTECTION_VERSION, "");
	}

	public synchronized void setLastRefusePrivacyProtctionVersion(String privacyProtctionVersion) {
        mmkv.putString(GlobalPrefKeys.PREF_LAST_REFUSE_PRIVACY_PROTECTION_VERSION, privacyProtctionVersion).apply();
        commitPrefs();
	}

	public String getLastRefusePrivacyProtctionContent() {
        return mmkv.getString(GlobalPrefKeys.PREF_LAST_REFUSE_PRIVACY_PROTECTION_CONTENT, "");
	}

	public synchronized void setLastRefusePrivacyProtctionContent(String privacyProtctionContent) {
        mmkv.putString(GlobalPrefKeys.PREF_LAST_REFUSE_PRIVACY_PROTECTION_CONTENT,
                privacyProtctionContent).apply();
        commitPrefs();
	}

	public String getLastRefusePrivacyProtctionDisplayStyle() {
        return mmkv.getString(GlobalPrefKeys.PREF_LAST_REFUSE_PRIVACY_PROTECTION_DISPLAY_STYLE, "");
	}

	public synchronized void setLastRefusePrivacyProtctionDisplayStyle(String privacyProtctionDisplayStyle) {
        mmkv.putString(GlobalPrefKeys.PREF_LAST_REFUSE_PRIVACY_PROTECTION_DISPLAY_STYLE,
                privacyProtctionDisplayStyle).apply();
        commitPrefs();
	}

    /**
     * Gives other code direct access to the shared store, outside the prefixed keys getPrefKey
     * builds.
     */
    public MMKV getMmkv() {
        return mmkv;
    }
}
