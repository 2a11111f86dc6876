/*
 * firstRun() stores the current version, so a later ChangeLog reports it as seen whether or not a
 * dialog appeared; this instance keeps the old lastVersion, so it repeats true and its short log
 * still stops at that older version's line, or lists everything if no line matches.
 */
package sheetrock.panda.changelog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for the ChangeLog library: reads res/raw/changelog (a version name alone on a line,
 * its entries below it as "* text", newest first) and shows it as a dialog. It remembers the
 * version name it last saw, so a new version's first start can show what is new.
 */
public class ChangeLog {

    private static final String VERSION_KEY = "changelog_last_version";

    private final Context context;
    private final SharedPreferences prefs;
    private final String lastVersion;
    private String thisVersion = "?";

    public ChangeLog(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("changelog", Context.MODE_PRIVATE);
        lastVersion = prefs.getString(VERSION_KEY, "");
        try {
            thisVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** True on the first start of a version; the version is stored then. */
    public boolean firstRun() {
        if (lastVersion.equals(thisVersion)) {
            return false;
        }
        prefs.edit().putString(VERSION_KEY, thisVersion).commit();
        return true;
    }

    /** The entries newer than the version seen last. */
    public AlertDialog getLogDialog() {
        return dialog("What's new", log(false));
    }

    /** The whole version history. */
    public AlertDialog getFullLogDialog() {
        return dialog("Changelog", log(true));
    }

    private AlertDialog dialog(String title, String text) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(text)
                .setCancelable(true).setPositiveButton("OK", null).create();
    }

    private String log(boolean full) {
        StringBuilder sb = new StringBuilder();
        int id = context.getResources().getIdentifier("changelog", "raw", context.getPackageName());
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(id), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("*")) {
                    sb.append("\u2022").append(line.substring(1)).append('\n');
                } else if (!full && line.equals(lastVersion)) {
                    break;
                } else {
                    sb.append(sb.length() == 0 ? "" : "\n").append("Version ").append(line).append('\n');
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
