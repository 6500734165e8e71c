/*
 * Checks that tapping a cloud record opens a detail screen with up to three pictures. The pictures
 * are loaded from S3 and kept under PATH_APP, and tapping one opens a swipe viewer at that
 * picture. Setup, teardown and the list helpers come from CloudTest. Each picture is a
 * single-colour JPEG from Albums.jpeg, so it is recognised by its sampled colour rather than its
 * bytes.
 */
package com.ralrilor.cloud;

import static com.ralrilor.Harness.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilor.activity.HomeActivity;
import com.ralrilor.album.Albums;
import com.ralrilor.standin.S3;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** A cloud record's pictures, loaded from S3 and kept on the phone, and the swipe viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordDetailTest {
    private final CloudTest cloud = new CloudTest();

    @Before
    public void phone() throws Exception {
        cloud.phone();
    }

    @After
    public void stop() throws Exception {
        cloud.stop();
    }

    private static boolean shows(ImageView v, int color) {
        // Compares with Albums.near instead of equality, because JPEG encoding can shift a colour
        // slightly.
        return Albums.near(Albums.color(v), color);
    }

    @Test
    public void aRecordShowsItsPicturesKeptOnThePhoneAndOpensTheViewerAtOne() throws Exception {
        String dir = Albums.ID + "/" + CloudTest.TODAY + "/";
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // Keys 10000001 to 10000003 make one 10:00:00 record of three pictures. 11000001 makes a
        // newer one-picture record, so that record is row 0.
        for (int i = 0; i < 3; i++) S3.get().put(dir + "1000000" + (i + 1) + ".jpg", Albums.jpeg(colors[i]));
        S3.get().put(dir + "11000001.jpg", Albums.jpeg(Color.YELLOW));
        Activity list = CloudTest.open();
        ListView rows = list.findViewById(R.id.fragment_message_listview);

        // a record of one picture shows only that one
        rows.getChildAt(0).performClick();
        Activity detail = follow(list);
        // Only the first image slot is filled; the other two are hidden.
        assertTrue(shows(detail.findViewById(R.id.img1), Color.YELLOW));
        assertEquals(View.GONE, detail.findViewById(R.id.img2).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.img3).getVisibility());

        rows.getChildAt(1).performClick();
        detail = follow(list);
        // The title shows the record's day in yyyy.MM.dd form.
        assertEquals(CloudTest.day(CloudTest.TODAY), ((TextView) detail.findViewById(R.id.title)).getText().toString());
        int[] ids = {R.id.img1, R.id.img2, R.id.img3};
        for (int i = 0; i < 3; i++) {
            assertTrue(shows(detail.findViewById(ids[i]), colors[i]));
            // Each loaded picture is also written to PATH_APP under the same key path it has in
            // S3.
            assertTrue(new File(HomeActivity.PATH_APP, dir + "1000000" + (i + 1) + ".jpg").exists());
        }

        // Tapping the second picture opens the viewer at index 1. setCurrentItem(2, false) then
        // jumps to the third without animation.
        detail.findViewById(R.id.img2).performClick();
        ViewPager pager = follow(detail).findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shows(Albums.page(pager), Color.GREEN));
        pager.setCurrentItem(2, false);
        assertTrue(shows(Albums.page(pager), Color.BLUE));
    }
}
