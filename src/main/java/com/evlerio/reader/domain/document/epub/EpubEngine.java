package com.evlerio.reader.domain.document.epub;

import android.content.Context;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.kernel.epublib.DkeBook;
import com.evlerio.reader.ReaderEnv;

import java.io.File;

/**
 * The EPUB engine of the process: the kernel's resource folder, a folder for temporary files and
 * the rendering switches every book shares.
 */
public class EpubEngine implements Singleton {
    private static final SingletonWrapper<EpubEngine> sWrapper = new SingletonWrapper<EpubEngine>();

    private final String mResPath;
    private final String mTempPath;

    protected EpubEngine(Context context, ReaderEnv env) {
        mResPath = env.getKernelDirectory().getAbsolutePath();
        File temp = new File(env.getTempDirectory(), "epub");
        temp.mkdirs();
        mTempPath = temp.getAbsolutePath();
        DkeBook.initialize(mResPath);
    }

    public static void startup(Context context, ReaderEnv env) {
        sWrapper.set(new EpubEngine(context, env));
    }

    /**
     * The engine of the process; started with the app's environment on first use.
     */
    public static EpubEngine get() {
        if (sWrapper.get() == null) {
            synchronized (EpubEngine.class) {
                if (sWrapper.get() == null) {
                    startup(com.evlerio.reader.DkApp.get(), ReaderEnv.get());
                }
            }
        }
        return sWrapper.get();
    }

    public String getResourcePath() {
        return mResPath;
    }

    public String getTempPath() {
        return mTempPath;
    }

    /**
     * The version of the layout kernel; positions saved with another version are recalibrated.
     */
    public String getKernelVersion() {
        return DkeBook.getKernelVersion();
    }

    public void setChsToCht(boolean chsToCht) {
        DkeBook.setChsToCht(chsToCht);
    }

    public void setUseBookStyle(boolean useBookStyle) {
        DkeBook.setUseBookStyle(useBookStyle);
    }
}
