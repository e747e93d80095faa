package com.beltator.abs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.beltator.abs.MainActivity.*;

/**
 * The app's local store: one SQLite table whose columns are the DB_COL_* names, every record kind
 * told apart by DB_COL_TYPE. Each call takes a map of column to value, matched for equality (a
 * null value matches NULL); values always go in as parameters. One connection serves the UI
 * thread, the sync threads and the notification service, so every call is synchronized.
 */
public class DbConnection {
	static final String TABLE = "records";
	static final String[] COLUMNS = { DB_COL_TYPE, DB_COL_SRV_ID, DB_COL_NAME, DB_COL_TITLE, DB_COL_SUB,
			DB_COL_CONTENT, DB_COL_TIMESTAMP, DB_COL_STOCK, DB_COL_SIZE, DB_COL_WEIGHT, DB_COL_SKU, DB_COL_PRICE,
			DB_COL_FOREIGN_KEY, DB_COL_EXTRA_1, DB_COL_EXTRA_2, DB_COL_EXTRA_3, DB_COL_EXTRA_4, DB_COL_EXTRA_5,
			DB_COL_EXTRA_6, DB_COL_EXTRA_7, DB_COL_EXTRA_8, DB_COL_EXTRA_9, DB_COL_EXTRA_10, DB_COL_BOOKING,
			DB_COL_DISCOUNT, DB_COL_PATH_ORIG, DB_COL_PATH_PROC, DB_COL_PATH_TH, DB_COL_CAPTION, DB_COL_URL,
			DB_COL_LOCATION, DB_COL_EMAIL, DB_COL_PHONE, DB_COL_BRANCHINBOXSTREAM_ID, DB_COL_BRANCHINBOXITEM_ID,
			DB_COL_BRANCHSTREAM_ID, DB_COL_BRANCHITEM_ID, DB_COL_MEMBERINBOXSTREAM_ID, DB_COL_MEMBERINBOXITEM_ID,
			DB_COL_CART_ITEM_SRV_ID, DB_COL_CART_ITEM_STREAM_SRV_ID, DB_COL_CART_ITEM_QUANTITY,
			DB_COL_CART_CART_ISOPEN };
	/** Record types a sync keeps: alerts, the branch, carts, analytics counts and settings. */
	static final String[] KEPT_TYPES = { DB_RECORD_TYPE_BRANCHSTREAM, DB_RECORD_TYPE_BRANCHITEM,
			DB_RECORD_TYPE_CART, DB_RECORD_TYPE_CART_ITEM, DB_RECORD_TYPE_STREAM_VIEWS, DB_RECORD_TYPE_ITEM_VIEWS,
			DB_RECORD_TYPE_ITEM_SHARES, DB_RECORD_TYPE_ALLOW_NOTIFICATIONS,
			DB_RECORD_TYPE_MESSAGESTREAM_NOTIFICATION_ALERT, DB_RECORD_TYPE_NOTIFICATIONSTREAM_NOTIFICATION_ALERT,
			DB_RECORD_TYPE_BRANCHINBOXMESSAGE_NOTIFICATION_ALERT, DB_RECORD_TYPE_MEMBERINBOXMESSAGE_NOTIFICATION_ALERT,
			DB_RECORD_TYPE_MESSAGESTREAM_PUSH_ALERT, DB_RECORD_TYPE_NOTIFICATIONSTREAM_PUSH_ALERT,
			DB_RECORD_TYPE_BRANCHINBOXMESSAGE_PUSH_ALERT, DB_RECORD_TYPE_MEMBERINBOXMESSAGE_PUSH_ALERT };

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DbConnection(Context context) {
		helper = new SQLiteOpenHelper(context, "abs.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (" + DB_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
				for (String column : COLUMNS) {
					sql.append(", ").append(column).append(" TEXT");
				}
				db.execSQL(sql.append(")").toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public synchronized boolean isOpen() {
		return db != null && db.isOpen();
	}

	public synchronized void open() {
		db = helper.getWritableDatabase();
	}

	public synchronized void close() {
		helper.close();
		db = null;
	}

	public synchronized boolean isAvailable() {
		return isOpen();
	}

	/** "col = ? AND col IS NULL ..." for the map, its non-null values appended to args. */
	private String where(HashMap<String, String> match, ArrayList<String> args) {
		StringBuilder sql = new StringBuilder("1");
		for (Map.Entry<String, String> e : match.entrySet()) {
			if (e.getValue() == null) {
				sql.append(" AND ").append(e.getKey()).append(" IS NULL");
			} else {
				sql.append(" AND ").append(e.getKey()).append(" = ?");
				args.add(e.getValue());
			}
		}
		return sql.toString();
	}

	private ContentValues values(HashMap<String, String> map) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> e : map.entrySet()) {
			values.put(e.getKey(), e.getValue());
		}
		return values;
	}

	/** Every row matching all the pairs, oldest first, each as a column-to-value map with DB_COL_ID. */
	public synchronized ArrayList<HashMap<String, String>> retrieveRecords(HashMap<String, String> match) {
		ArrayList<String> args = new ArrayList<String>();
		Cursor c = db.query(TABLE, null, where(match, args), args.toArray(new String[0]), null, null, DB_COL_ID);
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		while (c.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.put(c.getColumnName(i), c.getString(i));
			}
			rows.add(row);
		}
		c.close();
		return rows;
	}

	/** DB_COL_ID of the newest matching row, or null. */
	public synchronized String retrieveId(HashMap<String, String> match) {
		ArrayList<String> args = new ArrayList<String>();
		Cursor c = db.query(TABLE, new String[] { DB_COL_ID }, where(match, args), args.toArray(new String[0]),
				null, null, DB_COL_ID + " DESC", "1");
		String id = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return id;
	}

	public synchronized void insertRecord(HashMap<String, String> values) {
		db.insert(TABLE, null, values(values));
	}

	public synchronized void deleteRecord(HashMap<String, String> match) {
		ArrayList<String> args = new ArrayList<String>();
		db.delete(TABLE, where(match, args), args.toArray(new String[0]));
	}

	/** Sets newValues in every row that match matches. */
	public synchronized void updateRecord(HashMap<String, String> newValues, HashMap<String, String> match) {
		ArrayList<String> args = new ArrayList<String>();
		db.update(TABLE, values(newValues), where(match, args), args.toArray(new String[0]));
	}

	/** Deletes the synced content; the record types in KEPT_TYPES stay. */
	public synchronized void clearDynamicRecords() {
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < KEPT_TYPES.length; i++) {
			in.append(i == 0 ? "?" : ", ?");
		}
		db.delete(TABLE, DB_COL_TYPE + " NOT IN (" + in + ")", KEPT_TYPES);
	}

	public synchronized void printRecords() {
		for (HashMap<String, String> row : retrieveRecords(new HashMap<String, String>())) {
			MLog.log("Record " + row);
		}
	}
}
