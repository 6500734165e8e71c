package com.ralrilor.start;

import static com.ralrilor.Harness.prefs;
import static com.ralrilor.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.ralrilor.Harness;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.SelCountryActivity;
import com.ralrilor.activity.WoanLauchActivity;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.standin.StandIns;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** The start as a new user meets it: launcher, region choice, Home with the device list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A field rather than a local, because the waitFor lambdas assign it and a lambda cannot
     * assign a captured local.
     */
    private Activity next;

    @After
    public void stop() throws Exception {
        StandIns.stop();
    }

    private Activity launch() {
        Activity launcher = Robolectric.buildActivity(WoanLauchActivity.class).setup().get();
        // The condition only becomes true once the launcher has started another activity, and that
        // activity is left in next.
        waitFor(() -> (next = Harness.follow(launcher)) != null);
        return next;
    }

    @Test
    public void firstStartShowsRegionsAndChoosingOneReachesHome() throws Exception {
        Harness.standIns();
        Activity regions = launch();
        assertTrue(regions instanceof SelCountryActivity);
        // Until a region is chosen, no server address exists.
        assertNull(prefs().getString("TMS_IP", null));

        ListView list = regions.findViewById(R.id.sel_country_list);
        shadowOf(list).performItemClick(0);
        assertEquals("127.0.0.1", prefs().getString("TMS_IP", null));
        // Choosing a region starts the launcher again rather than going straight to Home.
        Activity launcher = Harness.follow(regions);
        assertTrue(launcher instanceof WoanLauchActivity);
        waitFor(() -> (next = Harness.follow(launcher)) != null);
        assertTrue(next instanceof HomeActivity);
    }

    @Test
    public void startMergesTheServersDoorbellsIntoTheLocalList() throws Exception {
        Harness.signedIn();
        Map<String, String> mine = new LinkedHashMap<>();
        mine.put("MLWADP1000000001", "Front door");
        mine.put("MLWADP1000000002", "Back gate");
        mine.put("MLWADP1000000003", "Garage");
        StandIns.tms.binds.put(Harness.TOKEN, mine);
        // Opens Device.db version 1 directly so the test can seed rows before launch and read them
        // back after.
        SQLiteDatabase db = new DeviceListDatabaseHelper(Harness.app(), "Device.db", null, 1).getWritableDatabase();
        DeviceListDatabaseManager manager = new DeviceListDatabaseManager(db);
        // The first row is also bound on the server but carries a local name. The second is not
        // bound on the server at all.
        manager.addDevice(device("MLWADP1000000002", "My gate"));
        manager.addDevice(device("MLWADP1000000009", "Gone"));

        Activity home = launch();
        assertTrue(home instanceof HomeActivity);
        // Home showing the seeded local name is the sign that the list has been loaded before the
        // database is read.
        waitFor(() -> Harness.texts(home.getWindow().getDecorView()).contains("My gate"));
        assertTrue(Harness.texts(home.getWindow().getDecorView()).contains("My gate"));

        Map<String, String> names = new TreeMap<>();
        Cursor cursor = manager.query();
        while (cursor.moveToNext()) {
            names.put(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("localName")));
        }
        cursor.close();
        db.close();
        Map<String, String> expected = new TreeMap<>();
        // Doorbells that are new on the server get "Visitdoor\t1" and "Visitdoor\t2", not the
        // server's names. "My gate" survives, and "Gone", which the server does not bind, is no
        // longer in the list.
        expected.put("MLWADP1000000001", "Visitdoor\t1");
        expected.put("MLWADP1000000002", "My gate");
        expected.put("MLWADP1000000003", "Visitdoor\t2");
        assertEquals(expected, names);
    }

    /**
     * Builds a local row with a fixed local key. Only the id and name matter to the merge test.
     */
    private static WoanDevice device(String id, String localName) {
        WoanDevice device = new WoanDevice();
        device.setID(id);
        device.setLocalName(localName);
        device.setLocalKey("123456");
        return device;
    }
}
