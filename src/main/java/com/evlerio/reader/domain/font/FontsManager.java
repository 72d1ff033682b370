/*
 * Tracks the reader's fonts as a singleton: fonts found on local storage, the font list fetched
 * from the server, and which of those server fonts are still missing. initFonts scans the kernel
 * and user font directories, then subtracts what it finds from the server list. A file observer, a
 * media-mounted receiver and download-center callbacks trigger rescans, and FontInfoListener
 * callbacks report changes. Missing fonts are queued through DownloadCenter under file URIs in the
 * user font directory, and status queries look tasks up by those same URIs. prepare must run once
 * startup has built the instance, so that the watchers are started and registered.
 */
package com.evlerio.reader.domain.font;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.text.TextUtils;

import com.evlerio.common.AsyncTaskUtils;
import com.evlerio.common.FontNameGetter;
import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.io.StreamUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.downloadcenter.DownloadCenter;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterListener;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterRequest;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterTask;
import com.evlerio.reader.domain.downloadcenter.FontDownloadInfo;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.FileTransferPrompter.FlowChargingTransferChoice;
import com.evlerio.readercore.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FontsManager extends BroadcastReceiver
implements Singleton, DownloadCenterListener {
	private static final SingletonWrapper<FontsManager> sWrapper = new SingletonWrapper<FontsManager>();
	/** 服务器返回的字体包列表 */
	private static final LinkedList<RemoteFontInfo> mDkFontPacakgeInfos = new LinkedList<RemoteFontInfo>();
	public static final String FONT_FILE_EXTENTION = "ttf";
	public static final String FONT_FILE_EXTENTION2 = "otf";
	public static final String FONT_FILE_EXTENTION_WITH_DOT = "."
			+ FONT_FILE_EXTENTION;
	public static final String FONT_FILE_EXTENTION2_WITH_DOT = "."
			+ FONT_FILE_EXTENTION2;
	public static final String READING_PROMPT_FONT = "reading_prompt_font";
	/**
	 * Start time of the last accepted updateFont call, shared through a static field and read by
	 * updateFont to drop calls that come too soon.
	 */
	private static volatile long startUpdateFontTime = 0;
	/**
	 * Milliseconds used both as the debounce window and as the delay before a FontUpdateTask runs.
	 */
	private static final int updateTimeDelay = 2000;

	public class FontInfo {
		protected String mFontName;
		protected String mFileName;
		/**
		 * Starts as true; initialisation sets it per file only for fonts scanned from disk.
		 */
		protected boolean mIsZhFont = true;

		public String getFontName() {
			return mFontName;
		}

		public String getFileName() {
			return mFileName;
		}

		public boolean getIsZhFont() {
			return mIsZhFont;
		}
	}

	public class LocalFontInfo extends FontInfo {
		protected File mFontFile;
		protected String mFullPath;
		/**
		 * True only for the single "system font" entry that initLocalFontsList appends, which has
		 * an empty path and file name.
		 */
		protected boolean mIsSystemFont = false;

		protected LocalFontInfo() {
			super();
		}

		public File getFontFile() {
			return mFontFile;
		}

		public String getFullPath() {
			return mFullPath;
		}

		public String getFontFileName() {
			return mFileName;
		}

		@Override
		public String getFontName() {
			return mFontName;
		}

		public boolean getIsSystemFont() {
			return mIsSystemFont;
		}
	}

	public class RemoteFontInfo extends FontInfo {

		protected String mMd5;
		protected String mURL;
		protected long mLength;

		protected RemoteFontInfo(String name, String fileName, long length) {
			super();
			mFontName = name;
			mFileName = fileName;
			mLength = length;
		}

		public String getURL() {
			return mURL;
		}

		public String getMd5() {
			return mMd5;
		}

		public long getLength() {
			return mLength;
		}

		public static final String TAG_UPDATE_FONT_LENGTH = "size";
		public static final String TAG_UPDATE_FONT_MD5 = "md5";
		public static final String TAG_UPDATE_FONT_NAME = "name";
		public static final String TAG_UPDATE_FONT_URI = "url";
	}

	/**
	 * Snapshot built by getRemoteFontStatus; counts are numbers of server fonts, and sizes are in
	 * the units of the server's "size" field.
	 */
	public static class RemoteFontStatus {
		public int totalCount = 0;
		public long totalSize = 0;
		public int downloadedCount = 0;
		public long downloadedSize = 0;
		public boolean downloading = false;
	}

	private final DkApp mApp;
	private final ReaderEnv mReaderEnv;
	private final FileObserver mFileObserver;
	/**
	 * Set by initFonts; ensureFontsInitialized uses it to run the first scan lazily.
	 */
	private boolean mFontsInitialized = false;
	private final List<LocalFontInfo> mLocalFontInfos = new CopyOnWriteArrayList<LocalFontInfo>();
	/**
	 * Server fonts whose file name matches no local font, ignoring case; rebuilt by initFonts and
	 * by a successful server query.
	 */
	private final List<RemoteFontInfo> mRemoteFontInfos = new CopyOnWriteArrayList<RemoteFontInfo>();
	private final LinkedList<FontInfoListener> mListeners = new LinkedList<FontInfoListener>();
	private final LinkedList<FontReleaseListener> mReleaseListeners = new LinkedList<FontReleaseListener>();
	private WebSession mWebSession = null;
	/**
	 * True after the server list has been parsed; initRemoteFontsList clears it again, so the next
	 * queryFontInfo refetches.
	 */
	private boolean mGetServerFontInfoSuccess = false;
	/**
	 * True only if external storage was mounted for both directory scans.
	 */
	private boolean mLoadedFont = false;

	private FontsManager(final DkApp app, final ReaderEnv readerEnv) {
		mApp = app;
		mReaderEnv = readerEnv;

		// Starts fetching the server font list at construction, with nothing to run afterwards.
		queryFontInfo(new Runnable() {
			@Override
			public void run() {

			}
		});

		// Created here, but it does not deliver events until prepare calls startWatching.
		mFileObserver = new FileObserver(ReaderEnv.get()
				.getUserFontDirectory().getPath()) {
			@Override
			public void onEvent(int event, String path) {
				synchronized (FontsManager.this) {
					// Keeps only the low event bits, so flag bits set alongside an event do not
					// break the equality tests below.
					event &= 4095;

					if (event != FileObserver.MOVED_FROM
							&& event != FileObserver.MOVED_TO
							&& event != FileObserver.CREATE
							&& event != FileObserver.DELETE)
						return;

					// Debounced, so a burst of file events within two seconds leads to one rescan.
					updateFont(true);
				}
			}
		};
	}

	/**
	 * Must run off the main thread and with both storage permissions; otherwise it only logs and
	 * returns false.
	 */
	public boolean releaseFonts() {
		if (MainThread.is()) {
			Debugger.get().printLine(LogLevel.INFO, "load_font",
					"run on main thread");
			return false;
		} else if (hasStoragePermission(DkApp.get())) {
			return releaseAssetsFonts();
		}

		Debugger.get().printLine(LogLevel.INFO, "load_font",
				"permission denied");
		return false;
	}

	/**
	 * Copies bundled font assets into a fresh temp directory, then renames it over the user font
	 * directory. Returns true without copying when the env flag says the fonts were already
	 * released.
	 */
	private boolean releaseAssetsFonts() {
		if (MainThread.is()) {
			Debugger.get().printLine(LogLevel.EVENT, "load_font",
					"run on main thread");
			return false;
		} else if (!mReaderEnv.unzipFontsResource()) {
			Debugger.get().printLine(LogLevel.EVENT, "load_font",
					"font released");
			return true;
		}

		final File userFontDirectory = mReaderEnv.getUserFontDirectory();
		// The old directory must be gone before the rename, or renameTo onto it can fail.
		if (!FileUtils.safeDelete(userFontDirectory)) {
			Debugger.get().printLine(LogLevel.EVENT, "load_font",
					"fail delete font dir");
			return false;
		}

		// The temp directory sits beside the target, in the same parent.
		final File tempDir = FileUtils.safeCreateTempDir(userFontDirectory
				.getParentFile());
		if (null == tempDir) {
			Debugger.get().printLine(LogLevel.EVENT, "load_font",
					"fail create temp dir");
			return false;
		}

		try {
			try {
				// Only .ttf and .otf assets are copied; any extraction failure or exception aborts
				// the whole release.
				for (String asset : mApp.getFontAssets()) {
					try {
						if (asset.endsWith(FONT_FILE_EXTENTION)
								|| asset.endsWith(FONT_FILE_EXTENTION2)) {
							final File fontFile = new File(
									tempDir.getAbsolutePath() + "/" + asset);

							final FileOutputStream fontStream = new FileOutputStream(
									fontFile);
							try {
								if (!DkPublic.extractAsset(mApp, fontStream,
										asset)) {
									Debugger.get().printLine(LogLevel.EVENT,
											"load_font",
											"fail extract font:" + asset);
									return false;
								}

								fontStream.flush();
							} finally {
								StreamUtils.safeClose(fontStream);
							}
						}
					} catch (final Throwable e) {
						Debugger.get().printThrowable(LogLevel.EVENT,
								"load_font", "extract exception", e);
						return false;
					}
				}
			} catch (final Throwable e) {
				Debugger.get().printThrowable(LogLevel.EVENT, "load_font",
						"extract exception", e);
				return false;
			}

			try {
				// A failed rename leaves the old directory deleted and the flag set, so the next
				// call retries.
				if (!tempDir.renameTo(userFontDirectory)) {
					Debugger.get().printLine(LogLevel.EVENT, "load_font",
							"fail rename");
					return false;
				}
			} catch (final Throwable e) {
				Debugger.get().printThrowable(LogLevel.EVENT, "load_font",
						"rename exception", e);
				return false;
			}

			// Cleared only after a full success, so partial failures are retried later.
			mReaderEnv.setUnzipFontsResource(false);
			Debugger.get()
					.printLine(LogLevel.EVENT, "load_font", "success");

			// Rescans and notifies release listeners on the main thread, after the new directory
			// is in place.
			MainThread.run(new Runnable() {
				@Override
				public void run() {
					initFonts();
					notifyReleaseListeners();
				}
			});

			return true;
		} finally {
			// Runs on every exit path, so a failed step still hands the temp directory to
			// safeDelete; after a successful rename that path no longer exists.
			FileUtils.safeDelete(tempDir);
		}
	}

	/**
	 * Startup sequence: mark finished downloads on the main thread, load fonts in the background,
	 * then start the watchers back on the main thread.
	 */
	public synchronized void prepare() {
		MainThread.run(new Runnable() {
			@Override
			public void run() {
				// If any finished downloads were just marked, a full rescan is forced even when
				// fonts are already initialised.
				final boolean needUpdateFonts = markSucceededFontTasksHandled();

				AsyncTaskUtils.exe(new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						if (needUpdateFonts) {
							initFonts();
						} else {
							ensureFontsInitialized();
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);

						// Watchers start only after the first load, so their rescans never race
						// the initial one.
						mFileObserver.startWatching();

						final IntentFilter intentFilter = new IntentFilter(
								Intent.ACTION_MEDIA_MOUNTED);
						// Media-mounted broadcasts carry a file: data URI, so the filter needs
						// this scheme to match them.
						intentFilter.addDataScheme("file");

						mApp.registerReceiver(FontsManager.this, intentFilter);
						DownloadCenter.get().addDownloadCenterListener(
								FontsManager.this);
					}
				});
			}
		});
	}

	@Override
	public void onTaskRunning(DownloadCenterTask task) {
		ensureFontsInitialized();
	}

	@Override
	public void onTaskStatusChanged(DownloadCenterTask task) {
		// For each finished, not yet handled font download whose file exists, it rescans fonts and
		// asks the media scanner to scan the file's directory.
		ensureFontsInitialized();

		final DownloadCenterTask[] tasks = DownloadCenter.get()
				.getUnhandledSucceededFontTasks();
		for (DownloadCenterTask task2 : tasks) {
			File file = new File(Uri.parse(task2.getTargetUri()).getPath());
			if (file.exists()) {
				initFonts();
				MediaScannerConnection.scanFile(
						mApp.getApplicationContext(),
						new String[] { file.getParent() }, null, null);
			}
		}

		// Marking the tasks handled keeps later status changes from reprocessing the same
		// downloads.
		if (tasks.length > 0) {
			DownloadCenter.get().markTasksHandled(tasks);
			dismissMessage();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Storage coming back can make fonts in the scanned directories readable again, so the
		// lists are rebuilt.
		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			initFonts();
		}
	}

	public static void startup(DkApp app, ReaderEnv readerEnv) {
		sWrapper.set(new FontsManager(app, readerEnv));
	}

	public static FontsManager get() {
		return sWrapper.get();
	}

	/**
	 * Builds download progress over the whole server list.
	 */
	public synchronized RemoteFontStatus getRemoteFontStatus() {
		ensureFontsInitialized();

		RemoteFontStatus status = new RemoteFontStatus();
		status.totalCount = mDkFontPacakgeInfos.size();
		// Example: 5 server fonts with 2 still missing gives downloadedCount 3.
		status.downloadedCount = status.totalCount - mRemoteFontInfos.size();

		for (RemoteFontInfo info : mDkFontPacakgeInfos) {
			status.totalSize += info.getLength();

			File file = new File(mReaderEnv.getUserFontDirectory(),
					info.mFileName);
			final String targetUri = Uri.fromFile(file).toString();

			DownloadCenterTask task = DownloadCenter.get()
					.getUnhandledTaskByTargetUri(targetUri);

			// An active task adds its share of the length: a 10,000,000-unit font at 40% adds
			// 4,000,000. With no active task, an existing file adds its full length.
			if (task != null && !task.getIsTaskFailed()) {
				status.downloadedSize += info.getLength()
						* (task.getDownloadPercentage() / 100f);
			} else if (file.exists()) {
				status.downloadedSize += info.getLength();
			}
		}

		status.downloading = hasDownloadingFont();

		return status;
	}

	/**
	 * Debounce: calls at t=0 and t=1500 ms schedule one task, and a call at t=2500 ms schedules
	 * another. Each accepted call creates a new Timer, and its task runs 2000 ms later.
	 */
	public synchronized void updateFont(boolean needUpdateBookshelfUI) {
		if (System.currentTimeMillis() - startUpdateFontTime < updateTimeDelay)
			return;
		startUpdateFontTime = System.currentTimeMillis();
		FontUpdateTask updateTask = new FontUpdateTask(this,
				needUpdateBookshelfUI);
		Timer mTimer = new Timer();
		mTimer.schedule(updateTask, updateTimeDelay);
	}

	/**
	 * The argument is parsed as a URI, and its path decides the result.
	 */
	public synchronized boolean isDkFont(String fullPath) {
		ensureFontsInitialized();
		if (TextUtils.isEmpty(fullPath)) {
			return false;
		}

		File file = new File(Uri.parse(fullPath).getPath());
		// Any file directly in the kernel font directory counts; otherwise its name is matched,
		// ignoring case, against server font file names.
		if (file.getParentFile().equals(mReaderEnv.getKernelFontDirectory()))
			return true;

		String fileName = file.getName();
		for (RemoteFontInfo info : mDkFontPacakgeInfos) {
			if (info.mFileName.equalsIgnoreCase(fileName))
				return true;
		}

		return false;
	}

	/**
	 * True when some server fonts are missing locally and the count of unhandled font tasks
	 * differs from that number. For example, 3 missing fonts with 3 queued tasks give false.
	 */
	public synchronized boolean isLackDkBookFont() {
		ensureFontsInitialized();
		if (mRemoteFontInfos != null && mRemoteFontInfos.size() > 0) {
			return DownloadCenter.get().getUnhandledFontTasks().length != mRemoteFontInfos
					.size();
		}
		return false;
	}

	public synchronized LocalFontInfo[] getLocalFonts() {
		ensureFontsInitialized();
		return mLocalFontInfos.toArray(new LocalFontInfo[0]);
	}

	public synchronized void addFontInfoListener(final FontInfoListener listener) {
		ensureFontsInitialized();
		mListeners.add(listener);
	}

	public synchronized void removeFontInfoListener(
			final FontInfoListener listener) {
		ensureFontsInitialized();
		mListeners.remove(listener);
	}

	public synchronized void addFontReleaseListener(
			final FontReleaseListener listener) {
		mReleaseListeners.add(listener);
	}

	public synchronized void removeFontReleaseListener(
			final FontReleaseListener listener) {
		mReleaseListeners.remove(listener);
	}

	/**
	 * Removes every unhandled download task whose target is a server font's file in the user font
	 * directory.
	 */
	public synchronized void cancelAll() {
		ensureFontsInitialized();

		for (RemoteFontInfo info : mDkFontPacakgeInfos) {
			File file = new File(mReaderEnv.getUserFontDirectory(),
					info.mFileName);
			final String targetUri = Uri.fromFile(file).toString();
			final DownloadCenterTask task = DownloadCenter.get()
					.getUnhandledTaskByTargetUri(targetUri);

			if (task != null) {
				DownloadCenter.get().removeTask(task);
			}
		}
	}

	/**
	 * Fetches the server list first if needed, then queues each font still missing. If the fetch
	 * fails, nothing is queued.
	 */
	public synchronized void downloadAllFonts(
			final FlowChargingTransferChoice choiceAtDataPlan) {
		ensureFontsInitialized();
		queryFontInfo(new Runnable() {
			public void run() {
				doDownloadFonts(choiceAtDataPlan);
			}
		});
	}

	/**
	 * Shows the dialog only if the server list is already loaded; otherwise it just starts a
	 * fetch, and no dialog appears on this call.
	 */
	public synchronized void promptLackFont(Activity activity,
			FontPromptCallback callback) {
		ensureFontsInitialized();

		if (mGetServerFontInfoSuccess) {
			showFontsDownloadDialog(activity, callback);
		} else {
			queryFontInfo(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	public synchronized void dismissMessage() {
		ensureFontsInitialized();
	}

	/**
	 * The local scan must come first, because arrangeRemoteFonts filters the server list against
	 * it.
	 */
	final synchronized void initFonts() {
		initLocalFontsList();
		initRemoteFontsList();
		arrangeRemoteFonts();


		mFontsInitialized = true;
	}

	/**
	 * Both read and write external-storage permissions must be granted.
	 * Context.checkSelfPermission needs API 23.
	 */
	@TargetApi(23)
	private static boolean hasStoragePermission(Context context) {
		return context
						.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && context
						.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private synchronized void ensureFontsInitialized() {
		if (!mFontsInitialized) {
			initFonts();
		}
	}

	/**
	 * True if any server font has an unhandled download task that has not failed.
	 */
	private boolean hasDownloadingFont() {
		for (RemoteFontInfo info : mDkFontPacakgeInfos) {
			File file = new File(mReaderEnv.getUserFontDirectory(),
					info.mFileName);
			final String targetUri = Uri.fromFile(file).toString();

			final DownloadCenterTask task = DownloadCenter.get()
					.getUnhandledTaskByTargetUri(targetUri);
			if (task != null && !task.getIsTaskFailed()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The kernel directory is scanned first. Since duplicate file names are skipped, a kernel font
	 * hides a user font with the same name.
	 */
	private void initLocalFontsList() {
		mLocalFontInfos.clear();
		mLoadedFont = findLocalFonts(mLocalFontInfos,
				mReaderEnv.getKernelFontDirectory().getAbsolutePath());
		mLoadedFont &= findLocalFonts(mLocalFontInfos,
				mReaderEnv.getUserFontDirectory().getAbsolutePath());

		// The system font entry always comes last in the list.
		try {
			LocalFontInfo fontInfo = new LocalFontInfo();
			fontInfo.mIsSystemFont = true;
			fontInfo.mFullPath = "";
			fontInfo.mFontFile = null;
			fontInfo.mFileName = "";
			fontInfo.mFontName = mApp
					.getString(R.string.general__shared__system_font);
			mLocalFontInfos.add(fontInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds .ttf and .otf files from baseDir, checked without regard to case, that are not already
	 * listed. Returns false only when external storage is not mounted; a missing directory, a
	 * failed listing or exceptions still return true.
	 */
	private boolean findLocalFonts(List<LocalFontInfo> fonts, String baseDir) {
		if (mReaderEnv.isExternalStorageMounted()) {
			try {
				File sdCard = new File(baseDir);
				if (!sdCard.exists())
					return true;

				File[] filesInSDCard = sdCard.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						String ext = PublicFunc.getFileExt(file.getName());
						if (TextUtils.isEmpty(ext))
							return false;

						if (ext.equalsIgnoreCase(FONT_FILE_EXTENTION)
								|| ext.equalsIgnoreCase(FONT_FILE_EXTENTION2))
							return true;
						else
							return false;
					}
				});

				if (filesInSDCard == null)
					return true;

				for (File fileInSDCad : filesInSDCard) {
					if (!fileInSDCad.isFile()) {
						continue;
					}

					// These two file names are never listed, in any letter case.
					if ((fileInSDCad.getName()
							.equalsIgnoreCase("dk-symbol.ttf"))
							|| (fileInSDCad.getName()
									.equalsIgnoreCase("DroidSansFallback.ttf")))
						continue;

					boolean bAdd = true;
					// The duplicate check compares exact file names, with case.
					for (LocalFontInfo fontInfo : fonts) {
						if (fontInfo.mFileName.equals(fileInSDCad.getName())) {
							bAdd = false;
							break;
						}
					}

					if (!bAdd)
						continue;

					try {
						LocalFontInfo fontInfo = new LocalFontInfo();
						fontInfo.mFullPath = fileInSDCad.getAbsolutePath();
						fontInfo.mFontFile = new File(fontInfo.mFullPath);
						fontInfo.mFileName = fileInSDCad.getName();
						fontInfo.mFontName = readFileContent(fontInfo.mFullPath);
						// A file is listed only if a non-empty font name was read from it. Setting
						// mIsZhFont afterwards still changes the listed object.
						if (!TextUtils.isEmpty(fontInfo.mFontName)) {
							fonts.add(fontInfo);
						}
						fontInfo.mIsZhFont = DkUtils.isZhFont(Uri
								.fromFile(fontInfo.getFontFile()).getPath());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		return false;
	}

	/**
	 * Restarts from the full server list and clears the fetched flag; arrangeRemoteFonts then
	 * removes fonts found locally.
	 */
	private void initRemoteFontsList() {
		mRemoteFontInfos.clear();
		mRemoteFontInfos.addAll(mDkFontPacakgeInfos);
		mGetServerFontInfoSuccess = false;
	}

	/**
	 * Keeps the server fonts with no local file of the same name, ignoring case. For example,
	 * server "A.ttf" is dropped when local "a.TTF" exists.
	 */
	private void arrangeRemoteFonts() {
		List<RemoteFontInfo> newFontsInfo = new ArrayList<RemoteFontInfo>();

		for (RemoteFontInfo fontInfo : mRemoteFontInfos) {
			Boolean exist = false;
			for (LocalFontInfo localFontInfo : mLocalFontInfos) {
				if (fontInfo.mFileName.equalsIgnoreCase(localFontInfo.mFileName)) {
					exist = true;
					break;
				}
			}

			if (!exist)
				newFontsInfo.add(fontInfo);
		}

		mRemoteFontInfos.clear();
		mRemoteFontInfos.addAll(newFontsInfo);
	}

	/**
	 * Returns the name FontNameGetter reads from the font file, or "" for an empty path.
	 */
	private String readFileContent(String fontPath) {
		if (TextUtils.isEmpty(fontPath))
			return "";

		FontNameGetter fontNameGetter = new FontNameGetter();
		return fontNameGetter.getFontName(fontPath);
	}

	/**
	 * Called from FontUpdateTask on the main thread.
	 */
	final void notifyListeners() {
		for (final FontInfoListener listener : mListeners) {
			listener.onFontInfoChanged();
		}
	}

	private void notifyReleaseListeners() {
		for (final FontReleaseListener listener : mReleaseListeners) {
			listener.onFontRelease();
		}
	}

	/**
	 * If the server list is already loaded, runs the runnable at once on the caller's thread.
	 * Otherwise it opens a web session, and the runnable runs only after a successful parse.
	 */
	private void queryFontInfo(final Runnable runnable) {
		if (!mGetServerFontInfoSuccess) {
			final LoginAccountInfo loginAccountInfo = AccountManager.get()
					.newLoginAccountInfo();
			mWebSession = new WebSession() {
				private JSONArray result;

				// Fetches the font list URL and parses the body as a JSON array.
				@Override
				protected void onSessionTry() throws Exception {
					DkWebService service = new DkWebService(this,
							loginAccountInfo);
					result = new JSONArray(
							service.getStringContent(DkServerUriConfig.get()
									.getFontListUrl()));
				}

				@Override
				protected void onSessionSucceeded() {
					synchronized (FontsManager.this) {
					try {
						// Both lists are replaced together under the manager's lock, so readers
						// never see one list updated without the other.
						if (result != null) {

							mDkFontPacakgeInfos.clear();
							mRemoteFontInfos.clear();

							for (int i = 0; i < result.length(); i++) {
								JSONObject obj = result.getJSONObject(i);

								if (obj != null) {
									RemoteFontInfo fontInfo = new RemoteFontInfo(
											"", "", 0);
									fontInfo.mURL = obj
											.getString(RemoteFontInfo.TAG_UPDATE_FONT_URI);
									fontInfo.mMd5 = obj
											.getString(RemoteFontInfo.TAG_UPDATE_FONT_MD5);
									fontInfo.mFontName = obj
											.getString(RemoteFontInfo.TAG_UPDATE_FONT_NAME);
									// The file name is the server name plus the URL's suffix, so
									// name "Kai" with a URL suffix of "ttf" gives "Kai.ttf".
									fontInfo.mFileName = obj
											.getString(RemoteFontInfo.TAG_UPDATE_FONT_NAME)
											+ "."
											+ FileUtils
													.getFileSuffix(fontInfo.mURL);
									fontInfo.mLength = obj
											.getLong(RemoteFontInfo.TAG_UPDATE_FONT_LENGTH);

									mDkFontPacakgeInfos.add(fontInfo);
									mRemoteFontInfos.add(fontInfo);
								}
							}
						}

						// Reached only if every entry parsed; a JSON error skips the flag and the
						// runnable.
						mGetServerFontInfoSuccess = true;
						arrangeRemoteFonts();
						runnable.run();
					} catch (Exception e) {
					}
					}

				}

				@Override
				protected void onSessionFailed() {
				}
			};

			mWebSession.open();

		} else {
			runnable.run();
		}
	}

	/**
	 * The first dialog asks to download. On Wi-Fi, OK starts the download; otherwise a second
	 * confirmation asks about using mobile data. Neither dialog closes on an outside touch or the
	 * back key.
	 */
	private void showFontsDownloadDialog(final Activity activity,
			final FontPromptCallback callback) {
		final ConfirmDialogBox dlgFontsSetting = new ConfirmDialogBox(activity) {
			@Override
			protected void onOk() {
				if (NetworkMonitor.get().isWifiConnected()) {
					downloadAllFonts(FlowChargingTransferChoice.NoTransfer);
					showFontsDownloadPromptDialog(activity);
				} else {
					final ConfirmDialogBox dlgDisableFontsDownload = new ConfirmDialogBox(
							activity) {
						@Override
						protected void onOk() {
							downloadAllFonts(FlowChargingTransferChoice.NoTransfer);
							showFontsDownloadPromptDialog(activity);
							super.onOk();
						}

						@Override
						protected void onCancel() {
							showFontsDownloadPromptDialog(activity);
							super.onCancel();
						}
					};

					dlgDisableFontsDownload
							.setTitle(R.string.reading__reading_menu_bottom_view_epub__confirm_download_font_title);
					dlgDisableFontsDownload
							.setPrompt(R.string.reading__reading_menu_bottom_view_epub__confirm_download_font_prompt);
					dlgDisableFontsDownload
							.setCancelLabel(R.string.general__shared__cancel);
					dlgDisableFontsDownload
							.setOkLabel(R.string.general__shared__confirm);
					dlgDisableFontsDownload.setCancelOnTouchOutside(false);
					dlgDisableFontsDownload.setCancelOnBack(false);
					dlgDisableFontsDownload.show();
				}

				// Runs right after the first OK, before the user answers the second confirmation.
				callback.onOk();
				super.onOk();
			}

			@Override
			protected void onCancel() {
				// Cancel still shows the follow-up prompt before the callback.
				showFontsDownloadPromptDialog(activity);
				callback.onCancel();
				super.onCancel();
			}
		};

		dlgFontsSetting
				.setTitle(R.string.reading__reading_menu_bottom_view_epub__wifi_auto_download_font_title);
		dlgFontsSetting
				.setPrompt(R.string.reading__reading_menu_bottom_view_epub__wifi_auto_download_font_prompt);
		dlgFontsSetting.setCancelLabel(R.string.general__shared__cancel);
		dlgFontsSetting.setOkLabel(R.string.general__shared__confirm);
		dlgFontsSetting.setCancelOnTouchOutside(false);
		dlgFontsSetting.setCancelOnBack(false);
		dlgFontsSetting.show();
	}

	/**
	 * Informational dialog with only an OK label, shown after every choice in the download
	 * dialogs.
	 */
	private void showFontsDownloadPromptDialog(final Activity activity) {
		ConfirmDialogBox dlgEnableFontsDownload = new ConfirmDialogBox(activity);
		dlgEnableFontsDownload
				.setTitle(R.string.reading__reading_menu_bottom_view_epub__confirm_disable_wifi_auto_download_font_title);
		dlgEnableFontsDownload
				.setPrompt(R.string.reading__reading_menu_bottom_view_epub__confirm_disable_wifi_auto_download_font_prompt);
		dlgEnableFontsDownload
				.setOkLabel(R.string.reading__reading_menu_bottom_view_epub__confirm_disable_wifi_auto_download_font_ok);
		dlgEnableFontsDownload.show();
	}

	private void doDownloadFonts(
			final FlowChargingTransferChoice choiceAtDataPlan) {
		for (RemoteFontInfo info : mRemoteFontInfos) {
			doDownloadFont(info, choiceAtDataPlan);
		}
	}

	/**
	 * The target URI must match the one status and cancel methods build, or they will not find
	 * this task.
	 */
	private void doDownloadFont(final RemoteFontInfo info,
			FlowChargingTransferChoice transferChoiceAtDataPlan) {
		File file = new File(mReaderEnv.getUserFontDirectory(), info.mFileName);
		// An existing file counts as downloaded, so no task is started.
		if (file.exists()) {
			return;
		}

		final String targetUri = Uri.fromFile(file).toString();
		final DownloadCenterTask unhandledTask = DownloadCenter.get()
				.getUnhandledTaskByTargetUri(targetUri);
		// An active task is left alone; a failed one is removed and replaced by a new launch.
		if (unhandledTask != null) {
			if (!unhandledTask.getIsTaskFailed())
				return;
			else
				DownloadCenter.get().removeTask(unhandledTask);
		}

		// Records an analytics event named after the font before the download is queued.
		UmengManager.get().onEvent("V2_READING_FONT_DOWNLOAD",
				info.getFontName());

		final DownloadCenterRequest request = new DownloadCenterRequest();
		final FontDownloadInfo downloadInfo = new FontDownloadInfo();
		downloadInfo.mTransferChoiceAtDataPlan = transferChoiceAtDataPlan;
		downloadInfo.mFontName = info.mFontName;
		request.mSourceUri = info.mURL;
		request.mTargetUri = Uri.fromFile(file).toString();
		request.mTitle = info.mFontName;
		request.mMd5 = info.mMd5;
		request.mDownloadInfo = downloadInfo;
		DownloadCenter.get().launchTask(request);
	}

	/**
	 * Marks every finished, not yet handled font download as handled. Returns whether there were
	 * any, which callers use to force a rescan.
	 */
	final boolean markSucceededFontTasksHandled() {
		final DownloadCenterTask[] tasks = DownloadCenter.get()
				.getUnhandledSucceededFontTasks();
		if (tasks.length > 0) {
			DownloadCenter.get().markTasksHandled(tasks);
			return true;
		}

		return false;
	}

	/**
	 * Callback told of the choice made in the first download dialog.
	 */
	public interface FontPromptCallback {

		public void onOk();

		public void onCancel();
	}

	public interface FontReleaseListener {
		public void onFontRelease();
	}

}
