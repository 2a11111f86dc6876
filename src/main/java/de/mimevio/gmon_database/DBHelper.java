/*
 * Wraps a SQLite database file at a fixed path holding two tables: cell-tower records ("clf") and
 * WLAN access points ("wlan"). Construction makes sure the file and its tables exist and then
 * closes the handle. Callers get a live handle from getWritableDatabase and pass it to the static
 * methods, which insert, update, look up, dump, count or delete rows. Lookups return small String
 * or int arrays whose slots fall back to "NaN", a notice text or zero when nothing matches.
 * Inserts and updates stamp each row with the current time in milliseconds, which clearDB relies
 * on.
 */
package de.mimevio.gmon_database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

public class DBHelper {

    /**
     * The file lives at DB_FILE_PATH + separator + DB_NAME; all three open calls build this same
     * path.
     */
    public static final String DB_FILE_PATH = "/sdcard/gmon";
    
    private static final String DB_NAME = "gmon.db";
    
    /**
     * Column names shared by the create statements, inserts, updates and queries. Renaming one
     * here breaks existing database files, whose tables keep the old names.
     */
    private static final String CLF_TABLE_NAME = "clf";
    private static final String CLF_COL_NET = "net";
    private static final String CLF_COL_CID = "cid";
    private static final String CLF_COL_LAC = "lac";
    private static final String CLF_COL_RNC = "rnc";
    private static final String CLF_COL_LAT = "lat";
    private static final String CLF_COL_LON = "lon";
    private static final String CLF_COL_RAT = "rat";
    private static final String CLF_COL_DESCRIPTION = "description";
    private static final String CLF_COL_RFU = "rfu";
    private static final String CLF_COL_TIMESTAMP = "timestamp";
    
    private static final String WLAN_TABLE_NAME = "wlan";
    private static final String WLAN_COL_BSSID = "bssid";
    private static final String WLAN_COL_LAT = "lat";
    private static final String WLAN_COL_LON = "lon";
    private static final String WLAN_COL_SSID = "ssid";
    private static final String WLAN_COL_CRYPT = "crypt";
    private static final String WLAN_COL_BEACONINTERVAL = "beaconinterval";
    private static final String WLAN_COL_CONNECTIONMODE = "connectionmode";
    private static final String WLAN_COL_CHANNEL = "channel";
    private static final String WLAN_COL_RXL = "rxl";
    private static final String WLAN_COL_TIMESTAMP = "timestamp";
    
    private static final String TAG = "G-MoN";

    /**
     * SQLite ignores size arguments such as INT(6) or DOUBLE(8,6) and only derives a column
     * affinity from the type, so they do not limit stored values. LAC is TEXT, so it is matched as
     * a string.
     */
    private static final String CLF_CREATE = "create table " + CLF_TABLE_NAME + 
                                            " (" +
                                            "_id" + " integer not null primary key autoincrement, " +
                                            CLF_COL_NET + " INT(6), " +
                                            CLF_COL_CID + " INT(5), " +
                                            CLF_COL_LAC + " TEXT, " +
                                            CLF_COL_RNC + " INT(5), " +
                                            CLF_COL_LAT + " DOUBLE(8,6), " +
                                            CLF_COL_LON + " DOUBLE(9,6), " +
                                            CLF_COL_RAT + " INT(2), " +  
                                            CLF_COL_DESCRIPTION + " TEXT, " +
                                            CLF_COL_RFU + " INT(1), " +  
                                            CLF_COL_TIMESTAMP + " INT )";
    
    /**
     * Access-point table in the same style. bssid has no unique constraint, so the schema itself
     * allows several rows per access point.
     */
    private static final String WLAN_CREATE = "create table " + WLAN_TABLE_NAME + 
                                            " (" +
                                            "_id" + " integer not null primary key autoincrement, " +
                                            WLAN_COL_BSSID + " TEXT, " +
                                            WLAN_COL_LAT + " DOUBLE(8,6), " +
                                            WLAN_COL_LON + " DOUBLE(9,6), " +
                                            WLAN_COL_SSID + " TEXT, " +
                                            WLAN_COL_CRYPT + " TEXT, " +
                                            WLAN_COL_BEACONINTERVAL + " INT(3), " +
                                            WLAN_COL_CONNECTIONMODE + " TEXT, " + 
                                            WLAN_COL_CHANNEL + " INT(2), " + 
                                            WLAN_COL_RXL + " INT(4), " +
                                            WLAN_COL_TIMESTAMP + " INT )";
    
    /**
     * Holds the handle last opened by the constructor or getWritableDatabase. Each open replaces
     * it, so close() affects only the most recent one.
     */
    private SQLiteDatabase database;
    
    public DBHelper() {
        // A failed read-write open throws SQLiteException, which is taken as the cue to create the
        // file. Tables are created only on that path, so an existing file is assumed to hold both.
        try {
            database = SQLiteDatabase.openDatabase(DB_FILE_PATH + File.separator + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
            return;
        } catch (SQLiteException ex) {
                    Log.e(TAG, "error -- " + ex.getMessage(), ex);
            // Cannot open it. Create it.
            database = SQLiteDatabase.openDatabase(DB_FILE_PATH + File.separator + DB_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            
            // Create the new Database
            createTables();
            
        } finally {
            // Runs after both the return and the catch path, so the constructor closes whatever
            // handle it opened either way. Its job is only to make sure the file and tables exist.
            DBUtil.safeCloseDataBase(database);
        }
    }

    /**
     * Plain CREATE TABLE without IF NOT EXISTS, so it throws on a file that already has either
     * table.
     */
    private void createTables() {
            database.execSQL(CLF_CREATE);
            database.execSQL(WLAN_CREATE);
    }
    
    public void close() {
            DBUtil.safeCloseDataBase(database);
    }
    
    public SQLiteDatabase getWritableDatabase() {
       // Opens a new read-write handle on every call and stores it in the field. It does not
       // create the file, so unless the file already exists, the constructor must run first.
       database = SQLiteDatabase.openDatabase(DB_FILE_PATH + File.separator + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
       return database;
    }
    
    /**
     * Clear the Database
     */
    public static void clearDB(SQLiteDatabase db, String tablename) {
        // Removes only rows with a positive timestamp. Rows from the add methods always qualify,
        // while rows with a null or non-positive timestamp stay. tablename is spliced into the
        // SQL, so it must be one of the table names, "clf" or "wlan".
        db.execSQL("DELETE FROM " + tablename + " WHERE timestamp > 0");
        Log.d("clearDB", tablename+"-DB cleared");
    }
    
    /**
     * Load the content of the Database and return the result
    */
    public static String loadClfDB(SQLiteDatabase db) {
        // Wall-clock start time; the elapsed milliseconds are logged at the end.
        long duration = System.currentTimeMillis();
         
        String tableData = new String();
           
        try {
            // Reads every row into memory. The result grows with the table: ten labelled lines
            // plus a blank line per row.
            Cursor c = db.rawQuery("SELECT * FROM " + CLF_TABLE_NAME, null);
            c.moveToFirst();
              
            // An empty table yields the text "No Data".
            if (c.getCount() == 0) {
                
                tableData = "No Data";
          
                DBUtil.safeCloseCursor(c);
                
            } else {
            
                //Get the Column IDs
                int Column1 = c.getColumnIndex(CLF_COL_NET);
                // Indices are looked up by name, so they stay right whatever the table's column
                // order.
                int Column2 = c.getColumnIndex(CLF_COL_CID);
                int Column3 = c.getColumnIndex(CLF_COL_LAC);
                int Column4 = c.getColumnIndex(CLF_COL_RNC);
                int Column5 = c.getColumnIndex(CLF_COL_LAT);
                int Column6 = c.getColumnIndex(CLF_COL_LON);
                int Column7 = c.getColumnIndex(CLF_COL_DESCRIPTION);
                int Column8 = c.getColumnIndex(CLF_COL_TIMESTAMP);
                int Column9 = c.getColumnIndex(CLF_COL_RFU);
                int Column10 = c.getColumnIndex(CLF_COL_RAT);

                tableData = "";
              
                do {
                    //Get the Data from the Cursor
                    int NET = c.getInt(Column1);
                    int CID = c.getInt(Column2);
                    String LAC  = c.getString(Column3);
                    int RNC = c.getInt(Column4);
                    double LAT = c.getDouble(Column5);
                    double LON = c.getDouble(Column6);
                    String DESC = c.getString(Column7);
                    // The timestamp is read as a double, so it prints in Java's scientific form;
                    // for example, 1500000000000 appears as "1.5E12".
                    double TIME = c.getDouble(Column8);
                    int RFU = c.getInt(Column9);
                    int RAT = c.getInt(Column10);
                  
                 // Append data to the String which later will be shown to the user
                    tableData += "NET: " + NET + "\n";
                    tableData += "CID: " + CID + "\n";
                    tableData += "LAC: " + LAC + "\n";
                    tableData += "RNC: " + RNC + "\n";
                    tableData += "LAT: " + LAT + "\n";
                    tableData += "LON: " + LON + "\n";
                    // RAT is printed before DESC and RFU, which differs from the column order.
                    tableData += "RAT: " + RAT + "\n";
                    tableData += "DESC: " + DESC + "\n";
                    tableData += "RFU: " + RFU + "\n";
                    tableData += "Time: " + TIME + "\n";
                    
                    tableData += "\n";
                } while (c.moveToNext());
              
            DBUtil.safeCloseCursor(c);
            }
        } catch (Exception e) {
            // Any failure, including a missing table, is only logged. The method still returns
            // normally with the text built so far.
            Log.e("Error", "Error", e);
        }
        Log.d("Loading", "CLF-DB loaded");
        Log.d("Querytime",""+(System.currentTimeMillis()-duration));
        return tableData;
    }
    
    /**
     * Load the content of the Database and return the result
    */
    public static String loadWlanDB(SQLiteDatabase db) {
        long duration = System.currentTimeMillis();
         
        String tableData = new String();
           
        try {
            // Same flow as loadClfDB, with ten WLAN fields per row.
            Cursor c = db.rawQuery("SELECT * FROM " + WLAN_TABLE_NAME, null);
            c.moveToFirst();
              
            if (c.getCount() == 0) {
                
                tableData = "No Data";
          
                DBUtil.safeCloseCursor(c);
                
            } else {
            
                //Get the Column IDs
                int Column1 = c.getColumnIndex(WLAN_COL_BSSID);
                int Column2 = c.getColumnIndex(WLAN_COL_LAT);
                int Column3 = c.getColumnIndex(WLAN_COL_LON);
                int Column4 = c.getColumnIndex(WLAN_COL_SSID);
                int Column5 = c.getColumnIndex(WLAN_COL_CRYPT);
                int Column6 = c.getColumnIndex(WLAN_COL_BEACONINTERVAL);
                int Column7 = c.getColumnIndex(WLAN_COL_CONNECTIONMODE);
                int Column8 = c.getColumnIndex(WLAN_COL_CHANNEL);
                int Column9 = c.getColumnIndex(WLAN_COL_RXL);
                int Column10 = c.getColumnIndex(WLAN_COL_TIMESTAMP);           

                tableData = "";
              
                do {
                    //Get the Data from the Cursor
                    String BSSID = c.getString(Column1);
                    double LAT = c.getDouble(Column2);
                    double LON = c.getDouble(Column3);
                    String SSID  = c.getString(Column4);
                    String CRYPT = c.getString(Column5);
                    int BEACONINTERVAL = c.getInt(Column6);
                    String CONNECTIONMODE = c.getString(Column7);
                    int CHANNEL = c.getInt(Column8);
                    int RXL = c.getInt(Column9);
                    // Read as a double and printed in scientific form, as in loadClfDB.
                    double TIME = c.getDouble(Column10);
                  
                 // Append data to the String which later will be shown to the user
                    tableData += "BSSID: " + BSSID + "\n";
                    tableData += "LAT: " + LAT + "\n";
                    tableData += "LON: " + LON + "\n";
                    tableData += "SSID: " + SSID + "\n";
                    tableData += "CRYPT: " + CRYPT + "\n";
                    tableData += "BEACON: " + BEACONINTERVAL + "\n";
                    tableData += "MODE: " + CONNECTIONMODE + "\n";
                    tableData += "CHANNEL: " + CHANNEL + "\n";
                    tableData += "RXL: " + RXL + "\n";
                    tableData += "Time: " + TIME + "\n";
                    
                    tableData += "\n";
                } while (c.moveToNext());
              
            DBUtil.safeCloseCursor(c);
            }
        } catch (Exception e) {
            Log.e("Error", "Error", e);
        }
        Log.d("Loading", "WLAN-DB loaded");
        Log.d("Querytime",""+(System.currentTimeMillis()-duration));
        return tableData;
    }
    
    
    /**
     * Add new Item
     */
    public static void addClfItem(SQLiteDatabase db, int net, int cid, String lac, int rnc, double lat, double lon, int rat, String descr, int rfu) {
        // The timestamp is not a parameter; it is set here to the insert time in milliseconds,
        // which keeps the row eligible for clearDB. _id is left out so SQLite assigns the next
        // autoincrement value.
        ContentValues values = new ContentValues();
        
        values.put(CLF_COL_NET, net);
        values.put(CLF_COL_CID, cid);
        values.put(CLF_COL_LAC, lac);
        values.put(CLF_COL_RNC, rnc);
        values.put(CLF_COL_LAT, lat);
        values.put(CLF_COL_LON, lon);
        values.put(CLF_COL_RAT, rat);
        values.put(CLF_COL_DESCRIPTION, descr);
        values.put(CLF_COL_RFU, rfu);
        values.put(CLF_COL_TIMESTAMP, System.currentTimeMillis());
        db.insert(CLF_TABLE_NAME, null, values);
    }
    
    /**
     * Same as addClfItem for access points. Duplicates are not checked here, so an existing bssid
     * gets a second row.
     */
    public static void addWlanItem(SQLiteDatabase db, String bssid, double lat, double lon, String ssid, String crypt, int interval, String mode, int chn, int rxl) {
        long duration = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        
        values.put(WLAN_COL_BSSID, bssid);
        values.put(WLAN_COL_LAT, lat);
        values.put(WLAN_COL_LON, lon);
        values.put(WLAN_COL_SSID, ssid);
        values.put(WLAN_COL_CRYPT, crypt);
        values.put(WLAN_COL_BEACONINTERVAL, interval);
        values.put(WLAN_COL_CONNECTIONMODE, mode);
        values.put(WLAN_COL_CHANNEL, chn);
        values.put(WLAN_COL_RXL, rxl);
        values.put(WLAN_COL_TIMESTAMP, System.currentTimeMillis());
        db.insert(WLAN_TABLE_NAME, null, values);
        
        Log.d("WLAN", "inserted values="+values);
        Log.d("Querytime",""+(System.currentTimeMillis()-duration));
    }
    
    /**
     * Search CID in Database
     * 
     */
    public static String[] searchCellTower(SQLiteDatabase db, int net, int cid, String lac){
        // Exact match on net, cid and lac. Slot 0 holds the description, and slots 1 and 2 hold
        // latitude and longitude as text. With no match, slot 0 holds a notice and both
        // coordinates are "NaN".
        long duration = System.currentTimeMillis();
        String[] result = new String[3];

        // Set conditions (WHERE) and return (SELECT)
        String where = CLF_COL_NET + " = ? AND " + CLF_COL_CID + " = ? AND " + CLF_COL_LAC + " = ?";
        // Bound as text. The net and cid columns have integer affinity, so SQLite converts the
        // text before comparing, and 262 still matches "262". String.valueOf turns a null lac into
        // the word "null", so that literal word is searched for.
        String[] whereArgs = new String[] {String.valueOf(net), String.valueOf(cid), String.valueOf(lac)};
        
        Log.v("SQL-WHERE", where);
                        
        // The projection order fixes the positions read below: 0 _id, 1 description, 2 lat, 3 lon.
        Cursor c = db.query(CLF_TABLE_NAME,
                                 new String[] {"_id", CLF_COL_DESCRIPTION, CLF_COL_LAT, CLF_COL_LON},
                                 where,
                                 whereArgs,
                                 null,
                                 null,
                                 null);

        // Go to the Items first, i.e. we should have a single Cursor pointing to our item
        c.moveToFirst();

        // Only the first matching row is used when several rows share the key.
        if (c.getCount() != 0) {
            result[0] =  c.getString(c.getColumnIndex(CLF_COL_DESCRIPTION));
            try {
                // Coordinates are narrowed to float, which keeps about seven significant digits. A
                // latitude with two integer digits and six decimals has eight, so its last digit
                // may change.
                result[1] =  Float.toString(c.getFloat(2));
                result[2] =  Float.toString(c.getFloat(3));
            } catch (Exception e) {
                    result[1] =  "NaN";
                    result[2] =  "NaN";
            }
         } else {
             result[0] = "No cell tower information found! A proper CLF V3 is needed.";
             result[1] = "NaN";
             result[2] = "NaN";
         }
         
         DBUtil.safeCloseCursor(c);
         
         Log.d("Querytime",""+(System.currentTimeMillis()-duration));
        return result;
    }

    /**
     * Looks up an LTE site by network code and cell id.
     */
    public static String[] searchLteCellTower(SQLiteDatabase db, int net, int cid){
        // Matches on net and cid only, with no LAC condition, and returns the same three-slot
        // layout as searchCellTower.
        long duration = System.currentTimeMillis();
        String[] result = new String[3];

        // Set conditions (WHERE) and return (SELECT)
        String where = CLF_COL_NET + " = '" + net + "' AND " + CLF_COL_CID + " = '" + cid + "'";
        
        Log.v("SQL-WHERE", where);
                        
        // The values are written into the SQL text in quotes. As with bound arguments, the integer
        // affinity of net and cid makes SQLite compare them numerically.
        Cursor c = db.query(CLF_TABLE_NAME,
                                 new String[] {"_id", CLF_COL_DESCRIPTION, CLF_COL_LAT, CLF_COL_LON},
                                 where,
                                 null,
                                 null,
                                 null,
                                 null);

        // Go to the Items first, i.e. we should have a single Cursor pointing to our item
        c.moveToFirst();

        if (c.getCount() != 0) {
            result[0] =  c.getString(c.getColumnIndex(CLF_COL_DESCRIPTION));
            try {
                result[1] =  Float.toString(c.getFloat(2));
                result[2] =  Float.toString(c.getFloat(3));
            } catch (Exception e) {
                    result[1] =  "NaN";
                    result[2] =  "NaN";
            }
         } else {
             result[0] = "No LTE site information found! A proper CLF V3 is needed.";
             result[1] = "NaN";
             result[2] = "NaN";
         }
         
         DBUtil.safeCloseCursor(c);
         
         Log.d("Querytime",""+(System.currentTimeMillis()-duration));
        return result;
    }
    
    /**
     * Finds the cell towers around the given coordinates.
     * 
     * @param db
     * @param lat
     * @param lon
     * @return a result-array with tower information.
     */
    public static String[] searchCellTowerNeighbours(SQLiteDatabase db, double lat, double lon){
        long duration = System.currentTimeMillis();
        
        // Searches a box of 0.02 degrees latitude and 0.04 degrees longitude either side of the
        // point; for lat 52.50 and lon 13.40, the box spans about 52.48 to 52.52 and 13.36 to
        // 13.44.
        double LATU = lat - 0.02;
        double LATO = lat + 0.02;
        double LONU = lon - 0.04;
        double LONO = lon + 0.04;
        
        
        // Minimum result size: four slots, used for the empty case below.
        int strsize = 4;
        
   
        
        // Set conditions (WHERE) and return (SELECT)
        String where = CLF_COL_LAT + " BETWEEN '" + LATU + "' AND '" + LATO + "' AND " + CLF_COL_LON + " BETWEEN '" + LONU + "' AND '" + LONO + "'";
        
        Log.d("SQL-WHERE", where);
                        
        // The projection order sets the positions read in the loop: 1 cid, 2 lat, 3 lon, 4
        // description. The quoted bounds still compare numerically because lat and lon have REAL
        // affinity.
        Cursor c = db.query(CLF_TABLE_NAME,
                                 new String[] {"_id", CLF_COL_CID, CLF_COL_LAT, CLF_COL_LON, CLF_COL_DESCRIPTION},
                                 where,
                                 null,
                                 null,
                                 null,
                                 null);

        // Go to the Items first, i.e. we should have a single Cursor pointing to our item
        c.moveToFirst();
           
        Log.d("SQL-RESULT", "rows="+c.getCount());
       
        
        if (c.getCount() != 0) {
            // Four flat slots per row: row r occupies indexes 4r to 4r+3 as cid, lat, lon and
            // description, so three rows give twelve entries.
            strsize = c.getCount()*4;
        }
        
        String[] result = new String[strsize];
        
        if (c.getCount() != 0) {
        
            // Each pass consumes one row and advances the cursor even after a failed read, so
            // later rows stay aligned with their four slots.
            for (int i=0;i<c.getCount()*4;i=i+4) {
                try {
                    result[i+0] = Integer.toString(c.getInt(1));
                    result[i+1] = Float.toString(c.getFloat(2));
                   result[i+2] = Float.toString(c.getFloat(3));
                   result[i+3] = c.getString(c.getColumnIndex(CLF_COL_DESCRIPTION));
                   c.moveToNext();
                } catch (Exception e) {
                    result[i+0] = "NaN";
                    result[i+1] = "NaN";
                    result[i+2] = "NaN";
                    result[i+3] = "NaN";
                       c.moveToNext();
                } 
            }
         } else {
             // No rows gives a single group of four "NaN" values rather than an empty array, so
             // indexes 0 to 3 always exist.
             result[0] = "NaN";
             result[1] = "NaN";
             result[2] = "NaN";
             result[3] = "NaN";
         }
        
        DBUtil.safeCloseCursor(c);
        
        Log.d("Querytime",""+(System.currentTimeMillis()-duration));
    
         
        return result;
    }


    /**
     * Search CID in Database, matching only the first three digits of the LAC.
     */
    public static String[] searchCellTower26207(SQLiteDatabase db, int net, int cid, String lac){
        // Loose LAC match: only its first three characters must agree. lac must hold at least
        // three characters, or substring throws.
        long duration = System.currentTimeMillis();
        String[] result = new String[3];

        
        // Set conditions (WHERE) and return (SELECT)
        String where = CLF_COL_NET + " = ? AND " + CLF_COL_CID + " = ? AND " + CLF_COL_LAC + " LIKE ?";
        // Each "_" in LIKE matches exactly one character. So "12345" becomes "123__", which
        // matches stored LACs of exactly five characters starting with "123", such as "12399", but
        // not "1234".
        String[] whereArgs = new String[] {String.valueOf(net), String.valueOf(cid), lac.substring(0,3) + "__"};
        
        Log.d("SQL-WHERE", where);
        
        Cursor c = db.query(CLF_TABLE_NAME,
                                 new String[] {"_id", CLF_COL_DESCRIPTION, CLF_COL_LAT, CLF_COL_LON},
                                 where,
                                 whereArgs,
                                 null,
                                 null,
                                 null);

        // Go to the Items first, i.e. we should have a single Cursor pointing to our item
        c.moveToFirst();

        if (c.getCount() != 0) {
            result[0] =  c.getString(c.getColumnIndex(CLF_COL_DESCRIPTION));
            try {
                result[1] =  Float.toString(c.getFloat(2));
                result[2] =  Float.toString(c.getFloat(3));
            } catch (Exception e) {
                    result[1] =  "NaN";
                    result[2] =  "NaN";
            }
         } else {
             result[0] = "No Cell Tower information found! A proper CLF V3 is needed.";
             result[1] = "NaN";
             result[2] = "NaN";
         }
         
         DBUtil.safeCloseCursor(c);
         
         Log.d("Querytime",""+(System.currentTimeMillis()-duration));
         
         Log.d("Result-0",""+result[0].toString());
        Log.d("Result-1",""+result[1].toString());
      Log.d("Result-2",""+result[2].toString());
         
        return result;
    }
      
    /**
     * Search BSSID in Database
     * 
     */
    public static int[] searchBssid(SQLiteDatabase db, String bssid){
        long duration = System.currentTimeMillis();
        // Returns {_id, rxl} of the first row with this exact bssid, or {0, 0} when none exists.
        // AUTOINCREMENT ids start at 1, so an id of 0 means not found.
        int[] result = new int[2];       

        // Set conditions (WHERE) and return (SELECT)
        String where = WLAN_COL_BSSID + " = ?";
        String[] whereArgs = new String[] {String.valueOf(bssid)};
        
        Log.d("SQL-WHERE", where);
                        
        Cursor c = db.query(WLAN_TABLE_NAME,
                                 new String[] {"_id", WLAN_COL_RXL},
                                 where,
                                 whereArgs,
                                 null,
                                 null,
                                 null);

        // Go to the Items first, i.e. we should have a single Cursor pointing to our item
        c.moveToFirst();

        if (c.getCount() != 0) {
            // The _id returned here is the key updateWlanAp expects.
            result[0] =  c.getInt(c.getColumnIndex("_id"));
            result[1] =  c.getInt(c.getColumnIndex(WLAN_COL_RXL));
            
         }
         DBUtil.safeCloseCursor(c);
         Log.d("Querytime",""+(System.currentTimeMillis()-duration));
        return result;
    }
    
    /**
     * Update WLAN AP in Database
     */
    public static void updateWlanAp(SQLiteDatabase db, int id, String ssid, double lat, double lon, String crypt, int rxl, int channel, String mode, int interval) {
        // Rewrites every field of row id except bssid and refreshes its timestamp. An id matching
        // no row, such as the 0 from a failed searchBssid, updates nothing.
        long duration = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        
        values.put(WLAN_COL_SSID, ssid);
        values.put(WLAN_COL_LAT, lat);
        values.put(WLAN_COL_LON, lon);
        values.put(WLAN_COL_CRYPT, crypt);
        values.put(WLAN_COL_RXL, rxl);
        values.put(WLAN_COL_CHANNEL, channel);
        values.put(WLAN_COL_CONNECTIONMODE, mode);
        values.put(WLAN_COL_BEACONINTERVAL, interval);
        values.put(WLAN_COL_TIMESTAMP, System.currentTimeMillis());
        
        db.update(WLAN_TABLE_NAME, values, "_id=" + id, null);
        Log.d("UPDATE-VALUES", values.toString());
        Log.d("Querytime",""+(System.currentTimeMillis()-duration));
    }
    
    /**
     * Loads every row only to count them. The count is logged when nonzero and nothing is
     * returned, so the result appears only in the debug log.
     */
    public static void count_Clf(SQLiteDatabase db) {
        long duration = System.currentTimeMillis();
           
        try {
                
            Cursor c = db.rawQuery("SELECT * FROM " + CLF_TABLE_NAME, null);
            c.moveToFirst();
              
            if (c.getCount() != 0) {
                Log.d("CLF-Items", ""+c.getCount());
                DBUtil.safeCloseCursor(c);
            } else {
                DBUtil.safeCloseCursor(c);
            }
        } catch (Exception e) {
            Log.e("Error", "Error", e);
        }
        Log.d("Querytime",""+(System.currentTimeMillis()-duration));
    }
    
    /**
     * Same as count_Clf for the wlan table.
     */
    public static void count_Wlan(SQLiteDatabase db) {
        long duration = System.currentTimeMillis();
           
        try {
                
            Cursor c = db.rawQuery("SELECT * FROM " + WLAN_TABLE_NAME, null);
            c.moveToFirst();
              
            if (c.getCount() != 0) {
                Log.d("WLAN-Items", ""+c.getCount());
                DBUtil.safeCloseCursor(c);
            } else {
                DBUtil.safeCloseCursor(c);
            }
        } catch (Exception e) {
            Log.e("Error", "Error", e);
        }
        Log.d("Querytime",""+(System.currentTimeMillis()-duration));
    }
     
}
