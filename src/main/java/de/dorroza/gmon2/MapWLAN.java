/*
 * Shows a live map of scanned WLAN access points around the device's GPS position, fed by two
 * bound remote services. onStart binds both services, and the first service's registered callback
 * posts BUMP_MSG to the UI-thread handler, which calls update_map. On every third call, update_map
 * pulls newline-separated latitude, longitude, encryption and SSID lists plus the GPS position
 * from the secondary service into shared fields, then recenters the map or just redraws it.
 * MapViewOverlay.draw reads those same fields on each redraw to paint one colored dot per access
 * point, the own-position marker and a speed/accuracy box. exportThread loads markers from a
 * semicolon-separated file on external storage and hands back to the UI thread through
 * export_handler.
 */
package de.dorroza.gmon2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MapWLAN extends MapActivity {
    private MapView myMap;
    private MapController mc;
    List<Overlay> mapOverlays;
    Drawable drawable;
    Drawable drawable2;
    MyLocationOverlay me;
    /**
     * myPoint is the own-position marker position in microdegrees; draw projects it on every
     * redraw, and navigateToLocation replaces it.
     */
    GeoPoint myPoint, point2;
    /**
     * latwert and longwert hold the current GPS position in microdegrees; the _alt pair keeps the
     * last value that parsed to a number, so a failed or NaN read repeats the previous position
     * (zero until the first fix).
     */
    double latwert, longwert, latwert_alt, longwert_alt;
    MapViewOverlay itemizedOverlay,itemizedOverlay2;
    private EditText adress;
    private Button btnSearch;
    PowerManager pm;

    private static final String TAG = "G-MoN";
    private Thread searchAdress;
    double lat;
    private double lon;
    protected PowerManager.WakeLock wl;
    private static ProgressDialog pd;
    private List<Address>foundAdresses;
    private Geocoder gc;

    private static final int BUMP_MSG = 1;
    IRemoteService mService = null;
    ISecondary mSecondaryService = null;
    TextView tv2, tv3, tv4, tv5, tv6, tv_service;
    private boolean mIsBound;
    /**
     * Call counter for update_map; it only does work when the count passes 2, and then it resets
     * to 0.
     */
    int i = 0;
    /**
     * Parallel arrays indexed alike: entry n of each list describes the same access point. The
     * single "NaN" entry makes draw skip everything until update_map fills them.
     */
    String[] wlat_list = { "NaN" }, wlon_list = { "NaN" },
	    wcrypt_list = { "NaN" }, wssid_list = { "NaN" };
    String gmon_dir = "/sdcard/gmon";
    private Paint paint = new Paint();
    /**
     * gps_dis is set by update_map when both coordinates are zero and switches the info box to
     * "GPS OFF"; followme decides whether navigateToLocation pans the map; ssidmap turns the SSID
     * labels on.
     */
    boolean gps_dis = false, followme = true, ssidmap;

    /** Shows the last found address on the map, or an error dialog if none was found */
    private Handler showAdressResults = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    pd.dismiss();
	    if (foundAdresses.size() != 0) {
		// Each pass overwrites lat and lon, so the last address in the list is the one shown; they
		// are scaled by one million into microdegrees for navigateToLocation.
		for (int i = 0; i < foundAdresses.size(); i++) {
		    Address x = foundAdresses.get(i);
		    lat = x.getLatitude();
		    lon = x.getLongitude();
		}
		navigateToLocation(lat * 1000000, lon * 1000000, myMap);
	    } else {
		Dialog locationError = new AlertDialog.Builder(MapWLAN.this)
			.setIcon(0).setTitle("Error")
			.setPositiveButton(R.string.ok, null)
			.setMessage("Sorry, your address doesn't exist.")
			.create();
		locationError.show();
	    }
	}
    };
    
    @Override
    protected boolean isRouteDisplayed() {
	return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The title bar is removed only below API level 11.
	if (Build.VERSION.SDK_INT < 11) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	setContentView(R.layout.map);
	pm = (PowerManager) getSystemService(POWER_SERVICE);
	// The dim-screen wake lock is acquired in onResume and released in onPause, keeping those
	// calls paired.
	wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
		"G-MoN_MapWakelock");

	myMap = (MapView) findViewById(R.id.simpleGM_mapw);
	tv_service = (TextView) findViewById(R.id.simpleGM_tv);
	tv2 = (TextView) findViewById(R.id.tv2);
	tv3 = (TextView) findViewById(R.id.tv3);
	tv4 = (TextView) findViewById(R.id.tv4);
	tv5 = (TextView) findViewById(R.id.tv5);
	tv6 = (TextView) findViewById(R.id.tv6);

	String state = Environment.getExternalStorageState();
	// Only a read/write mounted card switches gmon_dir to the real external storage path; in the
	// read-only and unavailable cases the preset /sdcard/gmon path stays and only a toast is
	// shown.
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

	// Geocoder stuff
	gc = new Geocoder(this);
	// GeoPoint takes integer microdegrees (degrees times one million); this is the marker position
	// until the first GPS update.
	myPoint = new GeoPoint(50095320, 7683090);
	// Zero here means no fix yet, so failed reads before the first fix yield 0,0 and update_map
	// reports GPS off.
	latwert_alt = 0;
	longwert_alt = 0;

	mc = myMap.getController();
	mapOverlays = myMap.getOverlays();

	drawable = this.getResources().getDrawable(R.drawable.war_service_icon);
	// Markers are anchored with their bottom centre on the point.
	itemizedOverlay = new MapViewOverlay(drawable);

	GeoPoint point = new GeoPoint(50095030, 8682840);
	OverlayItem overlayitem = new OverlayItem(point, "", "item1");
	point2 = new GeoPoint(50096030, 8683840);
	OverlayItem overlayitem2 = new OverlayItem(point2, "", "item2");
	GeoPoint point3 = new GeoPoint(50097030, 8681840);
	OverlayItem overlayitem3 = new OverlayItem(point3, "", "item3");

	// These fixed items only populate the overlay until the first update_map run, which clears it.
	itemizedOverlay.addOverlay(overlayitem);
	itemizedOverlay.addOverlay(overlayitem2);
	itemizedOverlay.addOverlay(overlayitem3);
	GeoPoint point31 = new GeoPoint(50095030, 8684840);
	OverlayItem overlayitem31 = new OverlayItem(point31, "", "item3");
	itemizedOverlay.addOverlay(overlayitem31);
	mapOverlays.add(itemizedOverlay);

	me = new MyLocationOverlay(this, myMap);
	myMap.getOverlays().add(me);
	me.enableCompass();

	// The zoom level read here is the one onDestroy saved; 15 is used on the first start.
	SharedPreferences setting = settings.getAnwendungsEinstellungen(this);
	boolean satview = setting.getBoolean("chb_map_satelliteview", false);
	int wlanzoom = setting.getInt("int_wlanmap_zoomlevel", 15);
	ssidmap = setting.getBoolean("chb_war_ssidmap", true);

	myMap.setKeepScreenOn(true);
	myMap.setSatellite(satview);
	myMap.setBuiltInZoomControls(true);
	mc.setZoom(wlanzoom);

    }

    @Override
    public void onResume() {
	super.onResume();
	myMap.setKeepScreenOn(true);
	// The compass runs only while the map is shown.
	me.enableCompass();
	wl.acquire();
	
	// Settings are read again here so that changes made in the settings screen take effect when
	// returning to the map.
	SharedPreferences setting = settings.getAnwendungsEinstellungen(this);
	boolean satview = setting.getBoolean("chb_map_satelliteview", false);
	ssidmap = setting.getBoolean("chb_war_ssidmap", true);
	myMap.setSatellite(satview);
    }

    @Override
    public void onPause() {
	super.onPause();
	myMap.setKeepScreenOn(false);
	wl.release();
	me.disableCompass();
    }


    public void navigateToLocation(double latitude, double longitude, MapView mv) {
	    // Expects microdegrees already; the cast truncates the fraction, e.g. 50095320.7 becomes
	    // 50095320.
	    myPoint = new GeoPoint((int) latitude, (int) longitude);
	    // The marker always moves; the map only pans to it while auto-centering is on.
	    if(followme){mc.animateTo(myPoint);}
	    // Forces a redraw so the overlay repaints the marker even when the map did not pan.
	    mv.invalidate();
	
    }

    public void update_map() {

	// catch every 3 total cycles position changes
	i = i + 1;
	// Example: calls one and two only increment i, and the third (i = 3) runs the update and
	// resets i to 0, so data is fetched on every third service callback.
	if (i > 2) {

	    try {
		// Each getter returns one newline-separated string; splitting keeps the lists aligned by
		// index.
		wlat_list = mSecondaryService.getWLAN_LAT().split("\n");
		wlon_list = mSecondaryService.getWLAN_LON().split("\n");
		wcrypt_list = mSecondaryService.getWLAN_Crypt().split("\n");
		wssid_list = mSecondaryService.getWLAN_Head().split("\n");
		// The first entry of the lat, lon and crypt lists is forced to "NaN" so neither the loop
		// below nor draw turns it into a point.
		wlat_list[0] = "NaN";
		wlon_list[0] = "NaN";
		wcrypt_list[0] = "NaN";
	    } catch (Exception e1) {
		e1.printStackTrace();
		wlat_list[0] = "NaN";
		wlon_list[0] = "NaN";
		wcrypt_list[0] = "NaN";
	    }

	    // Removes the item markers, including the sample items from onCreate; the access-point
	    // dots are drawn directly by MapViewOverlay.draw from the lists instead.
	    itemizedOverlay.clearOverlay();

	    for (int n = 0; n < wlat_list.length; n++) {

		if (!wlat_list[n].contains("NaN")) {
		    // Values may use a comma as decimal separator, so it is replaced before parsing; e.g.
		    // "50,0953" becomes 50.0953 and then 50095300 microdegrees.
		    point2 = new GeoPoint(
			    (int) (Double.parseDouble(wlat_list[n].replace(',',
				    '.')) * 1000000),
			    (int) (Double.parseDouble(wlon_list[n].replace(',',
				    '.')) * 1000000));
		}
	    }

	    i = 0;

	    try {
		// Same comma handling; the parsed degrees are scaled to microdegrees at once so the
		// fallback values share the unit.
		latwert = Double.parseDouble(mSecondaryService
			.getGPS_LAT().replace(',', '.'));
		latwert = latwert * 1000000;
		// NaN survives the multiplication, so the check after scaling still catches a "NaN"
		// reading and reuses the last good latitude.
		if (Double.isNaN(latwert))
		    latwert = latwert_alt;
		else
		    latwert_alt = latwert;
	    } catch (NumberFormatException nfe) {
		latwert = latwert_alt;
		nfe.printStackTrace();
	    } catch (RemoteException e) {
		latwert = latwert_alt;
		e.printStackTrace();
	    }
	    try {
		longwert = Double.parseDouble(mSecondaryService
			.getGPS_LON().replace(',', '.'));
		longwert = longwert * 1000000;
		if (Double.isNaN(longwert))
		    longwert = longwert_alt;
		else
		    longwert_alt = longwert;
	    } catch (NumberFormatException nfe) {
		longwert = longwert_alt;
		nfe.printStackTrace();
	    } catch (RemoteException e) {
		longwert = longwert_alt;
		e.printStackTrace();
	    }
	    // Both coordinates being exactly zero, which is also what the fallback yields before any
	    // fix, counts as GPS off.
	    if ((latwert == 0) & (longwert == 0)) {
		gps_dis = true;
	    } else {
		gps_dis = false;
	    }

	    // Any failure while filling the text views, including a lost service, is only logged, so
	    // the map update continues.
	    try {
		tv_service.setText(String.valueOf(mSecondaryService
			.getWLAN_Head()));
		tv2.setText(mSecondaryService.getWLAN_MAC().toUpperCase());
		tv3.setText(mSecondaryService.getWLAN_Status());
		tv4.setText(mSecondaryService.getWLAN_Crypt());
		tv5.setText(mSecondaryService.getWLAN_Channel());
		tv6.setText(mSecondaryService.getWLAN_Level());
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    // Without a fix the marker and the map stay where they are; only the GPS box is redrawn.
	    if (gps_dis)
		myMap.invalidate();
	    else
		navigateToLocation(latwert, longwert, myMap);
	}
    }

    @Override
    public void onStart() {

	// Both services are bound with BIND_AUTO_CREATE; the connections below store their interfaces
	// when ready, so mService and mSecondaryService may still be null right after this.
	bindService(new Intent(IRemoteService.class.getName()), mConnection,
		Context.BIND_AUTO_CREATE);
	bindService(new Intent(ISecondary.class.getName()),
		mSecondaryConnection, Context.BIND_AUTO_CREATE);
	// mIsBound is set without waiting for a connection so that onStop unbinds both.
	mIsBound = true;

	super.onStart();
    }

    @Override
    public void onDestroy() {
	Log.v(TAG, "onDestroy mapwlan");
	SharedPreferences setting = settings.getAnwendungsEinstellungen(this);
	SharedPreferences.Editor editor = setting.edit();
	// Saved here and read back in onCreate as the starting zoom.
	editor.putInt("int_wlanmap_zoomlevel", myMap.getZoomLevel());
	editor.commit();
	me.disableCompass();
	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.mapwlanmenu, menu);
	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	Log.v(TAG, "on prepare :");

	// The menu is rebuilt on each opening so the auto-center entry shows the action it will take:
	// "Center OFF" while following, "Center ON" otherwise.
	menu.clear();
	getMenuInflater().inflate(R.menu.mapwlanmenu, menu);

	MenuItem item = menu.findItem(R.id.mapwlanmenu_autocenter);
	if (followme) {
	    item.setTitle("Center OFF");
	    item.setIcon(R.drawable.location_off);
	} else {
	    item.setTitle("Center ON");
	    item.setIcon(R.drawable.location_found);
	}

	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item returns true; the auto-center toggle and unknown items return
        // false.
        boolean b = true;
	switch (item.getItemId()) {
	case R.id.mapwlanmenu_settings:
	    Intent intent = new Intent(this, settings.class);
	    startActivity(intent);
	    break;
	case R.id.mapwlanmenu_autocenter:
	    if (followme) {
		followme = false;
		item.setTitle("Center ON");
		item.setIcon(R.drawable.location_found);
	    } else {
		followme = true;
		item.setTitle("Center OFF");
		item.setIcon(R.drawable.location_off);
	    }
	    b = false;
	    break;
	default:
	    b =  false;
	}
	return b;
    }

    /** Defines a Handler object that's attached to the UI thread * */
    private Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case BUMP_MSG:
		// The callback can come while the secondary service is not (or no longer) bound.
		if (mSecondaryService != null)
		    update_map();
		break;
	    default:
		super.handleMessage(msg);
	    }
	}
    };

    @Override
    public void onStop() {
	Log.v(TAG, "onStop map");
	if (mIsBound) {
	    // Detach our existing connection.
	    if (mService != null) {
		try {
		    // The callback is unregistered before unbinding so the service stops sending values to
		    // this activity.
		    mService.unregisterCallback(mCallback);
		} catch (RemoteException e) {
		    // There is nothing special we need to do if the service
		    // has crashed.
		}
	    }

	    unbindService(mConnection);
	    unbindService(mSecondaryConnection);
	    mIsBound = false;

	}
	super.onStop();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
	public void onServiceConnected(ComponentName className,
		IBinder service) {
	    // This is called when the connection with the service has been
	    // established, giving us the service object we can use to
	    // interact with the service. We are communicating with our
	    // service through an IDL interface, so get a client-side
	    // representation of that from the raw service object.
	    mService = IRemoteService.Stub.asInterface(service);

	    try {
		// From here valueChanged calls start arriving, and they drive update_map.
		mService.registerCallback(mCallback);
	    } catch (RemoteException e) {
		// In this case the service has crashed before we could even
		// do anything with it; we can count on soon being
		// disconnected (and then reconnected if it can be restarted)
		// so there is no need to do anything here.
	    }

	}

	public void onServiceDisconnected(ComponentName className) {
	    // This is called when the connection with the service has been
	    // unexpectedly disconnected -- that is, its process crashed.
	    mService = null;
	}
    };

    private ServiceConnection mSecondaryConnection = new ServiceConnection() {
	public void onServiceConnected(ComponentName className,
		IBinder service) {
	    // Following the example above for an AIDL interface,
	    // this gets an instance of the IRemoteInterface, which we can use
	    // to call on the service
	    mSecondaryService = ISecondary.Stub.asInterface(service);
	}

	public void onServiceDisconnected(ComponentName className) {
	    // The BUMP_MSG handler checks this for null, so updates stop while the service is gone.
	    mSecondaryService = null;

	}
    };

    private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
	/**
	 * This is called by the remote service regularly to tell us about new
	 * values. Note that IPC calls are dispatched through a thread pool
	 * running in each process, so the code executing here will NOT be
	 * running in our main thread like most other things -- so, to update
	 * the UI, we need to use a Handler to hop over there.
	 */
	public void valueChanged(int value) {
	    // The value travels as arg1, but the handler ignores it; each message just triggers
	    // update_map.
	    mHandler.sendMessage(mHandler.obtainMessage(BUMP_MSG, value, 0));
	}
    };

    /**
     * Item overlay whose items come from mOverlays, while its draw also paints the access points,
     * own position and info box straight onto the canvas from the activity's fields.
     */
    public class MapViewOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * 12100 is only an initial capacity; the list grows past it.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>(
		12100);
	GeoPoint point2, point4;
	String cell_lat, cell_lon;

	public MapViewOverlay(Drawable defaultMarker) {
	    super(boundCenterBottom(defaultMarker));
	}

	public void draw(android.graphics.Canvas canvas, MapView mapView,
		boolean shadow) {

	    // Errors from drawing the item markers are swallowed so the custom drawing below still
	    // runs.
	    try {
		super.draw(canvas, mapView, shadow);
	    } catch (Exception e) {
	    }

	    Point mapPt = new Point();
	    GeoPoint gp = mapView.getMapCenter();

	    paint.setAntiAlias(true);
	    // All sizes below are given in dip and multiplied by the screen density, e.g. a 6 dip
	    // radius is 12 pixels at density 2.
	    float dip = getResources().getDisplayMetrics().density;


	    	    
	    try {
		// Any bad entry, such as an unparsable coordinate or a shorter parallel list, ends the
		// loop for this frame via the catch below.
		for (int n = 0; n < wlat_list.length; n++) {

    		if (!wlat_list[n].contains("NaN")) {
		    point2 = new GeoPoint(
			    (int) (Double.parseDouble(wlat_list[n].replace(',',
				    '.')) * 1000000),
			    (int) (Double.parseDouble(wlon_list[n].replace(',',
				    '.')) * 1000000));

    		    // toPixels writes the screen position of the access point into mapPt.
    		    mapView.getProjection().toPixels(point2, mapPt);

    		    paint.setARGB(255, 0, 0, 0);
    		    paint.setStyle(Paint.Style.FILL);
    		    // The black 6 dip circle under the 5 dip coloured one leaves a 1 dip outline.
    		    canvas.drawCircle(mapPt.x, mapPt.y, 6 * dip, paint);

    		    // Order matters: an entry with "#" is red even if it also contains "+" or an en
    		    // dash; entries with none of the three markers are green.
    		    if (wcrypt_list[n].contains("#")) {
    			paint.setARGB(255, 255, 0, 0);// rot
    		    } else if (wcrypt_list[n].contains("+")) {
    			paint.setARGB(255, 255, 163, 0);// orange
    		    } else if (wcrypt_list[n].contains("\u2013")) {
    			paint.setARGB(255, 255, 255, 0);// gelb
    		    } else {
    			paint.setARGB(255, 0, 255, 0); // gruen
    		    }

    		    paint.setStyle(Paint.Style.FILL);
    		    canvas.drawCircle(mapPt.x, mapPt.y, 5 * dip, paint);

    		    if (ssidmap) {
    			paint.setARGB(255, 0, 0, 0);
    			paint.setTextSize(16 * dip);
    			paint.setStyle(Paint.Style.FILL);

    			float dx,dy;

    			// text rechteck
    			dx = mapPt.x + 12 * dip;
    			// The label starts 12 dip right of and 6 dip below the dot.
    			dy = mapPt.y + 6 * dip;
    			Rect bounds = new Rect();
    			String srvcelltext = wssid_list[n];
    			// getTextBounds measures at the 16 dip size set above, relative to a baseline at
    			// the origin, so after translating the canvas the rectangle sits behind text drawn
    			// at the origin.
    			paint.getTextBounds(srvcelltext, 0, srvcelltext.length(),
    				bounds);
    			canvas.translate(dx, dy);
    			paint.setStyle(Paint.Style.FILL);

    			// Drawn black as a backing box; the white text is then drawn slightly smaller at
    			// 14 dip and shifted 1 dip right and up to fit inside it.
    			canvas.drawRect(bounds, paint);
    			paint.setStyle(Paint.Style.FILL);
    			paint.setARGB(255, 255, 255, 255);
    			paint.setTextSize(14 * dip);
    			canvas.drawText(srvcelltext, 1 * dip,
    				-1 * dip, paint);
    			// Undo the translation so later drawing uses map coordinates again.
    			canvas.translate(-dx, -dy);
    		    }
    		}
            }
	    }
	    catch(Exception e){
		Log.d(TAG,"map draw exception");
	    }


	    // find my location
	    mapView.getProjection().toPixels(myPoint, mapPt);

	    // Own position is drawn as three concentric circles (black 9, white 5 and black 2 dip),
	    // giving a ring with a centre dot.
	    paint.setARGB(255, 0, 0, 0);
	    paint.setStyle(Paint.Style.FILL);
	    canvas.drawCircle(mapPt.x, mapPt.y, 9 * dip, paint);
	    paint.setARGB(255, 255, 255, 255);
	    canvas.drawCircle(mapPt.x, mapPt.y, 5 * dip, paint);
	    paint.setARGB(255, 0, 0, 0);
	    canvas.drawCircle(mapPt.x, mapPt.y, 2 * dip, paint);

	    mapView.getProjection().toPixels(gp, mapPt);
	    paint.setTextSize(24 * dip);
	    paint.setStyle(Paint.Style.FILL_AND_STROKE);
	    // Half-transparent white (alpha 127 of 255) for the info box background.
	    paint.setARGB(127, 255, 255, 255);
	    
	    try {
		int mapwidth = myMap.getWidth();
		// The box is 105 dip wide and 50 dip high in the top right corner of the map.
		canvas.drawRect(mapwidth - (105 * dip), 0, mapwidth,
			50 * dip, paint);
	
		paint.setARGB(255, 0, 0, 0);
		// Two text lines sit at baselines 22 and 46 dip; the second shows GPS accuracy, or "GPS
		// OFF" when update_map found no fix. If the secondary service is not bound, the catch
		// leaves only the box.
		canvas.drawText(mSecondaryService.getSpeed(),
			mapwidth - (103 * dip), 22 * dip, paint);
	
		if (gps_dis) {
		    canvas.drawText("GPS OFF", mapwidth - (103 * dip),
			    46 * dip, paint);
		} else {
		    canvas.drawText(
			    "A: " + mSecondaryService.getGPS_ACC() + "m",
			    mapwidth - (103 * dip), 46 * dip, paint);
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}


	@Override
	protected OverlayItem createItem(int i) {
	    // ItemizedOverlay calls createItem and size after populate to read the items.
	    return (mOverlays.get(i));
	}

	public int size() {
	    return (mOverlays.size());
	}

	public void addOverlay(OverlayItem overlay) {
	    mOverlays.add(overlay);
	    // populate must follow every change to mOverlays so ItemizedOverlay rereads size and
	    // items.
	    this.populate();
	}
	
	public void popOverlay() {
	    // Only refreshes the overlay from mOverlays; nothing is removed.
	    this.populate();
	}
	public void clearOverlay() {
	    mOverlays.clear();
	    this.populate();
	}

    }

    Handler export_handler = new Handler() {
	public void handleMessage(Message msg) {
	    Log.v(TAG, "export_handler called");
	    Toast.makeText(MapWLAN.this, "Overlay load ready", Toast.LENGTH_LONG)
		    .show();
	    // Runs on the UI thread after exportThread finishes and adds the overlay to the map's
	    // list.
	    mapOverlays.add(itemizedOverlay);
	}
    };

    public class exportThread extends Thread {
	public void run() {
	    Log.v(TAG, "start mapoverlay load thread");
	    BufferedReader in = null;
	    String buffer = "";
	    String[] wlan = null;
	    int l = 0;

	    try {
		in = new BufferedReader(new InputStreamReader(
			new FileInputStream(gmon_dir + "/gmon_wlan.txt")));
	    } catch (FileNotFoundException e1) {
		e1.printStackTrace();
	    }
	    try {
		// The first line of the file is a header and is skipped.
		in.readLine();// FIRST LINE NOT USEFULL
		while ((buffer = in.readLine()) != null) {
		    Log.v(TAG, "loop "+l);
		    l++;
		    // Each line is split on ';' with latitude in field 1 and longitude in field 2, both
		    // possibly with comma decimals; lines whose latitude contains "NaN" are skipped.
		    wlan = buffer.split(";");
		    if (!wlan[1].contains("NaN")) {
			point2 = new GeoPoint(
				(int) (Double.parseDouble(wlan[1].replace(',',
					'.')) * 1000000),
				(int) (Double.parseDouble(wlan[2].replace(',',
					'.')) * 1000000));
			OverlayItem overlayitem3 = new OverlayItem(point2, "",
				"");
			itemizedOverlay.addOverlay(overlayitem3);
		    }
		}
		// A number or read error ends the loop early; markers added until then stay.
		in.close();
		Log.v(TAG, "loop "+l);

	    } catch (NumberFormatException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    Log.v(TAG, "loop "+l);
	    // Refresh and then notify the UI thread, also after an early stop.
	    itemizedOverlay.popOverlay();
	    export_handler.sendMessage(export_handler.obtainMessage());
	}
    }

}
