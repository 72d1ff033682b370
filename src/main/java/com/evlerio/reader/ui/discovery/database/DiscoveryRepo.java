/*
 * Owns discovery.db in the reader's database directory and exposes the cached discovery items and
 * the single request position stored there. The constructor creates both tables when the stored
 * version is below 1 and records version 1 only after both succeed, so a failed creation is
 * retried on the next construction. Read methods turn any error into an empty or default result.
 * Write methods log errors and run their deletes and inserts inside one transaction.
 */
package com.evlerio.reader.ui.discovery.database;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ui.discovery.DiscoveryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据管理类
 */

public class DiscoveryRepo {

	private static final String TAG = "DiscoveryRepo";

	private static final String DB_FILE_NAME = "discovery.db";

	private ManagedDatabase mDb;

	private RequestPosition.RpDao mRpDao;

	private DiscoveryEntity.EntityDao mEntityDao;

	private static final int DB_VERSION_FIRST = 1;

	public DiscoveryRepo() {
		mDb = new ManagedDatabase(Uri.fromFile(new File(ReaderEnv.get().getDatabaseDirectory(),
				DB_FILE_NAME)).toString(), "");
		mRpDao = RequestPosition.newDao(mDb);
		mEntityDao = DiscoveryEntity.newDao(mDb);
		if (mDb.getVersion() < DB_VERSION_FIRST) {
			try {
				mEntityDao.createTable();
				mRpDao.createTable();
				mDb.setVersion(DB_VERSION_FIRST);
			} catch (Throwable throwable) {
				Debugger.get().printThrowable(LogLevel.ERROR, TAG, "create table meet exception", throwable);
			}
		}
	}

	/**
	 * 读取缓存，转为需要显示的Item
	 *
	 * @return list
	 */
	@NonNull
	public List<DiscoveryItem> readItemList() {
		List<DiscoveryEntity> entityList = readEntityList();
		return DiscoveryItem.fromEntityList(entityList);
	}

	/**
	 * 读取缓存
	 *
	 * @return list
	 */
	@NonNull
	public List<DiscoveryEntity> readEntityList() {
		try {
			return mEntityDao.queryEntity();
		} catch (Throwable throwable) {
			// Errors are swallowed without logging, so callers cannot tell a failure from an empty
			// cache.
			return new ArrayList<>();
		}
	}

	public void saveRequestPosition(RequestPosition position) {
		try {
			mRpDao.saveRp(position);

		} catch (Throwable throwable) {
			Debugger.get().printThrowable(LogLevel.ERROR, TAG, "save request position meet exception", throwable);
		}
	}

	public RequestPosition getRequestPosition() {
		try {
			return mRpDao.query();
		} catch (Throwable throwable) {
			// The fallback has refresh and load-more times of -1 and no param, so its getParamList
			// returns the default pairs.
			return new RequestPosition();
		}
	}

	/**
	 * 写数据到缓存：会清空原有数据，然后再写数据。
	 *
	 * @param list list
	 */
	public void writeEntityList(List<DiscoveryEntity> list) {
		mDb.beginTransaction();
		try {
			mEntityDao.clearTable();
			for (DiscoveryEntity entity : list) {
				mEntityDao.saveEntity(entity);
			}
			// Reached only when the clear and every insert succeed; an exception skips it, leaving
			// the transaction unmarked when endTransaction runs.
			mDb.setTransactionSuccessful();
		} catch (Throwable throwable) {
			Debugger.get().printThrowable(LogLevel.ERROR, TAG, "write entity list meet exception", throwable);
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * 追加数据到缓存；refresh时先从头部删除与新数据等量的旧数据
	 *
	 * @param list      待插入的数据
	 * @param isRefresh 是否为refresh
	 */
	public void appendEntityListWithinLimit(List<DiscoveryEntity> list, boolean isRefresh) {
		mDb.beginTransaction();
		try {
			// refresh时，策略为先删头后插尾
			// loadMore时，直接进行append
			if (isRefresh) {
				// Keeps the row count steady on refresh. With 20 rows and 5 new entities, 5 are
				// deleted and 5 inserted, leaving 20. With only 3 rows, all 3 go and the table
				// ends with 5.
				mEntityDao.trimFromBegin(list.size());
			}

			for (DiscoveryEntity entity : list) {
				mEntityDao.saveEntity(entity);
			}
			mDb.setTransactionSuccessful();
		} catch (Throwable throwable) {
			Debugger.get().printThrowable(LogLevel.ERROR, TAG, "append entity list meet exception", throwable);
		} finally {
			mDb.endTransaction();
		}
	}
}
