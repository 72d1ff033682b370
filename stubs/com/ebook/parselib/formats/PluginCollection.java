// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.formats;

import com.ebook.parselib.core.filesystem.ZLFile;
import com.ebook.parselib.core.util.SystemInfo;

/** The format plugins; only the MOBI family (mobi, azw, azw3, prc, pdb) is served. */
public class PluginCollection {
    private static PluginCollection ourInstance;
    private final SystemInfo mySystemInfo;
    private final MobipocketPlugin myMobiPlugin;

    private PluginCollection(SystemInfo systemInfo) {
        mySystemInfo = systemInfo;
        myMobiPlugin = new MobipocketPlugin(systemInfo);
    }

    public static synchronized PluginCollection Instance(SystemInfo systemInfo) {
        if (ourInstance == null) {
            ourInstance = new PluginCollection(systemInfo);
        }
        return ourInstance;
    }

    public FormatPlugin getPlugin(ZLFile file) {
        if (file == null) {
            return null;
        }
        String ext = file.getExtension();
        if (ext.equals("mobi") || ext.equals("azw") || ext.equals("azw3") || ext.equals("prc")
                || ext.equals("pdb") || MobiFile.looksLikeMobi(file.getPath())) {
            return myMobiPlugin;
        }
        return null;
    }
}
