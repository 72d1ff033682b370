/*
 * Keeps reading statistics in one process-wide instance that is loaded lazily from the "setting"
 * shared preferences and written back only on request. Each public accessor or counter first calls
 * readFile if nothing has been loaded yet, then works on the in-memory fields. Counter changes
 * reach storage only when saveFile runs, and saveFile writes nothing before a load has happened.
 * Reading time is kept in whole minutes. A twelve-slot array counts the two-hour periods of the
 * day that reading sessions touched.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evlerio.reader.domain.bookshelf.Bookshelf;

import java.util.Date;

public class StatisticsHelper {
    /**
     * The single shared instance, created on the first get() call.
     */
    private static StatisticsHelper statisticsHelper;

    private long readedBookCount = 0;
    /**
     * Session counts per two-hour slot, from index 0 for hours 0 to 1 up to index 11 for hours 22
     * to 23. It is stored as a comma-separated string.
     */
    private double[] timeDistribution;

    /**
     * Whole days elapsed since the first-run timestamp, recomputed on each readFile.
     */
    private long day = 0;// 使用软件天数
    private long pageCount = 0;

    /**
     * This flag is static, so once any load has happened, the lazy loads are skipped and saveFile
     * is enabled for the rest of the process.
     */
    private static boolean flagReadFile = false;

    private final static String SETTING = "setting";
    private final static String READEDCOUNT = "readedCount";
    private final static String TIMEDISTRIBUTION = "TimeDistribution";
    private final static String PAGECOUNT = "pageCount";
    private final static String DAY = "day";

    private final static String ISFIRST = "isfirst";

    private final String READTIME = "readTime";
    /**
     * Total reading time in whole minutes.
     */
    private long readTotalTime = 0;
    private double readTotalTime2 = 0;

    private StatisticsHelper() {

    }

    public static synchronized StatisticsHelper get() {
        if (statisticsHelper == null) {
            statisticsHelper = new StatisticsHelper();
        }

        return statisticsHelper;
    }

    /**
     * The first call ever stores the current time under DAY, so day starts counting from that
     * moment. A timestamp stored 10.5 days ago gives day 10 because of integer division.
     */
    public void readFile(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SETTING, context.MODE_MULTI_PROCESS);
        if (pref.getBoolean(ISFIRST, true)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(DAY, System.currentTimeMillis());
            editor.putBoolean(ISFIRST, false);
            editor.apply();
        }
        pageCount = pref.getLong(PAGECOUNT, 0);

        day = (System.currentTimeMillis() - pref.getLong(DAY, System.currentTimeMillis()))
                / (1000 * 60 * 60 * 24);

        readTotalTime = pref.getLong(READTIME, 0);
        readedBookCount = pref.getLong(READEDCOUNT, 0);
        timeDistribution = stringToDouble(pref.getString(TIMEDISTRIBUTION, ""));

        flagReadFile = true;
    }

    /**
     * DAY is not written here because it is set only on the first run. The write goes through
     * apply, so it finishes asynchronously.
     */
    public void saveFile(Context context) {
        if (flagReadFile) {
            SharedPreferences.Editor editor = context.getSharedPreferences(SETTING,
                    context.MODE_MULTI_PROCESS).edit();
            editor.putLong(PAGECOUNT, pageCount);

            editor.putLong(READTIME, readTotalTime);
            editor.putLong(READEDCOUNT, readedBookCount);
            editor.putString(TIMEDISTRIBUTION, doubleToString());

            editor.apply();
        }

    }

    public long getReadBooksCount(Context context) {
        if (!flagReadFile) {
            readFile(context);
        }
        return readedBookCount;
    }

    public void addReadedBookCount(Context context) {
        if (!flagReadFile) {
            readFile(context);
        }

        readedBookCount++;
    }

    public void addPageCount(Context context) {
        if (!flagReadFile) {
            readFile(context);
        }
        pageCount++;
    }

    public long getPageCount(Context context) {
        if (!flagReadFile) {
            readFile(context);
        }

        return pageCount;
    }

    /**
     * t1 and t2 are millisecond timestamps. The elapsed time is added in whole minutes, so a
     * 90-second session adds 1 and any session under a minute adds 0.
     */
    public void addReadtime(Context context, long t1, long t2) {
        if (!flagReadFile) {
            readFile(context);
        }

        readTotalTime = readTotalTime + (t2 - t1) / (1000 * 60);

        // 每两小时一个时段，累加阅读经过的每个时段
        Date date1 = new Date(t1);
        Date date2 = new Date(t2);
        // A session that crosses midnight pushes the end slot past 11, and i % 12 wraps it. For
        // example, 23:30 to 01:10 gives start slot 11 and end slot 0 + 12 = 12, so slots 11 and 0
        // each get one count.
        int endSlot = date2.getHours() / 2 + (date2.getHours() < date1.getHours() ? 12 : 0);
        for (int i = date1.getHours() / 2; i <= endSlot; i++) {
            timeDistribution[i % 12] += 1;
        }
    }

    private double getTotalTime(Context context, boolean isHour) {
        if (!flagReadFile) {
            readFile(context);
        }

        // Converts minutes to hours, so 90 minutes gives 1.5. When isHour is false, the method
        // returns minutes instead.
        readTotalTime2 = (double) readTotalTime / 60;
        if (isHour) {
            return readTotalTime2;
        } else {
            return readTotalTime;
        }

    }

    public double getReadTotalTime(Context context) {
        return getTotalTime(context, true);
    }

    public int getBooksCount() {
        return Bookshelf.get().getBooksCount();
    }

    private long getDay(Context context) {
        if (!flagReadFile) {
            readFile(context);
        }

        return day;
    }

    /**
     * 平均每天阅读时间（读书总时间/天数）
     */
    public double getHourEveryDay(Context context) {
        long day = getDay(context);
        if (day != 0) {
            // For example, 300 minutes (5 hours) over 10 days gives 0.5 hours per day. Day 0
            // returns 0 rather than dividing by zero.
            return getTotalTime(context, true) / day;
        } else {
            return 0;
        }

    }

    /**
     * 平均每小时翻页数（总页数/阅读总时间）
     */
    public double getAveragePageCountEveryHour(Context context) {
        double time = getTotalTime(context, true);
        // Totals under one hour return 0 instead of an inflated rate.
        if (time >= 1) {
            return getPageCount(context) / time;
        } else {
            return 0;
        }

    }

    /**
     * 平均每页时间(总秒数/总页数)
     */
    public double getAveragePageTime(Context context) {
        long pageCount = getPageCount(context);
        if (pageCount != 0) {
            // Minutes times 60 gives seconds, which are divided by pages. For example, 120 minutes
            // over 240 pages gives 30 seconds per page.
            return getTotalTime(context, false) * 60 / pageCount;
        } else {
            return 0;
        }

    }

    /**
     * 平均每周读完书本数量(总书本数/使用软件总周数)
     */
    public double getBookCountEveryWeek(Context context) {
        // Counts only whole weeks, so the first six days return 0 and 13 days count as one week.
        long week = getDay(context) / 7;
        if (week != 0) {
            return (double) readedBookCount / week;
        } else {
            return 0;
        }

    }

    /**
     * 读书时间分布
     */
    public double[] getTimeDistribution(Context context) {
        if (!flagReadFile) {
            readFile(context);
        }
        // Returns the live array without copying, so changes made by a caller end up in the next
        // save.
        return this.timeDistribution;

    }

    private String doubleToString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < timeDistribution.length; i++) {
            buffer.append(timeDistribution[i]).append(",");
        }
        // Removes the trailing comma, so {1.0, 0.0} becomes "1.0,0.0".
        buffer.deleteCharAt(buffer.length() - 1);
        return buffer.toString();
    }

    private double[] stringToDouble(String data) {
        // A missing or empty stored value yields twelve zero slots. Otherwise the array length
        // follows the number of stored fields.
        if (TextUtils.isEmpty(data)) {
            double[] date = new double[] {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };
            return date;
        }
        String[] datas = data.split(",");
        double[] doubles = new double[datas.length];
        for (int i = 0; i < datas.length; i++) {
            doubles[i] = Double.valueOf(datas[i]);
        }
        return doubles;
    }

    /**
     * Replaces the book count and distribution with the caller's values (the array is kept by
     * reference) and saves at once. Page count and reading time are written back unchanged.
     */
    public void initReadedStatistics(Context context, long readCount, double[] timeDistribution) {
        if (!flagReadFile) {
            readFile(context);
        }

        this.readedBookCount = readCount;
        this.timeDistribution = timeDistribution;
        saveFile(context);
    }
}
