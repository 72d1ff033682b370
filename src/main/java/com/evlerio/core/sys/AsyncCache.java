/*
 * Keeps a size-limited in-memory cache of keyed data entries, whose resources are allocated and
 * filled on one background worker thread. Callers add an entry with addData, which returns it
 * already acquired and wakes the worker. The worker takes the newest unhandled entry and frees or
 * borrows memory from older or discarded entries until its minimum size fits under the limit. It
 * then fills or cancels the entry outside the lock. Entries are grouped by key hash in an ordered
 * map, and shared state is guarded by the cache instance's monitor.
 */
package com.evlerio.core.sys;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;

public class AsyncCache {
	/**
	 * Lifecycle of a Data: NULL before it has any resources, UNFILLED after alloc or reuse
	 * succeeds, and FILLED once onFillData has run. It becomes EMPTY after recycling, cancelling
	 * or donating its resources, and the worker then drops the record on its next scan.
	 */
	public static enum DataState {
		NULL,
		UNFILLED,
		FILLED,
		EMPTY
	}
	
	/**
	 * Names for the index table created in the archive database at construction.
	 */
	public static class IndexTable {
		public static final String TABLE_NAME = "indices";
		
		public static class Columns {
			//主键
			public static final String INDEX_ID = "index_id";
			//数据条目Key的Hash Code
			public static final String HASH_CODE = "hash_code";
			//数据条目的Key
			public static final String KEY = "key";
		}
	}
	
	/**
	 * Pairs a key with its data; hashCode delegates to the key, so the record is filed in the same
	 * bucket as its key.
	 */
	protected static class Record {
		public final Key mKey;
		public Data mData = null;
		/**
		 * Set by the worker after it has filled or cancelled this record, so the worker picks each
		 * record for filling at most once; records still unhandled are cancelled at shutdown.
		 */
		public boolean mHandled = false;
		
		public Record(Key key, Data data) {
			mKey = key;
			mData = data;
		}
		
		@Override
		public int hashCode() {
			return mKey.hashCode();
		}
	}
	
	/**
	 * Bucket of records that share a key hash, oldest first; records are appended when added and
	 * moved to the end when acquired.
	 */
	protected static class RecordList extends LinkedList<Record> {}
	
	/**
	 * Lets findRecord skip candidates that match the key but must not be handed out.
	 */
	protected interface RecordFilter {
		public boolean chooseRecord(Record record);
	}
	
	/**
	 * 数据匹配程度，用于数据条目非完全匹配查找
	 */
	public static final int DATA_MATCH_NONE = 0;
	/**
	 * Highest possible match degree; findRecord stops searching once a record reaches it, and
	 * acquireData(Key) requires it.
	 */
	public static final int DATA_MATCH_FULL = Integer.MAX_VALUE;
	private static final int DB_VERSION_FIRST = 1;
	private static final int DB_VERSION_LATEST = DB_VERSION_FIRST;
	private static final int DB_VERSION_1 = DB_VERSION_FIRST;
	private static final String DB_INDEX_FILE = "index.db";
	
	/**
	 * Identifies a cache entry; the stored hash only picks the bucket, while matchDegree decides
	 * whether a record answers a lookup, so keys with different tags can share a bucket.
	 */
	public abstract static class Key {
		private final String mOwner;
		private final String mTag;
		private final int mHashCode;
		
		public Key(String tag) {
			this("", tag);
		}
		
		public Key(String owner, String tag) {
			// An empty or null owner gets hash 0, so all such keys land in one bucket.
			this(owner, tag, TextUtils.isEmpty(owner) ? 0 : owner.hashCode());
		}
		
		public Key(String owner, String tag, int hashCode) {
			mOwner = owner;
			mTag = tag;
			mHashCode = hashCode;
		}
		
		public String getOwner() {
			return mOwner;
		}
		
		public String getTag() {
			return mTag;
		}
		
		/**
		 * 使用Hash值查找
		 */
		@Override
		public int hashCode() {
			return mHashCode;
		}
		
		/**
		 * Returns how well this key answers the other, from DATA_MATCH_NONE up to DATA_MATCH_FULL;
		 * lookups keep the highest degree that is not below the requested one.
		 */
		public abstract int matchDegree(Key other);
	}
	
	/**
	 * Cache payload whose state changes only through the private wrappers below; each wrapper
	 * calls a subclass hook, prints and swallows any Error it throws, then sets the new state.
	 */
	public abstract static class Data {
		private DataState mState = DataState.NULL;
		private boolean mDiscarded = false;
		/**
		 * Thread that acquired this data, or null; checkAccess lets subclasses confirm the caller
		 * is that thread.
		 */
		private Thread mHoldThread = null;
		
		public Data() {}
		
		public final boolean isDiscarded() {
			return mDiscarded;
		}
		
		public final boolean isNull() {
			return (mState == DataState.NULL);
		}
		
		public final boolean isEmpty() {
			return (mState == DataState.EMPTY);
		}
		
		public final boolean isAcquired() {
			return (mHoldThread != null);
		}
		
		public final boolean isFilled() {
			return (mState == DataState.FILLED);
		}
		
		/**
		 * 数据条目从此无用，但不会主动删除，等待自然更迭
		 */
		public final void discard() {
			mDiscarded = true;
		}
		
		protected final boolean checkAccess() {
			return (Thread.currentThread() == mHoldThread);
		}
		
		/**
		 * Moves NULL to UNFILLED only if onAlloc reports success; on failure or Error the state
		 * stays NULL, which the worker reads as not allocated.
		 */
		private final boolean alloc() {
			boolean result = false;
			try {
				result = onAlloc();
			} catch (Error e) {
				e.printStackTrace();
			}
			if (result) {
				mState = DataState.UNFILLED;
			}
			return result;
		}
		
		/**
		 * Takes over the donor's resources; on success this data becomes UNFILLED and the donor
		 * becomes EMPTY, so the worker removes the donor on a later scan.
		 */
		private final boolean reuse(Data from) {
			boolean result = false;
			try {
				result = onReuse(from);
			} catch (Error e) {
				e.printStackTrace();
			}
			if (result) {
				mState = DataState.UNFILLED;
				from.mState = DataState.EMPTY;
			}
			return result;
		}
		
		/**
		 * Ends in EMPTY even if onRecycle throws an Error; callers subtract usedBytes from
		 * mMemBytes before calling it.
		 */
		private final void recycle() {
			try {
				onRecycle();
			} catch (Error e) {
				e.printStackTrace();
			}
			mState = DataState.EMPTY;
		}
		
		private final void acquire() {
			mHoldThread = Thread.currentThread();
		}
		
		private final void release() {
			mHoldThread = null;
		}
		
		private final void fillData() {
			try {
				onFillData();
			} catch (Error e) {
				e.printStackTrace();
			}
			mState = DataState.FILLED;
		}
		
		private final void fillCancel() {
			try {
				onFillCancel();
			} catch (Error e) {
				e.printStackTrace();
			}
			mState = DataState.EMPTY;
		}
		
		/**
		 * 条目尝试分配数据占用资源时，触发此事件
		 * @return 是否能成功分配资源并转入到UNFILLED状态
		 */
		protected abstract boolean onAlloc();
		
		/**
		 * 条目尝试重用其他条目占用的资源时，触发此事件
		 * @param donor 资源捐献者
		 * @return 是否能成功重用资源并转入到UNFILLED状态
		 */
		protected abstract boolean onReuse(Data donor);
		
		/**
		 * 条目回收资源时，触发此事件
		 */
		protected abstract void onRecycle();
		
		/**
		 * 条目开始填充数据时，触发此事件
		 */
		protected abstract void onFillData();
		
		/**
		 * 条目被取消填充时，触发此事件
		 */
		protected abstract void onFillCancel();
		
		/**
		 * @return 条目数据占用的字节数
		 */
		public abstract int usedBytes();
		
		/**
		 * @return 条目分配资源前，至少需要的可用缓存大小
		 */
		public abstract int minBytes();
	}
	
	private final String mArchiveUri;
	private final SQLiteDatabase mIndexDb;
	/**
	 * Buckets keyed by key hash; the map's insertion order sets scan order, and bringRecordTop
	 * re-inserts a bucket to make it the newest.
	 */
	private final LinkedHashMap<Integer, RecordList> mRecordListMap = new LinkedHashMap<Integer, RecordList>();
	/**
	 * Counts pending wake-ups for the worker: one for each addData, runOnIdle and close call, each
	 * consumed by one loop pass.
	 */
	private final Semaphore mDoFill = new Semaphore(0);
	private final Thread mRecordThread;
	/**
	 * Callbacks queued by runOnIdle; the worker swaps in a fresh list under the lock and runs the
	 * old list outside it.
	 */
	private LinkedList<Runnable> mIdleRunList = new LinkedList<Runnable>();
	private boolean mClosed = false;
	/**
	 * Running total of usedBytes for allocated entries, compared against mMaxMemBytes (3 MiB by
	 * default) when choosing what to evict.
	 */
	private int mMemBytes = 0;
	private int mMaxMemBytes = 3 * 1024 * 1024;
	
	public AsyncCache() {
		this(null);
	}
	
	public AsyncCache(String archiveUri) {
		mArchiveUri = archiveUri;
		if (TextUtils.isEmpty(mArchiveUri)) {
			mIndexDb = null;
		} else {
			SQLiteDatabase indexDb = null;
			try {
				// The file index.db is created inside the directory given by the path part of
				// archiveUri.
				indexDb = SQLiteDatabase.openOrCreateDatabase(new File(Uri.parse(archiveUri).getPath(), DB_INDEX_FILE), null);
				indexDb.beginTransaction();
				try {
					int version = indexDb.getVersion();
					
					// A new database reports version 0, so the table is created once and the
					// version is then stamped; any failure closes the database and leaves mIndexDb
					// null.
					if (version < DB_VERSION_1) {
						indexDb.execSQL(String.format("CREATE TABLE %1$s(" +
								"%2$s INTEGER PRIMARY KEY, %3$s INTEGER, %4$s BLOB)",
								IndexTable.TABLE_NAME,
								IndexTable.Columns.INDEX_ID,
								IndexTable.Columns.HASH_CODE,
								IndexTable.Columns.KEY));
					}
					indexDb.setVersion(DB_VERSION_LATEST);
					indexDb.setTransactionSuccessful();
				} finally {
					indexDb.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (indexDb != null) {
					indexDb.close();
				}
				indexDb = null;
			}
			mIndexDb = indexDb;
		}
		// The worker starts immediately, so addData may be called right after construction.
		mRecordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				recordThreadCore();
			}
		});
		mRecordThread.start();
	}
	
	public void setMemLimit(int bytes) {
		mMaxMemBytes = bytes;
	}
	
	/**
	 * The returned data is already acquired by the calling thread, so the caller must release or
	 * discard it; the released permit wakes the worker to allocate and fill it.
	 */
	public final Data addData(Key key, Data data) {
		synchronized (getLock()) {
			Record record = new Record(key, data);
			record.mData.acquire();
			addRecord(record);
			mDoFill.release();
			return record.mData;
		}
	}
	
	public final Data acquireData(Key key) {
		return acquireData(key, DATA_MATCH_FULL);
	}
	
	/**
	 * Returns the best match at or above degree that is not held, not discarded and not empty, and
	 * it may still be unfilled. The match is moved to the newest position, so eviction reaches it
	 * last.
	 */
	public final Data acquireData(Key key, int degree) {
		synchronized (getLock()) {
			Record record = findRecord(key, degree, new RecordFilter() {
				@Override
				public boolean chooseRecord(Record record) {
					if (record.mData.isAcquired() || record.mData.isDiscarded() ||
							record.mData.isEmpty()) {
						return false;
					}
					return true;
				}
			});
			if (record != null) {
				bringRecordTop(record);
				record.mData.acquire();
				return record.mData;
			}
			return null;
		}
	}
	
	public final void releaseData(Data data) {
		synchronized (getLock()) {
			data.release();
		}
	}
	
	public final void discardData(Data data) {
		synchronized (getLock()) {
			data.release();
			data.discard();
		}
	}
	
	/**
	 * True when the worker has no pending wake-ups left, although it may still be filling an entry
	 * it took earlier.
	 */
	public final boolean isIdle() {
		return (mDoFill.availablePermits() == 0);
	}
	
	public final void clear() {
		clear(false);
	}
	
	/**
	 * Runs on the worker, so it never overlaps a fill; with sync set, the caller blocks until the
	 * recycle pass finishes.
	 */
	public final void clear(boolean sync) {
		final Semaphore semaphore = new Semaphore(0);
		runOnIdle(new Runnable() {
			@Override
			public void run() {
				synchronized (getLock()) {
					ListIterator<Record> recordIter = listRecords(false);
					while (recordIter.hasNext()) {
						Record record = recordIter.next();
						// Skips held entries and entries that hold no bytes, so mMemBytes keeps
						// matching the bytes of entries still allocated.
						if ((record.mData.usedBytes() > 0) && !record.mData.isAcquired()) {
							mMemBytes -= record.mData.usedBytes();
							record.mData.recycle();
						}
					}
				}
				semaphore.release();
			}
		});
		if (sync) {
			semaphore.acquireUninterruptibly();
		}
	}
	
	public final boolean runOnIdle(Runnable runnable) {
		if (mClosed || runnable == null) {
			return false;
		}
		synchronized (getLock()) {
			// push puts the callback at the front, so callbacks queued before one worker pass run
			// newest first.
			mIdleRunList.push(runnable);
		}
		mDoFill.release();
		return true;
	}
	
	public final void close() {
		mClosed = true;
		try {
			// The extra permit wakes the worker from acquireUninterruptibly, so it sees mClosed
			// and runs its shutdown pass before join returns.
			mDoFill.release();
			mRecordThread.join();
		} catch (Exception e) {}
		if (mIndexDb != null) {
			mIndexDb.close();
		}
	}
	
	/**
	 * Runs idle callbacks when no wake-ups are pending, waits for a permit, then picks and
	 * prepares one record under the lock. The fill or cancel hook runs outside the lock, so
	 * callers are not blocked while it works.
	 */
	private void recordThreadCore() {
		//开始循环判断填充数据
		while (!mClosed) {
			//空闲时，执行回调
			if (mDoFill.availablePermits() < 1 && !mIdleRunList.isEmpty()) {
				LinkedList<Runnable> idleRunList = null;
				synchronized (getLock()) {
					// Swapping the list lets a callback call runOnIdle without changing the list
					// being run.
					idleRunList = mIdleRunList;
					mIdleRunList = new LinkedList<Runnable>();
				}
				while (!idleRunList.isEmpty()) {
					idleRunList.getFirst().run();
					idleRunList.removeFirst();
				}
			}
			//清除空条目，寻找待填充条目
			mDoFill.acquireUninterruptibly();
			Record fillRecord = null;
			synchronized (getLock()) {
				ListIterator<Record> recordIter = listRecords(true);
				// Scans newest to oldest, dropping EMPTY records and picking the newest unhandled
				// one.
				while (recordIter.hasPrevious()) {
					Record record = recordIter.previous();
					if (record.mData.isEmpty()) {
						recordIter.remove();
					} else if (fillRecord == null && !record.mHandled) {
						fillRecord = record;
					}
				}
				// No work was found; the loop goes back to check mClosed and the idle callbacks.
				if (fillRecord == null)
					continue;
				// Discarded records skip every memory-freeing step and get an allocation only if
				// their minimum already fits.
				if (!fillRecord.mData.isDiscarded()) {
					//重用废弃的缓存
					ListIterator<Record> reuseIter;
					// First choice: borrow resources from a discarded filled record, oldest first,
					// whose usedBytes covers the new record's minimum.
					reuseIter = listRecords(false);
					while (reuseIter.hasNext()) {
						Record record = reuseIter.next();
						if (!record.mData.isDiscarded() || !record.mData.isFilled()) {
							continue;
						}
						if (record.mData.usedBytes() < fillRecord.mData.minBytes()) {
							continue;
						}
						if (fillRecord.mData.reuse(record.mData)) {
							break;
						}
					}
					//内存不足，重用最先存入的缓存中至少预留空间的数据
					if ((fillRecord.mData.isNull()) &&
							((mMemBytes + fillRecord.mData.minBytes()) > mMaxMemBytes)) {
						// Under memory pressure, borrow from the oldest filled record that is not
						// held. For example, with a 3 MiB limit, 2.9 MiB in use and a 0.2 MiB
						// minimum, 3.1 MiB exceeds the limit and triggers this step.
						reuseIter = listRecords(false);
						while (reuseIter.hasNext()) {
							Record record = reuseIter.next();
							if (record.mData.isAcquired() || !record.mData.isFilled()) {
								continue;
							}
							if (record.mData.usedBytes() < fillRecord.mData.minBytes()) {
								continue;
							}
							if (fillRecord.mData.reuse(record.mData)) {
								break;
							}
						}
					}
					//内存不足，释放已废弃的缓存
					if (fillRecord.mData.isNull()) {
						reuseIter = listRecords(false);
						// Recycles discarded filled records oldest first until usage drops to 60%
						// of the limit, about 1.8 MiB with the default 3 MiB.
						while (reuseIter.hasNext() && (mMemBytes > mMaxMemBytes * 0.6)) {
							Record record = reuseIter.next();
							if (!record.mData.isDiscarded() || !record.mData.isFilled()) {
								continue;
							}
							mMemBytes -= record.mData.usedBytes();
							record.mData.recycle();
						}
					}
					//内存不足，释放最先存入的缓存占用空间
					if (fillRecord.mData.isNull()) {
						reuseIter = listRecords(false);
						// Last resort: recycles the oldest filled records that are not held until
						// the minimum fits under the limit.
						while (reuseIter.hasNext() && (mMemBytes + fillRecord.mData.minBytes() > mMaxMemBytes)) {
							Record record = reuseIter.next();
							if (record.mData.isAcquired() || !record.mData.isFilled()) {
								continue;
							}
							mMemBytes -= record.mData.usedBytes();
							record.mData.recycle();
						}
					}
				}
				//为条目分配空间
				if (fillRecord.mData.isNull()) {
					// Allocation is tried only if minBytes fits; usedBytes is read after onAlloc
					// has run.
					if ((mMemBytes + fillRecord.mData.minBytes() <= mMaxMemBytes) &&
							fillRecord.mData.alloc()) {
						mMemBytes += fillRecord.mData.usedBytes();
					}
				}
			}
			// A record still NULL here could not get memory and is cancelled, which makes it EMPTY
			// so it is removed on the next scan.
			if (!fillRecord.mData.isNull()) {
				//成功分配空间的条目开始读取数据
				fillRecord.mData.fillData();
			} else {
				//未能分配空间，条目将被释放
				fillRecord.mData.fillCancel();
			}
			fillRecord.mHandled = true;
		}
		//清除所有资源，结束线程
		synchronized (getLock()) {
			ListIterator<Record> recordIter = listRecords(false);
			while (recordIter.hasNext()) {
				Record record = recordIter.next();
				if (!record.mHandled) {
					record.mData.fillCancel();
				}
				if (!record.mData.isEmpty()) {
					mMemBytes -= record.mData.usedBytes();
					record.mData.recycle();
				}
				recordIter.remove();
			}
		}
	}
	
	/**
	 * Builds one iterator across all buckets in map order, starting before the first record or,
	 * with fillOrder, after the last. For example, buckets [a, b] and [c] yield a, b, c forward
	 * and c, b, a backward. mRecordCursor tracks the overall position, so hasNext and hasPrevious
	 * come from the total count.
	 */
	private ListIterator<Record> listRecords(boolean fillOrder) {
		final int recordCount = countRecords();
		final ArrayList<ListIterator<Record>> recordListIters =
				new ArrayList<ListIterator<Record>>(mRecordListMap.size());
		for (RecordList recordList : mRecordListMap.values()) {
			if (recordList == null) {
				continue;
			}
			recordListIters.add(recordList.listIterator(fillOrder ? recordList.size() : 0));
		}
		return new ListIterator<Record>() {
			private int mRecordCount = recordCount;
			private int mRecordCursor = (fillOrder ? recordCount : -1);
			private int mRecordListCursor = (fillOrder ? recordListIters.size() - 1 : 0);
			private boolean mLastNext = false;
			
			@Override
			public void add(Record record) {
				recordListIters.get(mRecordListCursor).add(record);
				mRecordCount += 1;
				mRecordCursor += 1;
			}
			
			@Override
			public boolean hasNext() {
				return (mRecordCursor + 1 < mRecordCount);
			}
			
			@Override
			public boolean hasPrevious() {
				return (mRecordCursor - 1 >= 0);
			}
			
			@Override
			public Record next() {
				mRecordCursor += 1;
				mLastNext = true;
				// Steps past exhausted buckets; hasNext must be checked first, since stepping past
				// the last bucket throws.
				while (!recordListIters.get(mRecordListCursor).hasNext()) {
					mRecordListCursor += 1;
				}
				return recordListIters.get(mRecordListCursor).next();
			}
			
			@Override
			public int nextIndex() {
				return (mRecordCursor + 1);
			}
			
			@Override
			public Record previous() {
				mRecordCursor -= 1;
				mLastNext = false;
				while (!recordListIters.get(mRecordListCursor).hasPrevious()) {
					mRecordListCursor -= 1;
				}
				return recordListIters.get(mRecordListCursor).previous();
			}
			
			@Override
			public int previousIndex() {
				return (mRecordCursor - 1);
			}
			
			@Override
			public void remove() {
				// Removing shrinks the count, and after next() steps the cursor back, so removal
				// keeps a walk in either direction going.
				if ((mRecordCursor < 0) || (mRecordCursor >= mRecordCount)) {
					return;
				}
				recordListIters.get(mRecordListCursor).remove();
				mRecordCount -= 1;
				if (mLastNext) {
					mRecordCursor -= 1;
				}
			}
			
			@Override
			public void set(Record record) {
				recordListIters.get(mRecordListCursor).set(record);
			}
		};
	}
	
	private int countRecords() {
		int count = 0;
		for (RecordList recordList : mRecordListMap.values()) {
			count += recordList.size();
		}
		return count;
	}
	
	/**
	 * Walks newest to oldest and replaces the match only on a strictly higher degree, so among
	 * equal degrees the newest record wins.
	 */
	private Record findRecord(Key key, int degree, RecordFilter filter) {
		Record match = null;
		int matchDegee = DATA_MATCH_NONE;
		ListIterator<Record> iter = listRecords(true);
		while (iter.hasPrevious()) {
			Record record = iter.previous();
			int recordDegree = record.mKey.matchDegree(key);
			if (recordDegree >= degree && (filter == null || filter.chooseRecord(record))) {
				if (match == null || matchDegee < recordDegree) {
					match = record;
					matchDegee = recordDegree;
				}
				if (matchDegee == DATA_MATCH_FULL) {
					break;
				}
			}
		}
		return match;
	}
	
	/**
	 * Moving the record to the end of its bucket and re-inserting the bucket at the end of the map
	 * makes it the last record reached by forward scans.
	 */
	private void bringRecordTop(Record record) {
		RecordList recordList = findRecordList(record.hashCode());
		recordList.remove(record);
		recordList.addLast(record);
		mRecordListMap.remove(record.hashCode());
		mRecordListMap.put(record.hashCode(), recordList);
	}
	
	private void addRecord(Record record) {
		RecordList recordList = getRecordList(record.hashCode());
		recordList.add(record);
	}
	
	private void removeRecord(Record record) {
		RecordList recordList = findRecordList(record.hashCode());
		if (recordList == null) {
			return;
		}
		recordList.remove(record);
	}
	
	/**
	 * Creates and registers an empty bucket the first time a hash is used.
	 */
	private RecordList getRecordList(int hashCode) {
		RecordList recordList = findRecordList(hashCode);
		if (recordList == null) {
			recordList = new RecordList();
			mRecordListMap.put(hashCode, recordList);
		}
		return recordList;
	}
	
	private RecordList findRecordList(int hashCode) {
		return mRecordListMap.get(hashCode);
	}
	
	/**
	 * The cache instance itself is the monitor, so code elsewhere that synchronizes on the cache
	 * shares this lock.
	 */
	private Object getLock() {
		return this;
	}
}
