// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.library;

import android.app.Application;

public class ZLAndroidLibrary {
    private final Application myApplication;

    public ZLAndroidLibrary(Application application) {
        myApplication = application;
    }

    public Application getApplication() {
        return myApplication;
    }
}
