/*
 * Records where the discovery list last requested from: a JSON object of position parameters plus
 * refresh and load-more times, where -1 means none. RpDao stores this as a single row with id 1,
 * which createTable seeds with an empty param and -1 times. saveRp only updates that row, and
 * query reads it back. getParamList flattens the stored JSON into alternating key and value
 * strings, falling back to a fixed default list.
 */
package com.evlerio.reader.ui.discovery.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.evlerio.core.database.ManagedDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求位置类
 */
public class RequestPosition {
	/**
	 * JSON object text such as {"feed":"12399889"}; null or empty means no saved position.
	 */
	private String mParam;

	private long mRefreshTime = -1;

	private long mLoadMoreTime = -1;

	public static RpDao newDao(ManagedDatabase db) {
		return new RpDao(db);
	}

	/**
	 * 获取位置参数列表
	 * example : ["feed", "12399889", "title", "12345"]
	 *
	 * @return 参数List String[]
	 */
	public String[] getParamList() {
		try {
			// A non-empty object with no keys, such as "{}", passes this check and yields an empty
			// array rather than the defaults.
			if (!TextUtils.isEmpty(mParam)) {
				JSONObject paramObj = new JSONObject(mParam);
				List<String> stringList = new ArrayList<>();
				Iterator iterator = paramObj.keys();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					stringList.add(key);
					// Each key is followed by its value, so {"feed":"1"} yields ["feed", "1"].
					stringList.add(paramObj.optString(key));
				}
				return stringList.toArray(new String[0]);
			}
		} catch (JSONException ignore) {
		}
		// 没有值或者出现异常的时候，使用默认值
		return new String[]{"title", "0", "feed", "0", "comment", "0", "excerpt", "0", "idea", "0"};
	}

	/**
	 * 位置请求的参数
	 *
	 * @param param json 串
	 *              example : {"feed":"12399889","title":"12345"}
	 */
	public void setParam(String param) {
		mParam = param;
	}

	public long getRefreshTime() {
		return mRefreshTime;
	}

	public void setRefreshTime(long refreshTime) {
		this.mRefreshTime = refreshTime;
	}

	public long getLoadMoreTime() {
		return mLoadMoreTime;
	}

	public void setLoadMoreTime(long loadMoreTime) {
		this.mLoadMoreTime = loadMoreTime;
	}

	@Override
	public String toString() {
		return "RequestPosition{" +
				"param:" + mParam + ", refreshTime:" + mRefreshTime +
				", loadMoreTime:" + mLoadMoreTime +
				'}';
	}

	/**
	 * 请求位置的table dao
	 */
	public static class RpDao {
		// 表名
		public static final String TABLE_NAME = "requestPosition";

		public static final int DEFAULT_ID = 1;
		// 列名
		public static final String COL_ID = "_id";

		public static final String COL_PARAM = "param";

		public static final String COL_REFRESH_TIME = "refresh_time";

		public static final String COL_LOAD_MORE_TIME = "load_more_time";

		private ManagedDatabase mDb;

		RpDao(ManagedDatabase db) {
			this.mDb = db;
		}

		/**
		 * 创建表
		 *
		 * @throws SQLException 异常
		 */
		public void createTable() throws SQLException {
			mDb.beginTransaction();
			try {
				String createSql = String.format(Locale.getDefault(), "CREATE TABLE IF NOT EXISTS %1$s(%2$s INTEGER PRIMARY KEY , %3$s TEXT ," +
								"%4$s LONG ," +
								"%5$s LONG )",
						TABLE_NAME,
						COL_ID,
						COL_PARAM,
						COL_REFRESH_TIME,
						COL_LOAD_MORE_TIME);
				// Seeds the one row that every later update targets. The create and the insert are
				// marked successful together, only after both statements have run.
				String insertSql = String.format(Locale.getDefault(), "insert into %1$s values(%2$d, '',%3$d," +
								"%4$d)",
						TABLE_NAME,
						DEFAULT_ID,
						-1,
						-1);
				mDb.execSQL(createSql);
				mDb.execSQL(insertSql);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		}

		/**
		 * 查询请求位置
		 *
		 * @return 查询结果
		 * @throws SQLException 异常
		 */
		public RequestPosition query() throws SQLException {
			RequestPosition position = new RequestPosition();
			Cursor cursor = null;
			try {
				cursor = mDb.rawQuery("select * from " + TABLE_NAME, new String[]{});
				if (cursor.moveToFirst()) {
					// Columns are looked up by name, so this read does not depend on column order.
					// With no row, the -1 defaults stay.
					position.mParam = cursor.getString(cursor.getColumnIndex(COL_PARAM));
					position.mRefreshTime = cursor.getLong(cursor.getColumnIndex(COL_REFRESH_TIME));
					position.mLoadMoreTime = cursor.getLong(cursor.getColumnIndex(COL_LOAD_MORE_TIME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return position;
		}

		/**
		 * 保存RP到DB
		 *
		 * @param rp rp
		 * @throws SQLException 异常
		 */
		public void saveRp(RequestPosition rp) throws SQLException {
			ContentValues contentValues = new ContentValues();
			// A null param is left out of the values, so the stored param keeps its previous value
			// instead of being cleared.
			if (rp.mParam != null) {
				contentValues.put(COL_PARAM, rp.mParam);
			}
			contentValues.put(COL_REFRESH_TIME, rp.mRefreshTime);
			contentValues.put(COL_LOAD_MORE_TIME, rp.mLoadMoreTime);
			String whereClause = COL_ID + "=?";
			// An update never inserts: if row 1 is missing, nothing is written.
			mDb.update(TABLE_NAME, contentValues, whereClause, new String[]{DEFAULT_ID + ""});
		}
	}
}
