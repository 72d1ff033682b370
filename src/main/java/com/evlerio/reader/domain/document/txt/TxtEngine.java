/*
 * Holds the process-wide text engine: one DkTxtLib initialized with the kernel directory path,
 * which is also kept as the resource path. startup builds a new engine and stores it in a
 * singleton wrapper. get starts one lazily under a class lock when the wrapper holds none.
 */
package com.evlerio.reader.domain.document.txt;

import android.content.Context;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.kernel.txtlib.DkTxtLib;
import com.evlerio.reader.ReaderEnv;

public class TxtEngine implements Singleton {

    private static final SingletonWrapper<TxtEngine> sWrapper
            = new SingletonWrapper<TxtEngine>();

    private final DkTxtLib mDkTxtLib;
    private final String mResPath;

    /**
     * The library is initialized with the kernel directory path before the engine is published.
     */
    protected TxtEngine(Context context, ReaderEnv env) {
        mDkTxtLib = new DkTxtLib();
        mResPath = env.getKernelDirectory().getAbsolutePath();
        mDkTxtLib.initialize(mResPath);
    }

    static public void startup(Context context, ReaderEnv env) {
        sWrapper.set(new TxtEngine(context, env));
    }

    static public TxtEngine get() {
        // Started with the app's environment on first use when the app did not start it.
        if (sWrapper.get() == null) {
            // Checked again under the lock, so concurrent first callers start one engine rather
            // than several.
            synchronized (TxtEngine.class) {
                if (sWrapper.get() == null) {
                    startup(com.evlerio.reader.DkApp.get(), ReaderEnv.get());
                }
            }
        }
        return sWrapper.get();
    }

    public DkTxtLib getTxtLib() {
        return mDkTxtLib;
    }

    public String getResourcePath() {
        return mResPath;
    }

    public boolean isZhFont(String fontName) {
        // Answers whether the named font covers every character of this fixed Chinese sample
        // sentence, as reported by charsInFont.
        final String zh = "检测字体是否包含中文字符";
        return mDkTxtLib.charsInFont(zh, fontName);
    }
}
