/*
 * Static helpers for string checks and slicing, unicode escape conversion, the current time and
 * random values, thread sleeps, toasts, and Android system queries about running services,
 * processes, tasks, installed packages, external storage and network state. Most string helpers
 * pass their input through isEmpty first, so null, blank text and the literal text "null" all
 * count as absent and usually produce false, 0 or "". The class keeps no mutable state; each
 * system query fetches a fresh system service from the given Context and logs its result.
 */
package android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class CommonApi {
    private static final String TAG = "CommonApi";
    public static final String STRING_PLIT_1 = "#"; // 分割字符
    public static final String STRING_PLIT_2 = ",";

    /**
     * 判断字符串是否为null、空或"null"
     *
     * @param str
     * @return
     */
    public static boolean isEmpty(String str) {
        if (str == null) {
            return true;
        } else {
            // Both checks use the trimmed text, so "   " and " null " count as empty; the
            // comparison is case-sensitive, so "NULL" does not.
            return str.trim().equals("") || str.trim().equals("null");
        }
    }


    /**
     * 判断两个字符串相等
     *
     * @param str1
     * @param str2
     * @return
     */
    public static boolean isEquals(String str1, String str2) {
        // Any empty side makes the result false, so isEquals(null, null) and isEquals("", "") are
        // false, unlike String.equals.
        if (isEmpty(str1) || isEmpty(str2)) {
            return false;
        } else if (str1.equals(str2)) {
            return true;
        }
        return false;
    }

    /**
     * 判断两个字符串相等,且无视大小写
     *
     * @param str1
     * @param str2
     * @return
     */
    public static boolean isEqualsIgnoreCase(String str1, String str2) {
        // Same emptiness rule as isEquals, so two empty strings are never equal here either.
        if (isEmpty(str1) || isEmpty(str2)) {
            return false;
        } else if (str1.equalsIgnoreCase(str2)) {
            return true;
        }
        return false;
    }

    /**
     * 返回字符串的长度，如果为null，返回0
     *
     * @param str
     * @return
     */
    public static int getStringLen(String str) {
        // Emptiness is judged on the trimmed text but the length is of the raw text: "  " gives 0,
        // while " a " gives 3.
        if (isEmpty(str)) {
            return 0;
        } else {
            return str.length();
        }
    }


    /**
     * 判断大字符串中是否包含子字符串
     *
     * @param str      大字符串
     * @param subStr   子字符串
     * @return
     */
    public static boolean isContains(String str, String subStr) {
        // An empty subStr counts as contained in any non-empty str, but an empty str contains
        // nothing, not even an empty subStr.
        if (isEmpty(str)) {
            return false;
        } else if (isEmpty(subStr)) {
            return true;
        } else {
            return str.contains(subStr);
        }

    }

    /**
     * 判断大字符串中是否包含子字符串
     *
     * @param str
     * @param str_s
     * @return 返回str_s中，str所包含的子字符串
     */
    public static String isContains(String str, String[] str_s) {
        // Returns the first element, in array order, that occurs in str, or "" when str is empty
        // or nothing matches. An element "" matches any non-empty str because String.contains("")
        // is true. A null array or a null element throws NullPointerException.
        if (isEmpty(str)) {
            return "";
        }
        for (int i = 0; i < str_s.length; i++) {
            if (str.contains(str_s[i])) {
                return str_s[i];
            }
        }
        return "";
    }

    /**
     * 在规定的毫秒数内时间内
     *
     * @param startTime
     * @param millisecond
     * @return 距startTime是否未超过millisecond毫秒
     */
    public static boolean isWithinTime(long startTime, int millisecond) {
        // Elapsed time is compared strictly, so exactly millisecond elapsed gives false; a
        // startTime later than now gives a negative elapsed time and so true.
        long waitTime = (System.currentTimeMillis() - startTime);
        if (waitTime < millisecond) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取系统当前时间，单位为Millis
     *
     * @return
     */
    public static long getCurrTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 根据指定格式取当前时间
     *
     * @param format
     * @return
     */
    public static String getCurrDateTimeStr(String format) {
        Date date = new Date();
        // A new SimpleDateFormat is built per call with the default locale; an invalid pattern
        // throws IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * 获取bigStr子字符串 ，此子字符串位于bigStr 的 startStr 和 endStr 之间
     *
     * @param bigStr
     * @param startStr
     * @param endStr
     * @return
     */
    public static String subString(String bigStr, String startStr, String endStr) {
        String rtnStr = "";
        if (isEmpty(bigStr) || isEmpty(startStr) || isEmpty(endStr)) {
            return "";
        } else {
            // Only the first occurrence of startStr is used, and endStr is searched from just past
            // it. Example: "a[xy]b" with "[" and "]" gives start 1+1=2, end 4, result "xy".
            int startStrIndex = bigStr.indexOf(startStr);
            if (startStrIndex < 0) {
                return "";
            }
            startStrIndex += startStr.length();
            int endStrIndex = bigStr.indexOf(endStr, startStrIndex);
            // A missing endStr (index -1) and an endStr directly after startStr (equal indexes)
            // both leave the result "".
            if (startStrIndex < endStrIndex) {
                rtnStr = bigStr.substring(startStrIndex, endStrIndex);
            }
            return rtnStr;
        }
    }

    /**
     * 获取bigStr子字符串 ，此子字符串位于bigStr 的 startStr 和 endStr 下标之间
     *
     * @param bigStr
     * @return
     */
    public static String subString(String bigStr, int startStr, int endStr) {
        String rtnStr = bigStr;
        // Equal indexes give "" even for a non-empty bigStr. Example: "abcdef" with 1 and 4 gives
        // "bcd".
        if (isEmpty(bigStr) || startStr == endStr) {
            return "";
        }

        int totalLen = bigStr.length();
        // Reversed indexes or an end past the length give "" instead of throwing; a negative start
        // is not checked, so substring then throws StringIndexOutOfBoundsException.
        if ((startStr < endStr) && endStr <= totalLen) {
            rtnStr = bigStr.substring(startStr, endStr);
        } else {
            rtnStr = "";
        }
        Log.i(TAG, "subString.rtnStr =" + rtnStr);
        return rtnStr;
    }

    /**
     * @param bigStr
     * @param firstStr 第一个字符串
     * @param isCopy   否则拷贝包含首次字符串
     * @return
     */
    public static String subStringStart(String bigStr, String firstStr, boolean isCopy){
        int start = 0;
        if(isEmpty(bigStr) || isEmpty(firstStr)){
            return "";
        }else{
            int firstLen = firstStr.length();
            // Returns the text before the first firstStr; isCopy true keeps the marker. Example:
            // "key=val" with "=" gives "key", or "key=" when isCopy is true.
            start = bigStr.indexOf(firstStr,0);
            if(start<0){
                return "";
            }else{
                if(isCopy){
                    start += firstLen;
                }
            }

            bigStr = bigStr.substring(0,start);
        }
        return bigStr;
    }

    /**
     * Returns the text from the first endStr to the end; isCopy true keeps the marker, false drops
     * it. Example: "key=val" with "=" gives "=val" when isCopy is true and "val" when false. A
     * missing marker or empty input gives "".
     */
    public static String subStringEnd(String bigStr, String endStr, boolean isCopy) {
        if (isEmpty(bigStr) || isEmpty(endStr)) {
            return "";
        } else {
            int start = bigStr.indexOf(endStr);
            if (start < 0) {
                return "";
            } else {
                if (!isCopy) {
                    start += endStr.length();
                }
            }

            return bigStr.substring(start, bigStr.length());
        }
    }

    /**
     * String.replace swaps every literal occurrence, not a regex; empty bigStr or oldStr returns
     * bigStr unchanged, and a null newStr makes String.replace throw NullPointerException.
     */
    public static String replaceString(String bigStr, String oldStr, String newStr) {
        if (!isEmpty(bigStr) && !isEmpty(oldStr)) {
            return bigStr.replace(oldStr, newStr);
        } else {
            return bigStr;
        }
    }

    public static String String2unicode(String str) {
        char[] chars = str.toCharArray();
        String unicodeBytes = "";
        for (int i = 0; i < chars.length; i++) {
            String hex = Integer.toHexString(chars[i]);
            // 补齐为4位十六进制
            while (hex.length() < 4) {
                hex = "0" + hex;
            }
            unicodeBytes = unicodeBytes + "\\u" + hex;
        }
        System.out.println("unicodeBytes is: " + unicodeBytes);
        return unicodeBytes;
    }

    /**
     * Inverse of String2unicode: j is the read index and k the index after it. A backslash before
     * t, r, n or f gives that control character; a backslash before any other non-u character
     * appends that character alone, so a doubled backslash becomes one.
     */
    public static String unicode2String(String str) {
        int len = str.length();
        StringBuffer sb = new StringBuffer(len);
        for (int j = 0; j < len; ) {
            int k = j + 1;
            char c = str.charAt(j);
            if (c != '\\') {
                sb.append(c);
                j = k;
            } else {
                j = k + 1;
                c = str.charAt(k);
                if (c != 'u') {
                    if (c == 't') {
                        c = '\t';
                    }
                    if (c == 'r') {
                        c = '\r';
                    }
                    if (c == 'n') {
                        c = '\n';
                    }
                    if (c == 'f') {
                        c = '\f';
                    }
                    sb.append(c);
                } else {
                    k = 0;
                    for (int n = 0; n < 4; n++) {
                        c = str.charAt(j);
                        j++;
                        switch (c) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                // Each digit shifts the total left one hex place and adds its
                                // value, 48, 65 and 97 being the char codes of '0', 'A' and 'a'.
                                // Example: "004A" gives 0, 0, 4, then 4*16+10 = 74.
                                k = (k << 4) + c - 48;
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                k = (k << 4) + 10 + c - 65;
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                k = (k << 4) + 10 + c - 97;
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
                        }
                    }
                    sb.append((char) k);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 休眠进程
     *
     * @param millis
     */
    public static void sleepTime(int millis) {
        try {
            // sleep is static, so it always pauses the calling thread. An interrupt is printed and
            // swallowed, returning early with the thread's interrupt status cleared; a negative
            // value throws IllegalArgumentException, which is not caught.
            Thread.currentThread().sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toast提示
     *
     * @param context
     * @param tipStr
     */
    public static void toastDialog(Context context, String tipStr) {
        if (!isEmpty(tipStr)) {
            // Toast.makeText needs a thread with a Looper, usually the main thread; empty text
            // shows nothing.
            Toast.makeText(context, tipStr, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param context
     * @param serviceName 服务类名
     * @return 自定义Service 是否在运行
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = am
                .getRunningServices(Integer.MAX_VALUE);// 取最大多少个Service,来自Integer.MAX_VALUE
        Log.e("LOG_TMP", "Integer.MAX_VALUE =" + Integer.MAX_VALUE);
        Log.e("LOG_TMP", "serviceList.size() =" + serviceList.size());

        if (serviceList.size() <= 0) {// 为0可能是出错了，要么就没有存活的Service
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            // Matches the component's full class name exactly, so a simple class name never
            // matches.
            if (serviceList.get(i).service.getClassName()
                    .equals(serviceName)) {
                isRunning = true;
                break;
            }
        }
        Log.i(TAG, "服务是否在运行isRunning =" + isRunning);
        return isRunning;
    }


    /**
     * app是否已经在运行(检查是否有以packageName开头的进程)
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean appIsRunning(Context context, String packageName) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null)
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // A prefix match, so a package name also matches processes named with a longer
                // package sharing that prefix and its ":"-suffixed processes; a null process list
                // gives false and a null packageName throws NullPointerException.
                if (appProcess.processName.startsWith(packageName)) {
                    isRunning = true;
                    break;
                }
            }
        Log.i(TAG, "App是否在运行isAppRunning =" + isRunning);
        return isRunning;
    }

    /**
     * @param context
     * @param packageName，包名
     * @param activityName，Activity完整路径 fullName = "com.example.android.apis.app.AlarmController"
     * @return 指定Activity是否为某个任务的顶部或根部Activity
     */
    public static boolean activityIsRunning(Context context,
                                            String packageName, String activityName) {
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo info : tasks) {
            Log.i(TAG, "info.topActivity.getPackageName()="
                    + info.topActivity.getPackageName());
            Log.i(TAG, "info.topActivity.getClassName()="
                    + info.topActivity.getClassName());
            Log.i(TAG, "info.baseActivity.getPackageName()="
                    + info.baseActivity.getPackageName());
            Log.i(TAG, "info.baseActivity.getClassName()="
                    + info.baseActivity.getClassName());

            // True when either the top or the base activity of any returned task matches both the
            // package and the full class name exactly; the first such task stops the scan.
            if ((info.topActivity.getPackageName().equals(packageName) && info.topActivity
                    .getClassName().equals(activityName))
                    || (info.baseActivity.getPackageName().equals(packageName) && info.baseActivity
                    .getClassName().equals(activityName))) {
                isRunning = true;
                Log.i(TAG, info.topActivity.getPackageName()
                        + " info.baseActivity.getPackageName()="
                        + info.baseActivity.getPackageName());
                break;
            }
        }
        Log.i(TAG, "Activity是否在运行isActivityRunning =" + isRunning);
        return isRunning;
    }

    /**
     * 检查包名指定的应用是否存在
     * @param context
     * @param pkgName
     */
    public static boolean checkApkExist(Context context, String pkgName) {
        if (isEmpty(pkgName) ) {
            return false;
        }

        try {
            // GET_UNINSTALLED_PACKAGES also finds packages that were removed but kept their data
            // directory; an unknown name raises NameNotFoundException, which maps to false.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(pkgName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            if (info != null) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * 检查itemStr 中 是否与checkStr 字符串开头一致，从现需长度取现除checkStr长度的字符串
     *
     * @param itemStr    输入字符串
     * @param checkStr_s 待校验字符串数组
     */
    public static String GetStartsWith(String itemStr, String[] checkStr_s) {
        String rcrStr = "";
        // 获取itemStr 中与checkStr 字符串开头一致的字串
        for (int i = 0; i < checkStr_s.length; i++) {
            String checkStr = checkStr_s[i];
            // Array order decides: the first prefix that is strictly shorter than itemStr wins and
            // the rest of itemStr is returned. Example: "ab12" with {"x", "ab"} gives "12". A
            // prefix equal to the whole itemStr is skipped, and a null itemStr throws
            // NullPointerException.
            if (itemStr.startsWith(checkStr)) {
                if (itemStr.length() > checkStr.length()) {
                    rcrStr = itemStr.length() + "";
                    rcrStr = checkStr.length() + "";
                    rcrStr = itemStr.substring(checkStr.length(), itemStr.length());
                    return rcrStr;
                }
            }
        }
        return rcrStr;

    }

    /**
     * 检查itemStr 中 是否与checkStr 字符串结尾一致，从现需长度取现除checkStr长度的字符串
     *
     * @param itemStr    输入字符串
     * @param checkStr_s 待校验字符串数组
     */
    public static String GetEndsWith(String itemStr, String[] checkStr_s) {
        String rcrStr = "";
        // 获取itemStr 中与checkStr 字符串结尾一致的字串
        for (int i = 0; i < checkStr_s.length; i++) {
            String checkStr = checkStr_s[i];
            // Mirror of GetStartsWith for suffixes. Example: "file.txt" with {".txt"} gives
            // "file"; no shorter matching suffix gives "".
            if (itemStr.endsWith(checkStr)) {
                if (itemStr.length() > checkStr.length()) {
                    rcrStr = itemStr.length() + "";
                    rcrStr = checkStr.length() + "";
                    rcrStr = itemStr.substring(0, itemStr.length() - checkStr.length());// 舍弃尾部多余字符
                    return rcrStr;
                }
            }
        }
        return rcrStr;

    }

    /**
     * 随机取bound范围内的整数
     *
     * @param bound 取随机数边界，格式=（0，length-1）
     *
     * @return 返回一个随机数字
     */
    public static int getRandomNumber(int bound) {
        Random random = new Random();
        Log.i(TAG, "length=" + bound);

        // nextInt gives a value from 0 to bound-1 from a new Random per call, and throws
        // IllegalArgumentException when bound is zero or negative.
        int number = random.nextInt(bound);
        Log.i(TAG, "number=" + number);
        if (number >= bound) {
            number = 0;
        }
        return number;
    }

    /**
     * 判断SD卡是否可用
     *
     * @return
     */
    public static Boolean checkSDCardIsAvaliable() {
        String status = Environment.getExternalStorageState();
        Log.i(TAG, "Environment.getExternalStorageState() = " + status);
        // Only the removed and shared states give false; every other state, such as unmounted,
        // read-only or checking, gives true.
        if (status.equals(Environment.MEDIA_REMOVED)) {// 不存在
            return false;
        } else if (status.equals(Environment.MEDIA_SHARED)) {// 正在使用
            return false;
        } else {
            return true;
        }
    }

    /**
     * delay时间
     *
     * @param dalayTime
     */
    public static void delay(int dalayTime) {
        try {
            // Same behavior as sleepTime.
            Thread.currentThread().sleep(dalayTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前时间
     *
     * @return
     */
    public static String getCurrentDate() {
        Date date = new Date();
        // Two-digit year followed by month, day, hour and minute, each field followed by a Chinese
        // unit character.
        SimpleDateFormat sdf = new SimpleDateFormat("yy年MM月dd日HH时mm分");
        String dateStr = sdf.format(date);
        Log.i(TAG, "dateStr =" + dateStr);
        return dateStr;
    }

    /**
     * 获取当前时间戳
     *
     * @return
     */
    public static String getTimestamp(boolean isSub) {
        String rtnStr = "";
        long timetamp = System.currentTimeMillis();
        Log.i(TAG, "timetamp =" + timetamp);
        String timetamp_str = String.valueOf(timetamp);
        if (isSub) {
            // The millisecond count has 13 digits, so keeping the first 10 is the same as dividing
            // by 1000 to get whole seconds; a value of 10 digits or fewer leaves the result ""
            // when isSub is true.
            if (timetamp_str.length() > 10) {
                rtnStr = timetamp_str.substring(0, 10);//去除秒之后
            }
        } else {
            rtnStr = timetamp_str;
        }
        Log.i(TAG, "rtnStr =" + rtnStr);

        return rtnStr;
    }

    public static String getRandomString(int length) {
        // 产生用来作为混淆使用的字母数字组合，以达到伪随机的效果
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        // Each char is drawn uniformly from the 62 letters and digits in base; a zero or negative
        // length gives "".
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        Log.i(TAG, "sb.toString =" + sb.toString());
        return sb.toString();
    }

    /**
     * @param context
     * @return 返回当前网络是否连接可连接可用 <p>
     * 需要权限：ACCESS_NETWORK_STATE
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isNetworkAvailable = false;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the currently active network is checked; a null result means no active network and
        // gives false.
        NetworkInfo mNetworkInfo = mConnectivityManager
                .getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            isNetworkAvailable = mNetworkInfo.isConnected();
        } else {
            isNetworkAvailable = false;
        }
        Log.i("NetworkConnected", "isNetworkConnected.all ="
                + isNetworkAvailable);

        return isNetworkAvailable;
    }

    /**
     * Checks the mobile network type regardless of which network is active; a null NetworkInfo for
     * the type gives false. Needs the same permission as isNetworkConnected.
     */
    public static boolean isMobile(Context context) {
        boolean isNetworkAvailable = false;
        ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobInfo = connectManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mobInfo != null) {
            isNetworkAvailable = mobInfo.isConnected();
        }
        Log.i("NetworkConnected", "isNetworkConnected.Mobile ="
                + isNetworkAvailable);

        return isNetworkAvailable;
    }

    /**
     * Same as isMobile but for the Wi-Fi network type.
     */
    public static boolean isWifi(Context context) {
        boolean isNetworkAvailable = false;
        ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            isNetworkAvailable = networkInfo.isConnected();
        }
        Log.i("NetworkConnected", "isNetworkConnected.Wifi ="
                + isNetworkAvailable);

        return isNetworkAvailable;
    }
}
