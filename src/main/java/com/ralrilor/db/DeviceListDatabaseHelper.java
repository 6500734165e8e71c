/*
 * Creates the DeviceList table the first time the database is opened through this helper. The
 * table holds one row of text columns per device and is keyed by id.
 */
package com.ralrilor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DeviceListDatabaseHelper extends SQLiteOpenHelper {

	public static final String CREATE_DEVICE_LIST = "create table DeviceList("
			+ "id text primary key," + "name text," + "did text,"
			+ "devtype text," + "bind text," + "gateway text,"
			+ "devstatus text," + "devKey text," + "localName text,"
			+ "localKey text," + "push text," + "cloud text,"
			+ "version text," + "checkCode text)";

	public DeviceListDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DEVICE_LIST);
		Log.i("woan", "create db success");
	}

	/**
	 * Left empty, so raising the version number changes neither the schema nor the stored rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
