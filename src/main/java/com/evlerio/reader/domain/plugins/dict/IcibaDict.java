package com.evlerio.reader.domain.plugins.dict;

import android.content.Context;
import android.text.TextUtils;

import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The word dictionary. Its data is a plain UTF-8 table (DIC_FILE_PATH/words.tsv), one entry a line:
 * word, pronunciation, part of speech and meaning, separated by tabs. The table ships with the app
 * (assets iciba/words.tsv) and is installed into the plug-ins folder the first time it is needed.
 */
public class IcibaDict implements BaseDict {
    private static final String TABLE_NAME = "words.tsv";
    private static final String ASSET_PATH = "iciba/" + TABLE_NAME;

    private final Context mContext;
    private Map<String, String[]> mEntries = null;

    public IcibaDict(Context context) {
        mContext = context;
    }

    private File tableFile() {
        return new File(DictManager.DIC_FILE_PATH, TABLE_NAME);
    }

    /**
     * Copies the shipped table into the plug-ins folder when it is not there yet; true when the table
     * is in place.
     */
    private synchronized boolean install(boolean force) {
        File table = tableFile();
        if (table.isFile() && !force) {
            return true;
        }
        table.getParentFile().mkdirs();
        try (InputStream in = mContext.getAssets().open(ASSET_PATH);
             OutputStream out = new FileOutputStream(table)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            table.delete();
            return false;
        }
        mEntries = null;
        return true;
    }

    private synchronized Map<String, String[]> entries() {
        if (mEntries == null) {
            Map<String, String[]> entries = new HashMap<String, String[]>();
            if (install(false)) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tableFile()), Charset.forName("UTF-8")))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.length() == 0 || line.startsWith("#")) {
                            continue;
                        }
                        String[] fields = line.split("\t", -1);
                        if (fields.length >= 4) {
                            entries.put(fields[0].toLowerCase(Locale.US), fields);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mEntries = entries;
        }
        return mEntries;
    }

    /**
     * The entry of the word, or of its base form (plural, past or -ing form, comparative).
     */
    private String[] lookUp(String word) {
        Map<String, String[]> entries = entries();
        String w = word.toLowerCase(Locale.US);
        String[] entry = entries.get(w);
        if (entry != null) {
            return entry;
        }
        String[][] rules = {{"ies", "y"}, {"es", ""}, {"s", ""}, {"ied", "y"}, {"ed", ""}, {"ed", "e"},
                {"ing", ""}, {"ing", "e"}, {"er", ""}, {"est", ""}};
        for (String[] rule : rules) {
            if (w.endsWith(rule[0]) && w.length() > rule[0].length() + 1) {
                String base = w.substring(0, w.length() - rule[0].length()) + rule[1];
                entry = entries.get(base);
                if (entry != null) {
                    return entry;
                }
                if (rule[1].length() == 0 && base.length() > 2 && base.charAt(base.length() - 1) == base.charAt(base.length() - 2)) {
                    entry = entries.get(base.substring(0, base.length() - 1));
                    if (entry != null) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void searchWord(final String word, final OnSearchDone onSearchDone) {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                WordSearchResult result = new WordSearchResult();
                String text = word == null ? "" : word.trim();
                String[] entry = TextUtils.isEmpty(text) ? null : lookUp(text);
                if (entry != null) {
                    result.success = true;
                    result.correctedWord = entry[0];
                    result.baseInfo = new WordSearchResult.BaseInfo();
                    WordSearchResult.WordItem item = new WordSearchResult.WordItem();
                    item.pronunciation = entry[1];
                    for (String meaning : entry[3].split(";")) {
                        WordSearchResult.MeaningItem m = new WordSearchResult.MeaningItem();
                        m.partOfSpeech = entry[2];
                        m.meanings = meaning.trim();
                        item.meanings.add(m);
                    }
                    result.baseInfo.wordItemList.add(item);
                }
                onSearchDone.onResult(result);
            }
        }, "dict");
    }

    @Override
    public void asyncInstallEngine() {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                install(false);
            }
        }, "dict");
    }

    @Override
    public void asyncReInstallEngine(final Runnable callback) {
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                install(true);
                if (callback != null) {
                    callback.run();
                }
            }
        }, "dict");
    }

    /**
     * The table ships with the app, so no download of it is followed.
     */
    @Override
    public void onTaskStatusChanged(DownloadCenterTask task) {
    }

    @Override
    public void onTaskRunning(DownloadCenterTask task) {
    }
}
