package com.ralrilor.album;

import static com.ralrilor.Harness.texts;
import static com.ralrilor.Harness.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrilor.activity.HomeActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.WoanDevice;
import com.solmezo.ralrilor.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** What the album and cloud tests share: the phone's doorbell, its files, and the colour a picture shows. */
public final class Albums {
    public static final String ID = "MLWADP1000000001";
    static final int[] PALETTE = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
    /** The colour of each file written, by its name under the folder given. */
    public static final Map<String, Integer> COLORS = new HashMap<>();

    private Albums() {
    }

    /** Makes the doorbell the phone's only one (as Home holds it) and returns its folder, emptied. */
    public static File device() {
        WoanDevice d = new WoanDevice();
        d.setID(ID);
        d.setNAME("Front door");
        d.setLocalKey("123456");
        Config.woanDeviceList.clear();
        Config.woanDeviceList.add(d);
        File dir = new File(HomeActivity.PATH_APP, ID);
        delete(dir);
        return dir;
    }

    /** Writes each file as a small picture of its own colour (PNG; any other name gets the same bytes). */
    static void files(File dir, String... names) throws IOException {
        for (String n : names) {
            File f = new File(dir, n);
            f.getParentFile().mkdirs();
            int color = PALETTE[COLORS.size() % PALETTE.length];
            COLORS.put(n, color);
            Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** A small JPEG picture of one colour. */
    public static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Whether two colours differ by little in each channel (JPEG and 16-bit decoding shift them a bit). */
    public static boolean near(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 24) return false;
        return true;
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File x : in) delete(x);
        f.delete();
    }

    /** Taps Delete on an album's edit bar, checks the confirmation and confirms. */
    public static void delete(Activity album) {
        ViewGroup bar = album.findViewById(R.id.hidden_buttom);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).get(0).startsWith("Delete the selected"));
        dialog.getWindow().findViewById(R.id.login_txv_sure).performClick();
        assertFalse(dialog.isShowing());
        settle();
    }

    /** Lets the main looper's clock run on half a second, so screens lay out what changed. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The colour in the middle of what an image view shows, once it shows a picture (0 if none). */
    public static int color(ImageView v) {
        waitFor(() -> v.getDrawable() != null && v.getDrawable().getIntrinsicWidth() > 0);
        Drawable d = v.getDrawable();
        if (d == null) return 0;
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 4, 4);
        d.draw(new Canvas(b));
        return b.getPixel(2, 2);
    }

    /** The image view of the page a pager shows. */
    public static ImageView page(ViewPager pager) {
        waitFor(() -> shown(pager) != null);
        return shown(pager);
    }

    private static ImageView shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View c = pager.getChildAt(i);
            if (c.getLeft() == pager.getScrollX() && c.getWidth() > 0) {
                return (ImageView) (c instanceof ImageView ? c : ((ViewGroup) c).getChildAt(0));
            }
        }
        return null;
    }
}
