package com.evlerio.reader.common.cache;

import android.content.ContentValues;

import com.evlerio.core.utils.Filter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A named, versioned list kept in a store: an info object describing the whole list and items
 * under unique ids, each kept as its JSON form (and optionally a smaller core form). With a
 * capacity, the items past it in the store order are dropped when new ones come in.
 */
public class ListCache<TInfo, TItem, TItemJson, TFilter extends Filter<TItem>, TComparator extends Comparator<TItem>> {

    // ---- (de)serialization

    public interface DataItemSerializer<TItem, TItemJson> {
        /**
         * The item's JSON form; the previous form (or null) is given to be updated.
         */
        TItemJson serializeItemToJson(TItem item, TItemJson previous);

        /**
         * The item's core form, or null when the list keeps none.
         */
        TItemJson serializeItemCorePropertiesToJson(TItem item);

        String getUniqueId(TItem item);
    }

    public abstract static class DataItemSerializerBase<TItem, TItemJson> implements DataItemSerializer<TItem, TItemJson> {
        @Override
        public TItemJson serializeItemCorePropertiesToJson(TItem item) {
            return null;
        }
    }

    public interface DataItemDeserializer<TItem, TItemJson> {
        TItem deserializeItemFromJson(String uniqueId, TItemJson json);

        TItem deserializeCorePropertiesFromJson(String uniqueId, TItemJson json);
    }

    /**
     * A helper keeping no core form and no property columns; subclasses add what they need.
     */
    public abstract static class ListCacheHelperBase<TInfo, TItem, TItemJson> implements ListCacheHelper<TInfo, TItem, TItemJson> {
        @Override
        public TItemJson serializeItemCorePropertiesToJson(TItem item) {
            return null;
        }

        @Override
        public TItem deserializeCorePropertiesFromJson(String uniqueId, TItemJson json) {
            return null;
        }

        @Override
        public PropertyDefinition[] getPropertyDefinitions() {
            return new PropertyDefinition[0];
        }

        @Override
        public ContentValues getPropertyValues(TItem item) {
            return null;
        }
    }

    /**
     * A property column the store keeps beside each item (to sort or filter by): its name and SQL
     * type.
     */
    public static class PropertyDefinition {
        public final String mName;
        public final String mType;

        public PropertyDefinition(String name, String type) {
            mName = name;
            mType = type;
        }
    }

    public interface UpgradeHandler {
        /**
         * Brings the stored list from the old version to the current one.
         */
        void onUpgrade(int oldVersion);
    }

    public static class LimitOption {
        public final int mOffset;
        public final int mCount;

        public LimitOption(int offset, int count) {
            mOffset = offset;
            mCount = count;
        }
    }

    /**
     * Keeps the order the items were stored in.
     */
    public static class NaturalOrderComparator<TItem> implements Comparator<TItem> {
        protected final boolean mAscending;

        public NaturalOrderComparator(boolean asc) {
            mAscending = asc;
        }

        @Override
        public int compare(TItem a, TItem b) {
            return 0;
        }
    }

    // ---- the store

    /**
     * One item as stored: its id, its JSON text, its core JSON text and property values.
     */
    public static class ListItemStoreEntry {
        public final String mId;
        public final String mItemJson;
        public final String mCoreJson;
        public final ContentValues mPropertyValues;

        public ListItemStoreEntry(String id, String itemJson, String coreJson, ContentValues propertyValues) {
            mId = id;
            mItemJson = itemJson;
            mCoreJson = coreJson;
            mPropertyValues = propertyValues;
        }
    }

    public static class ListCacheStoreChange {
        public enum Type {
            INSERT,
            UPDATE,
            DELETE,
            CLEAR
        }

        public final Type mType;
        public final ListItemStoreEntry mEntry;
        public final String mId;

        public ListCacheStoreChange(Type type, ListItemStoreEntry entry, String id) {
            mType = type;
            mEntry = entry;
            mId = id;
        }
    }

    public interface ListCacheStore<TItem, TFilter, TComparator> {
        String getName();

        TComparator getItemStoreOrder();

        int getCacheLimit();

        int queryVersion();

        void updateVersion(int version);

        String queryInfo();

        void updateInfo(String info);

        Collection<String> queryItemIds(TFilter filter, TComparator order, LimitOption limit);

        Collection<ListItemStoreEntry> queryItems(TFilter filter, TComparator order, LimitOption limit);

        Collection<ListItemStoreEntry> queryCorePropertiesOfItems(TFilter filter, TComparator order, LimitOption limit);

        Collection<String> queryCacheOutIds(int count);

        ListItemStoreEntry queryItem(String id);

        Collection<String> queryExistedIds(Collection<String> ids);

        void insertItems(ArrayList<ListItemStoreEntry> items);

        void updateItems(ArrayList<ListItemStoreEntry> items);

        void deleteItems(Collection<String> ids);

        void clearItems();

        void executeBatchChanges(ArrayList<ListCacheStoreChange> changes);
    }

    public interface ListCacheStoreFactory<TItem, TFilter, TComparator> {
        ListCacheStore<TItem, TFilter, TComparator> createStore(String name, TComparator itemStoreOrder, int cacheLimit);
    }

    private final String mName;
    private final DataItemJsonHelper<TItemJson> mJsonHelper;
    private final ListCacheHelper<TInfo, TItem, TItemJson> mCacheHelper;
    private final ListCacheStore<TItem, TFilter, TComparator> mStore;

    public ListCache(String name, DataItemJsonHelper<TItemJson> jsonHelper, ListCacheHelper<TInfo, TItem, TItemJson> cacheHelper,
                     TComparator comparator, ListCacheStoreFactory<TItem, TFilter, TComparator> storeFactory, int capacity) {
        mName = name;
        mJsonHelper = jsonHelper;
        mCacheHelper = cacheHelper;
        mStore = storeFactory.createStore(name, comparator, capacity);
    }

    public String getName() {
        return mName;
    }

    public ListCacheHelper<TInfo, TItem, TItemJson> getListCacheHelper() {
        return mCacheHelper;
    }

    // ---- version and info

    public synchronized int queryVersion() {
        return mStore.queryVersion();
    }

    /**
     * Marks the stored list as of the version; a list of another version is emptied first.
     */
    public synchronized void upgradeVersion(int version) {
        upgradeVersion(version, new UpgradeHandler() {
            @Override
            public void onUpgrade(int oldVersion) {
                clearItems();
                clearInfo();
            }
        });
    }

    /**
     * Lets the handler bring a list of another version up to this one, then marks it as of this
     * version.
     */
    public synchronized void upgradeVersion(int version, UpgradeHandler handler) {
        final int old = mStore.queryVersion();
        if (old != version) {
            if (handler != null) {
                handler.onUpgrade(old);
            }
            mStore.updateVersion(version);
        }
    }

    /**
     * The list's info; a list without one gets the info read from an empty JSON object.
     */
    public synchronized TInfo queryInfo() {
        JSONObject json = null;
        final String text = mStore.queryInfo();
        if (text != null && text.length() > 0) {
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                json = null;
            }
        }
        return mCacheHelper.deserializeInfoFromJson(json == null ? new JSONObject() : json);
    }

    public synchronized void updateInfo(TInfo info) {
        final JSONObject json = mCacheHelper.serializeInfoToJson(info);
        mStore.updateInfo(json == null ? new JSONObject().toString() : json.toString());
    }

    public synchronized void clearInfo() {
        mStore.updateInfo(null);
    }

    // ---- items

    private ListItemStoreEntry entryOf(TItem item, ListItemStoreEntry previous) {
        final String id = mCacheHelper.getUniqueId(item);
        final TItemJson previousJson = previous == null ? null : mJsonHelper.fromText(previous.mItemJson);
        final TItemJson json = mCacheHelper.serializeItemToJson(item, previousJson);
        final TItemJson core = mCacheHelper.serializeItemCorePropertiesToJson(item);
        return new ListItemStoreEntry(id, mJsonHelper.toText(json), core == null ? null : mJsonHelper.toText(core),
                mCacheHelper.getPropertyValues(item));
    }

    private TItem itemOf(ListItemStoreEntry entry) {
        if (entry == null) {
            return null;
        }
        return mCacheHelper.deserializeItemFromJson(entry.mId, mJsonHelper.fromText(entry.mItemJson));
    }

    public synchronized TItem queryItem(String id) {
        return itemOf(mStore.queryItem(id));
    }

    public synchronized Collection<TItem> queryItems() {
        return queryItems(null, null, null);
    }

    /**
     * The items that pass the filter, in the order (the store order when none), within the limit.
     */
    public synchronized Collection<TItem> queryItems(TFilter filter, TComparator order, LimitOption limit) {
        final ArrayList<TItem> items = new ArrayList<>();
        for (ListItemStoreEntry entry : mStore.queryItems(filter, order != null ? order : mStore.getItemStoreOrder(), limit)) {
            final TItem item = itemOf(entry);
            if (item != null && (filter == null || filter.filter(item))) {
                items.add(item);
            }
        }
        if (order != null) {
            Collections.sort(items, order);
        }
        return items;
    }

    public synchronized Collection<TItem> queryCorePropertiesOfItems() {
        return queryCorePropertiesOfItems(null, null, null);
    }

    /**
     * The items made from their core forms only (items without a core form are left out).
     */
    public synchronized Collection<TItem> queryCorePropertiesOfItems(TFilter filter, TComparator order, LimitOption limit) {
        final ArrayList<TItem> items = new ArrayList<>();
        for (ListItemStoreEntry entry : mStore.queryCorePropertiesOfItems(filter, order != null ? order : mStore.getItemStoreOrder(), limit)) {
            final TItem item = mCacheHelper.deserializeCorePropertiesFromJson(entry.mId, mJsonHelper.fromText(entry.mCoreJson));
            if (item != null && (filter == null || filter.filter(item))) {
                items.add(item);
            }
        }
        if (order != null) {
            Collections.sort(items, order);
        }
        return items;
    }

    public synchronized void insertItem(TItem item) {
        insertItems(Collections.singletonList(item));
    }

    /**
     * Stores the items (replacing items with the same ids), then drops what is past the capacity.
     */
    public synchronized void insertItems(Collection<TItem> items) {
        final ArrayList<ListItemStoreEntry> entries = new ArrayList<>();
        for (TItem item : items) {
            if (item != null) {
                entries.add(entryOf(item, null));
            }
        }
        mStore.insertItems(entries);
        trim();
    }

    public synchronized void updateItem(TItem item) {
        updateItems(Collections.singletonList(item));
    }

    /**
     * Stores the items over their previous forms; items not yet in the list are added.
     */
    public synchronized void updateItems(Collection<TItem> items) {
        final ArrayList<ListCacheStoreChange> changes = new ArrayList<>();
        for (TItem item : items) {
            if (item == null) {
                continue;
            }
            final ListItemStoreEntry previous = mStore.queryItem(mCacheHelper.getUniqueId(item));
            changes.add(new ListCacheStoreChange(previous == null ? ListCacheStoreChange.Type.INSERT
                    : ListCacheStoreChange.Type.UPDATE, entryOf(item, previous), null));
        }
        mStore.executeBatchChanges(changes);
        trim();
    }

    public synchronized void deleteItem(TItem item) {
        if (item != null) {
            deleteItemWithKey(mCacheHelper.getUniqueId(item));
        }
    }

    public synchronized void deleteItemWithKey(String id) {
        mStore.deleteItems(Collections.singletonList(id));
    }

    public synchronized void deleteItems(Collection<TItem> items) {
        final ArrayList<String> ids = new ArrayList<>();
        for (TItem item : items) {
            if (item != null) {
                ids.add(mCacheHelper.getUniqueId(item));
            }
        }
        mStore.deleteItems(ids);
    }

    public synchronized void clearItems() {
        mStore.clearItems();
    }

    /**
     * Makes the list hold exactly these items (in one batch).
     */
    public synchronized void replaceWithItems(Collection<TItem> items) {
        final ArrayList<ListCacheStoreChange> changes = new ArrayList<>();
        changes.add(new ListCacheStoreChange(ListCacheStoreChange.Type.CLEAR, null, null));
        final LinkedHashMap<String, TItem> unique = new LinkedHashMap<>();
        for (TItem item : items) {
            if (item != null) {
                unique.put(mCacheHelper.getUniqueId(item), item);
            }
        }
        for (TItem item : unique.values()) {
            changes.add(new ListCacheStoreChange(ListCacheStoreChange.Type.INSERT, entryOf(item, null), null));
        }
        mStore.executeBatchChanges(changes);
        trim();
    }

    public synchronized void replaceWithItems(TItem[] items) {
        replaceWithItems(java.util.Arrays.asList(items));
    }

    /**
     * Brings the cache back to a usable state: items whose stored form no longer reads are dropped.
     */
    public synchronized void recover() {
        final ArrayList<String> broken = new ArrayList<>();
        for (ListItemStoreEntry entry : mStore.queryItems(null, null, null)) {
            try {
                if (itemOf(entry) == null) {
                    broken.add(entry.mId);
                }
            } catch (Throwable e) {
                broken.add(entry.mId);
            }
        }
        if (!broken.isEmpty()) {
            mStore.deleteItems(broken);
        }
    }

    /**
     * Removes everything the cache holds: its items, info and version.
     */
    public synchronized void destroy() {
        mStore.clearItems();
        mStore.updateInfo(null);
        mStore.updateVersion(0);
    }

    public synchronized boolean containsItems(Collection<String> ids) {
        return new HashSet<>(mStore.queryExistedIds(ids)).containsAll(ids);
    }

    private void trim() {
        final int limit = mStore.getCacheLimit();
        if (limit <= 0) {
            return;
        }
        final int count = mStore.queryItemIds(null, null, null).size();
        if (count > limit) {
            final Collection<String> out = mStore.queryCacheOutIds(count - limit);
            mStore.deleteItems(new ArrayList<>(out));
        }
    }

    public List<String> queryItemIds() {
        return new ArrayList<>(mStore.queryItemIds(null, mStore.getItemStoreOrder(), null));
    }
}
