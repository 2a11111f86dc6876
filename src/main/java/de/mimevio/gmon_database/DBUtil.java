/*
 * Closes a database or cursor only when it exists and is still open, and logs any exception
 * instead of throwing it. The helpers can therefore be called from finally blocks on handles in
 * any state.
 */
package de.mimevio.gmon_database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Closes database handles and cursors without letting a failure escape.
 */
public class DBUtil {

    private static final String TAG = "G-MoN";

    public static void safeCloseDataBase(SQLiteDatabase db) {
        try {
            if (db != null && db.isOpen()) {
                db.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "close database", e);
        }
    }

    public static void safeCloseCursor(Cursor c) {
        try {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "close cursor", e);
        }
    }
}
