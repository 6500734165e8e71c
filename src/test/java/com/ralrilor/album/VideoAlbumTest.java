/*
 * Drives the video album screens in Robolectric from files laid out under the device's video
 * folder. ChooseVideoActivity lists the recording days, VideoGridActivity shows one day's
 * recordings, and the test then plays one, edits the selection and deletes. The steps share
 * activities and views fetched earlier, so their order matters. The day screen is built from the
 * intent the days screen started, and the days grid is read again only after its activity resumes.
 */
package com.ralrilor.album;

import static com.ralrilor.Harness.follow;
import static com.ralrilor.Harness.prefs;
import static com.ralrilor.Harness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.activity.VideoGridActivity;
import com.solmezo.ralrilor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The video albums: a doorbell's recording days, a day's recordings, playing one, and deleting. */
@RunWith(RobolectricTestRunner.class)
public class VideoAlbumTest {

    @Test
    public void daysOpenNewestFirstPlayWhileMarkedAndDeleteAfterConfirming() throws Exception {
        // Each path is day folder then time-named .avi. That gives two recordings on 20240101 and
        // one on 20240102 inside Albums.device()'s "video" folder.
        File video = new File(Albums.device(), "video");
        Albums.files(video, "20240101/080000.avi", "20240101/093000.avi", "20240102/120000.avi");
        ActivityController<ChooseVideoActivity> albums =
                Robolectric.buildActivity(ChooseVideoActivity.class, new Intent().putExtra("position", 0)).setup();
        Activity days = albums.get();
        GridView grid = days.findViewById(R.id.gridview);
        // Day folder names show with dashes and newest first, so 20240102 is child 0 and 20240101
        // is child 1.
        assertEquals(Arrays.asList("2024-01-02", "2024-01-01"), texts(grid));

        // a day: its recordings newest first; a tap plays one while isPlay is set, and coming back clears it
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The tap only asks for the next activity. The test builds it from that intent by hand so
        // it keeps a controller for the later pause and resume.
        ActivityController<VideoGridActivity> dayScreen =
                Robolectric.buildActivity(VideoGridActivity.class, shadowOf(days).getNextStartedActivity()).setup();
        Activity day = dayScreen.get();
        GridView clips = day.findViewById(R.id.gridview);
        TextView title = day.findViewById(R.id.bucketName);
        // The day screen's title uses dots where the days list used dashes.
        assertEquals("2024.01.01", title.getText().toString());
        assertEquals(2, clips.getChildCount());
        // The day is listed newest first, so child 1 is 080000. That is why the player's path
        // below ends in 080000.avi.
        clips.getChildAt(1).findViewById(R.id.image).performClick();
        assertTrue(prefs().getBoolean("isPlay", false));
        Activity player = follow(day);
        // The player's content view holds the VideoView as its first child. Its shadow records the
        // path it was given and whether playback was started.
        ShadowVideoView playing = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(new File(video, "20240101/080000.avi").getAbsolutePath(), playing.getVideoPath());
        assertEquals(ShadowVideoView.START, playing.getCurrentVideoState());
        player.finish();
        // Pausing and resuming the day screen is the step after which isPlay must read false.
        dayScreen.pause().resume();
        assertFalse(prefs().getBoolean("isPlay", true));

        // edit: one, all, none, then delete one recording after confirming
        day.findViewById(R.id.edit).performClick();
        // "All" selects both clips and the title counts them. all_selected then turns the
        // selection back to none, and the title returns to its prompt.
        day.findViewById(R.id.all_nornal).performClick();
        assertEquals("Selected 2 item(s)", title.getText().toString());
        day.findViewById(R.id.all_selected).performClick();
        assertEquals("Select videos", title.getText().toString());
        ViewGroup bar = day.findViewById(R.id.hidden_buttom);
        // The last child of the hidden bar is the delete button. With nothing selected it only
        // shows a toast.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertEquals("Please select at least one item.", ShadowToast.getTextOfLatestToast());
        // Child 0 is 093000, the newer clip, so that is the file Albums.delete removes while
        // 080000 stays.
        clips.getChildAt(0).findViewById(R.id.image).performClick();
        assertEquals("Selected 1 item(s)", title.getText().toString());
        Albums.delete(day);
        assertFalse(new File(video, "20240101/093000.avi").exists());
        assertTrue(new File(video, "20240101/080000.avi").exists());
        assertEquals(1, clips.getChildCount());

        // back on the days: delete a whole day
        dayScreen.pause().stop().destroy();
        albums.pause().resume();
        days.findViewById(R.id.edit).performClick();
        // In edit mode an item click selects instead of opening. Child 0 is 2024-01-02, so its
        // whole folder goes.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TextView daysTitle = days.findViewById(R.id.bucketName);
        assertEquals("Selected 1 item(s)", daysTitle.getText().toString());
        Albums.delete(days);
        assertFalse(new File(video, "20240102").exists());
        assertEquals(Collections.singletonList("2024-01-01"), texts(grid));
    }
}
