/*
 * Covers the app settings reached from Home. The sound and vibration switches write "voiceNotice"
 * and "vibrateNotice" and swap the switch image. The ringtone row starts the system picker and
 * stores the URI it returns, and the version row shows "V" plus the package's versionName. A
 * second test builds the permission guide directly for a set manufacturer and checks its text, its
 * image and the settings intent its button starts.
 */
package com.ralrilor.home;

import static com.ralrilor.Harness.app;
import static com.ralrilor.Harness.follow;
import static com.ralrilor.Harness.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.activity.PermissionSetActivity;
import com.ralrilor.standin.StandIns;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;

/** The app's settings from Home's settings button, its version screen and the permission guide. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingTest {

    @After
    public void stop() throws Exception {
        StandIns.stop();
    }

    @Test
    public void settingsStoreSoundVibrationAndRingtoneAndShowTheVersion() throws Exception {
        Activity home = Flow.home().get();
        home.findViewById(R.id.btn_setting).performClick();
        Activity settings = follow(home);

        ImageView voice = settings.findViewById(R.id.img_voice_switch);
        // Each tap flips the stored flag: the first takes voice from its default on to off, and
        // the tap below turns it back on.
        voice.performClick();
        settings.findViewById(R.id.img_vibrate_switch).performClick();
        assertFalse(prefs().getBoolean("voiceNotice", true));
        assertFalse(prefs().getBoolean("vibrateNotice", true));
        // The resource the drawable was created from shows which state the switch displays.
        assertEquals(R.drawable.switch_off, shadowOf(voice.getDrawable()).getCreatedFromResId());
        voice.performClick();
        assertTrue(prefs().getBoolean("voiceNotice", false));

        settings.findViewById(R.id.set_push_ring).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Feeds a result back as the picker would. The stored value is the URI's string form.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs().getString("mCustomRingtone", null));
        assertTrue(Flow.toast(R.string.ring_success));

        settings.findViewById(R.id.app_version_info).performClick();
        Activity version = follow(settings);
        String name = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        // A non-empty name makes sure the check below tests more than the "V" prefix.
        assertFalse(name.isEmpty());
        assertEquals("V" + name, ((TextView) version.findViewById(R.id.versionName)).getText().toString());
    }

    @Test
    public void permissionGuideShowsThePhonesMakerAndOpensThisAppsSettings() {
        // The guide picks its text and picture from Build.MANUFACTURER.
        ShadowBuild.setManufacturer("samsung");
        Activity guide = Robolectric.buildActivity(PermissionSetActivity.class).setup().get();
        assertEquals(app().getString(R.string.activity_permission_phone_samsung),
                ((TextView) guide.findViewById(R.id.iphone_name)).getText().toString());
        assertEquals(R.drawable.permission_samsung,
                shadowOf(((ImageView) guide.findViewById(R.id.img_permission_hauwei)).getDrawable()).getCreatedFromResId());

        ArrayList<View> button = new ArrayList<>();
        // The button is found by its visible label.
        guide.getWindow().getDecorView().findViewsWithText(button, "Open settings", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        Intent settings = shadowOf(guide).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent opens this package's app details through a "package:" URI.
        assertEquals("package:" + app().getPackageName(), settings.getDataString());
    }
}
