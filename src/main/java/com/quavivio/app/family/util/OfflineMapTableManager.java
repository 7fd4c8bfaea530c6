/*
 * Stores and reads offline map cities through the shared DatabaseHelper. Every save is an upsert
 * keyed on _city_id, so the three save methods differ only in whether they run inside a
 * transaction. The status written is whatever the city object carries. All reads go through query,
 * which filters on _status and orders by _id.
 */
package com.quavivio.app.family.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavivio.app.family.bean.OfflineMapCity;

import java.util.ArrayList;

/**
 * Offline map cities in the offline_map table, one row per city (by _city_id). Status 0 waiting,
 * 1 downloaded, 2 downloading. Cities not downloaded come back in the order they were first saved.
 */
public class OfflineMapTableManager {
	private final DatabaseHelper helper;

	public OfflineMapTableManager(Context context) {
		helper = DatabaseHelper.getDatabaseHelper(context);
	}

	public OfflineMapCity getDownloadingCity() {
		ArrayList<OfflineMapCity> list = query("=", 2);
		// Returns only the first row by _id, even when several cities have status 2.
		return list.isEmpty() ? null : list.get(0);
	}

	public ArrayList<OfflineMapCity> getDownloadedCitys() {
		return query("=", 1);
	}

	/** Every city not yet downloaded, including the one downloading. */
	public ArrayList<OfflineMapCity> getUnDownloadedCitys() {
		return query("<>", 1);
	}

	public void saveDownloadingCity(OfflineMapCity city) {
		save(city);
	}

	public void saveDownloadedCity(OfflineMapCity city) {
		save(city);
	}

	public void saveUnDownloadedCitys(ArrayList<OfflineMapCity> citys) {
		// One transaction commits all rows together instead of one commit per city. If a save
		// throws, endTransaction runs without setTransactionSuccessful, so no row of the batch is
		// kept.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (OfflineMapCity city : citys) {
				save(city);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Synchronized on this manager, so two saves through one instance never interleave their
	 * update and insert.
	 */
	private synchronized void save(OfflineMapCity city) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_city_id", city.getCityID());
		values.put("_ratio", city.getRatio());
		values.put("_city_size", city.getSize());
		values.put("_status", city.getStatus());
		values.put("_city_name", city.getCityName());
		String[] args = new String[] { String.valueOf(city.getCityID()) };
		// Updates first and inserts only when no row matched, so this code never stores a city id
		// twice. For example, saving city 131 again with status 1 rewrites its row in place and
		// keeps its _id, and with it its place in the order.
		if (db.update(DatabaseHelper.OFFLINE_MAP_TABLE_NAME, values, "_city_id = ?", args) == 0) {
			db.insert(DatabaseHelper.OFFLINE_MAP_TABLE_NAME, null, values);
		}
	}

	private ArrayList<OfflineMapCity> query(String op, int status) {
		ArrayList<OfflineMapCity> list = new ArrayList<OfflineMapCity>();
		// The operator is joined into the selection text, while the status value is bound as an
		// argument. Callers here only pass "=" or "<>".
		Cursor c = helper.getReadableDatabase().query(DatabaseHelper.OFFLINE_MAP_TABLE_NAME,
				new String[] { "_city_id", "_ratio", "_city_size", "_status", "_city_name" }, "_status " + op + " ?",
				new String[] { String.valueOf(status) }, null, null, "_id");
		try {
			while (c.moveToNext()) {
				OfflineMapCity city = new OfflineMapCity();
				city.setCityID(c.getInt(0));
				city.setRatio(c.getInt(1));
				city.setSize(c.getInt(2));
				city.setStatus(c.getInt(3));
				city.setCityName(c.getString(4));
				list.add(city);
			}
		} finally {
			// Closed in finally, so the cursor is released even if reading a row throws.
			c.close();
		}
		return list;
	}
}
