/*
 * Tests browsing the doorbell's SD card from its settings. SDcardActivity is opened from
 * BellSettingActivity, and days are picked through the date picker dialog. The test then reads the
 * expandable list's texts and opens one group in a picture viewer. find searches a view tree
 * depth-first, which reaches the picker's widgets and the viewer's ViewPager without knowing their
 * ids. A second pick made while the doorbell is offline must leave the list as it was.
 */
package com.ralrilor.play;

import static com.ralrilor.Harness.texts;
import static com.ralrilor.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;

import com.ralrilor.activity.BellSettingActivity;
import com.ralrilor.activity.SDcardActivity;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The doorbell's SD card, from its settings: a day's pictures in groups, a group fetched and shown. */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest {

    @After
    public void end() throws Exception {
        // Runs after each test, pass or fail, so the doorbell and screens started through Bell end
        // before the next test.
        Bell.end();
    }

    /**
     * A pre-order search that returns the view itself when it matches, otherwise the first match
     * among its descendants, or null when there is none. Callers cast or click the result
     * directly, so a missing widget shows up as a NullPointerException.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void pickedDaysPicturesAreListedAndShown() throws Exception {
        Bell.launched();
        BellSettingActivity set = BellSettingTest.settings();
        set.findViewById(R.id.ll_check_tf).performClick();
        SDcardActivity sd = Bell.next(set);
        // Today the card holds nothing.
        assertTrue(waitFor(() -> sd.findViewById(R.id.sd_hint).getVisibility() == View.VISIBLE));

        sd.findViewById(R.id.sd_date).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) find(picker.getWindow().getDecorView(), DatePicker.class)).updateDate(2024, 0, 1);
        // The first Button found in the dialog's tree is clicked to confirm the date.
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        ExpandableListView list = sd.findViewById(R.id.expendlist);
        assertTrue(waitFor(() -> list.getVisibility() == View.VISIBLE));
        assertEquals("2024.01.01", BellSettingTest.text(sd, R.id.sd_tv_date));
        // The list shadow lays out its rows from the adapter; without this, texts(list) would see
        // no children.
        shadowOf(list).populateItems();
        // Motion, then calls (three pictures at 12:00:00 in one group), then anti-theft.
        assertEquals(List.of("Time: 13:00:00", "Type: Motion", "Time: 12:00:00", "Type: Call", "Time: 14:00:00", "Type: Call"), texts(list));

        // Row 1 is the second group, the call at 12:00:00 with three pictures; clicking it fetches
        // them and starts the viewer.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(waitFor(() -> shadowOf(sd).peekNextStartedActivity() != null));
        Activity viewer = Bell.next(sd);
        assertEquals(3, ((ViewPager) find(viewer.getWindow().getDecorView(), ViewPager.class)).getAdapter().getCount());
        // The viewer's pages come from the static SDcardActivity.bitmaps; the third is checked to
        // be a decoded 320-wide picture.
        assertEquals(320, SDcardActivity.bitmaps.get(2).getWidth());

        // Another day while the doorbell is off: it says so, and the day shown stays as the list counted it.
        Bell.bell().set("online", "0");
        // The dialog object from the first pick is driven again to choose 2 January.
        sd.findViewById(R.id.sd_date).performClick();
        ((DatePicker) find(picker.getWindow().getDecorView(), DatePicker.class)).updateDate(2024, 0, 2);
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(waitFor(() -> "Device error.".equals(ShadowToast.getTextOfLatestToast())));
        // requestLayout makes the shadow rebuild the rows, so the check reads what the adapter now
        // holds and not stale views.
        list.requestLayout();
        shadowOf(list).populateItems();
        assertEquals(List.of("Time: 13:00:00", "Type: Motion", "Time: 12:00:00", "Type: Call", "Time: 14:00:00", "Type: Call"), texts(list));
    }
}
