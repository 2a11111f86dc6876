/*
 * Shows live cell, WLAN, GPS and statistics readings in four tabs, all fetched from a background
 * service that this activity starts and then binds through two AIDL interfaces. mConnection
 * registers mCallback on the main interface, and the service then calls valueChanged on a binder
 * thread. mHandler carries each call to the main thread and runs update(). update() reads only the
 * values for the visible tab from mSecondaryService, and it closes the export and import progress
 * dialogs once the service flags the matching job as finished. Menu items start those jobs on the
 * service. onStop and the exit dialog unregister the callback and unbind both connections. A
 * separate AsyncTask zips the WLAN log and posts it to an upload URL in up to two requests.
 */
package de.dorroza.gmon2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lamerman.FileDialog;
import com.shishir.view.TransparentPanel;
import com.tombarrasso.android.signaldetector.HomeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

import sheetrock.panda.changelog.ChangeLog;

/**
 * The order of tabs added in onCreate fixes the tab indexes 0 to 3 that update() switches on and
 * that the listStarttab preference selects.
 */
public class gmon extends TabActivity {
	// gui view objects
	View rview, sview; // root and gsm tab view
	/**
	 * tv3 shows the RNC value on tab 0, tv4 to tv8 and tv_status make up the WLAN tab, tv9 shows
	 * the GPS line on the cell history tab, and tv7 is only recoloured by setTheme.
	 */
	TextView tv3, tv4, tv5, tv6, tv7, tv8, tv9; // wlan textview
	TextView tv_cid, tv_lac, tv_net, tv_type, tv_lcid, tv_net_desc,
			tv_type_desc, tv_lac_desc, tv_cid_desc, tv_lcid_desc; // gsm textview
	/**
	 * Filled on tab 0: tv16 with the neighbour cell number, tv11 with the count, tv12 with CID,
	 * tv14 with LAC and tv15 with RXL.
	 */
	TextView tv11, tv12, tv14, tv15, tv16; // neighbour cells
	/**
	 * tv_memory is set once per onResume; the other fields are refreshed only while the statistics
	 * tab (index 3) is current.
	 */
	TextView tv_imsi, tv_imei, tv_memory, tv_logtime, tv_max_aps, tv_simid,
			tv_status; // debug view
	/**
	 * tv_callback shows the seconds value carried by each service callback; tv_callback2 shows the
	 * cell history on tab 2.
	 */
	TextView tv_callback, tv_callback2, tv_wlan_open, tv_max_wlan_rxl,
			tv_max_wlan_time; // new test view
	TextView tv_clf, tv_celldist, tv_cellbear, tv_celldist_desc,
			tv_cellbear_desc; // clf cell data
	/**
	 * tv_tv1000b holds the PSC value, and tv_desc_psc and tv_desc_rnc are the labels in front of
	 * PSC and RNC, which update() renames by network type.
	 */
	TextView tv_rxl, tv_rxl_desc, tv_tv1000b, tv_desc_psc,
			tv_desc_rnc; // signal strength
	/**
	 * These value fields keep their ids, but on CDMA phones update() relabels them as ERXL, EcIo
	 * and ESNR.
	 */
	TextView tv_rsrp, tv_rsrq, tv_ecio, tv_rsrp_desc, tv_rsrq_desc, tv_ecio_desc; // BID, NID,BLAT,BLON
	TextView tv_rxq, tv_rxq_desc; // QUAL, EcNo
	/**
	 * Written only when the display is wider than tall or the screen is extra large, as update()
	 * checks.
	 */
	TextView tv_wlanmac; // wlan mac text for landscape layout

	/**
	 * Owned by the TabActivity and fetched once in onCreate; its current tab decides which values
	 * update() fetches.
	 */
	TabHost mTabHost;

	/**
	 * Reloaded every time one of the popups opens.
	 */
	private Animation animShow, animHide;

	// Message id for service callbacks
	private static final int BUMP_MSG = 1;

	// Objects for Android Services
	IRemoteService mService = null;
	/**
	 * Null until mSecondaryConnection connects, and set back to null if the service process dies;
	 * nearly every read in update() and the menus goes through it.
	 */
	ISecondary mSecondaryService = null;

	/**
	 * Set true as soon as bindService is called, before any connection arrives; onStop and the
	 * exit dialog check it so that the two unbindService calls run only once per binding.
	 */
	private boolean mIsBound;

	// Objects for Android Standard funtions
	protected PowerManager.WakeLock wl;
	/**
	 * Used only in onCreate to create wl.
	 */
	PowerManager pm;

	/**
	 * Reused buffer that getMetrics fills in place whenever update() or setTheme needs the current
	 * screen size.
	 */
	DisplayMetrics dm;

	LocationListener locationListener;

	// AlertDialog to terminate app
	AlertDialog.Builder exitdialog;
	/**
	 * Built once in onCreate and turned into a new dialog each time the upload menu item is
	 * chosen.
	 */
	AlertDialog.Builder uploaddialog;

	// Objects for Cell Info
	String scid, srnc;
	int lac, cellID, rnc, rxl;

	// Objects for Timer
	Timer timer;
	/**
	 * Of these counters, this class touches only ct, which task resets to 0 every 3 seconds.
	 */
	int cell_count = 0, rxl_count = 0, state_count = 0, ct = 0, neue_aps = 0,
			max_new = 0, max_wlan = 0, wlan_gps_updates = 0,
			wlan_gps_updates_now = 0, max_gps_updates_now = 0;
	long max_time = 0;

	private static final String TAG = "G-MoN";

	/**
	 * Platform line separator, for example "\n" on Android.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");
	public static final SimpleDateFormat sdf_date = new SimpleDateFormat(
			"yyyy/MM/dd");
	public static final SimpleDateFormat sdf_time = new SimpleDateFormat(
			"HH:mm:ss");
	/**
	 * Semicolon-separated header with eleven columns and a leading space, from BSSID through Time.
	 */
	public static final String WLAN_HEADER = " BSSID;LAT;LON;SSID;Crypt;Beacon Interval;Connection Mode;Channel;RXL;Date;Time";

	// state Strings
	StringBuilder sb_crypt, sb_status, sb_level, sb_channel, sb_head, sb;

	// state runnables
	Thread t_wexport;

	/**
	 * GPS text defaults to "NaN" until set; onCreate replaces gmon_dir with the external storage
	 * path when storage is mounted.
	 */
	String gps_lat = "NaN", gps_lon = "NaN", gps_acc = "n/a",
			gmon_dir = "/sdcard/gmon";
	/**
	 * filePath holds the path the file chooser returned for the last CLF import, and the finish
	 * toast quotes it.
	 */
	String filePath = "", test, t;

	/**
	 * do_wlan_scan is set back to true by the export and KML handlers once those jobs report
	 * completion.
	 */
	Boolean timerstop = false, GPS_ON = false, erster_start = true,
			datenbank_frei = true, finish = false, export_started = false,
			do_wlan_scan = true;

	/**
	 * df gives five decimals; df1 gives two and formats the free memory in megabytes.
	 */
	DecimalFormat df = new DecimalFormat("0.00000");
	DecimalFormat df1 = new DecimalFormat("0.00");

	/**
	 * Each dialog is created when its job starts and dismissed from update() once the service
	 * reports that job done; a dialog stays null if its job was never started in this instance.
	 */
	ProgressDialog exportProgressDialog = null, kmlProgressDialog = null,
			clfimportProgressDialog = null;

	/**
	 * Request code passed to startActivityForResult for the CLF file chooser and matched in
	 * onActivityResult.
	 */
	public static final int REQUEST_CLFIMPORT = 1;
	/**
	 * onActivityResult only logs a message for this code.
	 */
	public static final int REQUEST_SAVE = 2;
	Button btn1;
	Button btn2;
	Button btn3;
	Button btn4;
	Button btn5;
	Button btn6;

	// Handler notified when the WLAN export is done
	Handler export_handler = new Handler() {
		// The Handler is created with the activity on the main thread, so the toast and flag
		// change here run on the UI thread.
		public void handleMessage(Message msg) {
			Log.v("G-MoN", "export_handler called");
			show_export_ready();
			do_wlan_scan = true;
		}
	};

	// Handler notified when the CLF import is done
	Handler clfimport_handler = new Handler() {
		// Reports the counts for the finished import via show_clfimport_ready, which reads them
		// from the secondary service.
		public void handleMessage(Message msg) {
			Log.v("G-MoN", "clfimport_handler called");
			show_clfimport_ready();
		}
	};

	// Handler notified when the KML export is done
	Handler kml_handler = new Handler() {
		// Confirms the KML file path and lets WLAN scanning go on, as the export handler does.
		public void handleMessage(Message msg) {
			Log.v("G-MoN", "kml_handler called");
			show_kml_ready();
			do_wlan_scan = true;
		}
	};

	/**
	 * Runs on the Timer's own background thread, not the UI thread; a TimerTask instance can be
	 * scheduled only once, and onStart schedules it only when timer is still null.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			ct = 0;
		}
	};

	// Memory Info
	ActivityManager mgr;
	/**
	 * Allocated once and refilled by getMemoryInfo on each resume.
	 */
	ActivityManager.MemoryInfo memInfo;

	/**
	 * Sets the storage directory, starts the service, builds the dialogs and tabs, and caches
	 * every view; binding waits until onStart.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Only a writable mount switches gmon_dir to the external storage path; read-only or
		// missing storage keeps the default and shows a toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			gmon_dir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/gmon";
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			Toast.makeText(this, "External storage is read only!",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "External storage is not ready!",
					Toast.LENGTH_LONG).show();
		}

		// A started service keeps running after this activity unbinds in onStop, so scanning goes
		// on while the activity is hidden.
		startService(new Intent("de.dorroza.gmon2.REMOTE_SERVICE"));

		// Must run before getTabHost and the findViewById calls, which all look inside this
		// layout.
		setContentView(R.layout.main);

		mTabHost = getTabHost();

		// put views into global objects
		rview = findViewById(R.id.ta1);
		sview = findViewById(R.id.tabview1);

		// ALert Dialog for quit button
		exitdialog = new AlertDialog.Builder(this);
		// "Yes" syncs WLAN data, stops the timer, unregisters the callback before unbinding so the
		// service stops calling into this activity, then finishes.
		exitdialog
				.setMessage("Are you sure you want to exit?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// Only a RemoteException is caught here; the rest of the shutdown runs
							// after it.
							mSecondaryService.wlan_sync();
						} catch (RemoteException e) {
						}
						timer.cancel();
						if (mIsBound) {
							if (mService != null) {
								try {
									mService.unregisterCallback(mCallback);
								} catch (RemoteException e) {
									// There is nothing special we need to do if
									// the service
									// has crashed.
								}
							}
							// Detach our existing connection.
							unbindService(mConnection);
							unbindService(mSecondaryConnection);
							mIsBound = false;
						}
						// mIsBound is already false at this point, so the onStop that follows
						// finish() skips unbinding.
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// ALert Dialog for upload button
		uploaddialog = new AlertDialog.Builder(this);
		// "Yes" starts warupload(); "No" only closes the dialog.
		uploaddialog
				.setMessage(
						"Are you sure to upload your APs to wardriving-forum.de?\nLogin required!")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						warupload();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// tab layouts
		mTabHost.addTab(mTabHost.newTabSpec("tab_test1")
				.setIndicator("2G/3G/4G").setContent(R.id.tabview1));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test2").setIndicator("WLAN")
				.setContent(R.id.scrollView));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test3")
				.setIndicator("Cell History").setContent(R.id.tabview3));
		mTabHost.addTab(mTabHost.newTabSpec("tab_test4")
				.setIndicator("Statistics")
				.setContent(R.id.scrollViewstats));

		// set starting tab
		SharedPreferences setting = settings.getAnwendungsEinstellungen(this);
		// Stored as a string; the default "1" opens the WLAN tab.
		String starttab = setting.getString("listStarttab", "1");

		// Integer.parseInt throws NumberFormatException if the stored value is not a number.
		mTabHost.setCurrentTab(Integer.parseInt(starttab));

		// put textviews into objects
		tv_cid = (TextView) findViewById(R.id.tv_cid);
		tv_cid_desc = (TextView) findViewById(R.id.tv_cid_desc);
		tv_lac = (TextView) findViewById(R.id.tv_lac);
		tv_lac_desc = (TextView) findViewById(R.id.tv_lac_desc);
		tv3 = (TextView) findViewById(R.id.textview3);
		tv4 = (TextView) findViewById(R.id.textview4);
		// Makes the WLAN list text scroll inside its own view.
		tv4.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv5 = (TextView) findViewById(R.id.textview5);
		tv6 = (TextView) findViewById(R.id.textview6);
		tv7 = (TextView) findViewById(R.id.textview7);
		tv8 = (TextView) findViewById(R.id.textview8);
		tv9 = (TextView) findViewById(R.id.textview9);
		tv_rxl = (TextView) findViewById(R.id.tv_rxl);
		tv_rxl_desc = (TextView) findViewById(R.id.tv_rxl_desc);
		tv_rsrp = (TextView) findViewById(R.id.tv_rsrp);
		tv_rsrp_desc = (TextView) findViewById(R.id.tv_rsrp_desc);
		tv_rsrq = (TextView) findViewById(R.id.tv_rsrq);
		tv_rsrq_desc = (TextView) findViewById(R.id.tv_rsrq_desc);
		tv11 = (TextView) findViewById(R.id.textview11);
		tv12 = (TextView) findViewById(R.id.textview12);
		tv_net = (TextView) findViewById(R.id.tv_net);
		tv_net_desc = (TextView) findViewById(R.id.tv_net_desc);
		tv14 = (TextView) findViewById(R.id.textview14);
		tv15 = (TextView) findViewById(R.id.textview15);
		tv16 = (TextView) findViewById(R.id.textview16);
		tv_imsi = (TextView) findViewById(R.id.text_imsi);
		tv_imei = (TextView) findViewById(R.id.text_imei);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_type_desc = (TextView) findViewById(R.id.tv_type_desc);
		tv_memory = (TextView) findViewById(R.id.text_test);
		tv_logtime = (TextView) findViewById(R.id.text_logtime);
		tv_max_aps = (TextView) findViewById(R.id.text_max_aps);
		tv_simid = (TextView) findViewById(R.id.text_simid);
		tv_status = (TextView) findViewById(R.id.textview_status);
		tv_callback = (TextView) findViewById(R.id.text_callback);
		tv_callback2 = (TextView) findViewById(R.id.text_callback2);
		tv_wlanmac = (TextView) findViewById(R.id.textview_wlanmac);
		tv_wlan_open = (TextView) findViewById(R.id.text_wlan_open);
		tv_max_wlan_rxl = (TextView) findViewById(R.id.text_max_wlan_rxl);
		tv_max_wlan_time = (TextView) findViewById(R.id.text_max_wlan_time);
		tv_clf = (TextView) findViewById(R.id.tv_clf);
		tv_celldist = (TextView) findViewById(R.id.tv_celldist);
		tv_cellbear = (TextView) findViewById(R.id.tv_cellbear);
		tv_celldist_desc = (TextView) findViewById(R.id.tv_celldist_desc);
		tv_cellbear_desc = (TextView) findViewById(R.id.tv_cellbear_desc);
		tv_rxq = (TextView) findViewById(R.id.tv_rxq);
		tv_rxq_desc = (TextView) findViewById(R.id.tv_rxq_desc);
		tv_tv1000b = (TextView) findViewById(R.id.tv1000b);
		tv_desc_psc = (TextView) findViewById(R.id.tv1000a);
		tv_desc_rnc = (TextView) findViewById(R.id.textview03);
		tv_lcid = (TextView) findViewById(R.id.tv_lcid);
		tv_lcid_desc = (TextView) findViewById(R.id.tv_lcid_desc);
		tv_ecio = (TextView) findViewById(R.id.tv_ecio);
		tv_ecio_desc = (TextView) findViewById(R.id.tv_ecio_desc);

		// The screen-dim wake lock created below is acquired in onResume and released in onPause,
		// so it is held only while the activity is in the foreground.
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; ON_AFTER_RELEASE keeps
		// it lit briefly after release.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "G-MoNWakelock");

		// Used only in onResume to refresh memInfo.
		mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		memInfo = new ActivityManager.MemoryInfo();

		// Empty until getMetrics fills it.
		dm = new DisplayMetrics();
	}

	// Activity should not restart on a change in the screen orientation
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The main layout is inflated again for the new configuration; the tabs and view fields
		// are not set up again here.
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.main);
	}

	/**
	 * Shows the CLF import report in the sliding panel; update() calls it after closing the import
	 * progress dialog. The imported count is lines minus errors, for example 1000 lines with 12
	 * errors gives "988 lines were imported".
	 */
	private void initPopup() {
		final TransparentPanel popup = (TransparentPanel) findViewById(R.id.popup_window);
		// The panel is hidden before it is shown again, so the show animation always starts from a
		// hidden panel.
		popup.setVisibility(View.GONE);
		animShow = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
		final Button hideButton = (Button) findViewById(R.id.hide_popup_button);

		popup.setVisibility(View.VISIBLE);
		popup.startAnimation(animShow);
		hideButton.setEnabled(true);
		// The hide button is disabled when pressed and enabled again on the next popup, so one
		// popup cannot hide twice.
		hideButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				popup.startAnimation(animHide);
				hideButton.setEnabled(false);
				popup.setVisibility(View.GONE);
			}
		});

		TextView locationName = (TextView) findViewById(R.id.location_name);
		TextView locationDescription = (TextView) findViewById(R.id.location_description);

		locationName.setText("CLF import report");
		try {
			// Both values are ints, so the subtraction runs before the string concatenation.
			locationDescription
					.setText(mSecondaryService.getCLF_LINES()
							- mSecondaryService.getCLF_ERRORS()
							+ " lines were imported into the database.\n"
							+ "The following "
							+ mSecondaryService.getCLF_ERRORS()
							+ " lines of the CLF were not imported:\n\n"
							+ mSecondaryService.getClfErrorLines());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zips gmon_wlan.txt into gmon_upload.zip and posts the stored credentials; if the server
	 * reply contains "no file", it posts again with the zip attached. Username and password come
	 * from preferences and default to "Username" and "Password".
	 */
	private void warupload() {
		final ProgressDialog dialog2 = new ProgressDialog(this);
		SharedPreferences setting = settings.getAnwendungsEinstellungen(this);
		final String user = setting.getString("warupload_user", "Username");
		final String pass = setting.getString("warupload_pass", "Password");
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
		// thread; s and ex pass the server reply and any error between them.
		new AsyncTask<Void, Void, Boolean>() {
			Exception ex = null;
			StringBuilder s = new StringBuilder();

			@Override
			protected void onPreExecute() {
				dialog2.setMessage("Uploading APs...");
				dialog2.setCancelable(false);
				dialog2.show();
			}

			@Override
			protected Boolean doInBackground(final Void... args) {

				// Copy buffer for streaming the log into the zip 1024 bytes at a time.
				byte[] buffer = new byte[1024];

				try {
					Log.v("G-MoN", "Start compressing");
					FileOutputStream fos = new FileOutputStream(gmon_dir
							+ "/gmon_upload.zip");
					ZipOutputStream zos = new ZipOutputStream(fos);
					ZipEntry ze = new ZipEntry("gmon_wlan.txt");
					zos.putNextEntry(ze);
					FileInputStream in = new FileInputStream(gmon_dir
							+ "/gmon_wlan.txt");

					int len;
					// read returns -1 at end of file, which stops the loop.
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}

					in.close();
					zos.closeEntry();

					// remember close it
					zos.close();
					Log.v("G-MoN", "End compressing");
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				try {
					PackageInfo pinfo = null;
					try {
						pinfo = getPackageManager().getPackageInfo(
								getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// Read only to build the User-Agent header, for example "G-MoN/1.5.4" for that
					// version name.
					String versionName = pinfo.versionName;

					// The upload URL can be overridden in preferences; the literal is the default.
					String url = setting.getString("warupload_url", "https://www.wardriving-forum.de/upload.php");
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setParameter(
							CoreProtocolPNames.USER_AGENT,
							"G-MoN/" + versionName);
					httpClient.getParams().setParameter(
							CoreProtocolPNames.HTTP_CONTENT_CHARSET,
							HTTP.UTF_8);
					HttpPost postRequest = new HttpPost(url);

					MultipartEntity reqEntity = new MultipartEntity();

					// first request only carries the login
					reqEntity.addPart("username", new StringBody(user,
							"text/plain", Charset.forName("ISO-8859-1")));
					reqEntity.addPart("password", new StringBody(pass,
							"text/plain", Charset.forName("ISO-8859-1")));
					postRequest.setEntity(reqEntity);

					// The reply is read line by line and joined without separators into s.
					HttpResponse response = httpClient.execute(postRequest);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), "UTF-8"));

					String sResponse;
					while ((sResponse = reader.readLine()) != null) {
						s.append(sResponse);
					}

					// server asks for the file: send again with the zip attached
					if (s.toString().contains("no file")) {
						try {
							// For File parameter
							File f = new File(
									Environment.getExternalStorageDirectory(),
									"/gmon/gmon_upload.zip");
							FileBody bin = new FileBody(f);

							reqEntity.addPart("uploadfile", bin);
						} catch (Exception e) {
							// If the file part cannot be built, an empty text part is sent under
							// the same name instead.
							reqEntity.addPart("uploadfile", new StringBody(""));
							Log.v("G-MoN", "file not ok");
						}
						postRequest.setEntity(reqEntity);

						response = httpClient.execute(postRequest);
						reader = new BufferedReader(new InputStreamReader(
								response.getEntity().getContent(), "UTF-8"));

						// s is reset so onPostExecute sees only the reply to the second request.
						s = new StringBuilder();
						while ((sResponse = reader.readLine()) != null) {
							s.append(sResponse);
						}
					}

				} catch (Exception e) {
					Log.e("G-MoN", "Error :: " + e);
					ex = e;
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(final Boolean result) {

				// Dismissal errors, for example when the dialog window is already gone, are
				// ignored so the result toast still shows.
				if (dialog2.isShowing()) {
					try {
						dialog2.dismiss();
					} catch (Exception e) {
					}
				}

				if (result) {

					// Success is read from the reply text. For "...gmon_wlan.txt: 42 APs<br>",
					// indexOf(".txt: ") + 6 points just past the space, the substring ends at "
					// APs<", and the toast says "Successfully uploaded 42 APs". Both searches
					// start at index 5.
					if (s.toString().contains("gmon_wlan.txt: ")) {
						Toast.makeText(
								gmon.this,
								"Successfully uploaded "
										+ s.toString()
												.substring(
														s.toString().indexOf(
																".txt: ",
																5) + 6,
														s.toString().indexOf(
																" APs<", 5))
										+ " APs", Toast.LENGTH_LONG).show();

						Log.v("G-MoN", "upload ok");
					} else {
						Toast.makeText(gmon.this,
								"Upload failed: " + s.toString(),
								Toast.LENGTH_LONG).show();
						Log.v("G-MoN", "upload failed");
					}
				} else {
					Toast.makeText(gmon.this, "Upload error: " + ex,
							Toast.LENGTH_LONG).show();
					Log.v("G-MoN", "upload not ok");
				}
			}

		}.execute();
	}

	/**
	 * Uses the same sliding panel as the CLF report, with a fixed help and version text.
	 */
	private void initPopup_help() {
		final TransparentPanel popup = (TransparentPanel) findViewById(R.id.popup_window);
		popup.setVisibility(View.GONE);
		animShow = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
		final Button hideButton = (Button) findViewById(R.id.hide_popup_button);

		popup.setVisibility(View.VISIBLE);
		popup.startAnimation(animShow);
		hideButton.setEnabled(true);
		hideButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				popup.startAnimation(animHide);
				hideButton.setEnabled(false);
				popup.setVisibility(View.GONE);
			}
		});

		TextView locationName = (TextView) findViewById(R.id.location_name);
		TextView locationDescription = (TextView) findViewById(R.id.location_description);

		Linkify.addLinks(locationDescription, Linkify.ALL);

		locationName.setText("G-MoN Help");
		locationDescription
				.setText("G-MoN is a Wardriving scanner to collect and map all received wifi access points.\n"
						+ "Needs enabled GPS for correct position in map!\n"
						+ "To import a V3.1 (decimal cell data and coordinates without characters) CLF file, remove all comment lines, rename it to import.clf and copy it to /sdcard/gmon/ then start import CLF from menue. "
						+ "For more information go to http://www.wardriving-forum.de/wiki/G-MoN or http://www.olaf-clf.example "
						+ "\n\nVERSION HISTORY\n"
						+ "\n1.5.4\n*opens GPS system settings if user has disabled GPS"
						+ "\n\n1.5.3\n*improved kml file"
						+ "\n\n1.5.2\n*fixed force close after first installation"
						+ "\n*next try to fix force close on Droid"
						+ "\n\n1.5.1\n*fixed force close on Droid"
						+ "\n\n1.5.0\n*reading support for Olafs CLF V3.1"
						+ "\n*shows distance and bearing to cell from clf data"
						+ "\n\n1.4.1\n*supports Android 2.0"
						+ "\n*fix for CDMA phones"
						+ "\n\n1.3.5\n*shows proper cid and lac of gsm neighbour cells"
						+ "\n*fixed layout for gsm neighbour cells"
						+ "\n*set 2g/3g update interval to 1 sec"
						+ "\n\n1.3.4\n*New Map to watch Wifi APs in range"
						+ "\n*added neighbour cells in 2g/3g tab"
						+ "\n*fixed possible crash in landscape startup"
						+ "\n*show BSSID in upper case"
						+ "\n*removed space in kml styles tag"
						+ "\n\n1.2.1\n*fixed possible crash on startup"
						+ "\n*fixed layout scrollbar issue"
						+ "\n\n1.2.0\n*show only weakest wifi encryption"
						+ "\n*fixed crash in landscape mode in stats tab"
						+ "\n*saving theme settings" + "\n*added help & history window" + "\n*added max wlan rxl in statistics"
						+ "\n*added max wlan scan time in statistics" + "\n\ntbc");
	}

	// Notifier for export gmon_wlan_export
	public void show_export_ready() {
		// Path shown matches the file named in the daily export progress dialog.
		Toast.makeText(this,
				"Export finished!\n\n" + gmon_dir + "/gmon_wlan_export.txt",
				Toast.LENGTH_LONG).show();
	}

	// Notifier for kml export gmon_wlan.kml
	public void show_kml_ready() {
		Toast.makeText(this, "KML Export finished!\n\n" + gmon_dir + "/gmon_wlan.kml",
				Toast.LENGTH_LONG).show();
	}

	// Notifier for clf import
	public void show_clfimport_ready() {
		Log.v("G-MoN", "Moin moin");
		try {
			// Reads the counts back from the service, for example "12 of 1000 lines were not
			// imported!".
			Toast.makeText(this, "Import of " + filePath
					+ " finished!\n" + mSecondaryService.getCLF_ERRORS()
					+ " of " + mSecondaryService.getCLF_LINES()
					+ " lines were not imported!", Toast.LENGTH_LONG).show();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread for each BUMP_MSG. It fetches only the visible tab's values, so
	 * every tick makes IPC calls for one tab. While mSecondaryService is null, the first call
	 * throws and the outer catch logs it, so nothing is updated.
	 */
	private void update() {
		// Only be executed if remote service is connected
		try {
			// The operator name goes into the window title on every tick, whatever tab is shown.
			setTitle(mSecondaryService.getOperator());
			// depending on current tab
			switch (mTabHost.getCurrentTab()) {
			case 0:
				tv_cid.setText(mSecondaryService.getCID());
				tv_tv1000b.setText(mSecondaryService.getPSC());
				tv3.setText(mSecondaryService.getRNC());
				tv_rxl.setText(mSecondaryService.getGSM_RXL() + "dBm");
				tv_type.setText("" + mSecondaryService.getNETWORK_TYPE());
				tv_lac.setText(mSecondaryService.getLAC());
				tv_net.setText(mSecondaryService.getNET());
				tv_lcid.setText(mSecondaryService.getLCID());
				tv_clf.setText(mSecondaryService.getCLFDescription());
				tv_celldist.setText(""
						+ mSecondaryService.getCellDistance() + "m");
				tv_cellbear.setText(""
						+ mSecondaryService.getCellBearing() + "\u00B0");
				tv_rxq.setText("" + mSecondaryService.getGSM_QUAL());
				tv_rsrp.setText("" + mSecondaryService.getRSRP());
				tv_rsrq.setText("" + mSecondaryService.getRSRQ());
				tv_ecio.setText("" + mSecondaryService.getECIO());
				tv16.setText(mSecondaryService.getNeighCellNo());
				tv11.setText(mSecondaryService.getNeighCellCount());
				tv12.setText(mSecondaryService.getNeighCellCID());
				tv14.setText(mSecondaryService.getNeighCellLAC());
				tv15.setText(mSecondaryService.getNeighCellRXL());
				// The single & evaluates both string comparisons. For LTE with that exact NET
				// string, only the PSC and RNC labels change, to SEC and BAND; the other labels
				// keep their last text.
				if (mSecondaryService.getNETWORK_TYPE().equals("LTE")
						& mSecondaryService.getNET().equals("26207")) {
					tv_desc_psc.setText("SEC :");
					tv_desc_rnc.setText("BAND:");
				} else if (mSecondaryService.getPHONETYPE() == TelephonyManager.PHONE_TYPE_CDMA) {
					tv_lac_desc.setText("SID :");
					tv_cid_desc.setText("BID :");
					tv_lcid_desc.setText("NID :");
					tv_desc_psc.setText("BLAT:");
					tv_desc_rnc.setText("BLON:");
					tv_rxl_desc.setText("CRXL:");
					tv_rxq_desc.setText("EcIo:");
					tv_rsrp_desc.setText("ERXL:");
					tv_ecio_desc.setText("ESNR:");
					tv_rsrq_desc.setText("EcIo:");
				} else {
					tv_lac_desc.setText("LAC :");
					tv_cid_desc.setText("CID :");
					tv_lcid_desc.setText("LCID:");
					tv_desc_psc.setText("PSC :");
					tv_desc_rnc.setText("RNC :");
					tv_ecio_desc.setText("EcIo:");
					if (mSecondaryService.isECNO()) {
						tv_rxq_desc.setText("EcNo:");
					} else {
						tv_rxq_desc.setText("QUAL:");
					}
				}
				break;
			// WLAN tab: header list, channel, level, encryption and status text.
			case 1:
				tv4.setText(mSecondaryService.getWLAN_Head());
				tv5.setText(mSecondaryService.getWLAN_Channel());
				tv6.setText(mSecondaryService.getWLAN_Level());
				tv8.setText(mSecondaryService.getWLAN_Crypt());
				tv_status.setText(mSecondaryService.getWLAN_Status());
				// getMetrics refills dm each tick, so rotation is seen without any other hook.
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				if (dm.widthPixels > dm.heightPixels
						|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					// The inner catch keeps a failure reading or uppercasing the MAC from skipping
					// the progress checks below.
					try {
						tv_wlanmac.setText(mSecondaryService.getWLAN_MAC().toUpperCase());
					} catch (Exception e) {
						Log.e("G-MoN", "gmon update exception " + e.toString());
					}
				}
				break;
			// Cell history tab: GPS position, accuracy and height, then the history text.
			case 2:
				tv9.setText("LAT: " + mSecondaryService.getGPS_LAT()
						+ " °   LON: " + mSecondaryService.getGPS_LON()
						+ " °\n" + "ACC: " + mSecondaryService.getGPS_ACC()
						+ " m    ALT: " + mSecondaryService.getHeight() + " m");
				tv_callback2.setText(mSecondaryService.getCellHistory());
				break;
			// Statistics tab values are cumulative figures kept by the service.
			case 3: // Statistics Update
				tv_imsi.setText("IMSI: " + mSecondaryService.getIMSI());
				tv_imei.setText("IMEI: " + mSecondaryService.getIMEI());
				tv_simid.setText("SIM: " + mSecondaryService.getSIMID());
				tv_max_aps.setText("Max APs in range: " + mSecondaryService.getMAX_AP());
				tv_max_wlan_rxl.setText("Max WLAN RXL: "
						+ mSecondaryService.getMAX_WLAN_RXL() + " dBm");
				tv_max_wlan_time.setText("WLAN Scan time: "
						+ mSecondaryService.getWLAN_SCAN_TIME() + "ms max: "
						+ mSecondaryService.getMAX_WLAN_SCAN_TIME() + " ms");
				tv_wlan_open.setText("Open APs found: "
						+ mSecondaryService.getWLAN_OPEN());
				tv_logtime.setText("Log time: "
						+ mSecondaryService.getLOG_TIME() + " ms");
				break;
			}

			// The service raises a flag when the KML job ends. The dialog is closed and the flag
			// is cleared with kml_progress_done; the call after the try runs in every case, so the
			// flag clears even if dismiss throws, for example when the dialog is null.
			if (mSecondaryService.stop_kml_progress()) {
				try {
					kmlProgressDialog.dismiss();
				} catch (Exception e) {
					mSecondaryService.kml_progress_done();
				}
				mSecondaryService.kml_progress_done();
			}
			// Same flag handshake for the daily WLAN export.
			if (mSecondaryService.stop_wlan_export_progress()) {
				try {
					exportProgressDialog.dismiss();
				} catch (Exception e) {
					mSecondaryService.wlan_export_progress_done();
				}
				mSecondaryService.wlan_export_progress_done();
			}
			// The report popup opens only when the dialog was dismissed without error; the flag is
			// cleared either way.
			if (mSecondaryService.stop_clfimport_progress()) {
				try {
					clfimportProgressDialog.dismiss();
					initPopup();
				} catch (Exception e) {
					mSecondaryService.clfimport_progress_done();
				}
				mSecondaryService.clfimport_progress_done();
			}
		} catch (Exception e) {
			Log.v("G-MoN", e.toString());
		}
	}

	// trackball events are consumed and ignored
	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public void onPause() {
		// Releases the lock taken in onResume; the two calls pair across the foreground period.
		Log.v("G-MoN", "onPause");
		wl.release(); // release the wake lock
		super.onPause();
	}

	@Override
	public void onStart() {
		// Creates the timer, shows the changelog on first run, binds both interfaces and applies
		// the theme.
		Log.v("G-MoN", "gmon onStart=" + erster_start);

		if (timer == null) {
			timer = new Timer();
			// First run after 5000 ms, then every 3000 ms.
			timer.scheduleAtFixedRate(task, 5000, 3000);
			Log.v("G-MoN", "Timer start");
		}

		// set change log
		ChangeLog cl = new ChangeLog(this);
		// firstRun() decides whether the short changelog dialog appears on this start.
		if (cl.firstRun()) {
			cl.getLogDialog().show();
		}

		// start remote service connection
		bindService(new Intent(IRemoteService.class.getName()), mConnection,
				Context.BIND_AUTO_CREATE);
		bindService(new Intent(ISecondary.class.getName()),
				mSecondaryConnection, Context.BIND_AUTO_CREATE);
		// Set immediately, so onStop will unbind even if no connection has arrived yet.
		mIsBound = true;
		// The theme is applied on every start, so a change made in the settings activity takes
		// effect on return.
		setTheme();

		// update settings
		try {
			// On the first start mSecondaryService is still null because binding has not finished;
			// the resulting exception is caught and printed.
			mSecondaryService.settings_update();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onStart();

	}

	@Override
	public void onRestart() {
		Log.v("G-MoN", "onRestart gmon");
		super.onRestart();
	}

	@Override
	public void onResume() {
		Log.v("G-MoN", "onResume gmon");
		// Keeps the screen on, dimmed, while the activity is in the foreground.
		wl.acquire();
		mgr.getMemoryInfo(memInfo);
		// availMem is in bytes, so dividing twice by 1024 gives megabytes, for example 157286400
		// bytes shows "MEM: 150.00MB".
		tv_memory.setText("MEM: " + df1.format(memInfo.availMem / 1024.0 / 1024.0)
				+ "MB");
		super.onResume();

	}

	@Override
	public void onStop() {
		// Stops the periodic task, then unregisters the callback before unbinding both
		// connections, the same order as the exit dialog.
		Log.v("G-MoN", "onStop gmon");
		timer.cancel();
		if (mIsBound) {
			if (mService != null) {
				try {
					mService.unregisterCallback(mCallback);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service
					// has crashed.
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			unbindService(mSecondaryConnection);
			mIsBound = false;
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.v("G-MoN", "on Destroy gmon");
		super.onDestroy();
	}

	// Theme settings read function from Manager
	public void setTheme() {
		boolean whitetheme = settings.getAnwendungsEinstellungen(this).getBoolean("chb_gen_whitetheme",
				false);
		if (whitetheme) {
			tv4.setBackgroundColor(Color.WHITE);
			tv5.setBackgroundColor(Color.WHITE);
			tv6.setBackgroundColor(Color.WHITE);
			tv7.setBackgroundColor(Color.WHITE);
			tv8.setBackgroundColor(Color.WHITE);
			tv_status.setBackgroundColor(Color.WHITE);

			tv4.setTextColor(Color.BLACK);
			tv5.setTextColor(Color.BLACK);
			tv6.setTextColor(Color.BLACK);
			tv7.setTextColor(Color.BLACK);
			tv8.setTextColor(Color.BLACK);
			tv_status.setTextColor(Color.BLACK);

			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// tv_wlanmac is recoloured only on screens wider than 320 pixels.
			if (dm.widthPixels > 320) {
				tv_wlanmac.setTextColor(Color.BLACK);
				tv_wlanmac.setBackgroundColor(Color.WHITE);
			}

			rview.setBackgroundColor(Color.WHITE);
			sview.setBackgroundColor(Color.WHITE);
			tv_cid.setBackgroundColor(Color.WHITE);
			tv_cid_desc.setBackgroundColor(Color.WHITE);
			tv_tv1000b.setBackgroundColor(Color.WHITE);
			tv3.setBackgroundColor(Color.WHITE);
			tv_rxl.setBackgroundColor(Color.WHITE);
			tv_rxl_desc.setBackgroundColor(Color.WHITE);
			tv_type.setBackgroundColor(Color.WHITE);
			tv_type_desc.setBackgroundColor(Color.WHITE);
			tv_lac.setBackgroundColor(Color.WHITE);
			tv_lac_desc.setBackgroundColor(Color.WHITE);
			tv_net.setBackgroundColor(Color.WHITE);
			tv_net_desc.setBackgroundColor(Color.WHITE);
			tv_lcid.setBackgroundColor(Color.WHITE);
			tv_lcid_desc.setBackgroundColor(Color.WHITE);
			tv_clf.setBackgroundColor(Color.LTGRAY);
			tv_celldist.setBackgroundColor(Color.WHITE);
			tv_cellbear.setBackgroundColor(Color.WHITE);
			tv_celldist_desc.setBackgroundColor(Color.WHITE);
			tv_cellbear_desc.setBackgroundColor(Color.WHITE);
			tv_rxq.setBackgroundColor(Color.WHITE);
			tv_rxq_desc.setBackgroundColor(Color.WHITE);
			tv_rsrp.setBackgroundColor(Color.WHITE);
			tv_rsrp_desc.setBackgroundColor(Color.WHITE);
			tv_rsrq.setBackgroundColor(Color.WHITE);
			tv_rsrq_desc.setBackgroundColor(Color.WHITE);
			tv_ecio.setBackgroundColor(Color.WHITE);
			tv_ecio_desc.setBackgroundColor(Color.WHITE);
			tv16.setBackgroundColor(Color.WHITE);
			tv11.setBackgroundColor(Color.WHITE);
			tv12.setBackgroundColor(Color.WHITE);
			tv14.setBackgroundColor(Color.WHITE);
			tv15.setBackgroundColor(Color.WHITE);
			tv_desc_psc.setBackgroundColor(Color.WHITE);
			tv_desc_rnc.setBackgroundColor(Color.WHITE);

			tv_cid.setTextColor(Color.BLACK);
			tv_cid_desc.setTextColor(Color.BLACK);
			tv_tv1000b.setTextColor(Color.BLACK);
			tv3.setTextColor(Color.BLACK);
			tv_rxl.setTextColor(Color.BLACK);
			tv_rxl_desc.setTextColor(Color.BLACK);
			tv_rsrp.setTextColor(Color.BLACK);
			tv_rsrp_desc.setTextColor(Color.BLACK);
			tv_rsrq.setTextColor(Color.BLACK);
			tv_rsrq_desc.setTextColor(Color.BLACK);
			tv_ecio.setTextColor(Color.BLACK);
			tv_ecio_desc.setTextColor(Color.BLACK);
			tv_type.setTextColor(Color.BLACK);
			tv_type_desc.setTextColor(Color.BLACK);
			tv_lac.setTextColor(Color.BLACK);
			tv_lac_desc.setTextColor(Color.BLACK);
			tv_net.setTextColor(Color.BLACK);
			tv_net_desc.setTextColor(Color.BLACK);
			tv_lcid.setTextColor(Color.BLACK);
			tv_lcid_desc.setTextColor(Color.BLACK);
			tv_clf.setTextColor(Color.BLACK);
			tv_celldist.setTextColor(Color.BLACK);
			tv_cellbear.setTextColor(Color.BLACK);
			tv_celldist_desc.setTextColor(Color.BLACK);
			tv_cellbear_desc.setTextColor(Color.BLACK);
			tv_rxq.setTextColor(Color.BLACK);
			tv_rxq_desc.setTextColor(Color.BLACK);
			tv16.setTextColor(Color.BLACK);
			tv11.setTextColor(Color.BLACK);
			tv12.setTextColor(Color.BLACK);
			tv14.setTextColor(Color.BLACK);
			tv15.setTextColor(Color.BLACK);
			tv_desc_psc.setTextColor(Color.BLACK);
			tv_desc_rnc.setTextColor(Color.BLACK);
		} else {
			tv4.setBackgroundColor(Color.BLACK);
			tv5.setBackgroundColor(Color.BLACK);
			tv6.setBackgroundColor(Color.BLACK);
			tv7.setBackgroundColor(Color.BLACK);
			tv8.setBackgroundColor(Color.BLACK);
			tv_status.setBackgroundColor(Color.BLACK);

			tv4.setTextColor(Color.LTGRAY);
			tv5.setTextColor(Color.LTGRAY);
			tv6.setTextColor(Color.LTGRAY);
			tv7.setTextColor(Color.LTGRAY);
			tv8.setTextColor(Color.LTGRAY);
			tv_status.setTextColor(Color.LTGRAY);

			getWindowManager().getDefaultDisplay().getMetrics(dm);
			if (dm.widthPixels > 320) {
				tv_wlanmac.setTextColor(Color.LTGRAY);
				tv_wlanmac.setBackgroundColor(Color.BLACK);
			}

			rview.setBackgroundColor(Color.BLACK);
			sview.setBackgroundColor(Color.BLACK);
			tv_cid.setBackgroundColor(Color.BLACK);
			tv_cid_desc.setBackgroundColor(Color.BLACK);
			tv_tv1000b.setBackgroundColor(Color.BLACK);
			tv3.setBackgroundColor(Color.BLACK);
			tv_rxl.setBackgroundColor(Color.BLACK);
			tv_rxl_desc.setBackgroundColor(Color.BLACK);
			tv_type.setBackgroundColor(Color.BLACK);
			tv_type_desc.setBackgroundColor(Color.BLACK);
			tv_lac.setBackgroundColor(Color.BLACK);
			tv_lac_desc.setBackgroundColor(Color.BLACK);
			tv_net.setBackgroundColor(Color.BLACK);
			tv_net_desc.setBackgroundColor(Color.BLACK);
			tv_lcid.setBackgroundColor(Color.BLACK);
			tv_lcid_desc.setBackgroundColor(Color.BLACK);
			tv_clf.setBackgroundColor(Color.DKGRAY);
			tv_celldist.setBackgroundColor(Color.BLACK);
			tv_cellbear.setBackgroundColor(Color.BLACK);
			tv_celldist_desc.setBackgroundColor(Color.BLACK);
			tv_cellbear_desc.setBackgroundColor(Color.BLACK);
			tv_rxq.setBackgroundColor(Color.BLACK);
			tv_rxq_desc.setBackgroundColor(Color.BLACK);
			tv_rsrp.setBackgroundColor(Color.BLACK);
			tv_rsrp_desc.setBackgroundColor(Color.BLACK);
			tv_rsrq.setBackgroundColor(Color.BLACK);
			tv_rsrq_desc.setBackgroundColor(Color.BLACK);
			tv_ecio.setBackgroundColor(Color.BLACK);
			tv_ecio_desc.setBackgroundColor(Color.BLACK);
			tv16.setBackgroundColor(Color.BLACK);
			tv11.setBackgroundColor(Color.BLACK);
			tv12.setBackgroundColor(Color.BLACK);
			tv14.setBackgroundColor(Color.BLACK);
			tv15.setBackgroundColor(Color.BLACK);
			tv_desc_psc.setBackgroundColor(Color.BLACK);
			tv_desc_rnc.setBackgroundColor(Color.BLACK);

			tv_cid.setTextColor(Color.LTGRAY);
			tv_cid_desc.setTextColor(Color.LTGRAY);
			tv_tv1000b.setTextColor(Color.LTGRAY);
			tv3.setTextColor(Color.LTGRAY);
			tv_rxl.setTextColor(Color.LTGRAY);
			tv_rxl_desc.setTextColor(Color.LTGRAY);
			tv_rsrp.setTextColor(Color.LTGRAY);
			tv_rsrp_desc.setTextColor(Color.LTGRAY);
			tv_rsrq.setTextColor(Color.LTGRAY);
			tv_rsrq_desc.setTextColor(Color.LTGRAY);
			tv_ecio.setTextColor(Color.LTGRAY);
			tv_ecio_desc.setTextColor(Color.LTGRAY);
			tv_type.setTextColor(Color.LTGRAY);
			tv_type_desc.setTextColor(Color.LTGRAY);
			tv_lac.setTextColor(Color.LTGRAY);
			tv_lac_desc.setTextColor(Color.LTGRAY);
			tv_net.setTextColor(Color.LTGRAY);
			tv_net_desc.setTextColor(Color.LTGRAY);
			tv_lcid.setTextColor(Color.LTGRAY);
			tv_lcid_desc.setTextColor(Color.LTGRAY);
			tv_clf.setTextColor(Color.LTGRAY);
			tv_celldist.setTextColor(Color.LTGRAY);
			tv_cellbear.setTextColor(Color.LTGRAY);
			tv_celldist_desc.setTextColor(Color.LTGRAY);
			tv_cellbear_desc.setTextColor(Color.LTGRAY);
			tv_rxq.setTextColor(Color.LTGRAY);
			tv_rxq_desc.setTextColor(Color.LTGRAY);
			tv16.setTextColor(Color.LTGRAY);
			tv11.setTextColor(Color.LTGRAY);
			tv12.setTextColor(Color.LTGRAY);
			tv14.setTextColor(Color.LTGRAY);
			tv15.setTextColor(Color.LTGRAY);
			tv_desc_psc.setTextColor(Color.LTGRAY);
			tv_desc_rnc.setTextColor(Color.LTGRAY);
		}
	}

	/**
	 * Only RESULT_OK results are handled. For a CLF import the chosen path comes from the
	 * "RESULT_PATH" extra; the import starts on the service and then a progress dialog is shown,
	 * which update() closes once the service flags the import done.
	 */
	@Override
	public synchronized void onActivityResult(final int requestCode,
			int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_SAVE) {
				System.out.println("Saving...");
			} else if (requestCode == REQUEST_CLFIMPORT) {
				System.out.println("Loading...");
				filePath = data.getStringExtra("RESULT_PATH");
				File file = new File(filePath);

				Log.v("G-MoN", filePath);

				try {
					// If this call throws, no progress dialog is shown and only the error toast
					// appears.
					mSecondaryService.clf_import(filePath);
					clfimportProgressDialog = ProgressDialog.show(this,
							"Please wait...", "Importing CLF\n" + filePath,
							true);
				} catch (Exception e) {
					Toast.makeText(this, "Import error : " + e.toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	/**
	 * The menu is cleared and inflated again each time it opens, so the cell log item's title and
	 * icon match the service state; if the service is unavailable, the caught exception leaves the
	 * XML defaults.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		MenuItem item = menu.findItem(R.id.mainmenu_gsmlog);
		try {
			if (mSecondaryService.gsm_rxl_logging()) {
				item.setTitle("Stop Cell Log");
				item.setIcon(R.drawable.stop);
			} else {
				item.setTitle("Start Cell Log");
				item.setIcon(R.drawable.record);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the settings item returns true; every other branch falls through to return false.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mainmenu_wlanmap:
			startActivity(new Intent(this, MapWLAN.class));
			break;
		case R.id.mainmenu_gsmmap:
			startActivity(new Intent(this, MapGSM.class));
			break;
		// Toggles cell logging on the service and updates this item directly, since
		// onPrepareOptionsMenu runs only when the menu is next opened.
		case R.id.mainmenu_gsmlog:
			try {
				if (mSecondaryService.gsm_rxl_logging()) {
					mSecondaryService.stop_gsm_rxl_logging();
					item.setTitle("Start Cell Log");
					item.setIcon(R.drawable.record);
				} else {
					mSecondaryService.start_gsm_rxl_logging();
					item.setTitle("Stop Cell Log");
					item.setIcon(R.drawable.stop);
				}
			} catch (Exception e) {
			}
			break;
		case R.id.mainmenu_exit:
			final AlertDialog alert = exitdialog.create();
			alert.setTitle("Stop Scanning and Exit");
			alert.show();
			break;
		case R.id.mainmenu_settings:
			// Launch the Settings activity
			startActivity(new Intent(this, settings.class));
			return true;
		// Starts the KML export on the service and shows a dialog that update() closes when the
		// service reports completion.
		case R.id.mainmenu_wlankml:
			try {
				mSecondaryService.kml_export();
				kmlProgressDialog = ProgressDialog.show(this, "Please wait...",
						"Exporting KML to\n" + gmon_dir + "/gmon_wlan.kml",
						true);
			} catch (RemoteException e) {
			}
			break;
		// Same pattern for the daily WLAN text export to gmon_wlan_export.txt.
		case R.id.mainmenu_dailyex:
			try {
				mSecondaryService.daily_export();
				exportProgressDialog = ProgressDialog.show(this,
						"Please wait...",
						"Exporting daily WLAN to\n" + gmon_dir
								+ "/gmon_wlan_export.txt", true);
			} catch (RemoteException e) {
			}
			break;
		case R.id.mainmenu_help:
			startActivity(new Intent(this, help.class));
			break;
		case R.id.mainmenu_about:
			// Launch the About activity
			startActivity(new Intent(this, about.class));
			break;
		case R.id.mainmenu_changelog:
			ChangeLog cl = new ChangeLog(this);
			cl.getFullLogDialog().show();
			break;
		// Opens the file chooser at /sdcard; its result returns to onActivityResult under
		// REQUEST_CLFIMPORT.
		case R.id.mainmenu_clfimport:
			Intent intent = new Intent(getBaseContext(), FileDialog.class);
			intent.putExtra("START_PATH", "/sdcard");

			// file dialog selection mode
			intent.putExtra("SELECTION_MODE", 1);

			startActivityForResult(intent, REQUEST_CLFIMPORT);
			break;
		// Only asks for confirmation; the upload itself starts from the dialog's "Yes" button.
		case R.id.mainmenu_wlanupload:
			final AlertDialog uploadalert = uploaddialog.create();
			uploadalert.setTitle("WarDrive Competition Upload");
			uploadalert.setIcon(R.drawable.icon);
			uploadalert.show();
			break;
		case R.id.mainmenu_signalcheck:
			// Launch signal check
			startActivity(new Intent(this, HomeActivity.class));
			break;
		}
		return false;
	}

	/**
	 * The value passed by the service is forwarded as arg1 and shown as seconds of service
	 * runtime.
	 */
	private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
		/**
		 * This is called by the remote service regularly to tell us about new
		 * values. Note that IPC calls are dispatched through a thread pool
		 * running in each process, so the code executing here will NOT be
		 * running in our main thread like most other things -- so, to update
		 * the UI, we need to use a Handler to hop over there.
		 */
		public void valueChanged(int value) {
			mHandler.sendMessage(mHandler.obtainMessage(BUMP_MSG, value, 0));
		}
	};

	/**
	 * Created on the main thread, so handleMessage runs there; each callback from the service
	 * triggers one UI refresh, which makes the service's callback rate the refresh rate.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BUMP_MSG:
				tv_callback.setText("Service running: " + msg.arg1 + " s");
				update();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Stores the main proxy, registers mCallback so updates start, and shows a toast.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			mService = IRemoteService.Stub.asInterface(service);

			// We want to monitor the service for as long as we are
			// connected to it.
			try {
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even
				// do anything with it; we can count on soon being
				// disconnected (and then reconnected if it can be restarted)
				// so there is no need to do anything here.
			}

			// Tell the user what happened.
			Toast.makeText(gmon.this, "G-MoN remote service connected",
					Toast.LENGTH_SHORT).show();
		}

		// Only the main proxy is cleared here; mIsBound stays true, so onStop still unbinds.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;

			// Tell the user what happened.
			Toast.makeText(gmon.this,
					"G-Mon remote service disconnected unexpectedly",
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Class for interacting with the secondary interface of the service.
	 */
	private ServiceConnection mSecondaryConnection = new ServiceConnection() {
		// Only the proxy is stored; this interface has no callback, and all data reads in update()
		// go through it.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			mSecondaryService = ISecondary.Stub.asInterface(service);
		}

		// After this, reads in update() throw and are caught until the service reconnects.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mSecondaryService = null;
		}
	};
}
