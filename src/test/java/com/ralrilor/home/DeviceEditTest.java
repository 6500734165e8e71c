/*
 * Edits an added doorbell from its page on Home. The name is stored only on the phone, and the key
 * changes on both the TMS and Device.db once the server's old key matches. Delete unbinds the
 * doorbell and clears it from Device.db. edit() builds DeviceEditActivity from the captured intent
 * and stops Home, so restart().resume() reloads Home afterwards. The last test points the app at a
 * local ServerSocket through "ralrilor.tms.port" and answers with cut-off XML.
 */
package com.ralrilor.home;

import static com.ralrilor.Harness.app;
import static com.ralrilor.Harness.waitFor;
import static com.ralrilor.home.Flow.db;
import static com.ralrilor.home.Flow.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.Harness;
import com.ralrilor.activity.DeviceEditActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.standin.StandIns;
import com.ralrilor.standin.TmsServer;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Editing a doorbell from its page on Home: rename, change key, delete. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEditTest {
    private static final String ID = "MLWADP1000000001";

    @After
    public void stop() throws Exception {
        StandIns.stop();
    }

    /** Taps the page's edit button; Home goes to the background behind the edit screen. */
    private static Activity edit(ActivityController<HomeActivity> home) {
        Flow.page(home.get(), 0).findViewById(R.id.edit).performClick();
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] next = {null};
        // The start is polled because the tap may start the edit screen only after background
        // work.
        assertTrue(waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null));
        home.pause().stop();
        return Robolectric.buildActivity(DeviceEditActivity.class, next[0]).setup().get();
    }

    private static void save(Activity edit, String name, String key) {
        ((TextView) edit.findViewById(R.id.edit_device_name)).setText(name);
        ((TextView) edit.findViewById(R.id.edit_device_pwd)).setText(key);
        edit.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void editRenamesLocallyChangesTheKeyAndDeletes() throws Exception {
        ActivityController<HomeActivity> home = Flow.add(Flow.home().get(), ID, "123456", "Front door");
        Activity edit = edit(home);
        assertEquals("Front door", ((TextView) edit.findViewById(R.id.edit_device_name)).getText().toString());
        // Plain text with '+' and '%', stored exactly as typed.
        save(edit, "Porch+side 50%", "4321");
        assertTrue(waitFor(() -> toast(R.string.modify_pwd_ok)));
        assertEquals("Porch+side 50%", db(ID, "localName"));
        assertEquals("4321", db(ID, "localKey"));
        assertEquals("4321", StandIns.tms.devs.get(ID).get("key"));
        // The TMS keeps the bound name from the add, which shows the rename stays on the phone.
        assertEquals("Front door", StandIns.tms.binds.get(Harness.TOKEN).get(ID));
        // This second save changes only the key, so the test waits for Device.db to show it.
        save(edit, "Porch+side 50%", "1357");
        assertTrue(waitFor(() -> "1357".equals(db(ID, "localKey"))));
        assertEquals("1357", StandIns.tms.devs.get(ID).get("key"));
        edit.findViewById(R.id.ll_back).performClick();
        home.restart().resume();
        assertTrue(waitFor(() -> "Porch+side 50%".equals(((TextView) home.get().findViewById(R.id.device_name)).getText().toString())));

        edit = edit(home);
        edit.findViewById(R.id.btn_delete).performClick();
        // Delete asks first; btn_sure in the dialog's window confirms.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.btn_sure).performClick();
        // An effectively final copy of edit, so the method reference can use it.
        Activity shown = edit;
        assertTrue(waitFor(shown::isFinishing));
        assertTrue(toast(R.string.deleteOk));
        assertFalse(StandIns.tms.binds.get(Harness.TOKEN).containsKey(ID));
        assertNull(db(ID, "localName"));
        home.restart().resume();
        assertTrue(waitFor(() -> home.get().findViewById(R.id.fragment_device_null).getVisibility() == View.VISIBLE));
    }

    @Test
    public void keyChangeNeedsAValidNewKeyAndTheServersOldOne() throws Exception {
        Activity edit = edit(Flow.add(Flow.home().get(), ID, "123456", "Front door"));
        edit.findViewById(R.id.btn_save).performClick();
        assertTrue(toast(R.string.no_modify));
        save(edit, "Front door", "12");
        assertTrue(ShadowToast.showedToast(app().getString(R.string.password_length_err)));

        // The server's key no longer matches the 123456 the phone sends as the old key. The change
        // is refused, and neither side's key changes.
        StandIns.tms.devs.get(ID).put("key", "999999");
        save(edit, "Front door", "4321");
        assertTrue(waitFor(() -> toast(R.string.modify_passord_err)));
        assertEquals("123456", db(ID, "localKey"));
        assertEquals("999999", StandIns.tms.devs.get(ID).get("key"));
    }

    @Test
    public void aDeleteReplyThatCannotBeReadKeepsTheDoorbell() throws Exception {
        Activity edit = edit(Flow.add(Flow.home().get(), ID, "123456", "Front door"));
        // Port 0 picks a free port, with a backlog of 1, bound to loopback only.
        try (ServerSocket tms = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("ralrilor.tms.port", String.valueOf(tms.getLocalPort()));
            edit.findViewById(R.id.btn_delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.btn_sure).performClick();
            try (Socket s = tms.accept()) {
                // Reads the request in TmsServer's format, then answers with XML cut off after
                // <result>.
                TmsServer.read(new DataInputStream(s.getInputStream()), null);
                TmsServer.write(s.getOutputStream(), 0, "<?xml version=\"1.0\"?><RES><result>");
            }
        }
        // A reply that cannot be read counts as a failed delete: a toast shows, the edit screen
        // stays and the key is kept.
        assertTrue(waitFor(() -> toast(R.string.deleteERR)));
        assertFalse(edit.isFinishing());
        assertEquals("123456", db(ID, "localKey"));
    }
}
