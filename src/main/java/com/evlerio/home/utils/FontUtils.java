package com.evlerio.home.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;

import com.evlerio.home.DkHomeApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 字体加载工具类
 */
public class FontUtils {
    private static final String FONT_FZYS = "fzys-gbk.ttf";
    private volatile static FontUtils sInstance;

    private FontUtils() {

    }

    /**
     * Creates the single instance on the first call.
     */
    public static synchronized FontUtils getInstance() {
        if (sInstance == null) {
            synchronized (FontUtils.class) {
                if (sInstance == null) {
                    sInstance = new FontUtils();
                }
            }
        }
        return sInstance;
    }

    public void loadingTtf(final Context context) {
        // Only this one file is checked. If it exists, no asset font is copied, even if other
        // fonts are absent.
        String fontFzysPath = getUserFontDirectory() + File.separator + FONT_FZYS;

        File fzysFile = new File(fontFzysPath);

        if (fzysFile.exists()) {
            return;
        }

        // Copying runs on a new background thread; the caller returns without waiting.
        new Thread() {
            @Override
            public void run() {
                super.run();
                loading(context);
            }
        }.start();
    }

    private void loading(Context context) {
        Resources resources = context.getResources();
        // 获取到assets目录下fonts文件夹下所有的文件
        String[] fontList = null;
        AssetManager assets = resources.getAssets();
        try {
            // A failed listing leaves fontList null, and nothing is copied.
            fontList = assets.list("fonts");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fontList == null) {
            return;
        }

        // 依次判断字体库文件是否存在，不存在则加载
        for (int i = 0, count = fontList.length; i < count; i++) {
            String fontFileName = fontList[i];

            String fontPath = getUserFontDirectory() + File.separator + fontFileName;
            File fontFile = new File(fontPath);

            // Files already on storage are skipped, never overwritten.
            if (!fontFile.exists()) {
                InputStream is = null;
                OutputStream os = null;

                try {
                    is = assets.open("fonts/" + fontFileName);

                    os = new FileOutputStream(fontPath);
                    // Copies in 128 KB chunks; read returns -1 at the end of the stream.
                    byte[] buffer = new byte[1024 * 128];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null && os != null) {
                        try {
                            is.close();
                            os.flush();
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * 选择字体文件夹
     */
    private File getUserFontDirectory() {
        // Fonts live under external storage / app name / Resource / Font. The folder is created
        // whenever it is missing.
        File baseDir = new File(Environment.getExternalStorageDirectory(), DkHomeApp.get().getAppName());

        String dir = File.separator + "Resource" + File.separator + "Font";
        File file = new File(baseDir, dir);
        ensureDirectoryExists(file);
        return file;
    }

    /**
     * 确保字体文件夹存在，不存在则创建
     */
    private void ensureDirectoryExists(File dir) {
        if (dir != null && !dir.exists()) {

            dir.mkdirs();
        }
    }
}
