/*
 * Holds one cached discovery record (a time, a type and the raw JSON text of an item) and maps it
 * to and from the discovery table of a ManagedDatabase. Records are built either from server JSON
 * through fromJson and fromJsonArray, or from a query cursor through parseCursor. The nested
 * EntityDao creates the table and inserts, counts, trims and clears its rows. parseCursor reads
 * columns by position, so it depends on the column order that createTable sets up.
 */
package com.evlerio.reader.ui.discovery.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.evlerio.core.database.ManagedDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据Entity
 */
public class DiscoveryEntity {

	private long mTime;

	private String mJson;

	private String mType;

	public static EntityDao newDao(ManagedDatabase db) {
		return new EntityDao(db);
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long time) {
		this.mTime = time;
	}

	public String getJson() {
		return mJson;
	}

	public void setJson(String json) {
		this.mJson = json;
	}

	public String getType() {
		return mType;
	}

	/**
	 * Stores the whole object's text as the JSON and copies its "type" field, which optString
	 * turns into an empty string when the field is absent.
	 */
	public static DiscoveryEntity fromJson(JSONObject json, long time) {
		DiscoveryEntity entity = new DiscoveryEntity();
		entity.mTime = time;
		entity.mType = json.optString("type");
		entity.mJson = json.toString();
		return entity;
	}

	/**
	 * 根据json创建DiscoveryEntity List
	 *
	 * @param jsonArray json数组
	 * @param time      时间
	 * @return DiscoveryEntity List
	 */
	public static List<DiscoveryEntity> fromJsonArray(JSONArray jsonArray, long time) {
		List<DiscoveryEntity> entityList = new ArrayList<>();
		int length = jsonArray.length();
		// Every element gets the same time, so a batch built from one response shares one
		// timestamp.
		for (int i = 0; i < length; i++) {
			entityList.add(fromJson(jsonArray.optJSONObject(i), time));
		}
		return entityList;
	}

	public static List<DiscoveryEntity> parseCursor(Cursor cursor) {
		List<DiscoveryEntity> list = new ArrayList<>();
		while (cursor.moveToNext()) {
			DiscoveryEntity entity = new DiscoveryEntity();
			// Indexes follow the column order in createTable: 0 is _id (skipped), 1 is time, 2 is
			// type and 3 is json. Reordering the columns there breaks this mapping.
			entity.mTime = cursor.getLong(1);
			entity.mType = cursor.getString(2);
			entity.mJson = cursor.getString(3);
			list.add(entity);
		}
		return list;
	}

	public static class EntityDao {
		// 表名
		public static final String TABLE_NAME = "discovery";

		// 列名
		public static final String COL_ID = "_id";

		public static final String COL_TIME = "time";

		public static final String COL_JSON = "json";

		public static final String COL_TYPE = "type";

		private ManagedDatabase mDb;

		EntityDao(ManagedDatabase database) {
			mDb = database;
		}

		/**
		 * 创建表
		 *
		 * @throws SQLException 异常
		 */
		public void createTable() throws SQLException {
			String sql = String.format(Locale.getDefault(), "CREATE TABLE IF NOT EXISTS %1$s(%2$s INTEGER PRIMARY KEY AUTOINCREMENT, %3$s LONG, %4$s TEXT , %5$s TEXT)",
					TABLE_NAME,
					COL_ID,
					COL_TIME,
					COL_TYPE,
					COL_JSON);
			mDb.execSQL(sql);
		}

		/**
		 * 查询所有数据
		 *
		 * @return 查询结果
		 * @throws SQLException 异常
		 */
		public List<DiscoveryEntity> queryEntity() throws SQLException {
			Cursor cursor = null;
			try {
				// Rows come back without ORDER BY, and the cursor is closed in finally even when
				// parsing throws.
				cursor = mDb.rawQuery("select * from " + TABLE_NAME, new String[]{});
				return parseCursor(cursor);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public void saveEntity(DiscoveryEntity entity) throws SQLException {
			ContentValues contentValues = new ContentValues();
			contentValues.put(COL_TIME, entity.mTime);
			contentValues.put(COL_JSON, entity.mJson);
			contentValues.put(COL_TYPE, entity.mType);
			mDb.insert(TABLE_NAME, null, contentValues);
		}

		/**
		 * 从头部删除指定多条数据
		 *
		 * @param itemCount 个数
		 */
		public void trimFromBegin(int itemCount) throws SQLException {
			// Deletes the rows whose ids are among the first itemCount that the unordered subquery
			// yields. With itemCount 0 nothing is removed, and if fewer rows exist than itemCount,
			// all of them are removed.
			String template = "delete from %1$s where %2$s in (select %2$s from %1$s limit %3$d)";
			String sql = String.format(Locale.getDefault(), template, TABLE_NAME, COL_ID, itemCount);
			mDb.execSQL(sql);
		}

		/**
		 * 获取数据数量
		 *
		 * @return 个数
		 * @throws SQLException 异常
		 */
		public int getCount() throws SQLException {
			Cursor cursor = null;
			try {
				cursor = mDb.rawQuery("select count(*) as cnt from " + TABLE_NAME, new String[]{});
				// count(*) yields one row; the 0 fallback only covers an empty cursor.
				if (cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
				return 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		/**
		 * 删除所有数据
		 *
		 * @throws SQLException 异常
		 */
		public void clearTable() throws SQLException {
			String sql = "delete from " + TABLE_NAME;
			mDb.execSQL(sql);
		}
	}
}
