/*
 * Works in two steps. doInBackground runs on a worker thread: it downloads the page given as the
 * first execute argument and pulls a version out with one regular expression. onPostExecute runs
 * on the main thread, compares that version with the installed one and may show a dialog. The url
 * field is set in the first step and read later by the dialog's button.
 */
package com.ralrilor.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.solmezo.ralrilor.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the store page at the given URL, takes the version shown there ("Current Version" or
 * "softwareVersion") and, when it is newer than the installed versionName, offers to open the
 * page. Any failure does nothing.
 */
public class CheckVersionAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Matches lazily and across lines (DOTALL) from a label to the first '>' that is followed by a
     * dotted number and '<'. At least one dot is required, so "12" does not match. Example:
     * "softwareVersion\"> 1.4.2 </div>" yields "1.4.2".
     */
    private static final Pattern VERSION = Pattern.compile(
            "(?:Current Version|softwareVersion).*?>\\s*(\\d+(?:\\.\\d+)+)\\s*<", Pattern.DOTALL);

    private Context context;
    private String versionName;
    private String url;

    public CheckVersionAsyncTask(Context context, String versionName) {
        this.context = context;
        this.versionName = versionName;
    }

    @Override
    protected String doInBackground(String... params) {
        url = params[0];
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Both limits are ten seconds, so a stalled server ends the task with null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                // readLine strips line ends, so '\n' is put back to keep the page's line breaks
                // for the DOTALL match.
                page.append(line).append('\n');
            }
            in.close();
            Matcher m = VERSION.matcher(page);
            return m.find() ? m.group(1) : null;
        } catch (Exception e) {
            // Any network, encoding or read error becomes null, which onPostExecute treats as no
            // update.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String storeVersion) {
        // The dialog is also skipped when the context is an Activity that is already finishing,
        // since there is no window left to show it in.
        if (storeVersion == null || !isNewer(storeVersion, versionName)
                || (context instanceof Activity && ((Activity) context).isFinishing()))
            return;
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.checkversion_new, storeVersion))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the same page that was checked; the system picks the app that
                        // handles the URI.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Compares dot-separated numbers part by part; a part that is not a number ends the comparison.
     * Example: "1.10" is newer than "1.9".
     */
    private static boolean isNewer(String store, String installed) {
        String[] a = store.split("\\.");
        String[] b = installed.split("\\.");
        try {
            // Only the store's parts are walked, and a missing installed part counts as 0. So
            // "1.2.1" is newer than "1.2", but "1.2" against "1.2.1" returns false. Example:
            // "1.10" against "1.9": 1 equals 1, then 10 > 9 gives true.
            for (int i = 0; i < a.length; i++) {
                int x = Integer.parseInt(a[i]);
                int y = i < b.length ? Integer.parseInt(b[i]) : 0;
                if (x != y)
                    return x > y;
            }
        } catch (NumberFormatException e) {
            // A part such as "2-beta" in either string fails to parse, so no dialog is shown.
            return false;
        }
        // Equal versions end here and count as not newer.
        return false;
    }
}
