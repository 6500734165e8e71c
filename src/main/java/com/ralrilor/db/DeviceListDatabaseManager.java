/*
 * Reads and writes the DeviceList table through a database handle that the caller supplies and
 * owns. A device is inserted whole from a WoanDevice and matched by its id afterwards. It can then
 * be changed one column at a time, read back one column at a time or deleted.
 */
package com.ralrilor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilor.application.WoanDevice;

public class DeviceListDatabaseManager {

	private SQLiteDatabase db;

	public DeviceListDatabaseManager(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Returns all rows and all columns; the caller must close the cursor.
	 */
	public Cursor query() {
		return db.query("DeviceList", null, null, null, null, null,
				null);
	}

	public void addDevice(WoanDevice device) {

		ContentValues values = new ContentValues();
		values.put("id", device.getID());
		values.put("name", device.getNAME());
		values.put("did", device.getDID());
		values.put("devtype", device.getTYPE());
		values.put("bind", device.getBIND());
		values.put("gateway", device.getGATE());
		values.put("devstatus", device.getSTATUS());
		values.put("devKey", device.getDevKey());
		values.put("localName", device.getLocalName());
		values.put("localKey", device.getLocalKey());
		values.put("checkCode", device.getCheck());
		values.put("push", device.getPush());
		values.put("cloud", device.getCloud());
		values.put("version", device.getVersion());
		// If the id is already stored, insert returns -1 and the existing row is kept.
		db.insert("DeviceList", null, values);
	}

	public void update(String devId, String key, String value) {
		ContentValues values = new ContentValues();
		// key is used as the column name, so it must be one of the table's columns; a devId with
		// no row changes nothing.
		values.put(key, value);
		db.update("DeviceList", values, "id=?", new String[] { devId });
	}

	public void deleteDevice(String devId) {
		db.delete("DeviceList", "id=?", new String[] { devId });
	}

	/**
	 * Returns null when no row has this id or the column holds null; queryName must be a column
	 * name.
	 */
	public String queryLocal(String id, String queryName) {
		Cursor localCursor = db.query("DeviceList", new String[] { queryName },
				"id=?", new String[] { id }, null, null, null);
		String value = null;
		if (localCursor.moveToFirst()) {
			value = localCursor.getString(localCursor
					.getColumnIndex(queryName));
		}
		if (localCursor != null) {
			localCursor.close();
		}
		return value;
	}

}
