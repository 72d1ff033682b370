package com.evlerio.reader.domain.micloud;

import com.evlerio.reader.DkApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton that hands out one local copy of the cloud directory tree per account and
 * namespace pair. Each copy is kept in a JSON file of the app ("micloud/dirs_&lt;account&gt;_&lt;namespace&gt;.json").
 */
public class MiCloudDirectoryStructCacheFactory implements IMiCloudDirectoryStructPersistentFactory {
    private static final MiCloudDirectoryStructCacheFactory sInstance = new MiCloudDirectoryStructCacheFactory();

    public static MiCloudDirectoryStructCacheFactory get() {
        return sInstance;
    }

    private final HashMap<String, UserNamespaceDirectoryCache> mCaches = new HashMap<String, UserNamespaceDirectoryCache>();

    private MiCloudDirectoryStructCacheFactory() {
    }

    @Override
    public synchronized IMiCloudDirectoryStructPersistent getPersistent(String miAccountId, String namespace) {
        String key = miAccountId + "_" + namespace;
        UserNamespaceDirectoryCache cache = mCaches.get(key);
        if (cache == null) {
            cache = new UserNamespaceDirectoryCache(new File(new File(DkApp.get().getFilesDir(), "micloud"), "dirs_" + key + ".json"));
            mCaches.put(key, cache);
        }
        return cache;
    }

    private static class UserNamespaceDirectoryCache implements IMiCloudDirectoryStructPersistent {
        private final File mFile;
        private final LinkedHashMap<String, MiCloudItemInfo> mItems = new LinkedHashMap<String, MiCloudItemInfo>();
        private MiCloudQuota mQuota = new MiCloudQuota();

        UserNamespaceDirectoryCache(File file) {
            mFile = file;
            try {
                if (mFile.exists()) {
                    JSONObject json = new JSONObject(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8));
                    JSONArray items = json.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        MiCloudItemInfo item = new MiCloudItemInfo(items.getJSONObject(i));
                        mItems.put(item.getPath(), item);
                    }
                    mQuota = json.has("quota") ? new MiCloudQuota(json.getJSONObject("quota")) : new MiCloudQuota();
                }
            } catch (Exception e) {
                mItems.clear();
            }
        }

        private static boolean isUnder(String path, String dir) {
            return path.startsWith(dir.endsWith("/") ? dir : dir + "/");
        }

        private void save() {
            try {
                JSONArray items = new JSONArray();
                for (MiCloudItemInfo item : mItems.values()) {
                    items.put(item.getDataObject());
                }
                JSONObject json = new JSONObject();
                json.put("items", items);
                json.put("quota", mQuota.toJSONObject());
                mFile.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(mFile);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void removeTree(String path) {
            Iterator<Map.Entry<String, MiCloudItemInfo>> it = mItems.entrySet().iterator();
            while (it.hasNext()) {
                String p = it.next().getKey();
                if (p.equals(path) || isUnder(p, path)) {
                    it.remove();
                }
            }
        }

        @Override
        public synchronized MiCloudItemInfo queryItem(String path) {
            return mItems.get(path);
        }

        @Override
        public synchronized Collection<MiCloudItemInfo> queryItems(String path) {
            List<MiCloudItemInfo> list = new ArrayList<MiCloudItemInfo>();
            for (MiCloudItemInfo item : mItems.values()) {
                if (item.getParentPath().equals(path)) {
                    list.add(item);
                }
            }
            return list;
        }

        @Override
        public synchronized void saveItem(MiCloudItemInfo itemInfo) {
            mItems.put(itemInfo.getPath(), itemInfo);
            save();
        }

        @Override
        public synchronized void replaceWithItems(String path, Collection<MiCloudItemInfo> items) {
            HashMap<String, MiCloudItemInfo> fresh = new HashMap<String, MiCloudItemInfo>();
            for (MiCloudItemInfo item : items) {
                fresh.put(item.getPath(), item);
            }
            for (MiCloudItemInfo old : queryItems(path)) {
                if (!fresh.containsKey(old.getPath())) {
                    removeTree(old.getPath());
                }
            }
            mItems.putAll(fresh);
            save();
        }

        @Override
        public synchronized void removeItems(String path) {
            removeTree(path);
            save();
        }

        @Override
        public synchronized void removeItems(Collection<MiCloudItemInfo> items) {
            for (MiCloudItemInfo item : items) {
                removeTree(item.getPath());
            }
            save();
        }

        @Override
        public synchronized MiCloudQuota queryStorageQuota() {
            return mQuota.clone();
        }

        @Override
        public synchronized void updateStorageQuota(MiCloudQuota quota) {
            mQuota = quota == null ? new MiCloudQuota() : quota.clone();
            save();
        }
    }
}
