/*
 * Holds the process-wide PDF libraries. A DkPdfLib is initialized with the kernel directory, the
 * screen density and two system fonts, and a PdfiumLib is then built on that configured library.
 * openBook goes through PdfiumLib, while openBookWithOldLib opens through DkPdfLib and attaches it
 * to the book. The single instance is created by startup, or lazily by get with double-checked
 * locking.
 */
package com.evlerio.reader.domain.document.pdf;

import android.content.Context;
import android.util.DisplayMetrics;

import com.evlerio.kernel.pdflib.DkPdfLib;
import com.evlerio.kernel.pdflib.DkpBook;
import com.evlerio.kernel.pdflib.PdfiumLib;
import com.evlerio.reader.ReaderEnv;

public class PdfEngine {
    private final DkPdfLib mDkPdfLib;
    private final PdfiumLib mPdfiumLib;
    private final String mResPath;

    private static volatile PdfEngine mSingleton = null;

    /**
     * initialize runs before the device and font calls. The PdfiumLib is built last, from the
     * fully configured DkPdfLib.
     */
    protected PdfEngine(Context context, ReaderEnv env) {
        mDkPdfLib = new DkPdfLib();

        mResPath = env.getKernelDirectory().getAbsolutePath();

        mDkPdfLib.initialize(mResPath);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        mDkPdfLib.setDeviceParams(displayMetrics.densityDpi);

        // The same path is passed as both arguments.
        mDkPdfLib.registerFont(env.getSystemFontFileZh().getAbsolutePath(),
                env.getSystemFontFileZh().getAbsolutePath());
        mDkPdfLib.registerFont(env.getSystemFontFileEn().getAbsolutePath(),
                env.getSystemFontFileEn().getAbsolutePath());

        mPdfiumLib = new PdfiumLib(context, mDkPdfLib);
    }

    public DkpBook openBook(final String conentFile) {
        return mPdfiumLib.openBook(conentFile);
    }

    public DkpBook openBookWithOldLib(final String conentFile) {
        DkpBook book = mDkPdfLib.openBook(conentFile);
        // A null book is returned as is, without attaching the library.
        if (book != null) {
            book.setPdfLib(mDkPdfLib);
        }
        return book;
    }

    public DkPdfLib getPdfLib() {
        return mDkPdfLib;
    }

    public String getResourcePath() {
        return mResPath;
    }

    /**
     * Each call replaces any existing instance without locking.
     */
    public static void startup(Context context, ReaderEnv env) {
        mSingleton = new PdfEngine(context, env);
    }

    public static PdfEngine get() {
        // Started with the app's environment on first use when the app did not start it.
        if (mSingleton == null) {
            // The second null check inside the lock stops two threads from both starting the
            // engine. The field is volatile so other threads see a fully built instance.
            synchronized (PdfEngine.class) {
                if (mSingleton == null) {
                    startup(com.evlerio.reader.DkApp.get(), ReaderEnv.get());
                }
            }
        }
        return mSingleton;
    }
}
