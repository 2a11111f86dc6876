/*
 * Runs as a foreground Android service that samples the mobile radio, GPS and WLAN surroundings
 * and serves the latest values to bound clients through two binder interfaces. onCreate loads
 * preferences, registers location, telephony, WLAN-scan and battery listeners, opens the cell
 * database and calls Start. Start's loader thread reads the stored WLAN lists and then, through
 * start_handler and wlan_sync_Thread, starts a TimerTask that runs once per second. Each tick runs
 * updateTime for cell, neighbour and network-change handling, may start a WLAN scan, and may
 * append a row to the RXL log files; the listeners and WifiReceiver fill the shared fields that
 * the binder getters return. Exports, KML output and cell-list import run on their own threads and
 * report back through main-thread Handlers, while flags such as datenbank_frei, do_wlan_scan and
 * do_clf_scan pause scanning or lookups during that work.
 */
package de.dorroza.gmon2;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import de.mimevio.gmon_database.DBHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteService extends Service implements TextToSpeech.OnInitListener {

	private static final String TAG = "G-MoN";

	/**
	 * Reflective handles to SignalStrength getters, looked up by name in onCreate. The phone
	 * listener invokes a handle only when its matching ...Valid flag is true, so a device without
	 * that getter skips the reading and keeps the fallback value.
	 */
	Method GsmOemBitErrorRate;
	Method GsmOemSignalStrength;
	Method LteRsrp;
	Method LteCqi;
	Method LteRssi;
	Method LteRssnr;
	Method LteRsrq;
	Method GsmDbm;
	Method UmtsEcio;
	Method gwEcio;
	/**
	 * Each flag turns true only when getMethod found the matching getter in onCreate. onDestroy
	 * also uses these flags to decide which statistics it reports.
	 */
	boolean GsmOemBitErrorRateValid = false;
	boolean GsmOemSignalStrengthValid = false;
	boolean LteCqiValid = false;
	boolean LteRsrpValid = false;
	boolean LteRssiValid = false;
	boolean LteRssnrValid = false;
	boolean LteRsrqValid = false;
	boolean GsmDbmValid = false;
	boolean UmtsEcioValid = false;
	boolean gwEcioValid = false;
	/**
	 * Set the first time the OEM signal reading replaces the standard one, and never cleared
	 * afterwards. The binder's isECNO returns it, so clients can tell that qual then holds the OEM
	 * bit-error value.
	 */
	boolean isQualOem = false;

	/** Message for notification when the count changes */
	private static final int REPORT_MSG = 1;

	public static final String NEW_LINE = System.getProperty("line.separator");

	WifiManager mainWifi;
	WifiReceiver receiverWifi;
	TelephonyManager tm;
	/**
	 * Latest scan results, sorted again in WifiReceiver according to wifisortorder before each
	 * pass.
	 */
	List<ScanResult> wifiList;
	/**
	 * Sort mode 0 to 7 from preferences. The pairs sort by level, frequency, SSID and capabilities
	 * in turn; within each pair the even value sorts descending and the odd one ascending. Any
	 * other value falls back to strongest level first.
	 */
	private int wifisortorder;
	/**
	 * Starts at -2, the value that updateTime and the cell history treat as out of service.
	 * old_cellID starts at the same value, so no cell change is seen until the phone reports a
	 * different cell.
	 */
	private int cellID = -2;
	private int cell_count = 0;
	/**
	 * Number of signal readings so far. rxl_test only adds differences from the third reading on,
	 * which is why onDestroy divides by rxl_count-2.
	 */
	private int rxl_count = 0;
	private int state_count = 0;
	private int ct = 0;
	/**
	 * Counts APs found in neither stored list during this run. The value is shown in the WLAN
	 * header, the alarm text and the spoken war report.
	 */
	private int neue_aps = 0;
	/**
	 * Snapshot of the slowest scan: max_new, max_wlan and max_gps_updates_now are overwritten
	 * together whenever a scan beats max_time.
	 */
	private int max_new = 0;
	private int max_wlan = 0;
	private int max_ap = 0;
	/**
	 * Total position updates of already known APs during this run. wlan_gps_updates_now counts
	 * only those of the current scan and is reset at the start of each pass.
	 */
	private int wlan_gps_updates = 0;
	private int wlan_gps_updates_now = 0;
	private int max_gps_updates_now = 0;
	/**
	 * Strongest WLAN level in dBm seen during this run. It starts at -100, so any real reading
	 * above that replaces it.
	 */
	private int max_wlan_rxl = -100;
	/**
	 * Raised only inside cap2chr2Neu, so it counts open networks among newly found APs.
	 * WifiReceiver compares it with wlan_open_old to play the open-network alert once per
	 * increase.
	 */
	private int wlan_open = 0;
	private int wlan_open_old = 0;
	private String soperator;
	private String srnc;
	private String scid;
	private int old_cellID = -2;
	private int old_lac = -2;
	private int lac;
	private int rnc;
	/**
	 * 99 until the first reading. Afterwards it holds the standard bit-error rate, the OEM value,
	 * or CDMA Ec/Io on CDMA phones.
	 */
	private int qual = 99;
	private int rxl;
	/**
	 * TelephonyManager network type code, read each tick. nettype2str turns it into a label;
	 * values above 2 select the UMTS Ec/Io reading and the PSC-based neighbour display.
	 */
	private int networktype = 0;
	/**
	 * Ticks since the last RXL log row. It is reset to 0 when a row is written and compared with
	 * loginterval.
	 */
	private int lg = 0;
	/**
	 * Number of ticks between RXL log rows; with 1, a row is written every tick.
	 */
	private int loginterval = 1;
	/**
	 * Primary scrambling code of the serving cell, or -1 where none is available. On the LTE
	 * branch of updateTime it holds a value derived from the cell ID instead.
	 */
	private int psc = -2;
	private int phonetype;
	private ServiceState servicestate;
	/**
	 * A scan starts once wlan_timer exceeds this value; with 2, that is every third tick.
	 */
	private int wifiscaninterval = 2;
	/**
	 * Log format from preferences: 1 writes text only, 2 KML only, and 3 both. Any other value
	 * opens no file but still marks logging as active.
	 */
	private int gsmrxllog = 2;
	private String simid;
	private int clf_ez = 0;
	private int clf_z = 0;
	/**
	 * Cell ID as the phone reports it, or the network ID on CDMA. It is logged as LCID and used
	 * for LTE database lookups, while cellID and scid may be split further.
	 */
	private int LcellID = -2;

	/**
	 * rsrp stays 0 and rsrq -1 whenever the network is not LTE or the getter is missing. On CDMA
	 * phones they carry the EVDO dBm and EVDO Ec/Io readings instead.
	 */
	private int rsrp = 0;
	private int rsrq = 99;

	/**
	 * The _test fields sum the absolute differences between consecutive readings of one value.
	 * onDestroy sends them to the analytics tracker as a measure of how much each reading varies.
	 */
	private int rsrp_test = 0;
	private int rsrq_test = 0;

	/**
	 * Lowest converted neighbour level seen. Once it drops below -121 it turns isLowNbRssi on, and
	 * onDestroy reports its magnitude.
	 */
	private int minnrssi = 0;

	/**
	 * Last OEM bit-error value. It replaces qual whenever the OEM signal value is below -1.
	 */
	private int qual_oem = -1;

	private int gsmdbm = 99;
	private int gsmdbm_count = 0;
	private int gsmdbm_old = 99;
	private int gsmdbm_test = 0;

	private int umtsecio = 99;
	private int umtsecio_old = 99;
	private int umtsecio_count = 0;
	private int umtsecio_test = 0;

	private int gwecio = 99;
	private int gwecio_test = 0;
	private int gwecio_count = 0;
	private int gwecio_old = 99;
	/**
	 * Ec/Io value that is shown and logged. It comes from the UMTS getter, is then replaced by the
	 * gw getter when that exists, or comes from EVDO SNR on CDMA phones; 99 means no reading.
	 */
	private int ecio = 99;

	/**
	 * Highest raw neighbour RSSI below 99. A value above 31 switches isHighNbRssi on.
	 */
	private int maxnrssi = 0;

	/**
	 * Output array of Location.distanceBetween: index 0 receives the distance in metres, index 1
	 * the initial bearing in degrees, and index 2 the final bearing.
	 */
	private float[] cell_distance = new float[3];

	/**
	 * Date and time formats for log rows and WLAN entries. exportThread compares the sdf_date form
	 * with field 9 of each entry; the file_ forms with underscores go into file names.
	 */
	public static final SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy/MM/dd");
	public static final SimpleDateFormat file_date = new SimpleDateFormat("yyyy_MM_dd");
	public static final SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat file_time = new SimpleDateFormat("HH_mm_ss");

	GsmCellLocation location;
	CdmaCellLocation clocation;
	/**
	 * Longest time in milliseconds between a scan start and the end of processing its results.
	 */
	private long max_time = 0;
	/**
	 * Milliseconds that the last tick spent in updateTime and in RXL logging.
	 */
	private long logtime = 0;
	/**
	 * Start time of the last scan the timer requested. It begins far in the future, so results
	 * that arrive before the first startScan give a negative scan_time and cannot raise max_time.
	 */
	private long zstVorher = 2 * System.currentTimeMillis();
	private long scan_time = 0;
	/**
	 * Elapsed-realtime value at creation; onDestroy reports the running time in seconds from it.
	 */
	private long starttime;
	/**
	 * CDMA base station position in degrees, or NaN when the phone reports no position.
	 */
	private double blon = Double.NaN;
	private double blat = Double.NaN;

	private String slac = "-2";
	private String snet = "26207";
	/**
	 * Distance in metres and bearing in degrees from the current position to the database position
	 * of the serving cell, kept as strings. They hold "?" or "??" when either position is missing.
	 */
	private String cell_dist = "??";
	private String cell_bear = "??";
	/**
	 * Database position of the serving cell, or "NaN" when the lookup found none. Both are set on
	 * each cell change.
	 */
	private String clf_lat = "NaN";
	private String clf_lon = "NaN";
	/**
	 * Threshold texts for the KML colour groups. They are parsed and made negative when logging
	 * starts.
	 */
	private String gsmrxllog_group1 = "69";
	private String gsmrxllog_group2 = "76";
	private String gsmrxllog_group3 = "80";
	private String gsmrxllog_group4 = "95";

	/**
	 * Neighbouring cell towers from the database search around the current or the cell position.
	 * They are refreshed after each cell change.
	 */
	String[] nachbarn;
	/**
	 * Column texts for the neighbour table, rebuilt every tick as a header line followed by one
	 * line per neighbour.
	 */
	String neighcell_no;
	String neighcell_count;
	String neighcell_cid;
	String neighcell_lac;
	String neighcell_rxl;
	String clf_description;
	String nscid;
	String nsrnc;
	/**
	 * File chosen by the client for the cell-list import; clfimportThread reads it.
	 */
	private String clffilepath = "";

	/**
	 * The leading space sorts before digits and letters, so the header stays at index 0 of al
	 * after Collections.sort. This is why counts use al.size()-1 and the KML export skips the
	 * first entry. Field 5, titled Beacon Interval, holds the acc score in the entries written
	 * here.
	 */
	public static final String WLAN_HEADER = " BSSID;LAT;LON;SSID;Crypt;Beacon Interval;Connection Mode;Channel;RXL;Date;Time";

	/**
	 * Cell-change log with the newest entry first, one fixed-width line of 33 characters per
	 * change.
	 */
	StringBuilder cell_history = new StringBuilder();
	/**
	 * Numbers of rejected import lines, each followed by ";".
	 */
	StringBuilder clf_error_lines = new StringBuilder();

	LocationManager lm;
	LocationListener locationListenerFine;
	LocationListener locationListenerCoarse;

	/**
	 * Plays the default notification sound for cell changes and new open networks. Its source is
	 * set once in onCreate, and it is prepared again before each start.
	 */
	MediaPlayer mMediaPlayer;
	/**
	 * Scan-only WLAN lock, taken in onCreate when scanning is on and released in onDestroy.
	 */
	private WifiManager.WifiLock wifilock;

	private Boolean timerstop = false;
	private Boolean GPS_ON = false;
	private Boolean DISPLAY_ON = false;
	/**
	 * True until the loader thread has run once. It also limits the "wifi was off" check in
	 * onCreate to the first start.
	 */
	private Boolean erster_start = true;
	/**
	 * False while the loader or wlan_sync_Thread rewrites al, al_neu and al_update. WifiReceiver
	 * ignores whole scan results while it is false.
	 */
	private Boolean datenbank_frei = true;
	private Boolean wifi_theme_black = true;
	/**
	 * Set by the binder's wlan_sync call so the sync thread stops the service after saving. The
	 * sync started by start_handler leaves it false.
	 */
	private Boolean finish = false;
	private Boolean export_started = false;
	/**
	 * Cleared by kml_export and daily_export and set again by their completion handlers, so the
	 * timer starts no scans while the lists are written out.
	 */
	private Boolean do_wlan_scan = true;
	/**
	 * Remembers that WLAN was off at first start, so onDestroy can switch it off again.
	 */
	private Boolean wifi_was_off = false;
	/**
	 * False from startScan until WifiReceiver has processed a result, so the timer does not start
	 * overlapping scans.
	 */
	private Boolean wifi_scan_not_busy = true;
	/**
	 * Cleared during a cell-list import. updateTime then skips cell-change handling, so old_cellID
	 * is not advanced and the change is picked up after the import.
	 */
	private Boolean do_clf_scan = true;
	/**
	 * True when a needed location provider was off at start or GPS use is disabled. updateTime
	 * then appends " GPS Off" to the operator name; each location fix clears it.
	 */
	private Boolean gps_dis = false;
	/**
	 * True only when the database opened in onCreate. Without it, cell lookups show placeholders
	 * and the operator text warns that data will be lost.
	 */
	private Boolean gsmdb_da = false;
	/**
	 * Fix state kept by the GPS status listener; it decides whether the network-location listener
	 * runs.
	 */
	private Boolean isGPSFix = false;
	/**
	 * True while the network-location listener is not registered. Start, update_settings and the
	 * GPS status listener keep it in step with requestLocationUpdates and removeUpdates.
	 */
	private Boolean Coarse_off = true;
	private Boolean cell_beep = true;
	/**
	 * Set once any tick sees a network type above 2. onDestroy reports PSC statistics only then.
	 */
	private boolean war_3g = false;

	/**
	 * True while kmlThread runs; it is cleared on both its success and error paths.
	 */
	private boolean do_kml_export = false;
	/**
	 * Polling handshake: each flag turns true when its job finishes and stays true until the
	 * client acknowledges through the matching binder call.
	 */
	private boolean stop_kml_pro = false;
	private boolean stop_wlan_export_pro = false;
	private boolean stop_clfimport_pro = false;
	/**
	 * Set when the loader restored gmon_wlan.txt from the backup; start_handler then shows a
	 * toast.
	 */
	private boolean wlan_restored = false;
	/**
	 * True between a successful start_gsm_rxl_logging and stop_gsm_rxl_logging or onDestroy. Each
	 * tick writes log rows only while it is set.
	 */
	private boolean gsmrxllogging = false;
	private boolean gsmrxllogkml_intern = false;
	private boolean gsmrxllogcsv_intern = false;
	/**
	 * Set on each cell change and cleared once a neighbour search in the database has run.
	 * NewNeighbourOverlay then tells clients to redraw until they call NewNeighbourOverlayDone.
	 */
	private boolean NachNeuerZelle = false;
	private boolean NewNeighbourOverlay = false;

	private boolean opensound = false;
	private boolean openexport = false;

	/**
	 * Sticky flags read from preferences and saved back once detected. They change how updateTime
	 * turns neighbour RSSI values into dBm.
	 */
	private boolean isLowNbRssi = false;
	private boolean isHighNbRssi = false;

	/**
	 * Coordinates formatted with df, or "NaN" without a fix. The default locale may use a comma as
	 * decimal separator, so every parse and file write first replaces "," with ".".
	 */
	private String gps_lat = "NaN";
	private String gps_lon = "NaN";
	private String speed = "--- km/h";
	/**
	 * Altitude in whole metres from the last GPS fix.
	 */
	private int height = 0;

	/**
	 * Cell database used for the imported cell list and the tower lookups; it is opened only when
	 * external storage was mounted at start.
	 */
	DBHelper dbHelper;
	SQLiteDatabase db;
	String imei;
	String imsi;

	GoogleAnalyticsTracker tracker;

	private int rxl_test = 0;
	/**
	 * Previous RXL reading, used to sum the step sizes in rxl_test.
	 */
	private int rxl_old = -115;

	private int psc_test = 0;
	private int rsrp_old = 0;
	private int rsrq_old = 0;
	private int lte_count = 0;
	private int lte_count2 = 0;
	private int sig_count = 0;
	private int rxq_test = 0;
	private int rxl_test1 = 0;
	private int psc_count = 0;
	private int qual_count = 0;
	private int qual_old = 0;
	/**
	 * OEM signal value in dBm when the getter exists. Any value below -1 replaces the standard RXL
	 * and switches qual to the OEM bit-error value.
	 */
	private int rxl_oem = 0;
	private int rxl_old1 = 0;

	/**
	 * Accuracy of the last fix in metres, or 9999 without one. It also lowers the acc score of
	 * WLAN entries.
	 */
	private int gps_acc = 9999;

	private int maxneighbour = 0;
	/**
	 * Best accuracy seen from GPS fixes during this run, reported in onDestroy.
	 */
	private int mingpsacc = 9999;

	/**
	 * Five decimals for coordinates, two for other values.
	 */
	DecimalFormat df = new DecimalFormat("0.00000");
	DecimalFormat df1 = new DecimalFormat("0.00");

	private String t;
	private String sb;
	private String sb_head;
	private String sb_crypt;
	private String sb_channel;
	private String sb_status;
	private String sb_level;
	private String sb_lat;
	private String sb_lon;
	private String sb_wlanmac;
	/**
	 * al holds the main WLAN list from gmon_wlan.txt, with the header at index 0. al_neu holds APs
	 * first seen since the last sync, and al_update copies of main entries whose position
	 * improved. The lists are re-sorted after each change so binarySearch can find a BSSID. The
	 * _temp lists collect one scan's additions.
	 */
	private ArrayList<String> al_update;
	private ArrayList<String> al_neu;
	private ArrayList<String> al_update_temp;
	private ArrayList<String> al_temp;
	private ArrayList<String> al;

	ProgressDialog exportProgressDialog = null;
	ProgressDialog kmlProgressDialog = null;

	/**
	 * Neighbour part of the log row, ";CID;LAC;RXL" per neighbour, rebuilt each tick.
	 */
	private String logneigh;

	/**
	 * Foreground notification; the RXL log calls replace it under the same id.
	 */
	Notification notification;
	NotificationManager mNM;
	PendingIntent contentIntent;

	/**
	 * Replaced in onCreate by the path under the external storage directory when that is mounted.
	 */
	String gmon_dir = "/sdcard/gmon";
	/**
	 * Last battery level text, such as "80%.", built by mBatInfoReceiver.
	 */
	String battlev = "1000%";

	/**
	 * True only after a language was set successfully. Every speak call outside the init paths
	 * checks it, because tts stays null while tts_voice is 0.
	 */
	private boolean tts_ok = false;
	private boolean tts_handover = false;
	private boolean tts_open = false;
	private boolean tts_welcome = true;
	private boolean tts_2g3g = false;
	private boolean tts_lac = false;
	private boolean tts_batt = false;
	private boolean tts_war = false;
	private boolean enabled_gps = true;

	/**
	 * Voice selection: 0 off, 1 English, 2 German. It indexes the prompt arrays below and chooses
	 * the locale in onInit and update_settings.
	 */
	private int tts_voice = 1;
	/**
	 * RXL speech mode: 1 speaks every reading, 2 only at or above tts_rxlup, 3 only at or below
	 * tts_rxllow, and 4 at either edge. Other values stay silent.
	 */
	private int tts_rxl = 1;
	private int tts_rxlup = -60;
	private int tts_rxllow = -90;
	/**
	 * Network type of the previous tick, compared in updateTime to announce changes between 2G, 3G
	 * and no coverage.
	 */
	private int oldnetworktype = 0;
	/**
	 * Ticks since the last war report; it is compared with ttswar_interval*60.
	 */
	private int ttswar_counter = 0;
	private int ttswar_interval = 2;

	private TextToSpeech tts;

	/**
	 * Each prompt array is indexed by tts_voice: element 0 is empty, 1 is English and 2 is German.
	 */
	private static final String[] tts_text_welcome = {"",
		"Welcome. This is G Mon talking to you. You have activated the voice notifications. These notifications can be configured and disabled in the settings menue. ",
	"Herzlich Willkommen. Hier spricht geh Mohn zu ihnen. Sie haben die Sprachbenachrichtigungen aktiviert. Die Benachrichtigungen k\u00f6nnen im Einstellungsmen\u00fc konfiguriert und abgeschaltet werden. "};

	private static final String[] tts_text_handover_1 = {"",
		"Cell selection from. ",
	"Zell Wechsel von. "};

	/**
	 * Second half of a two-part prompt; the old and new values are placed around it when spoken.
	 */
	private static final String[] tts_text_handover_2 = {"",
		"\" to. ",
	"\" nach. "};

	private static final String[] tts_text_open_1 = {"",
		"New open network found. ",
	"Neues offenes Netzwerk gefunden. "};

	private static final String[] tts_text_2g3g_no = {"",
		"Mobile coverage lost. ",
	"Mobilfunk Versorgung verloren. "};

	private static final String[] tts_text_2g3g_2g3g = {"",
		"Mobile network changes to 3 G. ",
	"Mobilfunknetz wechselt nach 3 G. "};

	private static final String[] tts_text_2g3g_3g2g = {"",
		"Mobile network changes to 2 G. ",
	"Mobilfunknetz wechselt nach 2 G. "};

	private static final String[] tts_text_2g3g_3g = {"",
		"Back to 3 G coverage. ",
	"Zur\u00fcck in 3 G Versorgung. "};

	private static final String[] tts_text_2g3g_2g = {"",
		"Back to 2 G coverage. ",
	"Zur\u00fcck in 2 G Versorgung. "};

	private static final String[] tts_text_lac_1 = {"",
		"Location area code changes from. ",
	"L A C Wechsel von. "};

	private static final String[] tts_text_lac_2 = {"",
		"\" to. ",
	"\" nach. "};

	private static final String[] tts_text_battery = {"",
		"Battery level. ",
	"Akkuladestand. "};

	/**
	 * The war report joins these four parts, with the counts of new APs, open networks and total
	 * entries placed between them.
	 */
	private static final String[] tts_text_war_1 = {"",
		"War drive report. ",
	"Wor dreif Report. "};

	private static final String[] tts_text_war_2 = {"",
		"\" new access points found. Thereof. ",
	"\" neue W lan netze gefunden. Davon. "};

	private static final String[] tts_text_war_3 = {"",
		"\" open networks. On the whole now. ",
	"\" offene Netze. Insgesamt nun. "};

	private static final String[] tts_text_war_4 = {"",
		"\" ",
	"\" "};

	protected PowerManager.WakeLock wl; //power manager

	/**
	 * Read only in onCreate, so changing WLAN scanning in the settings takes effect at the next
	 * service start.
	 */
	boolean wlanscan;
	boolean networkgps;
	private PowerManager pm;
	private Location mLastLocation;
	/**
	 * Set only by the GPS listener and at creation, so network fixes do not keep the ten-second
	 * fix window open.
	 */
	private long mLastLocationMillis;
	ActivityManager mgr;
	android.app.ActivityManager.MemoryInfo memInfo;
	Thread load_db;
	/**
	 * Created once by the first wlan_sync_Thread run and cancelled in onDestroy.
	 */
	Timer timer;
	Thread wlan_sync_thread;
	/**
	 * Counts processed scans; after more than 300, WifiReceiver writes the pending lists to
	 * storage and resets it.
	 */
	int wlan_auto_save_intervall = 0;
	/**
	 * Ticks since the last scan request, compared with wifiscaninterval.
	 */
	int wlan_timer = 0;
	/**
	 * Writers for the text and KML RXL logs; each is open only while its _intern flag is set.
	 */
	BufferedWriter gsmrxl_bw;
	BufferedWriter gsmrxlkml_bw;

	/**
	 * Sets up the service in a fixed order. Preferences and the notification come first;
	 * update_settings needs lm to be assigned; listeners and reflective getters follow, then
	 * storage and database, and Start runs last because it uses tm, lm and the tracker.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		// Load settings
		final SharedPreferences setting = settings.getAnwendungsEinstellungen(this);

		// These flags decide which of the WLAN receiver, lock and reflective lookups are set up
		// below.
		wlanscan = setting.getBoolean("chb_war_enable", true);
		networkgps = setting.getBoolean("chb_war_networkgps", true);
		cell_beep = setting.getBoolean("chb_gsm_cellbeep",false);
		opensound = setting.getBoolean("chb_war_opensound",false);
		openexport = setting.getBoolean("chb_war_openexport",false);
		isLowNbRssi = setting.getBoolean("bool_isLowNbRssi",false);
		isHighNbRssi = setting.getBoolean("bool_isHighNbRssi",false);

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Placeholder texts returned to clients until the first scan replaces them.
		sb_status = "l";
		sb_head = "l";
		sb_crypt = "l";
		sb_channel = "l";
		sb_level = "l";
		sb = "l";

		// Placeholder texts shown until the first tick fills in real cell data.
		soperator = "leer";
		snet = "leer";
		slac = "leer";
		srnc = "leer";
		scid = "leer";
		rxl = 0;

		starttime = SystemClock.elapsedRealtime();
		// Starting the fix window here means no fix counts as current until the first GPS location
		// arrives.
		mLastLocationMillis = starttime;

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Goes foreground before anything slower runs, so the service is less likely to be stopped
		// while starting.
		showNotification();

		// Coarse_off is still true here, so update_settings removes no listener; it may create the
		// TTS engine.
		update_settings();

		// Google Analytics

		tracker = GoogleAnalyticsTracker.getInstance();

		// Start the tracker in manual dispatch mode...
		tracker.startNewSession("UA-00000000-0", this);

		// Create a sound
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// The data source is set once; WifiReceiver and updateTime call prepare before each start.
		mMediaPlayer = new MediaPlayer();

		try {
			mMediaPlayer.setDataSource(this, alert);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Starts the counter loop in mHandler, which sends the next value to registered clients
		// every second.
		mHandler.sendEmptyMessage(REPORT_MSG);

		locationListenerFine = new MyFineLocationListener();
		locationListenerCoarse = new MyCoarseLocationListener();

		// The status listener watches whether GPS fixes stay current and switches the
		// network-location listener on or off.
		lm.addGpsStatusListener(onGpsStatusChange);

		// Asks for GPS updates every 1000 ms with no minimum distance.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListenerFine);
		GPS_ON = true;

		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		memInfo = new ActivityManager.MemoryInfo();
		mgr.getMemoryInfo(memInfo);

		// Only service-state and signal-strength callbacks are requested; updateTime polls cell
		// identity each tick.
		tm.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE
				| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		servicestate = new ServiceState();

		// The reflective lookups sit inside this condition, so when neither WLAN scan nor network
		// location is on, all Valid flags stay false and only the standard readings are used.
		if (wlanscan | networkgps) {
			mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			try {
				// getMethod throws NoSuchMethodException when the getter is absent on this device,
				// which leaves the flag false.
				GsmOemBitErrorRate = SignalStrength.class.getMethod("getGsmOemBitErrorRate");
				GsmOemBitErrorRate.setAccessible(true);
				GsmOemBitErrorRateValid = true;
			} catch (NoSuchMethodException e) {
				GsmOemBitErrorRateValid = false;
				e.printStackTrace();
			}

			try {
				GsmOemSignalStrength = SignalStrength.class.getMethod("getGsmOemSignalStrength");
				GsmOemSignalStrength.setAccessible(true);
				GsmOemSignalStrengthValid = true;
			} catch (NoSuchMethodException e) {
				GsmOemSignalStrengthValid = false;
				e.printStackTrace();
			}

			try {
				LteRsrp = SignalStrength.class.getMethod("getLteRsrp");
				LteRsrp.setAccessible(true);
				LteRsrpValid = true;
			} catch (NoSuchMethodException e) {
				LteRsrpValid = false;
				e.printStackTrace();
			}

			try {
				LteRsrq = SignalStrength.class.getMethod("getLteRsrq");
				LteRsrq.setAccessible(true);
				LteRsrqValid = true;
			} catch (NoSuchMethodException e) {
				LteRsrqValid = false;
				e.printStackTrace();
			}

			try {
				GsmDbm = SignalStrength.class.getMethod("getGsmDbm");
				GsmDbm.setAccessible(true);
				GsmDbmValid = true;
			} catch (NoSuchMethodException e) {
				GsmDbmValid = false;
				e.printStackTrace();
			}

			try {
				UmtsEcio = SignalStrength.class.getMethod("getUmtsEcio");
				UmtsEcio.setAccessible(true);
				UmtsEcioValid = true;
			} catch (NoSuchMethodException e) {
				UmtsEcioValid = false;
				e.printStackTrace();
			}

			try {
				gwEcio = SignalStrength.class.getMethod("getgw_ecio");
				gwEcio.setAccessible(true);
				gwEcioValid = true;
			} catch (NoSuchMethodException e) {
				gwEcioValid = false;
				e.printStackTrace();
			}

			// Checked only on the first start, so onDestroy turns WLAN off again only if it was
			// off before the service switched it on.
			if (!mainWifi.isWifiEnabled() & erster_start)
				wifi_was_off = true;

			mainWifi.setWifiEnabled(true);

			if (wlanscan) {
				receiverWifi = new WifiReceiver();
				registerReceiver(receiverWifi, new IntentFilter(
						WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

				// Registered only when scanning is enabled; onDestroy releases the lock and
				// unregisters the receiver under the same condition.
				wifilock = mainWifi.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "wifi_myLock");
				wifilock.acquire();
			}

		}

		DISPLAY_ON = true;

		String state = Environment.getExternalStorageState();

		// With the media mounted, gmon_dir moves to external storage and the directory is created
		// if missing before the database is opened there.
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			gmon_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gmon";
			Log.v(TAG, "dir: " + gmon_dir);

			File f = new File(gmon_dir);

			if (!f.isDirectory())
				f.mkdir();

			// A failure to open leaves gsmdb_da false and db null; later code checks gsmdb_da
			// before using db.
			try {
				dbHelper = new DBHelper();
				db = dbHelper.getWritableDatabase();
				gsmdb_da = true;
			} catch (Exception e) {
				Toast.makeText(this,"External storage not found!",Toast.LENGTH_LONG).show();
			}

		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			Toast.makeText(this,"External storage is read only!",Toast.LENGTH_LONG).show();
		} else {
			// unable to mount media
			Toast.makeText(this,"External storage is not ready!",Toast.LENGTH_LONG).show();
		}

		// Register a BroadcastReceiver to watch battery events while this
		// service is running.
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Start must run after tm and lm are set, because it reads phone identifiers and location
		// provider states.
		Start();

	}

	/**
	 * Reports usage statistics, stops every listener and the timer, closes open logs, saves
	 * pending WLAN lists, and then ends the whole process with System.exit.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onDestroy() {

		Log.v(TAG, "service on Destroy");

		int time = (int) ((SystemClock.elapsedRealtime() - starttime) / 1000);
		tracker.trackEvent("All", // Category
				"Time", // Action
				Build.MANUFACTURER+" "+Build.MODEL, // Label
				time); // Value
		tracker.trackEvent(Build.MANUFACTURER, // Category
				Build.MANUFACTURER+" "+Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND, // Action
				Build.VERSION.RELEASE, // Label
				maxneighbour); // Value

		// Average step between consecutive RXL readings. Example: 5 readings give 3 differences,
		// so rxl_test/3 is sent.
		if (rxl_count > 2)
			tracker.trackEvent("GsmRXL_Step", // Category
					Build.MANUFACTURER, // Action
					Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND+" "+Build.VERSION.RELEASE+" - " + Build.ID, // Label
					rxl_test/(rxl_count-2)); // Value

		// Mean PSC over the cell changes that had a PSC; it is sent only if a network type above 2
		// was seen.
		if (psc_count > 0 & war_3g)
			tracker.trackEvent("PSC_3", // Category
					Build.MANUFACTURER, // Action
					Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND+" "+Build.VERSION.RELEASE+" - " + Build.ID, // Label
					psc_test/(psc_count)); // Value

		if (GsmOemSignalStrengthValid)
			tracker.trackEvent("GsmOemSignalStrength", // Category
					Build.MANUFACTURER, // Action
					Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND+" "+Build.VERSION.RELEASE+" - " + Build.ID, // Label
					rxl_test1);

		if (GsmOemBitErrorRateValid)
			tracker.trackEvent("GsmOemBitErrorRate", // Category
					Build.MANUFACTURER, // Action
					Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND+" "+Build.VERSION.RELEASE+" - " + Build.ID, // Label
					rxq_test);

		if (lte_count > 1 & LteRsrpValid)
			tracker.trackEvent("LteRsrp", // Category
					Build.MANUFACTURER, // Action
					Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND+" "+Build.VERSION.RELEASE+" - " + Build.ID, // Label
					rsrp_test);

		if (lte_count2 > 1 & LteRsrqValid)
			tracker.trackEvent("LteRsrq", // Category
					Build.MANUFACTURER, // Action
					Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND+" "+Build.VERSION.RELEASE+" - " + Build.ID, // Label
					rsrq_test);

		// Sent as a positive number, e.g. -118 becomes 118.
		if (minnrssi < 0)
			tracker.trackEvent("MinNeighRSSI", // Category
					Build.MANUFACTURER, // Action
					Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND+" "+Build.VERSION.RELEASE+" - " + Build.ID, // Label
					Math.abs(minnrssi)); // Value

		if (gsmdbm_count > 1 & GsmDbmValid)
			tracker.trackEvent("GsmDbm", // Category
					Build.MANUFACTURER, // Action
					Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND+" "+Build.VERSION.RELEASE+" - " + Build.ID, // Label
					gsmdbm_test); // Value

		if (umtsecio_count > 1 & UmtsEcioValid)
			tracker.trackEvent("UmtsEcio", // Category
					Build.MANUFACTURER, // Action
					Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND+" "+Build.VERSION.RELEASE+" - " + Build.ID, // Label
					umtsecio_test); // Value

		tracker.trackEvent("MinGpsAcc", // Category
				Build.MANUFACTURER, // Action
				Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND+" "+Build.VERSION.RELEASE+" - " + Build.ID, // Label
				mingpsacc); // Value

		tracker.dispatch();

		if (gwecio_count > 1 & gwEcioValid)
			tracker.trackEvent("gwEcio", // Category
					Build.MANUFACTURER, // Action
					Build.MODEL+" "+Build.PRODUCT+" "+Build.BRAND+" "+Build.VERSION.RELEASE+" - " + Build.ID, // Label
					gwecio_test); // Value

		// Stops the telephony callbacks before the fields they write are released below.
		tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		// The timer exists only once the start-up load and first sync have run.
		if (timer != null)
			timer.cancel();
		// The player is released here; later code in this method does not play sounds.
		mMediaPlayer.release();

		unregisterReceiver(mBatInfoReceiver);

		try {

			// Closing the KML log needs the footer first, so the file on storage is a complete
			// document.
			if (gsmrxllogging) {
				gsmrxllogging = false;
				if (gsmrxllogkml_intern) {
					gsmrxlkml_bw.write("</Document>\n</kml>");
					gsmrxlkml_bw.flush();
					gsmrxlkml_bw.close();
				}
				if (gsmrxllogcsv_intern) {
					gsmrxl_bw.flush();
					gsmrxl_bw.close();
				}
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Stops GPS updates and the status listener; the network listener is removed only when
		// Coarse_off shows it is registered.
		lm.removeUpdates(locationListenerFine);
		lm.removeGpsStatusListener(onGpsStatusChange);

		if (!Coarse_off)
			lm.removeUpdates(locationListenerCoarse);

		// Unregister all callbacks.
		mCallbacks.kill();

		Log.v(TAG, "service on Destroy 4");

		// Remove the next pending message to increment the counter, stopping
		// the timer.
		mHandler.removeMessages(REPORT_MSG);

		// The receiver and lock exist only when scanning was enabled; the TTS engine is also shut
		// down inside this branch.
		if (wlanscan) {

			unregisterReceiver(receiverWifi);

			wifilock.release();

			// Close TTS Engine
			if (tts != null) {
				tts.stop();
				tts.shutdown();
			}

			Log.v(TAG, "service on Destroy 3");

			Log.v(TAG, "start write neu_wlan");
			try {
				// Pending new and updated APs are saved so the next start's loader can read them
				// back before syncing.
				writeFile2(al_neu, gmon_dir + "/neue_wlan.txt");
			} catch (IOException e) {
				Log.v(TAG, "IOException writeFile neue_wlan");
			}

			Log.v(TAG, "End write neu_wlan");

			Log.v(TAG, "STart write updated_wlan");
			try {
				writeFile2(al_update, gmon_dir + "/updated_wlan.txt");
			} catch (IOException e) {
				Log.v(TAG, "IOException writeFile updated_wlan");
			}

			Log.v(TAG, "End write updated_wlan");

			Log.v(TAG, "service on Destroy end");

		}

		// Restores the WLAN state found at first start.
		if ((wlanscan | networkgps) && wifi_was_off)
			mainWifi.setWifiEnabled(false);

		tracker.stopSession();

		Log.v(TAG, "service on Destroy 2");

		Log.v(TAG, "Service Heap size: " + Debug.getNativeHeapSize() / 1024);
		Log.v(TAG, "Service Heap free: " + Debug.getNativeHeapFreeSize() / 1024);
		Log.v(TAG, "Service Heap alloc: " + Debug.getNativeHeapAllocatedSize() / 1024);

		// Clears the info text that updateTime writes into the next-alarm setting.
		setTtAlarmText("");

		// Leaves foreground state but keeps the notification posted.
		stopForeground(false);

		load_db = null;
		timer = null;
		task = null;
		wlan_sync_thread = null;
		al_update_temp = null;
		al_update = null;
		al_temp = null;
		al_neu = null;
		al = null;

		// The database is open only when storage was mounted at start.
		if (db != null)
			db.close();

		// Ends the process, so the next start creates a fresh service with erster_start true and
		// fresh static state.
		System.exit(0);

	}

	@Override
	public void onRebind(Intent intent) {
		Log.v(TAG, "Sevice onRebind");
	}

	/**
	 * The intent action must equal the full class name of the wanted interface; any other action
	 * gets no binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "Sevice onBind");
		
		if (IRemoteService.class.getName().equals(intent.getAction() ) ) {
            return mBinder;    // return the binder of the first interface
		}
        else if (ISecondary.class.getName().equals(intent.getAction() ) ) {
            return mSecondaryBinder;  // return the binder of the second interface
        } 
        else {
            return null;
        }
	}

	/**
	 * Writes the text into the system setting for the next-alarm text. updateTime rewrites it
	 * every tick with cell and AP counts, and onDestroy empties it.
	 */
	private void setTtAlarmText(String message) {
		final ContentResolver cr = this.getContentResolver();
		Settings.System.putString(cr, Settings.System.NEXT_ALARM_FORMATTED, message);
	}

	/**
	 * Re-reads preferences at start and whenever a client calls settings_update. List preferences
	 * are stored as strings and parsed here.
	 */
	private void update_settings() {

		// Load settings
		final SharedPreferences setting = settings.getAnwendungsEinstellungen(this);

		tts_batt = setting.getBoolean("chb_tts_battery", false);
		networkgps = setting.getBoolean("chb_war_networkgps", true);
		cell_beep = setting.getBoolean("chb_gsm_cellbeep",false);

		gsmrxllog = Integer.parseInt(setting.getString("listGSMRXLLog", "2"));

		wifisortorder = Integer.parseInt(setting.getString("listWifiSortOrder", "0"));

		wifiscaninterval = Integer.parseInt(setting.getString("listWifiScanInterval", "0"));

		opensound = setting.getBoolean("chb_war_opensound", false);
		openexport = setting.getBoolean("chb_war_openexport", false);

		tts_voice = Integer.parseInt(setting.getString("ttsvoice", "0"));
		
		tts_open = setting.getBoolean("chb_tts_open", false);
		tts_handover = setting.getBoolean("chb_tts_handover", false);
		tts_welcome = setting.getBoolean("chb_tts_welcome", true);
		tts_rxl = Integer.parseInt(setting.getString("ttsrxl", "0"));
		tts_rxlup = Integer.parseInt(setting.getString("ttsrxl_up", "-60"));
		tts_rxllow = Integer.parseInt(setting.getString("ttsrxl_low", "-90"));
		tts_2g3g = setting.getBoolean("chb_tts_2g3g", false);
		tts_lac = setting.getBoolean("chb_tts_lac", false);
		tts_war = setting.getBoolean("chb_tts_war", false);
		ttswar_interval = Integer.parseInt(setting.getString("ttswar_interval", "2"));
		enabled_gps = setting.getBoolean("chb_gen_gps", true);

		gsmrxllog_group1 = setting.getString("rxllog_1", "-69");
		gsmrxllog_group2 = setting.getString("rxllog_2", "-76");
		gsmrxllog_group3 = setting.getString("rxllog_3", "-80");
		gsmrxllog_group4 = setting.getString("rxllog_4", "-95");

		// An empty log interval would make parseInt throw, so it is stored back as "1" before
		// parsing.
		if (setting.getString("rxlloginterval", "1").length() < 1) {
			SharedPreferences.Editor editor = setting.edit();
			editor.putString("rxlloginterval", "1");
			editor.commit();
		}

		loginterval = Integer.parseInt(setting.getString("rxlloginterval", "1"));

		// Turning network location off in the settings removes a running network listener at once.
		if (!Coarse_off & !networkgps) {

			lm.removeUpdates(locationListenerCoarse);
			Coarse_off = true;

			Log.i(TAG,"locationListenerCoarse removed in update settings");

		}

		// The first call with a voice selected creates the engine, and onInit sets the language.
		// Later calls set the language directly and may speak the welcome again. Choosing voice 0
		// later keeps the engine but silences every prompt.
		if (tts == null & tts_voice > 0) {
			// Initialize text-to-speech. This is an asynchronous operation.
			// The OnInitListener (second argument) is called after
			// initialization completes.
			Log.v(TAG,"tts start ");
			tts = new TextToSpeech(this, this // TextToSpeech.OnInitListener
					);

		} else if (tts != null & tts_voice > 0) {

			// Same language choice as onInit: 1 English, 2 German; anything else counts as
			// unsupported and leaves tts_ok false.
			int result = 0;

			switch (tts_voice) {
			case 1:
				result = tts.setLanguage(Locale.ENGLISH);
				break;
			case 2:
				result = tts.setLanguage(Locale.GERMAN);
				break;
			default:
				result = TextToSpeech.LANG_NOT_SUPPORTED;
				break;
			}

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				// Language data is missing or the language is not supported.
				tts_ok = false;
				Toast.makeText(this, "Language is not available", Toast.LENGTH_LONG).show();
				Log.e(TAG, "Language is not available.");
			} else {
				// The TTS engine has been successfully initialized.
				tts_ok = true;

				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				boolean audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;

				if (tts_welcome & audioOn) {
					tts.speak(tts_text_welcome[tts_voice], TextToSpeech.QUEUE_ADD, null);
				}

			}

		}

	}

	// Timer service stuff
	private final RemoteCallbackList<IRemoteServiceCallback> mCallbacks = new RemoteCallbackList<IRemoteServiceCallback>();

	/**
	 * Counter sent to registered clients each second by mHandler.
	 */
	int mValue = 0;

	/**
	 * Binder for clients that only want the one-second counter callbacks; null callbacks are
	 * ignored.
	 */
	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		public void registerCallback(IRemoteServiceCallback cb) {
			if (cb != null)
				mCallbacks.register(cb);
		}

		public void unregisterCallback(IRemoteServiceCallback cb) {
			if (cb != null)
				mCallbacks.unregister(cb);
		}
	};

	/**
	 * Main binder: clients start exports, imports and RXL logging, poll completion flags and read
	 * the current measurements through it.
	 */
	private final ISecondary.Stub mSecondaryBinder = new ISecondary.Stub() {
		
		// Saves and merges the WLAN lists on a worker thread; setting finish makes that thread
		// stop the service afterwards.
		public void wlan_sync() {

			Log.v(TAG, "Sevice wlan_sync call");
			finish = true;
			wlan_sync_thread = new wlan_sync_Thread();
			wlan_sync_thread.start();
	        
		}
		
		// The toast goes through a Handler on the main thread. Scanning pauses until kml_handler
		// sets do_wlan_scan again.
		public void kml_export() {
			
			kml_start_handler.sendMessage(kml_start_handler.obtainMessage());
			
			do_wlan_scan = false;
			do_kml_export = true;

			Thread kml_thread = new kmlThread();
			kml_thread.start();

		}
		
		// Same pattern as kml_export: toast through a main-thread Handler, scanning paused until
		// export_handler resumes it.
		public void daily_export() {

			export_start_handler.sendMessage(export_start_handler.obtainMessage());

			do_wlan_scan = false;

			Thread export_thread = new exportThread();
			export_thread.start();

		}

		// Cell-change lookups pause until clfimport_handler sets do_clf_scan again.
		public void clf_import(String clfpath) {
			
			clfimport_start_handler.sendMessage(clfimport_start_handler.obtainMessage());
			
			do_clf_scan = false;
			
			clffilepath = clfpath;
			
			Thread clfimport_thread = new clfimportThread();
			clfimport_thread.start();
			
		}
		
		// Opens new log files named after the current date and time, writes their headers and
		// marks logging active. gsmrxllog 2 opens KML, 1 opens text, and 3 opens both.
		public void start_gsm_rxl_logging() {

			String datum = file_date.format(new Date());
			String zeit = file_time.format(new Date());
			gsmrxllogkml_intern = false;
			gsmrxllogcsv_intern = false;

			try {

				if ((gsmrxllog == 2) | (gsmrxllog ==3)) {
					gsmrxllogkml_intern = true;

					// Thresholds are made negative whatever sign the setting has: "76" and "-76"
					// both become -76. A non-numeric value throws and logging stays off.
					rxllog_value1 = Math.abs(Integer.valueOf(gsmrxllog_group1)) * -1;
					rxllog_value2 = Math.abs(Integer.valueOf(gsmrxllog_group2)) * -1;
					rxllog_value3 = Math.abs(Integer.valueOf(gsmrxllog_group3)) * -1;
					rxllog_value4 = Math.abs(Integer.valueOf(gsmrxllog_group4)) * -1;

					gsmrxlkml_bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(gmon_dir + "/gmon_gsm_rxl_" + datum + "_" + zeit + ".kml" )));

					gsmrxlkml_bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n" +
							"<Style id='rxl69'>\n  <IconStyle>\n  <color>ff0000ff</color>\n\t<scale>0.5</scale>\n\t<Icon>\n\t  <href>http://rxl-icons.example/iconrxl.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n" +
							"<Style id='rxl76'>\n  <IconStyle>\n  <color>ff00ffff</color>\n\t<scale>0.5</scale>\n\t<Icon>\n\t  <href>http://rxl-icons.example/iconrxl.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n" +
							"<Style id='rxl80'>\n  <IconStyle>\n  <color>ff00ff00</color>\n\t<scale>0.5</scale>\n\t<Icon>\n\t  <href>http://rxl-icons.example/iconrxl.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n" +
							"<Style id='rxl92'>\n  <IconStyle>\n  <color>ffff0000</color>\n\t<scale>0.5</scale>\n\t<Icon>\n\t  <href>http://rxl-icons.example/iconrxl.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n" +
							"<Style id='rxl113'>\n  <IconStyle>\n  <color>ff000000</color>\n\t<scale>0.5</scale>\n\t<Icon>\n\t  <href>http://rxl-icons.example/iconrxl.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n" +
							"<Style id='handover'>\n  <IconStyle>\n  <color>ffffffff</color>\n\t<scale>4.0</scale>\n\t<Icon>\n\t  <href>http://rxl-icons.example/iconrxl.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n");
					
					gsmrxlkml_bw.flush();

				}

				if ((gsmrxllog == 1)| (gsmrxllog ==3)) {
					gsmrxllogcsv_intern = true;

					gsmrxl_bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
							gmon_dir + "/gmon_gsm_rxl_" + datum + "_" + zeit + ".txt" )));			

					// Phone type 0 or 1 (none or GSM) gets the GSM column set; CDMA phones get
					// columns for base station and EVDO values. This matches what the listener
					// stores in each field.
					if (phonetype < 2)
						gsmrxl_bw.write("LCID;CID;LAC;NET;PSC;RNC;RXL;QUAL;RSRP;RSRQ;ECIO;TYPE;LAT;LON;SPEED;DATE;TIME;N1CID;N1LAC;N1RXL;N2CID;N2LAC;N2RXL;N3CID;N3LAC;N3RXL;N4CID;N4LAC;N4RXL;N5CID;N5LAC;N5RXL;N6CID;N6LAC;N6RXL");
					else
						gsmrxl_bw.write("NID;BID;SID;NET;BLAT;BLON;CDMA_RXL;CDMA_ECIO;EVDO_RXL;EVDO_ECIO;EVDO_SNR;TYPE;LAT;LON;SPEED;DATE;TIME;N1CID;N1LAC;N1RXL;N2CID;N2LAC;N2RXL;N3CID;N3LAC;N3RXL;N4CID;N4LAC;N4RXL;N5CID;N5LAC;N5RXL;N6CID;N6LAC;N6RXL");

					gsmrxl_bw.newLine();

					gsmrxl_bw.flush();

				}

				// Set only after all files opened, so an exception above leaves logging off.
				gsmrxllogging = true;
				rxllog_start_notify();

			} catch (Exception e) {
				Log.v(TAG,"start log exception");
				e.printStackTrace();
			}

		}

		// Finishes the KML with its footer and closes both writers; the notification is switched
		// back even when closing fails.
		public void stop_gsm_rxl_logging() {

			try {

				if (gsmrxllogkml_intern) {
					gsmrxlkml_bw.write("</Document>\n</kml>");
					gsmrxlkml_bw.flush();
					gsmrxlkml_bw.close();
				}

				gsmrxllogging = false;

				if (gsmrxllogcsv_intern) {
					gsmrxl_bw.flush();
					gsmrxl_bw.close();
				}

				rxllog_stop_notify();

			} catch (IOException e1) {
				rxllog_stop_notify();
				e1.printStackTrace();
			}

		}

		public boolean gsm_rxl_logging() {
			return gsmrxllogging;
		}

		public void settings_update() {
			update_settings();
		}

		// Clients poll this after starting a KML export and then clear it with kml_progress_done.
		public boolean stop_kml_progress() {

			return stop_kml_pro;
		}

		public boolean stop_clfimport_progress() {

			return stop_clfimport_pro;
		}

		public boolean NewNeighbourOverlay() {

			return NewNeighbourOverlay;

		}
		
		public boolean isECNO() {

			return isQualOem;

		}
		
		public void NewNeighbourOverlayDone() {

			NewNeighbourOverlay = false;

		}

		public void kml_progress_done() {

			stop_kml_pro = false;

		}

		public void clfimport_progress_done() {

			stop_clfimport_pro = false;

		}

		public boolean stop_wlan_export_progress() {

			return stop_wlan_export_pro;
		}

		public void wlan_export_progress_done() {

			stop_wlan_export_pro = false;

		}

		public int getPHONETYPE() {
			return phonetype;
		}

		public int getPid() {
			return android.os.Process.myPid(); 
		}

		public int getGSM_RXL() {
			return rxl;
		}

		public int getGSM_QUAL() {
			return qual;
		}


		public int getRSRP() {
			return rsrp;
		}

		public int getRSRQ() {
			return rsrq;
		}

		public int getECIO() {
			return ecio;
		}

		// For CDMA phones this slot carries the base station latitude instead of a PSC.
		public String getPSC() {

			if (phonetype < 2)
				return String.valueOf(psc);
			else
				return df.format(blat);
		}

		public int getMAX_AP() {
			return max_ap;
		}

		public int getMAX_WLAN_RXL() {
			return max_wlan_rxl;
		}

		public int getWLAN_OPEN() {
			return wlan_open;
		}

		public String getNETWORK_TYPE() {
			return nettype2str(networktype);
		}

		public long getMAX_WLAN_SCAN_TIME() {
			return max_time;
		}

		public long getWLAN_SCAN_TIME() {
			return scan_time;
		}

		public long getLOG_TIME() {
			return logtime;
		}

		public int getCLF_ERRORS() {
			return clf_ez;
		}

		public int getCLF_LINES() {
			return clf_z;
		}

		public String getClfErrorLines() {
			return clf_error_lines.toString();
		}

		// For CDMA phones this slot carries the base station longitude instead of an RNC.
		public String getRNC() {

			if (phonetype < 2)
				return srnc;
			else
				return df.format(blon);
		}

		public String getCID() {
			return scid;
		}

		public String getLCID() {
			return String.valueOf(LcellID);
		}

		// Returns two fixed strings.
		@Override
		public List<String> getMe() {
			List<String> sb1 = new ArrayList<String>();
			sb1.add("zeile1");
			sb1.add("zeile2");
			return sb1;
		}

		@Override
		public String[] getNeighbours() {
			return nachbarn;
		}

		public String getLAC() {
			return slac;
		}

		public String getOperator() {
			return soperator;
		}

		public String getNET() {
			return snet;
		}

		public String getGPS_LAT() {
			return gps_lat;
		}

		public String getGPS_LON() {
			return gps_lon;
		}

		public String getGPS_ACC() {
			return String.valueOf(gps_acc);
		}

		public String getSpeed() {
			return speed;
		}

		public int getHeight() {
			return height;
		}

		public String getWLAN_Head() {
			return sb_head;
		}

		public String getWLAN_Channel() {
			return sb_channel;
		}

		public String getWLAN_Level() {
			return sb_level;

		}

		public String getWLAN_Crypt() {
			return sb_crypt;
		}

		public String getWLAN_Status() {
			return sb_status;
		}

		public String getWLAN_MAC() {

			return sb_wlanmac;
		}

		public String getWLAN_LAT() {
			return sb_lat;
		}

		public String getWLAN_LON() {
			return sb_lon;
		}

		public String getIMEI() {
			return imei;
		}

		public String getIMSI() {
			return imsi;
		}

		public String getSIMID() {
			return simid;
		}

		public String getNeighCellCID() {
			return neighcell_cid;
		}

		public String getNeighCellNo() {
			return neighcell_no;
		}

		public String getNeighCellCount() {
			return neighcell_count;
		}

		public String getNeighCellLAC() {
			return neighcell_lac;
		}

		public String getNeighCellRXL() {
			return neighcell_rxl;
		}

		public String getCLFDescription() {
			return clf_description;
		}

		public String getCellDistance() {
			return cell_dist;
		}

		public String getCellBearing() {
			return cell_bear;
		}

		public String getCellLat() {
			return clf_lat;
		}

		public String getCellLon() {
			return clf_lon;
		}

		public String getCellHistory() {
			return cell_history.toString();
		}

		public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
				double aDouble, String aString) {
		}

	};

	/**
	 * Uses the foreground notification's id, so it replaces that notification instead of adding a
	 * second one.
	 */
	private void rxllog_start_notify() {

		CharSequence text = "RXL logging is active! Keep screen on!";

		notification = new Notification(R.drawable.service_log, text,
				System.currentTimeMillis());
		notification.setLatestEventInfo(this, "G-MoN", text, contentIntent);
		mNM.notify(R.string.local_service_started, notification);

	}

	private void rxllog_stop_notify() {

		CharSequence text = "G-MoN is running";

		notification = new Notification(R.drawable.service1, text,
				System.currentTimeMillis());
		notification.setLatestEventInfo(this, "G-MoN", text, contentIntent);
		mNM.notify(R.string.local_service_started, notification);

	}

	/**
	 * Builds the ongoing notification that opens the gmon activity and makes the service
	 * foreground. From API level 11 on it uses a different icon.
	 */
	private void showNotification() {

		CharSequence text = "G-MoN scanning is active";

		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 11)
			notification = new Notification(R.drawable.service1ics, text,
					System.currentTimeMillis());
		else
			notification = new Notification(R.drawable.service1, text,
					System.currentTimeMillis());

		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, gmon.class), 0);

		notification.setLatestEventInfo(this, "G-MoN", text, contentIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(R.string.local_service_started, notification);

	}

	/**
	 * Runs on the main thread through export_handler. It also sets the flag that clients poll for
	 * export completion.
	 */
	public void show_export_ready() {
		
		stop_wlan_export_pro = true;
		
		Toast.makeText(this,
				"Export finished!\n\n" + gmon_dir + "/gmon_wlan_export.txt",
				Toast.LENGTH_LONG).show();
	}

	public void show_wlan_restored() {
		
		Toast.makeText(this,
				"WLAN database restored after crash!",
				Toast.LENGTH_LONG).show();
	}
	
	public void show_export_start() {

		Toast.makeText(this, "Export started!\n\nPlease wait...", Toast.LENGTH_LONG).show();
		
 	}

	public void show_kml_start() {

		Toast.makeText(this, "KML Export started!\n\nPlease wait...", Toast.LENGTH_LONG).show();
		
 	}
	
	public void show_clfimport_start() {

		Toast.makeText(this, "Import of " + clffilepath + " started started!\n\nPlease wait...", Toast.LENGTH_LONG).show();
		
 	}
	
	public void show_kml_ready() {
		
		stop_kml_pro = true;
		
		Toast.makeText(this,
				"KML Export finished!\n\n" + gmon_dir + "/gmon_wlan.kml",
				Toast.LENGTH_LONG).show();
	}

	public void show_clfimport_ready() {
		
		stop_clfimport_pro = true;
		
		Toast.makeText(this,
				"Import of " + clffilepath + " finished!\n" + clf_ez + " of " + clf_z + " lines were not imported",
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Binary search over a list sorted by its leading BSSID. The first 17 characters of each entry
	 * (the BSSID) are compared without case, and the index is returned, or -1 when absent. BSSIDs
	 * are uppercased when stored, so the case-sensitive Collections.sort order and this comparison
	 * agree.
	 */
	public int binarySearch(ArrayList<String> L, String x) {
		int ug = 0, og = L.size() - 1, pos = 1;
		boolean gefunden = false;
		while (ug <= og && !gefunden) {
			pos = (ug + og) / 2;
			if (L.get(pos).substring(0, 17).compareToIgnoreCase(x) > 0)
				og = pos - 1;
			else if (L.get(pos).substring(0, 17).compareToIgnoreCase(x) < 0)
				ug = pos + 1;
			else
				gefunden = true;
		}
		if (!gefunden)
			pos = -1;
		return pos;
	}

	/**
	 * Maps a centre frequency in MHz to a WLAN channel number; e.g. 2437 gives 6 and 5180 gives
	 * 36. Unlisted frequencies give 0.
	 */
	public int freq2ch(int freq) {
		int ch;
		switch(freq) {
		case 2412:
			ch = 1;break;
		case 2417:
			ch = 2;break;
		case 2422:
			ch = 3;break;
		case 2427:
			ch = 4;break;
		case 2432:
			ch = 5;break;
		case 2437:
			ch = 6;break;
		case 2442:
			ch = 7;break;
		case 2447:
			ch = 8;break;
		case 2452:
			ch = 9;break;
		case 2457:
			ch = 10;break;
		case 2462:
			ch = 11;break;
		case 2467:
			ch = 12;break;
		case 2472:
			ch = 13;break;
		case 2484:
			ch = 14;break;
		case 5180:
			ch = 36;break;
		case 5200:
			ch = 40;break;
		case 5220:
			ch = 44;break;
		case 5240:
			ch = 48;break;
		case 5260:
			ch = 52;break;
		case 5280:
			ch = 56;break;
		case 5300:
			ch = 60;break;
		case 5320:
			ch = 64;break;
		case 5500:
			ch = 100;break;
		case 5520:
			ch = 104;break;
		case 5540:
			ch = 108;break;
		case 5560:
			ch = 112;break;
		case 5580:
			ch = 116;break;
		case 5600:
			ch = 120;break;
		case 5620:
			ch = 124;break;
		case 5640:
			ch = 128;break;
		case 5660:
			ch = 132;break;
		case 5680:
			ch = 136;break;
		case 5700:
			ch = 140;break;
		case 5745:
			ch = 149;break;
		case 5765:
			ch = 153;break;
		case 5785:
			ch = 157;break;
		case 5805:
			ch = 161;break;
		case 5825:
			ch = 165;break;
		default:
			ch = 0;break;


		}

		return ch;

	}
	
	/**
	 * One-character encryption marker for the display column. The checks run in order, so
	 * "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives "+", "[WPA2-PSK-CCMP]" gives "#", and "" or "[ESS]"
	 * gives a blank.
	 */
	public String cap2chr(String caps) {
		String cap;
		if (caps.contains("WPA-")) {
			cap = "+";
		} else if (caps.contains("WPA2")) {
			cap = "#";
		} else if (caps.contains("WEP")) {
			cap = "\u2013";
		} else if (caps.length() == 0 | caps.equals("[ESS]")) {
			cap = " ";
		} else if (caps.contains("IBSS")) {
			cap = "A";
		} else
			cap = "?";
		return cap;
	}

	/**
	 * Labels follow the TelephonyManager NETWORK_TYPE codes 0 to 15; anything else gives "N/A".
	 */
	public String nettype2str(int type) {
		String t;
		switch(type) {
		case 0:
			t = "n/a";break;
		case 1:
			t = "GPRS";break;
		case 2:
			t = "EDGE";break;
		case 3:
			t = "UMTS";break;
		case 4:
			t = "CDMA";break;
		case 5:
			t = "EVDO0";break;
		case 6:
			t = "EVDOA";break;
		case 7:
			t = "1xRTT";break;
		case 8:
			t = "HSDPA";break;
		case 9:
			t = "HSUPA";break;
		case 10:
			t = "HSPA";break;
		case 11:
			t = "iDen";break;
		case 12:
			t = "EVDOB";break;
		case 13:
			t = "LTE";break;
		case 14:
			t = "eHRPD";break;
		case 15:
			t = "HSPA+";break;
		default:
			t = "N/A";break;
		}
		return t;

	}

	/**
	 * Same labels padded to exactly five characters, to fill the fixed-width network column of the
	 * cell history.
	 */
	public String nettype2str5(int type) {
		String t;
		switch(type) {
		case 0:
			t = "n/a  ";break;
		case 1:
			t = "GPRS ";break;
		case 2:
			t = "EDGE ";break;
		case 3:
			t = "UMTS ";break;
		case 4:
			t = "CDMA ";break;
		case 5:
			t = "EVDO0";break;
		case 6:
			t = "EVDOA";break;
		case 7:
			t = "1xRTT";break;
		case 8:
			t = "HSDPA";break;
		case 9:
			t = "HSUPA";break;
		case 10:
			t = "HSPA ";break;
		case 11:
			t = "iDen ";break;
		case 12:
			t = "EVDOB";break;
		case 13:
			t = "LTE  ";break;
		case 14:
			t = "eHRPD";break;
		case 15:
			t = "HSPA+";break;
		default:
			t = "N/A  ";break;
		}
		return t;

	}

	
	/**
	 * Encryption name stored in WLAN entries; the names match the style ids written by kmlThread.
	 */
	public String cap2chr2(String caps) {
		final String cap;
		if (caps.contains("WPA-")) {
			cap = "WpaPsk";
		} else if (caps.contains("WPA2")) {
			cap = "WPA2";
		} else if (caps.contains("WEP")) {
			cap = "Wep";
		} else if (caps.length() == 0 | caps.equals("[ESS]")) {
			cap = "Open";
		} else
			cap = "?";
		return cap;
	}

	/**
	 * Same mapping as cap2chr2, but each "Open" result also raises wlan_open. It is called only
	 * for APs seen for the first time.
	 */
	public String cap2chr2Neu(String caps) {
		String cap;
		if (caps.contains("WPA-")) {
			cap = "WpaPsk";
		} else if (caps.contains("WPA2")) {
			cap = "WPA2";
		} else if (caps.contains("WEP")) {
			cap = "Wep";
		} else if (caps.length() == 0 | caps.equals("[ESS]")) {
			cap = "Open";
			wlan_open++;
		} else
			cap = "?";
		return cap;
	}

	/**
	 * "Adhoc" when the capabilities contain IBSS, otherwise "Infra".
	 */
	public String wlanType(String caps) {
		String cap;
		if (caps.contains("IBSS")) {
			cap = "Adhoc";
		} else
			cap = "Infra";
		return cap;
	}

	/**
	 * Writes one entry per line in the platform default charset, replacing the file. loadFile2
	 * reads this format back.
	 */
	public static void writeFile2(ArrayList<String> liste, String filename) throws IOException {

		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename)));

		for (String string : liste) {
			bw.write(string);
			bw.newLine();
		}

		bw.flush();
		bw.close();
	}

	/**
	 * Writes the list with Java serialization; any error is swallowed.
	 */
	public void writeFile(ArrayList<String> liste, String filename) {
		try {

			FileOutputStream fos = new FileOutputStream(filename);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(liste);
			oos.flush();
			fos.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Reads one entry per line. It throws IOException when the file cannot be opened, which the
	 * loader uses to detect a missing file.
	 */
	public static ArrayList<String> loadFile2(String fileName) throws IOException {

		ArrayList<String> res = new ArrayList<String>();

		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
		String line = null;

		while ((line = in.readLine()) != null)
			res.add(line);

		in.close();

		return res;

	}

	/**
	 * Returns the lines, or null when reading fails or the reader reports no data ready at once.
	 */
	public static ArrayList<String> loadFile(String fileName) {
		if (fileName == null || fileName == "")
			throw new IllegalArgumentException();
		ArrayList<String> file = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			if (!in.ready()) {
				throw new IOException();
			} else {
				String line = null;
				while ((line = in.readLine()) != null)
					file.add(line);
				in.close();
				return file;
			}
		} catch (IOException e) {
			System.out.println(e);
		}
		return null;
	}

	/**
	 * Main-thread loop: each REPORT_MSG raises mValue, sends it to every registered client, and
	 * schedules the next message one second later. onDestroy removes the pending message to end
	 * the loop.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REPORT_MSG: {
				// Up it goes.
				int value = ++mValue;

				// Broadcast to all clients the new value.
				final int N = mCallbacks.beginBroadcast();
				// beginBroadcast and finishBroadcast must pair up, so finishBroadcast runs after
				// the loop even when a callback fails.
				for (int i = 0; i < N; i++) {
					try {
						mCallbacks.getBroadcastItem(i).valueChanged(value);
					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
					}
				}
				mCallbacks.finishBroadcast();

				// Repeat every 1 second.
				sendMessageDelayed(obtainMessage(REPORT_MSG), 1 * 1000);
			}
			break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * One-second tick scheduled by wlan_sync_Thread. It may start a WLAN scan, refreshes cell and
	 * neighbour data through updateTime, and writes a log row every loginterval ticks.
	 */
	TimerTask task = new TimerTask() {

		@SuppressLint("NewApi")
		public void run() {

			// wifi ------------

			if (wlanscan) {

				// A scan starts only when WLAN is on, no export is running, the previous result
				// was processed, and enough ticks have passed.
				if (mainWifi.isWifiEnabled() & do_wlan_scan & wifi_scan_not_busy & wlan_timer > wifiscaninterval  ) {

					try {

						wlan_timer=0;
						zstVorher = System.currentTimeMillis();
						mainWifi.startScan();
						wifi_scan_not_busy = false;
					} catch (RuntimeException e) {
						Log.v(TAG, "startscan Exception=");
					}

				} else {
					// On every tick without a scan request, WLAN is switched on again.
					mainWifi.setWifiEnabled(true);
				}

				// With interval 2, the scan tick resets the counter to 0 and this raises it to 1;
				// scans then happen at values 3, 6 and so on, every third tick.
				wlan_timer++;

			}

			// wifi ------------

			ct++;
			lg++;

			// updateTime runs before logging, so each log row carries the cell data of this tick.
			updateTime();

			// This local value shadows the field. The field keeps the scan start for WifiReceiver,
			// while this one times the tick.
			long zstVorher = System.currentTimeMillis();

			// rxl logging

			if (gsmrxllogging & (lg >= loginterval)) {

				String zeit = sdf_time.format(new Date());
				String datum = sdf_date.format(new Date());

				lg = 0;

				try {

					if (gsmrxllogkml_intern) {

						// Picks the style from the thresholds set at logging start. Example with
						// defaults: -72 is not at or above -69 but is at or above -76, so "rxl76".
						// The style ids are fixed names independent of the configured thresholds.
						if (rxl >= rxllog_value1)
							rxlstyle = "rxl69";
						else if (rxl >= rxllog_value2)
							rxlstyle = "rxl76";
						else if (rxl >= rxllog_value3)
							rxlstyle = "rxl80";
						else if (rxl >= rxllog_value4)
							rxlstyle = "rxl92";
						else
							rxlstyle = "rxl113";

						// KML wants longitude before latitude in coordinates. The CDMA variant
						// labels the same fields as BID, SID and NID.
						if (phonetype < 2) {
							gsmrxlkml_bw.write("  <Placemark>\n\t<description><![CDATA[CID: <b>"
									+ scid + "</b><br/>LAC: <b>" + slac
									+ "</b><br/>PSC: <b>" + String.valueOf(psc)
									+ "</b><br/>NET: <b>" + snet
									+ "</b><br/>TYPE: <b>" + nettype2str(networktype)
									+ "</b><br/>RXL: <b>" + String.valueOf(rxl)
									+ " dBm</b><br/>QUAL: <b>" + String.valueOf(qual)
									+ "</b><br/>Time: <b>" + zeit + " " + datum + "</b>]]></description>\n\t<styleUrl>#"
									+ rxlstyle + "</styleUrl>\n\t <Point>\n\t  <coordinates>"
									+ gps_lon.replace(",", ".") + ","
									+ gps_lat.replace(",", ".")	+ "</coordinates>\n\t </Point>\n  </Placemark>\n");
						} else {

							gsmrxlkml_bw.write("  <Placemark>\n\t<description><![CDATA[BID: <b>"
									+ scid + "</b><br/>SID: <b>" + slac
									+ "</b><br/>NID: <b>" + String.valueOf(LcellID)
									+ "</b><br/>NET: <b>" + snet
									+ "</b><br/>TYPE: <b>" + nettype2str(networktype)
									+ "</b><br/>RXL: <b>" + String.valueOf(rxl)
									+ " dBm</b><br/>QUAL: <b>" + String.valueOf(qual)
									+ "</b><br/>Time: <b>" + zeit + " " + datum + "</b>]]></description>\n\t<styleUrl>#"
									+ rxlstyle + "</styleUrl>\n\t <Point>\n\t  <coordinates>"
									+ gps_lon.replace(",", ".") + ","
									+ gps_lat.replace(",", ".") + "</coordinates>\n\t </Point>\n  </Placemark>\n");
						}

						gsmrxlkml_bw.flush();

					}

					if (gsmrxllogcsv_intern) {

						if (phonetype < 2) {
							// The column order matches the header written in
							// start_gsm_rxl_logging; logneigh supplies the N1 to N6 groups.
							gsmrxl_bw.write(String.valueOf(LcellID) + ";" + scid + ";" + slac + ";"
									+ snet + ";" + String.valueOf(psc) + ";"
									+ srnc + ";" + String.valueOf(rxl) + ";"
									+ String.valueOf(qual) + ";" + String.valueOf(rsrp) + ";"
									+ String.valueOf(rsrq) + ";" + String.valueOf(ecio) + ";"
									+ nettype2str(networktype) + ";" + gps_lat.replace(",", ".") + ";"
									+ gps_lon.replace(",", ".") + ";" + speed + ";" + datum + ";" + zeit + logneigh);
						} else {

							gsmrxl_bw.write(String.valueOf(LcellID) + ";" + scid + ";" + slac + ";"
									+ snet + ";" +  String.valueOf(blat) + ";"
									+ String.valueOf(blon) + ";" + String.valueOf(rxl) + ";"
									+ String.valueOf(qual) + ";" + String.valueOf(rsrp) + ";"
									+ String.valueOf(rsrq) + ";" + String.valueOf(ecio) + ";"
									+ nettype2str(networktype) + ";" + gps_lat.replace(",", ".") + ";"
									+ gps_lon.replace(",", ".") + ";" + speed + ";" + datum + ";" + zeit + logneigh);

						}

						gsmrxl_bw.newLine();
						gsmrxl_bw.flush();

					}

				} catch (IOException e) {
					e.printStackTrace();
				}

			}


			// time
			long zstNachher = System.currentTimeMillis();
			// Time the tick spent on updateTime and logging, readable through getLOG_TIME.
			logtime  = zstNachher - zstVorher;

		}

	};

	/**
	 * On each satellite status event a fix counts as current when the last GPS location is less
	 * than 10 s old. Losing it starts network location if allowed; regaining it stops network
	 * location.
	 */
	private final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {

			switch (event) {

			case GpsStatus.GPS_EVENT_FIRST_FIX:
				isGPSFix = true;
				break;

			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				if (mLastLocation != null)
					isGPSFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 10000;

				if (isGPSFix) { // A fix has been acquired.

					if (!Coarse_off) {
						lm.removeUpdates(locationListenerCoarse);
						Coarse_off = true;
						Log.i(TAG,"locationListenerCoarse removed");
					}

				} else { // The fix has been lost.

					if (Coarse_off & lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) & networkgps ) {

						Coarse_off = false;
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListenerCoarse);

						Log.i(TAG,"locationListenerCoarse started");
					}

					// With no network listener either, the position fields are reset to their
					// no-fix values.
					if (Coarse_off) {
						gps_lon = "NaN";
						gps_lat = "NaN";
						gps_acc = 9999;
						speed = "--- km/h";
					}

				}

				break;

			default:
				break;
			}

		}

	};

	/**
	 * Stores each GPS fix as formatted text with speed, altitude and accuracy. It recomputes
	 * distance and bearing to the serving cell's database position.
	 */
	private class MyFineLocationListener implements LocationListener {

		public void onLocationChanged(Location loc) {

			gps_lat = "NaN";
			gps_lon = "NaN";
			gps_acc = (int) loc.getAccuracy();
			
			if (gps_acc < mingpsacc)
				mingpsacc = gps_acc;
			
			gps_dis = false;
			mLastLocationMillis = SystemClock.elapsedRealtime();

			gps_lat = df.format(loc.getLatitude());
			gps_lon = df.format(loc.getLongitude());
			// Location speed is in m/s; 10 m/s gives 36 km/h.
			speed = String.valueOf(Math.round(loc.getSpeed() * 3.6)) + " km/h";
			height = (int) loc.getAltitude();

			mLastLocation = loc;

			// Distance is computed only when both positions are present; otherwise both texts
			// become "?".
			if (gps_lat != "NaN" & clf_lat != "NaN") {

				Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
						Float.valueOf(clf_lat), Float.valueOf(clf_lon), cell_distance);

				if (cell_distance.length > 1) {

					// Bearing comes as -180 to 180 degrees and is turned into 0 to 360; e.g. -45
					// becomes 315.
					if (cell_distance[1] < 0) {
						cell_distance[1] = 360 + cell_distance[1];
					}

					cell_dist = Integer.toString(Math.round(cell_distance[0]));
					cell_bear = Integer.toString(Math.round(cell_distance[1]));

				}

			} else {
				cell_dist = "?";
				cell_bear = "?";
			}

		}

		public void onProviderDisabled(String provider) {
			Log.i(TAG,"GPS OFF");
		}

		public void onProviderEnabled(String provider) {
			Log.i(TAG,"GPS ON");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i(TAG,"GPS Prov changed to " + provider + " stat " + status);
		}

	}

	/**
	 * Same as the GPS listener for network fixes, except that it does not touch mingpsacc, height
	 * or mLastLocationMillis.
	 */
	private class MyCoarseLocationListener implements LocationListener {

		public void onLocationChanged(Location loc) {

			gps_lat = "NaN";
			gps_lon = "NaN";
			gps_acc = (int) loc.getAccuracy();

			gps_dis = false;

			gps_lat = df.format(loc.getLatitude());
			gps_lon = df.format(loc.getLongitude());
			speed = String.valueOf(Math.round(loc.getSpeed() * 3.6)) + " km/h";

			mLastLocation = loc;

			if (gps_lat != "NaN" & clf_lat != "NaN") {

				Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
						Float.valueOf(clf_lat), Float.valueOf(clf_lon), cell_distance);

				if (cell_distance.length > 1) {

					if (cell_distance[1] < 0) {
						cell_distance[1] = 360 + cell_distance[1];
					}

					cell_dist = Integer.toString(Math.round(cell_distance[0]));
					cell_bear = Integer.toString(Math.round(cell_distance[1]));

				}

			} else {
				cell_dist = "?";
				cell_bear = "?";
			}

		}

		public void onProviderDisabled(String provider) {
			Log.i(TAG,"Coarse OFF");
		}

		public void onProviderEnabled(String provider) {
			Log.i(TAG,"CoarseS ON");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i(TAG,"GPS Prov changed to " + provider + " stat " + status);


			// Status 0 and 1 (out of service and temporarily unavailable) clear the position
			// fields.
			switch (status) {

			case 0:
				gps_lon = "NaN";
				gps_lat = "NaN";
				gps_acc = 9999;
				speed = "--- km/h";
			case 1:
				gps_lon = "NaN";
				gps_lat = "NaN";
				gps_acc = 9999;
				speed = "--- km/h";
			}

		}

	}

	/**
	 * Handles each batch of scan results. Every AP is classified against the main list and the new
	 * list, stored or updated with the current position, and turned into the display columns. New
	 * entries are merged and sorted afterwards, followed by autosave, timing and open-network
	 * alerts.
	 */
	class WifiReceiver extends BroadcastReceiver {

		public void onReceive(Context c, Intent intent) {

			// While the lists are being synced the whole batch is ignored, and wifi_scan_not_busy
			// stays false until a batch is processed.
			if (datenbank_frei) {

				al_temp = new ArrayList<String>(50);
				al_update_temp = new ArrayList<String>(50);

				boolean neugefundene_aps = false;
				boolean neugefundene_update = false;

				int size = 0;

				wlan_gps_updates_now=0;

				String sb1_level = "RXL\n";
				String sb1_channel = "CH\n";
				String sb1_crypt = "\u03b4\n";
				String sb1_status = "S\n";
				String sb1 = "";
				String sb1_wlanmac = "BSSID\n";
				String sb1_lat = "NaN\n";
				String sb1_lon = "NaN\n";

				try {

					wifiList = mainWifi.getScanResults();
					
					// The sort runs first so the display columns below follow the chosen order.
					Collections.sort(wifiList, new Comparator<ScanResult>() {

						@Override
						public int compare(ScanResult o1, ScanResult o2) {

							int i = 0; 

							switch(wifisortorder) {

							case 0:
								i = o2.level - o1.level;
								break;
							case 1:
								i = o1.level - o2.level;
								break;
							case 2:
								i = o2.frequency - o1.frequency;
								break;
							case 3:
								i = o1.frequency - o2.frequency;
								break;
							case 4:
								i = o2.SSID.compareTo(o1.SSID);
								break;
							case 5:
								i = o1.SSID.compareTo(o2.SSID);
								break;
							case 6:
								i = o2.capabilities.compareTo(o1.capabilities);
								break;
							case 7:
								i = o1.capabilities.compareTo(o2.capabilities);
								break;
							default:
								i = o2.level - o1.level;

							}

							return i;
						}

					});

				} catch (Exception e) {
					Log.v(TAG,"WifiscanResults exception");
					e.printStackTrace();
				}

				String zeit = sdf_time.format(new Date());
				String datum = sdf_date.format(new Date());

				try {

					// A null list from a failed getScanResults makes size() throw, so size falls
					// back to 0 and the loop is skipped.
					size = wifiList.size();

				} catch (Exception e) {
					size = 0;
					Log.e(TAG,"wifilistsize exception ->" + size);
				}

				for (int i = 0; i < size; i++) {

					// First looks in the main list, then in the list of APs found since the last
					// sync; only an AP in neither is new.
					int erg = binarySearch(al, wifiList.get(i).BSSID.toString());

					if (erg < 0) {

						int erg2 = binarySearch(al_neu, wifiList.get(i).BSSID.toString());

						if (erg2 < 0) {

							int acc = 0;

							// Score of how good this sighting is for positioning; higher is
							// better. Example: level -60 with gps_acc 10 gives -65, while level
							// -80 with gps_acc 40 gives -100.
							acc = wifiList.get(i).level - gps_acc/2 ;

							// The SSID filter removes ";" and every character outside the allowed
							// set, so an SSID cannot split the entry fields. New entries go to
							// al_temp, so al_neu stays sorted for the searches in this loop.
							al_temp.add(wifiList.get(i).BSSID.toString().toUpperCase()
									+ ";" + gps_lat + ";" + gps_lon + ";"
									+ wifiList.get(i).SSID.toString().replaceAll("[;[^\\w@#*/!\u00df%&(){}+=?-~<>,.:\\[\\] ]]", "")

									+ ";" + cap2chr2Neu(wifiList.get(i).capabilities.toString())
									+ ";" + String.valueOf(acc)
									+ ";" + wlanType(wifiList.get(i).capabilities.toString())
									+ ";" + String.valueOf(freq2ch(wifiList.get(i).frequency))
									+ ";" + String.valueOf(wifiList.get(i).level)
									+ ";" + datum  + ";" + zeit);

							neue_aps++;
							neugefundene_aps = true;

							// Status letters per row: N new, n known new, U new entry updated, u
							// main entry updated, blank unchanged.
							sb1_status += "N";
							sb1_lat = sb1_lat + gps_lat + "\n";
							sb1_lon = sb1_lon + gps_lon + "\n";

						} else {

							String[] ss = null;

							String entry = al_neu.get(erg2);

							ss = entry.split(";");

							String st = "n";

							if (!gps_lon.equals("NaN")) {

								int stored_acc = -9999;
								int acc = 0;
								int new_acc = 0;

								try {
									// An unparsable stored score stays -9999, so any reading with
									// a position replaces that entry.
									stored_acc = Integer.parseInt(ss[5]);	
								} catch(NumberFormatException e) {

								}

								acc = wifiList.get(i).level - gps_acc/2 ;																								
								new_acc=acc;

								// The stored position is kept when it exists and the new score is
								// not better. Example: stored -70 against -65 leads to an update,
								// while -100 keeps the stored one.
								if (!ss[1].equals("NaN") & (acc <= stored_acc) ) {

									sb1_lat = sb1_lat + ss[1] + "\n";
									sb1_lon = sb1_lon + ss[2] + "\n";

								} else {

									String updated_entry = wifiList.get(i).BSSID.toString().toUpperCase()
											+ ";" + gps_lat + ";" + gps_lon + ";"
											+ wifiList.get(i).SSID.toString().replaceAll("[;[^\\w@#*/!\u00df%&(){}+=?-~<>,.:\\[\\] ]]", "")

											+ ";" + cap2chr2(wifiList.get(i).capabilities.toString())
											+ ";" + String.valueOf(new_acc)
											+ ";" + wlanType(wifiList.get(i).capabilities.toString())
											+ ";" + String.valueOf(freq2ch(wifiList.get(i).frequency))
											+ ";" + String.valueOf(wifiList.get(i).level)
											+ ";" + datum  + ";" + zeit;

									al_neu.set(erg2,updated_entry);
									wlan_gps_updates++;
									wlan_gps_updates_now++;
									st = "U";

									sb1_lat = sb1_lat + gps_lat + "\n";
									sb1_lon = sb1_lon + gps_lon + "\n";

								}


							} else {

								sb1_lat = sb1_lat + ss[1] + "\n";
								sb1_lon = sb1_lon + ss[2] + "\n";

							}

							sb1_status += st;


						}

					} else {

						// AP already in the main list. Updates use the same rule as above, and
						// each update is also recorded in al_update so the next sync can write it
						// into al.
						String[] ss = null;

						String entry = al.get(erg);
						ss = entry.split(";");

						if (!gps_lon.equals("NaN")) {

							int stored_acc = -9999;
							int acc = 0;
							int new_acc = 0;

							try {
								stored_acc = Integer.parseInt(ss[5]);	
							} catch(NumberFormatException e) {

							}

							acc = wifiList.get(i).level - gps_acc/2 ;																								
							new_acc=acc;

							if (!ss[1].equals("NaN") & (acc <= stored_acc) ) {
								sb1_status += " ";
								sb1_lat = sb1_lat + ss[1] + "\n";
								sb1_lon = sb1_lon + ss[2] + "\n";

							} else {

								String updated_entry = wifiList.get(i).BSSID.toString().toUpperCase()
										+ ";" + gps_lat + ";" + gps_lon + ";"
										+ wifiList.get(i).SSID.toString().replaceAll("[;[^\\w@#*/!\u00df%&(){}+=?-~<>,.:\\[\\] ]]", "")

										+ ";" + cap2chr2(wifiList.get(i).capabilities.toString())
										+ ";" + String.valueOf(new_acc)
										+ ";" + wlanType(wifiList.get(i).capabilities.toString())
										+ ";" + String.valueOf(freq2ch(wifiList.get(i).frequency))
										+ ";" + String.valueOf(wifiList.get(i).level)
										+ ";" + datum  + ";" + zeit;

								al.set(erg,updated_entry);

								wlan_gps_updates++;
								wlan_gps_updates_now++;
								sb1_status += "u";

								sb1_lat = sb1_lat + gps_lat + "\n";
								sb1_lon = sb1_lon + gps_lon + "\n";

								// An AP already in al_update is overwritten in place; otherwise it
								// is added after the loop, keeping al_update sorted during the
								// pass.
								int erg3 = binarySearch(al_update, wifiList.get(i).BSSID.toString());

								if (erg3 < 0) {
									al_update_temp.add(updated_entry);
									neugefundene_update = true;
								} else
									al_update.set(erg3, updated_entry);

							}

						} else {
							sb1_status += " ";
							sb1_lat = sb1_lat + ss[1] + "\n";
							sb1_lon = sb1_lon + ss[2] + "\n";

						}



					}


					// Display column texts, one line per AP in sorted scan order.
					sb1 = sb1 + wifiList.get(i).SSID.toString() + "   " + 
							"\n";

					sb1_level += String.valueOf(wifiList.get(i).level) + "\n";
					sb1_channel += String.valueOf(freq2ch(wifiList.get(i).frequency)) + "\n";
					sb1_crypt += cap2chr(wifiList.get(i).capabilities.toString()) + "\n";

					sb1_status += "\n";
					sb1_wlanmac = sb1_wlanmac + wifiList.get(i).BSSID.toString() + "   " + "\n";

					if (wifiList.get(i).level > max_wlan_rxl)
						max_wlan_rxl = wifiList.get(i).level;

				}

				// Merged and sorted only after the loop, so every binarySearch during the pass saw
				// a sorted list.
				if (neugefundene_aps) {
					al_neu.addAll(al_temp);		
					Collections.sort(al_neu);
				}

				if (neugefundene_update) {
					al_update.addAll(al_update_temp);		
					Collections.sort(al_update);
				}

				// The total subtracts the header line of al. Example: al with 101 lines and 5 new
				// entries shows 105.
				String sb1_head = "SSID " + String.valueOf(size) + "\t\t" + "\u03a3"
				+ " " + String.valueOf(al.size()-1+al_neu.size())
				+ " (" + String.valueOf(neue_aps) + " / " + wlan_gps_updates + ")" + "\n" + sb1;

				sb_head = sb1_head;
				sb_level = sb1_level;
				sb_channel = sb1_channel;
				sb_crypt = sb1_crypt;
				sb_status = sb1_status;
				sb_wlanmac = sb1_wlanmac;
				sb_lat = sb1_lat;
				sb_lon = sb1_lon;

				// Writes the pending lists after more than 300 processed batches, so a crash loses
				// at most that much.
				if (wlan_auto_save_intervall > 300) {

					wlan_auto_save_intervall = 0;
					
					Log.v(TAG, "start write neu_wlan autosave");
					try {
						writeFile2(al_neu,gmon_dir + "/neue_wlan.txt");
					} catch (IOException e) {
						Log.v(TAG, "IOException writeFile neue_wlan autosave");
					}

					Log.v(TAG, "End write neu_wlan autosave");

					try {
						writeFile2(al_update,gmon_dir + "/updated_wlan.txt");
					} catch (IOException e) {
						Log.v(TAG, "IOException writeFile updated_wlan autosave");
					}

					Log.v(TAG, "End write updated_wlan autosave");
					
				}
				
				wlan_auto_save_intervall++;

				if (size > max_ap)
					max_ap = size;

				// zstVorher was set when the timer requested the scan, so this covers both the
				// scan and this processing.
				long zstNachher = System.currentTimeMillis();

				scan_time = zstNachher - zstVorher;

				if (max_time < zstNachher - zstVorher) {
					max_time = (zstNachher - zstVorher);
					max_new = al_temp.size();
					max_wlan = size;
					max_gps_updates_now = wlan_gps_updates_now;
				}

				// wlan_open rises only for newly found open APs, so each new open network triggers
				// the sound and the spoken alert once.
				if (wlan_open > wlan_open_old) {
					wlan_open_old = wlan_open;

					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

					boolean audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;

					if (audioOn & opensound) {

						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

						try {
							mMediaPlayer.prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						mMediaPlayer.start();
					}

					audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;
					audioOn = tts_ok & audioOn;

					if (tts_voice > 0 & audioOn & tts_open) {
						
						tts.speak(tts_text_open_1[tts_voice], TextToSpeech.QUEUE_FLUSH, null);
						
					}

				}

				// Allows the timer to request the next scan.
				wifi_scan_not_busy = true;

			}

		}

	}

	/**
	 * Replaces the stored cell list with the lines of the chosen file inside one transaction. Bad
	 * lines are counted and listed, and completion is reported through clfimport_handler in both
	 * the success and the error case.
	 */
	public class clfimportThread extends Thread {

		@Override
		public void run() {

			Log.v(TAG, "start clf import thread");

			BufferedReader in = null;
			String line;

			String[] clf_line;

			String datum = sdf_date.format(new Date());

			tracker.trackPageView("/CLF_IMPORT");
			tracker.dispatch();

			clf_error_lines.setLength(0);
			
			clf_z = 0;
			clf_ez = 0;

			try {				

				// Opened first, so a missing or unreadable file leaves the stored cells in place.
				in = new BufferedReader(new InputStreamReader(new FileInputStream(clffilepath)));

				Log.v(TAG,"start clear ");
				
				// Clearing happens only after the file opened, and before the transaction starts.
				DBHelper.clearDB(db, "clf");

				Log.v(TAG,"end clear ");
				
				// One transaction for all inserts, committed after the last line.
				db.beginTransaction();

				while ((line = in.readLine()) != null) {

					clf_z ++;

					clf_line = line.split(";");

					try {

						ContentValues values = new ContentValues();

						values.put("net", Integer.parseInt(clf_line[0]));
						values.put("cid", Integer.parseInt(clf_line[1]));
						values.put("lac", clf_line[2]);
						values.put("rnc", Integer.parseInt(clf_line[3]));
						values.put("lat", Float.valueOf(clf_line[4]));
						values.put("lon", Float.valueOf(clf_line[5]));
						values.put("rat", Integer.parseInt(clf_line[6]));
						values.put("description", clf_line[7]);
						values.put("rfu", Integer.parseInt(clf_line[8]));
						values.put("timestamp", System.currentTimeMillis());
						db.insert("clf", null, values);

					} catch (Exception e) {
						Log.e(TAG,clf_z + " clf import line exception");
						clf_ez++;
						clf_error_lines.append(clf_z);
						clf_error_lines.append(";");
						e.printStackTrace();
					}

				}

				db.setTransactionSuccessful();
				db.endTransaction();

				in.close();

				// The handler runs on the main thread, shows the result toast and resumes cell
				// lookups.
				clfimport_handler.sendMessage(clfimport_handler.obtainMessage());

				Log.e(TAG,clf_z + " clf import thread finished");

			} catch (Exception e) {

				Log.e(TAG,clf_z + " clf import thread exception");
				e.printStackTrace();
				// A read error ends the transaction and closes the file, so the database is not
				// left locked.
				if (db != null && db.inTransaction())
					db.endTransaction();
				try {
					if (in != null)
						in.close();
				} catch (IOException e1) {
				}
				clfimport_handler.sendMessage(clfimport_handler.obtainMessage());
			}

		}
	}

	/**
	 * Completion handler created with the service on the main thread, so the toast can be shown
	 * from the import thread's message.
	 */
	Handler clfimport_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.v(TAG, "clfimport_handler called");

			show_clfimport_ready();

			do_clf_scan = true;

		}
	};

	Handler clfimport_start_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.v(TAG, "clfimport_handler called");

			show_clfimport_start();

		}
	};
	
	/**
	 * Writes a dated export file: the header, then main-list entries last updated today, then
	 * every entry from the new list. Completion is reported through export_handler in both
	 * outcomes.
	 */
	public class exportThread extends Thread {


		@Override
		public void run() {

			Log.v(TAG, "start export thread");

			String datum = sdf_date.format(new Date());

			tracker.trackPageView("/WLAN_EXPORT");
			tracker.dispatch();

			try {

				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(gmon_dir + "/gmon_wlan_export_" + file_date.format(new Date()) + ".txt" )));

				bw.write(WLAN_HEADER);
				bw.newLine();

				for (String string : al) {

					// Field 9 holds the date in sdf_date form. The header's field 9 is "Date", so
					// the header is not written a second time.
					if (string.split(";")[9].equals(datum)) {
						bw.write(string);
						bw.newLine();
					}
				}

				Log.v(TAG, "end export al");


				for (String string : al_neu) {
					bw.write(string);
					bw.newLine();
				}

				Log.v(TAG, "end export al_neu");

				bw.flush();
				bw.close();

				Log.v(TAG, "end export thread");

				export_handler.sendMessage(export_handler.obtainMessage());

				Log.v(TAG, "handler export thread called");

			} catch (Exception e) {

				Log.e(TAG, "export thread exception");
				e.printStackTrace();
				export_handler.sendMessage(export_handler.obtainMessage());
			}


		}
	}

	/**
	 * Writes a dated KML file with one placemark per positioned AP, styled by encryption name.
	 * With openexport only open APs of the main list are written, and the file name changes.
	 */
	public class kmlThread extends Thread {


		@Override
		public void run() {

			Log.v(TAG, "start kml thread");

			int z = 0;

			tracker.trackPageView("/KML_EXPORT");
			tracker.dispatch();

			try {

				boolean first = true;
				String datei;
				
				if (openexport) 
					datei = "/gmon_wlan_open_";
				else 
					datei = "/gmon_wlan_";
						
				
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(gmon_dir + datei + file_date.format(new Date()) + ".kml" )));
				bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n" +
						"<Style id='Open'>\n  <IconStyle>\n  <color>ff00ff00</color>\n\t<scale>0.5</scale>\n\t<Icon>\n\t  <href>http://maps.google.com/mapfiles/kml/pal4/icon57.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n" +
						"<Style id='Wep'>\n  <IconStyle>\n  <color>ff00ffff</color>\n\t<scale>0.5</scale>\n\t<Icon>\n\t  <href>http://maps.google.com/mapfiles/kml/pal4/icon57.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n" +
						"<Style id='WpaPsk'>\n  <IconStyle>\n  <color>ff0080ff</color>\n\t<scale>0.5</scale>\n\t<Icon>\n\t  <href>http://maps.google.com/mapfiles/kml/pal4/icon57.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n" +
						"<Style id='Wpa'>\n  <IconStyle>\n  <color>ff0080ff</color>\n\t<scale>0.5</scale>\n\t<Icon>\n\t  <href>http://maps.google.com/mapfiles/kml/pal4/icon57.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n" +
						"<Style id='WPA2'>\n  <IconStyle>\n  <color>ff0000ff</color>\n\t<scale>0.5</scale>\n\t<Icon>\n\t  <href>http://maps.google.com/mapfiles/kml/pal4/icon57.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n" +
						"<Style id='?'>\n  <IconStyle>\n  <color>ffffffff</color>\n\t<scale>0.5</scale>\n\t<Icon>\n\t  <href>http://maps.google.com/mapfiles/kml/pal4/icon57.png</href>\n\t</Icon>\n  </IconStyle>\n</Style>\n");

				for (String string : al) {

					z++;

					// Skips index 0, the header line of al.
					if (first) first=false;
					else
					{

						String[] line = string.split(";");					
						
						boolean go;

						if (openexport)
							if (line[4].contains("Open")) go = true; else go=false;
						else
							go = true;


						// Entries with no stored position are left out.
						if (!line[1].contains("NaN") & go) {

							line[3] = line[3].replaceAll("[_[^\\w\\d\u2030\u00b8\u02c6\u0192\u2039\u00f7\\+\\- ]]", "");

							bw.write("  <Placemark>\n\t<description><![CDATA[SSID: <b>" + line[3]
									+ "</b><br/>BSSID: <b>" + line[0] 
											+ "</b><br/>Crypt: <b>" + line[4]
													+ "</b><br/>Channel: <b>" + line[7]
															+ "</b><br/>Level: <b>" + line[8] + "dBm</b><br/>Last Update: <b>"
															+ line[9] + " " + line[10]	+  "</b>]]></description>\n\t<styleUrl>#" + line[4] + "</styleUrl>\n\t <Point>\n\t  <coordinates>"
															+ line[2].replace(",", ".") + "," 
															+ line[1].replace(",", ".")	+ "</coordinates>\n\t </Point>\n  </Placemark>\n");

						}

					}	

				}

				// Entries from the new list are written without the openexport filter and start
				// hidden through visibility 0.
				for (String string : al_neu) {

					String[] line = string.split(";");

					if (!line[1].contains("NaN")) {

						line[3] = line[3].replaceAll("[_[^\\w\\d\u2030\u00b8\u02c6\u0192\u2039\u00f7\\+\\- ]]", "");

						bw.write("  <Placemark>\n\t<description>" + line[3]
								+ "\n" + line[0]
										+ "</description>\n\t<styleUrl>#" + line[4] + "</styleUrl>\n\t<visibility>0</visibility>\n\t <Point>\n\t  <extrude>1</extrude>\n\t  <altitudeMode>relativeToGround</altitudeMode>\n\t  <coordinates>"
										+ line[2].replace(",", ".") + "," 
										+ line[1].replace(",", ".")	+ "</coordinates>\n\t </Point>\n  </Placemark>\n");

					}
				}

				bw.write("</Document>\n</kml>");
				Log.v(TAG, "end kml export al");

				bw.flush();
				bw.close();

				Log.v(TAG, "end kml thread");

				kml_handler.sendMessage(kml_handler.obtainMessage());

				Log.v(TAG, "handler kml thread called");

				do_kml_export = false;

			} catch (Exception e) {

				Log.e(TAG, "kml thread exception line: " + String.valueOf(z));
				e.printStackTrace();
				kml_handler.sendMessage(kml_handler.obtainMessage());
				do_kml_export = false;
			}


		}
	}

	/**
	 * Folds al_neu into al and applies al_update to matching entries while WifiReceiver is paused.
	 * It rewrites gmon_wlan.txt when anything changed, deletes the pending files, then stops the
	 * service if finish is set or starts the timer on the first run.
	 */
	public class wlan_sync_Thread extends Thread {

		@Override
		public void run() {

			try {

				Log.v(TAG, "wlan_sync thread");

				Log.v(TAG, "Service Heap size: " + Debug.getNativeHeapSize() / 1024);
				Log.v(TAG, "Service Heap free: " + Debug.getNativeHeapFreeSize() / 1024);
				Log.v(TAG, "Service Heap alloc: " + Debug.getNativeHeapAllocatedSize() / 1024);

				if (wlanscan) {

					// merge new entries into the main list
					if (al_neu.size() > 0) {

						datenbank_frei = false;

						Log.d(TAG, "wlan_sync neu start");

						// Sorting after the merge restores the order binarySearch needs; the
						// header stays first because of its leading space.
						al.addAll(al_neu);
						Collections.sort(al);
						al_neu.clear();

						new File(gmon_dir + "/neue_wlan.txt").delete();

						Log.d(TAG, "wlan_sync neu stop");

					}

					// replace updated entries in the main list
					if (al_update.size() > 0) {

						datenbank_frei = false;

						Log.d(TAG, "wlan_sync updated start ");

						for (int i = 0; i < al_update.size(); i++) {

							String[] entry = al_update.get(i).split(";");

							// Index 0 holds the header, so only hits above 0 are replaced.
							int erg = binarySearch(al, entry[0]);

							if (erg > 0)
								al.set(erg, al_update.get(i));
							else
								Log.d(TAG, "wlan_sync updated not found ");

						}

						al_update.clear();

						new File(gmon_dir + "/updated_wlan.txt").delete();

						Log.d(TAG, "wlan_sync update stop");

					}

					// datenbank_frei is false here only when one of the merges above ran, so the
					// main file is rewritten only after a change.
					if (!datenbank_frei) {

						Log.v(TAG, "start write al");
						try {
							writeFile2(al, gmon_dir + "/gmon_wlan.txt");
						} catch (IOException e) {
							Log.v(TAG, "IOException writeFile");
						}

						Log.v(TAG, "End write updated al");

					}

					Log.v(TAG, "a l size: " + al.size());

					datenbank_frei = true;

				}

				// Stopping here, after saving, makes onDestroy run with the lists already merged.
				if (finish) {
					Log.v(TAG, "service finish called");
					Log.v(TAG, "a l size: ");
					stopSelf();
				}

				// The timer is created once; later sync calls leave the running schedule alone.
				if (timer == null) {
					Log.v(TAG, "service timer im  wlan_sync");
					timer = new Timer();
					timer.scheduleAtFixedRate(task, 1000, 1000);
					Log.v(TAG, "Timer start");
				}

			} catch (Throwable e) {

			}

		}
	}

	/**
	 * Main-thread completion handler for exportThread; it shows the result and lets the timer scan
	 * again.
	 */
	Handler export_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.v(TAG, "export_handler called");

			show_export_ready();

			do_wlan_scan = true;

		}
	};

	Handler kml_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.v(TAG, "kml_handler called");

			show_kml_ready();

			do_wlan_scan = true;

		}
	};

	Handler export_start_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.v(TAG, "export_handler called");

			show_export_start();
			
		}
	};

	Handler kml_start_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.v(TAG, "kml_handler called");

			show_kml_start();
			

		}
	};

	
	/**
	 * Runs when the loader finishes, so the first sync and the start of the timer happen only
	 * after the lists are in memory.
	 */
	Handler start_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.v(TAG, "start_handler called");
			
			if (wlan_restored) {
				show_wlan_restored();
			}

			wlan_sync_thread = new wlan_sync_Thread();
			wlan_sync_thread.start();

		}
	};


	/**
	 * Reads phone identifiers and the phone type, prompts for location settings when needed, and
	 * starts the loader thread. It also starts network location when that option is on.
	 */
	@SuppressWarnings("deprecation")
	public void Start() {

		Log.v(TAG,"onStart Service=" + erster_start);

		imsi = tm.getSubscriberId();
		imei = tm.getDeviceId();
		simid = tm.getSimSerialNumber();
		phonetype = tm.getPhoneType();

		PackageInfo pinfo = null;

		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		String versionName = pinfo.versionName;	
		
		tracker.trackPageView("/start/" + versionName);
		
		tracker.dispatch();
		
		Intent i = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


		// Opens the location settings when a provider the preferences rely on is off: network when
		// networkgps is set, GPS when enabled_gps is set.
		if ((!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) & networkgps)
				| (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) & enabled_gps)) {

			Toast.makeText(
					this,
					"GPS or NETWORK location is disabled!\nPlease enable GPS and NETWORK in the location settings.",
					Toast.LENGTH_LONG).show();
			
			gps_dis = true;
			
			startActivity(i);

		}

		if (!enabled_gps)
			gps_dis = true;
		
		Log.v(TAG,"start load db");

		// On first start it loads the main list, checking it against gmon_wlan.bak, and the
		// pending new and updated lists. It then posts to start_handler, which starts the first
		// sync and the timer.
		load_db = new Thread(new Runnable() {

			public void run() {
				try {

					if (erster_start) {

						datenbank_frei = false;

						erster_start = false;

						// all wlan stuff
						if (wlanscan) {

							al = new ArrayList<String>(30000);
							al_neu = new ArrayList<String>(500);
							al_update = new ArrayList<String>(500);

							long countline = 0;
							long countline_backup = 0;

							Log.v(TAG, "start readfile al");


							try {

								// Counts backup lines; without a backup the count is -1, so any
								// main file counts as at least as long.
								File f = new File(gmon_dir + "/gmon_wlan.bak");
								BufferedReader inb = new BufferedReader(new FileReader(f));

								while (inb.readLine() != null)
									countline_backup++;

								inb.close();

							} catch (IOException e) {
								countline_backup =-1;
								Log.v(TAG, "IOException countline backup");
							}

							Log.v(TAG, "countline backup: " + countline_backup);

							try {

								al = loadFile2(gmon_dir + "/gmon_wlan.txt");

								al.trimToSize();

								countline = al.size();

								Log.v(TAG, "db size: " + countline);


								// A main file at least as long as the backup refreshes the backup;
								// a shorter one is treated as damaged and replaced from the
								// backup. Example: backup 1200 lines against main 1100 restores
								// the backup.
								if (countline >= countline_backup) {

									writeFile2(al, gmon_dir + "/gmon_wlan.bak");
									Log.v(TAG, "backup written to sd");

								} else if (countline < countline_backup) {

									al.clear();
									al = loadFile2(gmon_dir + "/gmon_wlan.bak");

									writeFile2(al, gmon_dir + "/gmon_wlan.txt");

									Log.v(TAG, "backup database restored");
									wlan_restored = true;


								}

							} catch (IOException e) {

								// Without a main file, the backup is used when it has any lines;
								// otherwise the list starts with only the header line.
								if (countline < countline_backup) {


									al.clear();
									al = loadFile2(gmon_dir + "/gmon_wlan.bak");

									writeFile2(al, gmon_dir + "/gmon_wlan.txt");

									Log.v(TAG, "backup database restored 2");
									wlan_restored = true;

								} else
									al.add(WLAN_HEADER);

								Log.v(TAG, "IOException loadFile al");
							}

							Log.v(TAG, "end read al");

							// read new entries

							try {

								// A missing file keeps the empty list created above.
								al_neu = loadFile2(gmon_dir + "/neue_wlan.txt");

							} catch (IOException e1) {
								Log.v(TAG, "IOException loadFile neue_wlan");
							}

							Log.v(TAG, "end read neue_wlan");

							// read updated entries

							try {

								al_update = loadFile2(gmon_dir + "/updated_wlan.txt");

							} catch (IOException e1) {
								Log.v(TAG, "IOException loadFile updated");
							}

							Log.v(TAG, "end read updated_wlan");

							datenbank_frei = true;

						}

						// Posted even when scanning is off, so the timer still starts and
						// updateTime runs.
						start_handler.sendMessage(start_handler.obtainMessage());


					}

				} catch (Throwable t) {

				}

			}

		});
		
		if (wlanscan) {
			Toast.makeText(this, "Loading Database " + gmon_dir + "/gmon_wlan.txt...",
					Toast.LENGTH_LONG).show();
		}

		load_db.start();

		// Network location starts at once; the GPS status listener removes it again when a GPS fix
		// becomes current.
		if (networkgps) {

			Coarse_off = false;
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListenerCoarse);

			Log.i(TAG,"locationListenerCoarse started");

		}
	}

	/**
	 * Called by the TTS engine after creation; sets the chosen language and speaks the welcome
	 * text when notification volume is on.
	 */
	@Override
	public void onInit(int status) {

		Log.v(TAG, "tts onInit " + tts_voice);

		if (status == TextToSpeech.SUCCESS) {

			int result = 0;

			switch (tts_voice) {
			case 1:
				result = tts.setLanguage(Locale.ENGLISH);
				break;
			case 2:
				result = tts.setLanguage(Locale.GERMAN);
				break;
			default:
				result = TextToSpeech.LANG_NOT_SUPPORTED;
				break;
			}

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				// Language data is missing or the language is not supported.
				tts_ok = false;
				Toast.makeText(this, "Language is not available", Toast.LENGTH_LONG).show();
				Log.e(TAG, "Language is not available.");
			} else {
				// The TTS engine has been successfully initialized.
				tts_ok = true;
				// Greet the user.

				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				boolean audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;

				if (tts_welcome & audioOn) {
					tts.speak(tts_text_welcome[tts_voice], TextToSpeech.QUEUE_ADD, null);
				}

			}
		} else {
			// Initialization failed.
			tts_ok = false;
			Toast.makeText(this, "Could not initialize Text-To-Speech engine", Toast.LENGTH_LONG).show();
			Log.e(TAG, "Could not initialize TextToSpeech.");
		}			  

	}

	/**
	 * Turns each signal reading into rxl, qual, rsrp, rsrq and ecio for the current network. It
	 * collects variation statistics and may speak the RXL.
	 */
	final PhoneStateListener phoneListener = new PhoneStateListener() {

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {

			sig_count++;

			if (GsmOemSignalStrengthValid) {

				try {
					// The OEM value is read first because a value below -1 overrides the standard
					// RXL computed next.
					rxl_oem = Integer.parseInt(GsmOemSignalStrength.invoke(signalStrength).toString());

					if (rxl_count>1)
						rxl_test1 +=Math.abs(rxl_old1-rxl_oem);

					rxl_old1=rxl_oem;

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}

			rxl = signalStrength.getGsmSignalStrength();

			// The GSM reading is an ASU value from 0 to 31 with 99 for unknown; dBm = 2*ASU-113,
			// so ASU 20 gives -73.
			rxl = (2 * rxl) - 113;
			if (rxl_oem < -1)
				rxl = rxl_oem;

			if (rxl_count>1)
				rxl_test +=Math.abs(rxl_old-rxl);

			rxl_old=rxl;

			rxl_count++;

			// ASU 99 gives 2*99-113 = 85, which is shown as -115.
			if (rxl ==85) rxl=-115;

			if (GsmOemBitErrorRateValid) {

				try {

					qual_count++;
					qual = Integer.parseInt(GsmOemBitErrorRate.invoke(signalStrength).toString());
					qual_oem = qual;

					if (qual_count>1)
						rxq_test +=Math.abs(qual_old-qual);

					qual_old=qual;

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}

			// The standard bit-error rate is used unless the OEM signal value was valid, in which
			// case the OEM bit-error value read above wins.
			qual = signalStrength.getGsmBitErrorRate();

			if (rxl_oem < -1) {
				qual = qual_oem;
				isQualOem = true;
			}

			// LTE values are read only on LTE; otherwise rsrp becomes 0 and rsrq -1.
			if (networktype == TelephonyManager.NETWORK_TYPE_LTE & LteRsrpValid) {

				try {

					lte_count++;
					// The sign is forced negative, so 95 and -95 both give -95.
					rsrp = Math.abs(Integer.parseInt(LteRsrp.invoke(signalStrength).toString())) * -1;

					if (lte_count>1)
						rsrp_test +=Math.abs(rsrp_old-rsrp);

					rsrp_old=rsrp;

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			} else
				rsrp = 0;

			if (rsrp > 999) rsrp = 999;

			if (networktype == TelephonyManager.NETWORK_TYPE_LTE & LteRsrqValid) {

				try {

					lte_count2++;
					rsrq = Integer.parseInt(LteRsrq.invoke(signalStrength).toString());

					if (lte_count2>1)
						rsrq_test +=Math.abs(rsrq_old-rsrq);

					rsrq_old=rsrq;

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			} else
				rsrq = -1;

			if (rsrq > 999) rsrq = -999;

			if (GsmDbmValid) {

				try {

					gsmdbm_count++;
					gsmdbm = Integer.parseInt(GsmDbm.invoke(signalStrength).toString());

					if (gsmdbm_count>1)
						gsmdbm_test +=Math.abs(gsmdbm_old-gsmdbm);

					gsmdbm_old=gsmdbm;

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			} else
				gsmdbm = 99;

			// The UMTS Ec/Io getter is used only for network types above 2.
			if (UmtsEcioValid & networktype > 2) {

				try {

					umtsecio_count++;
					umtsecio = Integer.parseInt(UmtsEcio.invoke(signalStrength).toString());
					ecio = umtsecio;

					if (umtsecio_count>1)
						umtsecio_test +=Math.abs(umtsecio_old-umtsecio);

					umtsecio_old=umtsecio;

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			} else
				umtsecio = 99;

			// This runs after the UMTS block. When the method exists its value replaces ecio; when
			// it does not, ecio keeps the UMTS reading, or becomes 99 without one.
			if (gwEcioValid) {

				try {

					gwecio_count++;
					gwecio = Integer.parseInt(gwEcio.invoke(signalStrength).toString());
					ecio = gwecio;


					if (gwecio_count > 1)
						gwecio_test +=Math.abs(gwecio_old-gwecio);

					gwecio_old=gwecio;

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			} else if (umtsecio == 99)
				ecio = 99;

			// On CDMA phones the five fields are reused for CDMA and EVDO values, matching the
			// CDMA log header columns.
			if (phonetype == TelephonyManager.PHONE_TYPE_CDMA) {

				rxl = signalStrength.getCdmaDbm();
				qual = signalStrength.getCdmaEcio();
				rsrp = signalStrength.getEvdoDbm();
				rsrq = signalStrength.getEvdoEcio();
				ecio = signalStrength.getEvdoSnr();

			}

			// Checks the notification volume and TTS state before each mode in turn, so a reading
			// is spoken at most once.
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			boolean audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;
			audioOn = tts_ok & audioOn;
			audioOn = tts_voice > 0 & audioOn;

			// Example with the defaults -60 and -90: -95 is spoken in modes 3 and 4, -55 in modes
			// 2 and 4.
			if (tts_rxl == 1 & audioOn) {

				tts.speak(String.valueOf(rxl), TextToSpeech.QUEUE_ADD, null);

			} else {

				audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;
				audioOn = tts_ok & audioOn;
				audioOn = tts_voice > 0 & audioOn;
				audioOn = tts_rxl == 2  & audioOn;

				if (rxl >= tts_rxlup & audioOn) {
					tts.speak(String.valueOf(rxl), TextToSpeech.QUEUE_ADD, null);
				} else {

					audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;
					audioOn = tts_ok & audioOn;
					audioOn = tts_voice > 0 & audioOn;
					audioOn = tts_rxl == 3  & audioOn;

					if (rxl <= tts_rxllow & audioOn) {
						tts.speak(String.valueOf(rxl), TextToSpeech.QUEUE_ADD, null);
					} else {

						audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;
						audioOn = tts_ok & audioOn;
						audioOn = tts_voice > 0 & audioOn;
						audioOn = tts_rxl == 4  & audioOn;

						if ( (rxl <= tts_rxllow | rxl >= tts_rxlup) & audioOn) {
							tts.speak(String.valueOf(rxl), TextToSpeech.QUEUE_ADD, null);
						} 
					}
				}
			}			

		}

		// Reads the GSM cell location and splits large IDs into RNC and CID, taking operator data
		// from the last service state.
		@Override
		public void onCellLocationChanged(CellLocation loc) {

			Log.i(TAG, "onCellLocationChangedgmon");

			location = (GsmCellLocation) tm.getCellLocation();
			cellID = location.getCid();
			lac = location.getLac();
			slac = String.valueOf(lac);
			scid = String.valueOf(cellID);
			srnc = "n/a";

			if (cellID > 65535) {   // UMTS: split into RNC and CID
				// A cell ID above 65535 carries the RNC above the low 16 bits; e.g. hex 1a2b3c4
				// gives CID b3c4 = 46020 and RNC 1a2 = 418.
				t = Integer.toHexString(cellID);
				scid = t.substring(t.length() - 4);
				srnc = t.substring(0,t.length() - 4);
				cellID = Integer.parseInt(scid,16);
				rnc = Integer.parseInt(srnc,16);
				scid = String.valueOf(cellID);
				srnc = String.valueOf(rnc);
			}

			snet = servicestate.getOperatorNumeric();
			soperator = servicestate.getOperatorAlphaLong();

			Log.v(TAG, scid);

		}

		// Stores the latest state that updateTime reads every tick; before the first callback it
		// is the empty ServiceState from onCreate.
		@Override
		public void onServiceStateChanged(ServiceState state) {
			Log.i(TAG, "onServiceStatehChanged");
			servicestate = state;
			state_count++;
		}
	};

	/**
	 * Runs on every timer tick. It refreshes operator, network type and cell identity, and handles
	 * cell changes with sound, speech, database lookup and history. It also rebuilds the neighbour
	 * columns and the neighbour part of the log row, and writes the info text.
	 */
	@SuppressLint("NewApi") 
	private void updateTime() {

		int maxneighcell = 6;

		// A missing operator code becomes "00000", so the string operations below have a value.
		snet = servicestate.getOperatorNumeric();

		if (snet == null)
			snet = "00000";

		soperator = servicestate.getOperatorAlphaLong();
		
		if (!gsmdb_da) {
			soperator = "NO SDCARD->ALL DATA WILL BE LOST!";
		}

		// Read each tick; the LTE split and the 3G flags depend on it.
		networktype = tm.getNetworkType();

		if (networktype > 2)
			war_3g = true;

		if (gps_dis)
			soperator += " GPS Off";

		try {

			// Phone types 0 and 1 use GSM cell locations; CDMA phones use base station, system and
			// network IDs instead.
			if (phonetype <2) {

				location = (GsmCellLocation) tm.getCellLocation();
				GsmCellLocation.requestLocationUpdate();
				cellID = location.getCid();
				lac = location.getLac();
				LcellID = location.getCid();

				// getPsc exists from API level 9 on.
				if (Build.VERSION.SDK_INT >= 9) {
					psc = location.getPsc();
				} else {
					psc = -1;
				}

			} else {

				clocation = (CdmaCellLocation) tm.getCellLocation();
				CdmaCellLocation.requestLocationUpdate();
				cellID = clocation.getBaseStationId();
				lac = clocation.getSystemId();

				LcellID = clocation.getNetworkId();
				psc = clocation.getBaseStationLatitude();
				rnc = clocation.getBaseStationLongitude();

				// Integer.MAX_VALUE marks an unknown base station position.
				if  ( psc==Integer.MAX_VALUE | rnc==Integer.MAX_VALUE ) {
					blon = Double.NaN;
					blat = Double.NaN;
				} else {	

					// base station position is given in units of 0.25 seconds
					blat = psc * 90d / 1296000;
					// Longitude uses the same unit. Example: a latitude value of 207360 gives
					// 207360*90/1296000 = 14.4 degrees.
					blon = rnc * 180d / 2592000;

				}

				// psc and rnc served only as temporaries here; they are reset so PSC statistics
				// and logs do not pick them up.
				rnc = -1;
				psc = -1;

			}

		} catch (Exception e) {
			Log.v(TAG, "CID/LAC Exception updateTime remoteservice");
			e.printStackTrace();
		}

		scid = String.valueOf(cellID);
		slac = String.valueOf(lac);
		srnc = "n/a";

		// For operator "26207" on LTE the last two hex digits become a separate value. Example:
		// hex 12340e gives cell 1234 = 4660 and e = 14; since 14 is at least 12, psc becomes 2 and
		// rnc 2600.
		if (networktype == TelephonyManager.NETWORK_TYPE_LTE & snet.equals("26207")) {

			t = Integer.toHexString(cellID);
			srnc = t.substring(t.length() - 2);
			scid = t.substring(0,t.length() - 2);		
			int LTEcellID = Integer.parseInt(scid, 16);
			rnc = Integer.parseInt(srnc, 16);

			scid = String.valueOf(LTEcellID);
			srnc = String.valueOf(rnc);

			if (rnc >= 12) {
				psc = rnc - 12;
				rnc = 2600;
			}
			else {
				psc = rnc;
				rnc = 800;
			}
		} else if (cellID > 65535) {   // UMTS: split into RNC and CID

			// Same split as in onCircleLocationChanged: the low four hex digits are the CID and
			// the rest is the RNC.
			t = Integer.toHexString(cellID);
			scid = t.substring(t.length() - 4);
			srnc = t.substring(0,t.length() - 4);
			cellID = Integer.parseInt(scid,16);
			rnc = Integer.parseInt(srnc,16);

			scid = String.valueOf(cellID);
			srnc = String.valueOf(rnc);
		}

		// After a cell change, neighbours are searched around the GPS position, or around the
		// cell's database position without a fix. Without either, the flag stays set and the
		// search is tried again next tick.
		if (NachNeuerZelle & gsmdb_da) {

			try {
				
				if (gps_lat !="NaN") {
				
					nachbarn = DBHelper.searchCellTowerNeighbours(db,
							Float.valueOf((gps_lat.replace(",", "."))),
							Float.valueOf((gps_lon.replace(",", ".")))
							);

					NachNeuerZelle = false;
					NewNeighbourOverlay = true;
					
				} else if (clf_lat !="NaN") {
				
					nachbarn = DBHelper.searchCellTowerNeighbours(db,
							Float.valueOf(clf_lat.replace(",", ".")),
							Float.valueOf(clf_lon.replace(",", "."))
							);
					NachNeuerZelle = false;
					NewNeighbourOverlay = true;

				}
							
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		boolean audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;
		audioOn = tts_2g3g & audioOn;

		// Network types 1 and 2 count as 2G, 3 and above as 3G, and 0 as no coverage; the first
		// matching transition is spoken.
		if (tts_voice > 0 & audioOn & tts_ok) {

			if (oldnetworktype > 0 & networktype == 0)
				tts.speak(tts_text_2g3g_no[tts_voice], TextToSpeech.QUEUE_ADD, null);
			else if (oldnetworktype == 0 & networktype >= 3)
				tts.speak(tts_text_2g3g_3g[tts_voice], TextToSpeech.QUEUE_ADD, null);
			else if (oldnetworktype == 0 & (networktype == 1 | networktype == 2))
				tts.speak(tts_text_2g3g_2g[tts_voice], TextToSpeech.QUEUE_ADD, null);
			else if (oldnetworktype < 3 & networktype >= 3)
				tts.speak(tts_text_2g3g_2g3g[tts_voice], TextToSpeech.QUEUE_ADD, null);
			else if (oldnetworktype >= 3 & networktype < 3)
				tts.speak(tts_text_2g3g_3g2g[tts_voice], TextToSpeech.QUEUE_ADD, null);
			else if (oldnetworktype == 0 & networktype >= 3)
				tts.speak(tts_text_2g3g_3g[tts_voice], TextToSpeech.QUEUE_ADD, null);
			else if (oldnetworktype == 0 & (networktype == 1 | networktype == 1))
				tts.speak(tts_text_2g3g_2g[tts_voice], TextToSpeech.QUEUE_ADD, null);


		}


		if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {

			// The war report is spoken once the counter passes ttswar_interval*60 ticks, e.g.
			// interval 2 needs more than 120. The counter keeps running while the volume is off. The
			// report counts the WLAN lists, which exist only while WLAN scan is on.
			if (tts_war & wlanscan & tts_voice > 0 & tts_ok & ttswar_counter > (ttswar_interval*60)) {
				tts.speak(tts_text_war_1[tts_voice]+String.valueOf(neue_aps)+tts_text_war_2[tts_voice]+String.valueOf(wlan_open)+tts_text_war_3[tts_voice]+String.valueOf(al.size()-1+al_neu.size())+tts_text_war_4[tts_voice], TextToSpeech.QUEUE_ADD, null);
				ttswar_counter = 0;
			}

		}

		ttswar_counter++;

		// Saved after the comparison so the next tick sees this tick's type as the previous one.
		oldnetworktype = networktype;

		// A change of cell or area counts as a cell change, except while an import runs.
		if ((cellID != old_cellID | lac != old_lac) & snet != null & do_clf_scan) {

			String alte_zelle = String.valueOf(old_cellID);
			String alter_lac = String.valueOf(old_lac);

			old_cellID = cellID;

			// Only real PSC values enter the average reported in onDestroy.
			if (psc > -1 ) {
				psc_count++;
				psc_test += psc;
			}

			NachNeuerZelle = true;

			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;

			// Plays the notification sound only when notification volume is on and cell beeps are
			// enabled.
			if (audioOn & cell_beep) {

				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

				try {
					mMediaPlayer.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mMediaPlayer.start();
			}

			audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;
			audioOn = tts_ok & audioOn;

			// Speaks the old and new cell IDs; the old one was saved before old_cellID was
			// updated.
			if (tts_voice > 0 & audioOn & tts_handover) {
				tts.speak(tts_text_handover_1[tts_voice]+alte_zelle+tts_text_handover_2[tts_voice]+String.valueOf(cellID), TextToSpeech.QUEUE_ADD, null);

			}

			audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;
			audioOn = tts_ok & audioOn;
			audioOn = tts_voice > 0 & audioOn;
			audioOn = tts_lac & audioOn;

			// old_lac is still the previous value here and is updated right after.
			if (old_lac != lac & audioOn) {
				tts.speak(tts_text_lac_1[tts_voice]+alter_lac+tts_text_lac_2[tts_voice]+String.valueOf(lac), TextToSpeech.QUEUE_ADD, null);
			} 

			old_lac = lac;

			Log.v(TAG, "clf query start");

			// Zero-padded to five digits, e.g. LAC 1234 gives "01234", as the database searches
			// and history columns expect.
			String selac = new DecimalFormat("00000").format(lac);
			String secid = new DecimalFormat("00000").format(cellID);

			// -1 marks a non-GSM cell and -2 no service; both are written as five-character codes.
			if (cellID == -1 | lac == -1) { // Non GSM
				secid = "-0001";
				selac = secid;
			}
			if (cellID == -2 | lac == -2) { // Out of service
				secid = "-0002";
				selac = secid;
			}

			String zeit = sdf_time.format(new Date());

			// Each change inserts one line at the front: CID, LAC, network type and operator code
			// each take five characters followed by a space, then the time and a newline, 33
			// characters in all.
			cell_history.insert(0, secid);
			cell_history.insert(5, " ");

			cell_history.insert(6, selac);
			cell_history.insert(11, " ");

			cell_history.insert(12, nettype2str5(networktype));
			cell_history.insert(17, " ");

			cell_history.insert(18, snet);

			// When the builder is still shorter than 23 characters, as on a first entry with an
			// operator code shorter than five, the insert throws, and the catch pads with "00000".
			try {
				cell_history.insert(23, " ");
			} catch (Exception e) {
				cell_history.insert(18, "00000");
				cell_history.insert(23, " ");
			}

			cell_history.insert(24, zeit);
			cell_history.insert(32, "\n");

			int net = 0;

			// An operator code that is not numeric gives net 0 for the lookup.
			try {
				net = Integer.parseInt(snet);
			} catch (NumberFormatException e) {
				net = 0;
			}

			String[] result;

			// LTE uses the unsplit ID, operator 26207 has its own search, and all others use the
			// general search with the padded LAC.
			if (gsmdb_da) {

				if (networktype == TelephonyManager.NETWORK_TYPE_LTE) 
					result = DBHelper.searchLteCellTower(db, net, LcellID);
				else if (net == 26207)
					result = DBHelper.searchCellTower26207(db, net, cellID, selac);
				else
					result = DBHelper.searchCellTower(db, net, cellID, selac);
				
				// The search result is read as description, latitude and longitude.
				clf_description = result[0];
				clf_lat = result[1];
				clf_lon = result[2];

			} else {
				clf_description = "No SD card found!";
				clf_lat = "0";
				clf_lon = "0";
			}

			// Distance and bearing are recomputed at once for the new cell; the location listeners
			// update them with each later fix.
			if (clf_lat != "NaN" & gps_lat != "NaN") {

				try {

					Location.distanceBetween(Double.parseDouble(gps_lat.replace(",", ".")),
							Double.parseDouble(gps_lon.replace(",", ".")),
							Float.valueOf(clf_lat), Float.valueOf(clf_lon), cell_distance);

					if (cell_distance.length > 1) {

						if (cell_distance[1] < 0) {
							cell_distance[1] = 360 + cell_distance[1];
						}

						cell_dist = Integer.toString(Math.round(cell_distance[0]));
						cell_bear = Integer.toString(Math.round(cell_distance[1]));

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				cell_dist = "?";
				cell_bear = "?";
			}

			Log.v(TAG, "clf query stop" + clf_description);

		}			

		// A null list makes size() throw, so neignum falls back to 0 and only padding is logged.
		List<NeighboringCellInfo> neighCell = tm.getNeighboringCellInfo();

		int neignum = 0;
		try {
			neignum = neighCell.size();
			if (neignum > maxneighbour)
				maxneighbour = neignum;
		} catch (Exception e) {
			neignum = 0;

			e.printStackTrace();
		}

		neighcell_no = String.valueOf(neignum) + " Neighbour cells detected:";
		neighcell_count = "No.\n";
		neighcell_cid = "CID/PSC\n";
		neighcell_lac = "LAC\n";
		neighcell_rxl = "RXL\n";

		int nrxl = -115;

		logneigh = "";

		// The loop reuses the cellID and rnc fields for each neighbour. updateTime reads the
		// serving values again at its next call, and scid and srnc keep the serving cell for this
		// tick.
		for (int i = 0; i < neignum; i++) {

			try { 										

				NeighboringCellInfo thisCell = neighCell.get(i);

				int level = thisCell.getRssi();
				nrxl = level;

				if (nrxl> maxnrssi & nrxl< 99)
					maxnrssi=nrxl;

				// Seeing any raw neighbour RSSI from 32 to 98 sets the high flag for good and
				// saves it.
				if (!isHighNbRssi & maxnrssi < 99 & maxnrssi > 31 ) {
					isHighNbRssi = true;
					final SharedPreferences setting = settings.getAnwendungsEinstellungen(this);
					SharedPreferences.Editor editor = setting.edit();
					editor.putBoolean("bool_isHighNbRssi", isHighNbRssi);
					editor.commit();
					Log.v(TAG,"isHighNbRssi");
				}						

				// Example: raw 20 gives 20*2-113 = -73 normally, or 20-113 = -93 once the high
				// flag is set.
				if (isHighNbRssi)
					nrxl=nrxl*1-113;
				else
					nrxl=nrxl*2-113;

				if (nrxl ==85) nrxl=-115;

				cellID=thisCell.getCid();
				rnc=thisCell.getLac();
				int npsc=thisCell.getPsc();

				nscid = String.valueOf(cellID);
				nsrnc = String.valueOf(rnc);

				neighcell_count +=String.valueOf(i+1) + ".\n";

				// On 3G networks the PSC is shown instead of the CID. The level is taken as dBm or
				// offset by -116, e.g. raw -10 gives -126 unless the low flag is set.
				if (networktype > 2) {

					neighcell_cid +=String.valueOf(npsc) + "\n";

					if (isLowNbRssi)
						nrxl=level;
					else
						nrxl=level-116;

				} else
					neighcell_cid +=nscid + "\n";

				if (nrxl < minnrssi)
					minnrssi = nrxl;		

				// A converted level below -121 sets the low flag for good and saves it; from then
				// on raw 3G levels are used unchanged.
				if (!isLowNbRssi & minnrssi < -121) {
					isLowNbRssi = true;

					final SharedPreferences setting = settings.getAnwendungsEinstellungen(this);
					SharedPreferences.Editor editor = setting.edit();
					editor.putBoolean("bool_isLowNbRssi", isLowNbRssi);
					editor.commit();

					Log.v(TAG,"isLowNbRssi");

				}


				neighcell_lac +=nsrnc + "\n";
				neighcell_rxl +=String.valueOf(nrxl) + "\n";
				// Adds one ";CID;LAC;RXL" group per neighbour to the log row.
				logneigh+=";" + nscid + ";" + nsrnc + ";" + String.valueOf(nrxl);


			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}	

		// logging: always write 6 neighbour cells

		for (int i = 0; i < maxneighcell-neignum; i++) {
			// With more than six neighbours no padding is added and every neighbour stays in the
			// row.
			logneigh+=";n/a;n/a;-115";

		}

		// Rewritten every tick, so the info text always shows the current cell and AP counts.
		String message = "G-MoN info:\nCID: " + scid + "  LAC: " + slac + "\n" + "Open APs: " + wlan_open + " New APs: " + String.valueOf(neue_aps);
		setTtAlarmText(message);

	}


	/**
	 * Thresholds in dBm for the KML colour groups, set when logging starts and always negative.
	 */
	private int rxllog_value1;
	private int rxllog_value2;
	private int rxllog_value3;
	private int rxllog_value4;
	/**
	 * Style id chosen for the current log row.
	 */
	private String rxlstyle;

	// The BroadcastReceiver that tracks battery status
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing level extra gives 0. The text is spoken only when battery announcements
			// are on, TTS is ready and notification volume is on.
			int level = intent.getIntExtra("level", 0);

			battlev=String.valueOf(level)+"%.";

			Log.v(TAG,"Battery: " + battlev);

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			boolean audioOn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;
			audioOn = tts_batt & audioOn;

			if (audioOn & tts_ok & tts_voice > 0) {
				tts.speak(tts_text_battery[tts_voice]+battlev, TextToSpeech.QUEUE_ADD, null);
			}

		}
	};


}
