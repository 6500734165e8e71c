/*
 * Exercises DeviceListDatabaseManager over a Device.db made by DeviceListDatabaseHelper: add,
 * read, update one column and delete, for a single doorbell. A second add with the same ID leaves
 * one row holding the first values. A stored name of "Front%20door" reads back with a space, and
 * queryLocal returns null once the row is deleted.
 */
package com.ralrilor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilor.application.WoanDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceListDatabaseTest {

    /**
     * Uses one key for both devKey and localKey, and sets push to "1".
     */
    private static WoanDevice device(String id, String name, String key) {
        WoanDevice d = new WoanDevice();
        d.setID(id);
        d.setNAME(name);
        d.setDevKey(key);
        d.setLocalKey(key);
        d.setPush("1");
        return d;
    }

    @Test
    public void addReadUpdateDelete() {
        SQLiteDatabase db = new DeviceListDatabaseHelper(RuntimeEnvironment.getApplication(), "Device.db", null, 1)
                .getWritableDatabase();
        DeviceListDatabaseManager manager = new DeviceListDatabaseManager(db);
        manager.addDevice(device("AAAA000000000001", "Front%20door", "1234"));
        // Same ID with a different name and key: the count and values below show it neither adds a
        // row nor replaces the first.
        manager.addDevice(device("AAAA000000000001", "Other", "9999"));

        Cursor cursor = manager.query();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The %20 in the added name is read back as a space.
        assertEquals("Front door", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();
        assertEquals("1234", manager.queryLocal("AAAA000000000001", "localKey"));

        manager.update("AAAA000000000001", "push", "0");
        assertEquals("0", manager.queryLocal("AAAA000000000001", "push"));
        // update changes only the named column; devKey keeps its value.
        assertEquals("1234", manager.queryLocal("AAAA000000000001", "devKey"));

        manager.deleteDevice("AAAA000000000001");
        assertNull(manager.queryLocal("AAAA000000000001", "name"));
        db.close();
    }
}
