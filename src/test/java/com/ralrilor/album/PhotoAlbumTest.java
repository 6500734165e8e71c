/*
 * Drives the photo album screens end to end: picture files are written under the device's "pic"
 * folder, one folder per day, and ChoosePhotosActivity opened at position 0 lists those days. Each
 * picture is told apart by the color Albums gives it, so a thumbnail or viewer page is checked by
 * reading its color back. The first test walks days, a day's grid, the viewer and both edit modes,
 * deleting files and checking the disk. The second covers the empty cases: no days at all, and a
 * day folder with no pictures.
 */
package com.ralrilor.album;

import static com.ralrilor.Harness.follow;
import static com.ralrilor.Harness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralrilor.activity.ChoosePhotosActivity;
import com.solmezo.ralrilor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The photo albums: a doorbell's snapshot days, a day's pictures, the viewer, and deleting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAlbumTest {

    /**
     * The color Albums.COLORS keeps for a picture's relative path, so an image view can be matched
     * to the file it shows.
     */
    private static int color(String name) {
        return Albums.COLORS.get(name);
    }

    @Test
    public void daysOpenNewestFirstInTheViewerAndDeleteAfterConfirming() throws Exception {
        File pic = new File(Albums.device(), "pic");
        Albums.files(pic, "20240101/080000.png", "20240101/093000.png", "20240102/120000.png");
        ActivityController<ChoosePhotosActivity> albums =
                Robolectric.buildActivity(ChoosePhotosActivity.class, new Intent().putExtra("position", 0)).setup();
        Activity days = albums.get();
        GridView grid = days.findViewById(R.id.gridview);
        assertEquals(Arrays.asList("2024-01-02", "2024-01-01"), texts(grid));
        // The second day tile is 2024-01-01, and it shows 093000, the later of that day's two
        // pictures, as its cover.
        assertEquals(color("20240101/093000.png"), Albums.color(grid.getChildAt(1).findViewById(R.id.image)));

        // a day: its pictures newest first; a tap opens the viewer there, which swipes through the day
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // follow opens the screen the days list started, which is the chosen day.
        Activity day = follow(days);
        GridView pics = day.findViewById(R.id.gridview);
        TextView title = day.findViewById(R.id.bucketName);
        assertEquals("2024.01.01", title.getText().toString());
        assertEquals(2, pics.getChildCount());
        assertEquals(color("20240101/093000.png"), Albums.color(pics.getChildAt(0).findViewById(R.id.image)));
        // Tapping the older picture, 080000, which sits second in the newest-first grid.
        pics.getChildAt(1).findViewById(R.id.image).performClick();
        ViewPager pager = (ViewPager) ((ViewGroup) follow(day).findViewById(android.R.id.content)).getChildAt(0);
        // The viewer opens on the tapped picture, so it starts at index 1, not 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(color("20240101/080000.png"), Albums.color(Albums.page(pager)));
        pager.setCurrentItem(0, false);
        assertEquals(color("20240101/093000.png"), Albums.color(Albums.page(pager)));

        // edit: one, all, none, then delete one picture after confirming
        day.findViewById(R.id.edit).performClick();
        // Edit mode is on, so a tap now toggles selection instead of opening the viewer.
        pics.getChildAt(0).findViewById(R.id.image).performClick();
        assertEquals("Selected 1 item(s)", title.getText().toString());
        day.findViewById(R.id.all_nornal).performClick();
        assertEquals("Selected 2 item(s)", title.getText().toString());
        // all_selected clears every selection; the title then falls back to a prompt.
        day.findViewById(R.id.all_selected).performClick();
        assertEquals("Please select pictures", title.getText().toString());
        pics.getChildAt(0).findViewById(R.id.image).performClick();
        Albums.delete(day);
        assertFalse(new File(pic, "20240101/093000.png").exists());
        assertTrue(new File(pic, "20240101/080000.png").exists());
        assertEquals(1, pics.getAdapter().getCount());
        // With the selection gone after the delete, the title shows the day's name again.
        assertEquals("2024.01.01", title.getText().toString());
        pics.getChildAt(0).findViewById(R.id.image).performClick();
        pager = (ViewPager) ((ViewGroup) follow(day).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(color("20240101/080000.png"), Albums.color(Albums.page(pager)));

        // back on the days: delete a whole day
        day.finish();
        // Pausing and resuming the days screen lets it reload after the day screen changed the
        // files.
        albums.pause().resume();
        days.findViewById(R.id.edit).performClick();
        // Item 0 is 2024-01-02, the newest day.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TextView daysTitle = days.findViewById(R.id.title);
        assertEquals("Selected 1 item(s)", daysTitle.getText().toString());
        days.findViewById(R.id.all_nornal).performClick();
        assertEquals("Selected 2 item(s)", daysTitle.getText().toString());
        days.findViewById(R.id.all_selected).performClick();
        assertEquals("Please select", daysTitle.getText().toString());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Albums.delete(days);
        // Deleting a day removes its whole folder, not just the pictures in it.
        assertFalse(new File(pic, "20240102").exists());
        assertEquals(Collections.singletonList("2024-01-01"), texts(grid));
    }

    @Test
    public void editNeedsADayAndAnEmptyDayDoesNotOpen() throws Exception {
        File pic = new File(Albums.device(), "pic");
        Activity none = Robolectric.buildActivity(ChoosePhotosActivity.class, new Intent().putExtra("position", 0)).setup().get();
        // There are no days yet, so Edit does not switch modes: the edit button stays and the
        // hidden bar stays gone.
        none.findViewById(R.id.edit).performClick();
        assertEquals(View.VISIBLE, none.findViewById(R.id.edit).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.hidden_buttom).getVisibility());

        // mkdirs returning true shows the day folder did not exist yet, so it holds no pictures.
        assertTrue(new File(pic, "20240103").mkdirs());
        Activity days = Robolectric.buildActivity(ChoosePhotosActivity.class, new Intent().putExtra("position", 0)).setup().get();
        GridView grid = days.findViewById(R.id.gridview);
        assertEquals(Collections.singletonList("2024-01-03"), texts(grid));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // An empty day is still listed, but tapping it starts no activity.
        assertNull(shadowOf(days).getNextStartedActivity());
    }
}
