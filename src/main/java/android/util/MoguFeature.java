/*
 * Reads and writes system-property and Settings.Global values that control text rendering and
 * per-package display density, then applies them to Paint objects and to Resources configurations.
 * Bold and stroke levels live in two persistent properties: the setters write them and raise the
 * needUpdate flags, applyMoguFeature checks those flags before calling the update methods, and -1
 * from the getters means unset and leaves the Paint untouched. Per-package density is stored under
 * packageName plus "_dpi"; names in mBlackList are excluded, getMoguDpi returns -1 when unset, and
 * the ForContext variants fall back to a project default. setSysNode and getSysNode write and read
 * an int as text in a file.
 */
package android.util;

import android.app.IActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.MoguTypeface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class MoguFeature {
    private static final String MOGU_TEXT_BOLD_PROP = "persist.sys.mogu.textbold";
    private static final String MOGU_TEXT_STROKE_FILL_PROP = "persist.sys.mogu.textfill";

    // -1: not set mogu dpi
    private static final int NOT_SET_MOGU_DPI = -1;

    private static boolean needUpdateMoguTextBold = true;
    private static boolean needUpdateMoguStrokeFill = true;

    /**
     * 设置文本字体是否为加粗,0或者不设置表示不加粗，1表示加粗
     *
     * @param textBold
     */
    public static void setMoguTextBold(boolean textBold) {
        SystemProperties.set(MOGU_TEXT_BOLD_PROP, textBold ? "1" : "0");
        needUpdateMoguTextBold = true;
    }

    /**
     * 获取文本加粗值
     *
     * @return
     */
    public static int getMoguTextBold() {
        return SystemProperties.getInt(MOGU_TEXT_BOLD_PROP, -1);
    }

    /**
     * 设置文本描边效果，level=0表示不描边，数值越大描边越粗
     *
     * @param level
     */
    public static void setMoguTextStrokeFillLevel(int level) {
        SystemProperties.set(MOGU_TEXT_STROKE_FILL_PROP, String.valueOf(level));
        needUpdateMoguStrokeFill = true;
    }

    /**
     * 获取文本描边值
     *
     * @return
     */
    public static int getMoguTextStrokeFillLevel() {
        return SystemProperties.getInt(MOGU_TEXT_STROKE_FILL_PROP, -1);
    }

    /**
     * 更新文本粗体风格，值为0，不加粗，如果为1，加粗
     *
     * @param paint
     */
    public static void updateMoguTextBoldStyle(Paint paint) {
        if (paint == null) {
            return;
        }
        // An unset property, -1, leaves the Paint unchanged.
        int boldLevel = getMoguTextBold();
        if (boldLevel == NOT_SET_MOGU_DPI) {
            return;
        }
        Typeface curTypeface = paint.getTypeface();
        // A Paint with no typeface is treated as already bold, so no typeface is created and
        // setTypeface receives null again.
        boolean isBold = true;
        if (curTypeface != null) {
            isBold = curTypeface.isBold();
        }
        if (!isBold) {
            // Level 1 adds BOLD to the existing style; any other level rebuilds the typeface with
            // its own style. An already-bold typeface is kept whatever the level.
            if (boldLevel == 1) {
                curTypeface = Typeface.create(curTypeface, curTypeface.getStyle() | Typeface.BOLD);//BOLD
            } else {
                curTypeface = Typeface.create(curTypeface, curTypeface.getStyle());//NORMAL
            }
        }
        paint.setTypeface(curTypeface);
    }

    /**
     * 更新加粗描边
     *
     * @param paint
     */
    public static void updateMoguTextFillStyle(Paint paint) {
        if (paint == null) {
            return;
        }
        int strokeWidth = getMoguTextStrokeFillLevel();
        if (strokeWidth == NOT_SET_MOGU_DPI) {
            return;
        }
        // A positive level draws the glyph outline on top of its fill with that width, thickening
        // text. Example: level 2 gives FILL_AND_STROKE with width 2, while 0 restores plain FILL
        // with width 0.
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setStrokeWidth(strokeWidth);
    }

    public static void applyMoguFeature(Paint paint) {
        if (needUpdateMoguTextBold) {
            updateMoguTextBoldStyle(paint);
        }
        if (needUpdateMoguStrokeFill) {
            updateMoguTextFillStyle(paint);
        }
        // Each step checks paint for null itself, so a null paint is ignored; setMoguPaint runs
        // only while the static flag on MoguTypeface is set.
        if (MoguTypeface.sCheckUsedLoveyFont && paint != null) {
            paint.setMoguPaint();
        }
    }

    public static void refreshMoguStyle(Context context) {
        Configuration curConfig = context.getResources().getConfiguration();
        // The tiny increase makes the new font scale differ from the current one, so a
        // configuration change is actually pushed; only fontScale is set in the fresh
        // Configuration.
        float newFontScaleValue = curConfig.fontScale + 0.00001f;

        Configuration newConfig = new Configuration();
        newConfig.fontScale = newFontScaleValue;
        updateConfiguration(newConfig);
    }

    private static void updateConfiguration(Configuration config) {
        try {
            Class[] classArray = new Class[1];
            // Looks up the static getDefault method by reflection, invokes it with no receiver,
            // and pushes the configuration as persistent through the returned IActivityManager.
            // Every failure is printed and swallowed, so the caller learns nothing of it.
            classArray[0] = Class.forName("android.app.ActivityManagerNative");
            Method upErdConfiguration = classArray[0].getMethod("getDefault", new Class[0]);
            ((IActivityManager)upErdConfiguration.invoke((Object)null, new Object[0])).updatePersistentConfiguration(config);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }



    /**
     * write sys node
     * @param path
     * @param value
     */
    public static void setSysNode(String path, int value){
        File file = new File(path);
        // Overwrites the file with the decimal text of value; any error is printed and ignored.
        try (FileWriter fw = new FileWriter(file)) {
            fw.write(String.valueOf(value));
            fw.flush();
            fw.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * read sys node
     * @param path
     * @param def
     * @return
     */
    public static int getSysNode(String path, int def){
        int value = 0;
        File file = new File(path);
        // Only a missing file returns def; a read or parse failure returns 0.
        if(!file.exists()){
            return def;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            byte buffer[] = new byte[1024];
            fis.read(buffer, 0, buffer.length);
            fis.close();
            // Only the first 64 bytes of one read are parsed; trim also drops the zero bytes of
            // the unfilled buffer because they are below space. Example: a file containing "1" and
            // a newline gives 1.
            value = Integer.valueOf(new String(buffer,0,64).trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    
    /**
     * Exact package or process names whose density setting is ignored by every getter and updater
     * here.
     */
    private static final List<String> mBlackList = Arrays.asList(new String[]{
        "com.android.mgs.pinyin",
        "com.moan.launcher",
        "android.process.media",
        "android.process.acore",
        "com.softwinner.awmanager",
        "com.android.systemui",
        "com.evlerio.reader",
        "com.android.bluetooth",
        "system",
        "android",
        "com.android.bips"
    });

    /**
     * @hide
     */
    public static void setMoguDpi(Context context, String packageName, int value) {
        if ((context == null) || (packageName == null)) {
            return;
        }
        // Stored under packageName plus "_dpi", e.g. "pkg" becomes "pkg_dpi". The black list is
        // not checked here, so a value can be written for a listed name that the getters then
        // ignore.
        Settings.Global.putInt(context.getContentResolver(), packageName + DPI_SETTINGS_KEY, value);
    }

    private static boolean isBlackListDpiName(String name) {
        // A null name is treated as listed, so callers fall back to their defaults.
        if (name == null) {
            return true;
        }
        if (mBlackList.contains(name)){
            return true;
        } else {
            return false;
        }
    }

    public static int getMoguDpi(Context context, String packageName) {
        if ((context == null) || (packageName == null)) {
            return NOT_SET_MOGU_DPI;
        }
        if (isBlackListDpiName(packageName)){
            return NOT_SET_MOGU_DPI;
        } else {
            return android.provider.Settings.Global.getInt(context.getContentResolver(), packageName + DPI_SETTINGS_KEY, NOT_SET_MOGU_DPI);
        }
    }

    public static int getMoguDpiForContext(Context context) {
        // Unlike getMoguDpi, a null context, a listed package or a missing setting all give the
        // project default instead of -1.
        int defaultDpi = DEFALUT_SYSTEM_DPI_107;
        if (FunApi.isProject("101")){
            defaultDpi = DEFALUT_SYSTEM_DPI_101;
        }
        if (context == null) {
            return defaultDpi;
        }
        String packageName = context.getPackageName();
        if (isBlackListDpiName(packageName)){
            return defaultDpi;
        } else {
            return android.provider.Settings.Global.getInt(context.getContentResolver(), packageName + DPI_SETTINGS_KEY, defaultDpi);
        }
    }

    public static int getMoguDpiForContentReolver(ContentResolver res, String packageName) {
        // Same fallback rule as getMoguDpiForContext, working from a ContentResolver and explicit
        // package name.
        int defaultDpi = DEFALUT_SYSTEM_DPI_107;
        if (FunApi.isProject("101")){
            defaultDpi = DEFALUT_SYSTEM_DPI_101;
        }
        if (packageName == null) {
            return defaultDpi;
        }
        if (res == null) {
            return defaultDpi;
        }
        if (isBlackListDpiName(packageName)){
            return defaultDpi;
        } else {
            return android.provider.Settings.Global.getInt(res, packageName + DPI_SETTINGS_KEY, defaultDpi);
        }
    }

    /**
     * @hide
     */
    public static void updateMoguDpi(Context context) {
        // context must not be null. The stored density is written into the Configuration from
        // getResources, applied back, and the layout cache flushed so later layouts use the new
        // density; an unset value changes nothing.
        if (isBlackListDpiName(context.getPackageName())) {
            return;
        }
        int moguDpi = getMoguDpi(context, context.getPackageName());
        if (moguDpi != NOT_SET_MOGU_DPI) {
            Configuration config = context.getResources().getConfiguration();
            config.densityDpi = moguDpi;
            context.getResources().updateConfiguration(config, null);
            context.getResources().flushLayoutCache();
            Log.d("devuser", "updateMoguDpi packagename ->" + context.getPackageName() + ",  dpi ->" + config.densityDpi);
        }

    }

    /**
     * @hide
     */
    public static void updateMoguDpi(Resources res, Context context) {
        // The setting is looked up for the context's package but applied to res, which can belong
        // to a different Resources instance; context must not be null.
        if (isBlackListDpiName(context.getPackageName())) {
            return;
        }
        int moguDpi = getMoguDpi(context, context.getPackageName());
        if (moguDpi != NOT_SET_MOGU_DPI) {
            Configuration config = res.getConfiguration();
            config.densityDpi = moguDpi;
            res.updateConfiguration(config, null);
            res.flushLayoutCache();
            Log.d("devuser", "updateMoguDpi packagename ->" + context.getPackageName() + ",  dpi ->" + config.densityDpi);
        }
    }

    /**
     * @hide
     */
    public static void updateMoguDpi(Context context, Configuration config) {
        if (context == null) {
            return;
        }
        if (isBlackListDpiName(context.getPackageName())) {
            return;
        }
        // Writes into the caller's config instead of a copy from Resources, and the layout cache
        // is not flushed here.
        if (getMoguDpi(context, context.getPackageName()) != NOT_SET_MOGU_DPI) {
            config.densityDpi = getMoguDpi(context, context.getPackageName());
            context.getResources().updateConfiguration(config, null);
            Log.d("devuser", "updateMoguDpi packagename ->" + context.getPackageName() + ",  dpi ->" + config.densityDpi);
        }
    }

    private static final String DPI_SETTINGS_KEY = "_dpi";
    /**
     * Defaults returned by the ForContext and ContentResolver getters; the second applies when
     * FunApi.isProject("101") is true.
     */
    private static final int DEFALUT_SYSTEM_DPI_107 = 300;
    private static final int DEFALUT_SYSTEM_DPI_101 = 212;
}
