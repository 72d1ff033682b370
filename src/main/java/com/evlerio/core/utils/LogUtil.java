/*
 * Wraps android.util.Log so that most calls print only when DEBUG is true, which the static
 * initializer turns on if a config file on external storage has a "debug=true" line; the f methods
 * log whenever the message is non-null. writeLogToFile queues a background task that copies
 * `logcat -v time` output into a set of rotating files. The task keeps going until
 * stopRecordingLog clears the shared volatile flag sRecordingLog, which is set true when the class
 * loads. isTrackStatisticsLog checks once for a marker file and caches the answer.
 */
package com.evlerio.core.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.evlerio.core.sys.PooledThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogUtil {
	private static final String TAG = "LogUtil";
	private static final String APP_NAME = "reader";
	/**
	 * Bounds the file names to log.0 through log.4, so no more than five log files are kept in the
	 * folder.
	 */
	private static final int LOG_FILE_MAX_CNT = 5;
	/**
	 * The check runs after the counter is incremented, so a full file holds 20001 logcat lines
	 * plus its header line.
	 */
	private static final int LOG_FILE_LINE_CNT = 20000;
	
	public static boolean DEBUG = false;
	public static boolean TRACK_TEST = false;
	public static boolean NO_TT_REQUEST = false;

	/**
	 * Boxed so that null can mean "not yet checked"; isTrackStatisticsLog fills it on first use.
	 */
	private static Boolean sTrackStatisticsLog = null;
	private static String sTrackStatisticsUrl = null;
	/**
	 * Volatile because the writer loop reads it on a pooled thread, while stopRecordingLog may
	 * write it from any other thread.
	 */
	private static volatile boolean sRecordingLog = false;
	static {
		boolean result = false;

		File file = new File(Environment.getExternalStorageDirectory(), APP_NAME
				+ "/evlerio/config");

		if (file.exists() && file.isFile()) {
			FileReader fileReader = null;
			BufferedReader reader = null;
			try {
				fileReader = new FileReader(file);
				reader = new BufferedReader(fileReader);
				String line = null;
				// Reading stops at the first empty line as well as at end of file, so a
				// "debug=true" line placed after a blank line is never seen.
				while (!TextUtils.isEmpty((line = reader.readLine()))) {
					if (line.trim().equals("debug=true")) {
						result = true;
						DEBUG = result;
						Log.i("ReaderFree", "Enable log");
					}
				}
			} catch (Exception e) {
				printStackTrace(e);
			} finally {
				try {
					if (fileReader != null) {
						fileReader.close();
						fileReader = null;
					}
				} catch (IOException e) {
					printStackTrace(e);
				}
				try {
					if (reader != null) {
						reader.close();
						reader = null;
					}
				} catch (IOException e) {
					printStackTrace(e);
				}
			}
		}
		// Set whether or not the config file exists, so writeLogToFile records until it is stopped
		// explicitly.
		sRecordingLog = true;
	}
	
	public static void v(String tag, String x) {
		if (DEBUG) {
			if (x != null) {
				Log.v(tag, x);
			}
		}
	}
	
	public static void v(String tag, String x, Throwable t) {
		if (DEBUG) {
			if (x != null) {
				Log.v(tag, x, t);
			}
		}
	}

	public static void d(String tag, String x) {
		if (DEBUG) {
			if (x != null) {
				Log.d(tag, x);
			}
		}
	}
	
	/**
	 * Joins the arguments with no separator; a null element is appended as the text "null".
	 */
	public static void d(String tag, Object... x) {
		if (DEBUG) {
			if (x != null && x.length > 0) {
				StringBuilder sb = new StringBuilder();

				for (Object s : x) {
					sb.append(s);
				}

				Log.d(tag, sb.toString());
			}
		}
	}
	
	public static void d(String tag, String x, Throwable t) {
		if (DEBUG) {
			if (x != null) {
				Log.d(tag, x, t);
			}
		}
	}
	
	public static void i(String tag, String x) {
		if (DEBUG) {
			if (x != null) {
				Log.i(tag, x);
			}
		}
	}
	
	public static void i(String tag, String x, Throwable t) {
		if (DEBUG) {
			if (x != null) {
				Log.i(tag, x, t);
			}
		}
	}

	public static void w(String tag, String x) {
		if (DEBUG) {
			if (x != null) {
				Log.w(tag, x);
			}
		}
	}

	public static void w(String tag, Throwable tr) {
		if (DEBUG) {
			if (tr != null) {
				Log.w(tag, tr);
			}
		}
	}

	public static void w(String tag, String x, Throwable t) {
		if (DEBUG) {
			if (x != null) {
				Log.w(tag, x, t);
			}
		}
	}

	public static void e(String tag, String x) {
		if (DEBUG) {
			if (x != null) {
				Log.e(tag, x);
			}
		}
	}

	public static void e(String tag, String x, Throwable t) {
		if (DEBUG) {
			if (x != null) {
				Log.e(tag, x, t);
			}
		}
	}

	/**
	 * Ignores DEBUG and writes at info level, so these messages appear in release runs too.
	 */
	public static void f(String tag, String x) {
		if (x != null) {
			Log.i(tag, x);
		}
	}

	public static void f(String tag, String x, Throwable t) {
		if (x != null) {
			Log.i(tag, x, t);
		}
	}

	/**
	 * The new Throwable is never thrown; it only captures the current call stack so it can be
	 * logged at error level.
	 */
	public static void logStack(String tag) {
		if (DEBUG) {
			Throwable e = new Throwable();
			Log.e(tag, Log.getStackTraceString(e));
		}
	}
	
	public static boolean enable() {
		return DEBUG;
	}
	
	public static boolean trackTestEnable() {
		return TRACK_TEST;
	}

	public static boolean isTrackStatisticsLog() {
		if (sTrackStatisticsLog == null) {
			File file = new File(
					Environment.getExternalStorageDirectory(),
					APP_NAME + "/track_statistics");
			// The result is cached, so a marker file created after the first call has no effect
			// until the process restarts.
			sTrackStatisticsLog = file.exists();
		}
		return sTrackStatisticsLog;
	}

	public static void printStackTrace(Throwable throwable) {
		if (DEBUG && throwable != null) {
			throwable.printStackTrace();
		}
	}

	public static void stopRecordingLog()
	{
		sRecordingLog = false;
	}

	public static void writeLogToFile() {
		PooledThread.runInQueue(new Runnable() {
			@Override
			public void run() {
				Log.w(TAG, "-->writeLogToFile()");

				try {
					final String logPath = "/sdcard/browser/log";
					File logFolder = new File(logPath);
					if (!logFolder.exists())
						logFolder.mkdirs();

					BufferedReader reader = getLogCatBufferedReader();
					int fileIndex = 0;
					Log.d(TAG,
							"-->writeLogToFile(): log folder path=" + logPath
									+ ", logFolder exist?" + logFolder.exists());

					while (sRecordingLog) {
						// After the first pass, rotate through log.1 .. log.4
						int suffix = fileIndex;
						// Worked example: fileIndex 0 to 4 gives suffix 0 to 4; 5 gives 1; 8 gives
						// 8 % 4 = 0, mapped to 4; 9 gives 1 again, so log.0 is written only once.
						if (suffix > (LOG_FILE_MAX_CNT - 1)) {
							suffix = suffix % (LOG_FILE_MAX_CNT - 1);
							if (suffix == 0) {
								suffix = LOG_FILE_MAX_CNT - 1;
							}
						}
						Log.d(TAG, "create new log file, index=" + fileIndex
								+ ", suffix=" + suffix);

						String logFileName = "log." + suffix;
						File fileForSettingsRW = new File(logFolder,
								logFileName);

						// An existing file is deleted and then reopened in append mode, which
						// recreates it empty, so each pass starts a fresh file.
						if (fileForSettingsRW.exists()) {
							fileForSettingsRW.delete();
						} else {
							fileForSettingsRW.createNewFile();
						}

						FileOutputStream outStream = new FileOutputStream(
								fileForSettingsRW, true);
						long lineCnt = 0;
						String line;
						boolean readEOF = true;
						final String separator = System.getProperty("line.separator");
						try {
						outStream
								.write(new StringBuffer()
										.append("========= Begin of log file ")
										.append(logFileName)
										.append("================")
										.append(separator).toString().getBytes());
						// If logcat could not be started, reader is null; the file then gets only
						// its header and the pass counts as end of input.
						while (reader != null && (line = reader.readLine()) != null) {
							outStream.write(line.getBytes());
							outStream.write(separator.getBytes());
							lineCnt++;
							if (lineCnt > LOG_FILE_LINE_CNT) {
								outStream.close();
								readEOF = false;
								break;
							}
						}
						
						} finally {
							outStream.close();
						}
						
						// End of input means the logcat stream ended. The buffer is cleared so
						// that the new reader does not replay old lines, and the one-second pause
						// keeps a failing logcat from spinning the loop.
						if (readEOF) {
							if (enable()) {
								LogUtil.e(TAG,
										"-->writeLogToFile(): encounter EOF");
							}
							if (reader != null) {
								reader.close();
							}
							clearLogcat();
							Thread.sleep(1000);
							reader = getLogCatBufferedReader();
						}
						
						fileIndex++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns null if the logcat process cannot be started; callers must handle that.
	 */
	private static BufferedReader getLogCatBufferedReader() {
		BufferedReader result = null;
		List<String> cmdList = new ArrayList<String>();
		cmdList.add("logcat");
		cmdList.add("-v");
		cmdList.add("time");
		try {
			Process proc = java.lang.Runtime.getRuntime().exec(
					cmdList.toArray(new String[cmdList.size()]));
			result = new BufferedReader(new InputStreamReader(proc
					.getInputStream()));
		} catch (IOException e) {
			printStackTrace(e);
		}

		return result;
	}

	private static void clearLogcat() {
		List<String> cmdList = new ArrayList<String>();
		cmdList.add("logcat");
		cmdList.add("-c");
		// The process is started but not waited on, so the buffer may still hold old lines when
		// the next reader opens.
		try {
			java.lang.Runtime.getRuntime().exec(
					cmdList.toArray(new String[cmdList.size()]));
		} catch (IOException e) {
			printStackTrace(e);
		}
	}
	
	/**
	 * Returns null instead of throwing if building the trace fails.
	 */
	public static String getThrowableTraceSafely(Throwable throwable) {
		try {
			return Log.getStackTraceString(throwable);
		} catch (Throwable e) {
			printStackTrace(e);
			return null;
		}
	}
}
