/*
 * Tests the cloud records screen against the S3 and doorbell objects from StandIns; the doorbell
 * uploads pictures into S3. Each test signs in, starts those services and empties the cloud
 * settings in Constants, so CloudActivity has to get them from the TMS before it can list
 * anything. stop() shuts the services down afterwards. The static helpers open the screen and wait
 * for its list or hint, read rows as text, and drive the sort menu, date picker and long-press
 * dialog. RecordDetailTest reuses both these helpers and this setup.
 */
package com.ralrilor.cloud;

import static com.ralrilor.Harness.app;
import static com.ralrilor.Harness.texts;
import static com.ralrilor.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilor.Harness;
import com.ralrilor.activity.CloudActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.album.Albums;
import com.ralrilor.standin.Doorbell;
import com.ralrilor.standin.S3;
import com.ralrilor.standin.StandIns;
import com.ralrilor.util.Constants;
import com.ralrilor.util.MyUtils;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Cloud records: the day's calls and motion from S3, sorting, other days, deleting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudTest {
    /**
     * The same doorbell ID as the album tests, so Albums.device() and the cache paths under
     * PATH_APP refer to one doorbell.
     */
    static final String ID = Albums.ID;
    /**
     * Today as yyyyMMdd. Records are uploaded as this plus HHmmss, and this is the day the screen
     * shows when it opens.
     */
    static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @Before
    public void phone() throws Exception {
        // Sign-in comes first, then the S3 service, then the device folder; each later step
        // assumes the ones before it.
        Harness.signedIn();
        StandIns.s3();
        Albums.device();
        // the launcher makes the answered-calls table at every start
        SQLiteDatabase db = app().openOrCreateDatabase("play.db", Context.MODE_PRIVATE, null);
        // receive holds answered call times as yyyyMMddHHmmss strings. A record whose time equals
        // one of them is listed as Answered.
        db.execSQL("CREATE TABLE IF NOT EXISTS receive (_id INTEGER PRIMARY KEY AUTOINCREMENT, time VARCHAR)");
        db.close();
        // a fresh app has no cloud settings yet: they come from the TMS
        Constants.AWS_ID = Constants.AWS_KEY = Constants.BUCKET_NAME = Constants.AWS_URL_HEAD = "";
    }

    @After
    public void stop() throws Exception {
        StandIns.stop();
    }

    /** Opens the cloud records as the doorbell's page on Home does, and waits for the list. */
    static Activity open() {
        // The "id" extra picks the doorbell. Loading runs in the background, so the wait ends on
        // whichever outcome comes: rows appear or the no-records hint becomes visible.
        Activity cloud = Robolectric.buildActivity(CloudActivity.class, new Intent().putExtra("id", ID)).setup().get();
        waitFor(() -> texts(cloud.findViewById(R.id.fragment_message_listview)).size() > 0
                || cloud.findViewById(R.id.fragment_message_hint).getVisibility() == View.VISIBLE);
        Albums.settle();
        return cloud;
    }

    /** Each shown record as "time kind". */
    static List<String> rows(Activity cloud) {
        List<String> out = new ArrayList<>();
        ListView list = cloud.findViewById(R.id.fragment_message_listview);
        // A hidden list reads as no rows, so an empty day compares as an empty list rather than as
        // rows left over from a previous day.
        if (list.getVisibility() != View.VISIBLE) return out;
        // A row's texts are joined by spaces with newlines dropped, giving "yyyy.MM.dd HH:mm:ss
        // Kind".
        for (int i = 0; i < list.getChildCount(); i++) out.add(String.join(" ", texts(list.getChildAt(i))).replace("\n", ""));
        return out;
    }

    static void touch(View v) {
        // A down and an up at the same time and place form a tap. It goes through
        // dispatchTouchEvent, so touch listeners see it as well as click handling.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static String day(String d) {
        // Inserts dots after the year and the month: "20240101" becomes "2024.01.01", the form the
        // screen shows.
        return d.substring(0, 4) + "." + d.substring(4, 6) + "." + d.substring(6);
    }

    @Test
    public void dayListsNewestFirstWithAnsweredMarkedAndSorts() throws Exception {
        Doorbell bell = Doorbell.get(ID);
        // An empty kind uploads a call record and "IR" a motion record, at 08:00, 08:30 and 09:00
        // today.
        bell.upload("", TODAY + "080000");
        bell.upload("IR", TODAY + "083000");
        bell.upload("", TODAY + "090000");
        SQLiteDatabase db = app().openOrCreateDatabase("play.db", Context.MODE_PRIVATE, null);
        // Only the 08:00:00 call is marked answered, so the 09:00:00 call stays Missed.
        db.execSQL("INSERT INTO receive VALUES (NULL,?)", new Object[] {TODAY + "080000"});
        db.close();

        Activity cloud = open();
        String d = day(TODAY);
        assertEquals(Arrays.asList(d + " 09:00:00 Missed", d + " 08:30:00 Motion", d + " 08:00:00 Answered"), rows(cloud));
        // Opening the list also caches pictures on the phone. They are named by time plus a
        // two-digit index, so 09:00:00's first picture is 09000001.jpg in the day folder.
        assertTrue(waitFor(() -> new File(HomeActivity.PATH_APP, ID + "/" + TODAY + "/09000001.jpg").exists()));

        // Picked, missed and motion each leave just one row of their kind, and sorting by date
        // brings all three back.
        sort(cloud, R.id.cloud_storage_sort_bypicked);
        assertEquals(Arrays.asList(d + " 08:00:00 Answered"), rows(cloud));
        sort(cloud, R.id.cloud_storage_sort_bymissed);
        assertEquals(Arrays.asList(d + " 09:00:00 Missed"), rows(cloud));
        sort(cloud, R.id.cloud_storage_sort_byir);
        assertEquals(Arrays.asList(d + " 08:30:00 Motion"), rows(cloud));
        sort(cloud, R.id.cloud_storage_sort_bydate);
        assertEquals(3, rows(cloud).size());

        // This record is on another day and appears only after that day is picked. The picker's
        // month is 0-based, so (2024, 0, 1) is January 1.
        bell.upload("", "20240101120000");
        pick(cloud, 2024, 0, 1);
        assertEquals(Arrays.asList("2024.01.01 12:00:00 Missed"), rows(cloud));
        // another day while the missed calls show: the rows shown while it loads stay as the list counted them
        sort(cloud, R.id.cloud_storage_sort_bymissed);
        ListView list = cloud.findViewById(R.id.fragment_message_listview);
        // Nothing was uploaded for 2024.01.02, so the hint shows the day and "No records" on two
        // lines.
        pick(cloud, 2024, 0, 2);
        assertEquals("2024.01.02\nNo records", ((TextView) cloud.findViewById(R.id.fragment_message_hint)).getText().toString());
        // After the switch the ListView's own count must equal its adapter's count.
        assertEquals(list.getCount(), list.getAdapter().getCount());
    }

    @Test
    public void longPressDeletesARecordOrTheWholeDayFromS3AndTheCache() throws Exception {
        Doorbell bell = Doorbell.get(ID);
        // 11:20:00 is chosen because its picture names contain "120000". Only a match at the start
        // of the name tells them apart from 12:00:00's pictures.
        bell.upload("", TODAY + "112000");
        bell.upload("IR", TODAY + "083000");
        bell.upload("", TODAY + "120000");
        Activity cloud = open();
        File cache = new File(HomeActivity.PATH_APP, ID);
        // Both caches must exist before deleting. Motion pictures are cached under "IR" plus the
        // day.
        assertTrue(waitFor(() -> new File(cache, TODAY + "/12000001.jpg").exists() && new File(cache, "IR" + TODAY + "/08300001.jpg").exists()));
        String d = day(TODAY);

        // Row 0 is the newest record, 12:00:00. A single delete removes its pictures from S3 and
        // from the cache.
        longPress(cloud, 0, R.id.long_detlete);
        assertTrue(waitFor(() -> rows(cloud).equals(Arrays.asList(d + " 11:20:00 Missed", d + " 08:30:00 Motion"))));
        // 11:20:00's pictures hold "120000" in their names, but don't start with it
        assertEquals(Arrays.asList(ID + "/" + TODAY + "/11200001.jpg", ID + "/" + TODAY + "/11200002.jpg", ID + "/" + TODAY + "/11200003.jpg"),
                S3.get().keys(ID + "/" + TODAY));
        // 12:00:00's cached picture must be gone, while the S3 keys above show 11:20:00 untouched.
        assertFalse(new File(cache, TODAY + "/12000001.jpg").exists());

        // Deleting the whole day from row 0 empties every S3 key under the doorbell and removes
        // both cached day folders, the motion one included.
        longPress(cloud, 0, R.id.long_detlete_all);
        assertTrue(waitFor(() -> cloud.findViewById(R.id.fragment_message_hint).getVisibility() == View.VISIBLE));
        assertEquals(Collections.emptyList(), S3.get().keys(ID + "/"));
        assertFalse(new File(cache, TODAY).exists());
        assertFalse(new File(cache, "IR" + TODAY).exists());
    }

    @Test
    public void aRecordWhosePicturesThePhoneDoesNotKeepIsDeletedToo() throws Exception {
        Doorbell.get(ID).upload("", TODAY + "120000");
        Activity cloud = open();
        File day = new File(HomeActivity.PATH_APP, ID + "/" + TODAY);
        assertTrue(waitFor(() -> new File(day, "12000001.jpg").exists()));
        // The cached day is removed before deleting, so the delete has no local pictures to go by.
        MyUtils.deleteFile(day);

        longPress(cloud, 0, R.id.long_detlete);
        assertTrue(waitFor(() -> cloud.findViewById(R.id.fragment_message_hint).getVisibility() == View.VISIBLE));
        assertEquals(Collections.emptyList(), S3.get().keys(ID + "/"));
    }

    @Test
    public void withoutCloudSettingsFromTheServerItSaysSoAndShowsNoRecords() throws Exception {
        // With the TMS holding no S3 settings and Constants emptied in phone(), the screen has no
        // way to reach S3.
        StandIns.tms.s3.clear();
        Activity cloud = open();
        assertEquals("Network connection error.", ShadowToast.getTextOfLatestToast());
        assertEquals(day(TODAY) + "\nNo records", ((TextView) cloud.findViewById(R.id.fragment_message_hint)).getText().toString());
        assertEquals(View.GONE, cloud.findViewById(R.id.fragment_message_listview).getVisibility());
    }

    /** A long press on a record, then a choice of its dialog. */
    static void longPress(Activity cloud, int row, int choice) {
        ((ListView) cloud.findViewById(R.id.fragment_message_listview)).getChildAt(row).performLongClick();
        // The long-press dialog's choices are views in its window, found by id and clicked.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(choice).performClick();
        Albums.settle();
    }

    /** Sort, then one of the four choices. */
    static void sort(Activity cloud, int choice) {
        // The tap must open the sort menu before one of its choices can be clicked.
        touch(cloud.findViewById(R.id.linearlayout_pick_sort));
        assertEquals(View.VISIBLE, cloud.findViewById(R.id.root_sort).getVisibility());
        cloud.findViewById(choice).performClick();
        Albums.settle();
    }

    /** Date, then a day on the picker and OK; waits for the new list. */
    static void pick(Activity cloud, int year, int month, int day) {
        touch(cloud.findViewById(R.id.pick_date));
        Dialog picker = ShadowDialog.getLatestDialog();
        // Inside the dialog's content, the first child is the DatePicker and the second is the OK
        // button.
        ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((DatePicker) content.getChildAt(0)).updateDate(year, month, day);
        content.getChildAt(1).performClick();
        // Adds 1 because DatePicker months are 0-based. The wait ends once a row or the hint
        // starts with that day.
        String shown = String.format("%04d.%02d.%02d", year, month + 1, day);
        waitFor(() -> rows(cloud).stream().anyMatch(r -> r.startsWith(shown)) || texts(cloud.findViewById(R.id.fragment_message_hint)).stream().anyMatch(t -> t.startsWith(shown)));
        Albums.settle();
    }
}
