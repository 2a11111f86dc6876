/*
 * Shows the serving cell, the phone's own GPS position and neighbour towers on a map, refreshed
 * each time the bound service calls back. onStart binds two services. The first delivers
 * callbacks, which mHandler moves to the UI thread, where update_map pulls cell, neighbour and GPS
 * data from the second. Tapping a neighbour marker runs terrain: it computes distance and
 * bearings, fetches ground heights on a worker thread and hands them back through profile_handler
 * into the static fields the profile view draws from. Settings are read again on every resume.
 */
package de.dorroza.gmon2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Map of the serving cell, the own position and the neighbour towers the service finds in the
 * clf table. Tapping a neighbour tower draws the terrain profile from the own position to it.
 */
public class MapGSM extends MapActivity {
    // Terrain profile, drawn by CustomDrawableView: antenna heights in m, ground heights in m
    // from the phone (arr[0]) to the cell (arr[sample - 1]), distance in m and both bearings.
    static int tx_height = 25, rx_height = 1;
    /**
     * Number of heights requested from the elevation service. Both the samples query parameter and
     * the length check on the reply use it, so arr always has exactly this many entries.
     */
    static final int sample = 100;
    static int[] arr = new int[sample];
    /**
     * These read "?" until the first profile arrives. After that they hold the strings made in
     * terrain: distance in whole metres and bearings in whole degrees.
     */
    static String cell_dist = "?", cell_bear = "?", tx_bear = "?";

    private static final String TAG = "G-MoN";
    private static final int BUMP_MSG = 1;
    private static final int PROFILE_MSG = 2;
    /**
     * Default for the elevation_url setting; terrain appends the path and samples query parameters
     * to whichever URL is set.
     */
    private static final String ELEVATION_URL = "https://maps.googleapis.com/maps/api/elevation/json";

    private MapView myMap;
    private MapController mc;
    CustomDrawableView profile;
    TextView tv_cid, tv_lac, tv_clf;
    CellOverlay cellOverlay, neighbourOverlay;
    GeoPoint myPoint;
    /**
     * Last GPS strings from the service, kept so terrain starts from the same position update_map
     * drew; the initial "NaN" makes toPoint return null.
     */
    String gps_lat = "NaN", gps_lon = "NaN", elevation_url = ELEVATION_URL;
    /**
     * When true, each update_map pans to the own position, or to the serving cell when there is no
     * position.
     */
    boolean followme = true;
    protected PowerManager.WakeLock wl;
    IRemoteService mService = null;
    ISecondary mSecondaryService = null;
    /**
     * Set in onStart as soon as both binds are requested, so onStop unbinds once per start.
     */
    private boolean mIsBound;
    /**
     * Shared by every draw of the own-position overlay; its colour is set again before each
     * circle.
     */
    private Paint paint = new Paint();

    @Override
    protected boolean isRouteDisplayed() {
	return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.mapgsm);
	PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	// Created here but acquired only in onResume and released in onPause. The two calls must stay
	// paired, because a release without an acquire throws and an extra acquire keeps the screen
	// dimmed on.
	wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "G-MoN_MapGSMWakelock");

	myMap = (MapView) findViewById(R.id.simpleGM_map);
	tv_cid = (TextView) findViewById(R.id.tv_cid_kl);
	tv_lac = (TextView) findViewById(R.id.tv_lac_kl);
	tv_clf = (TextView) findViewById(R.id.tv_clf_kl);
	profile = (CustomDrawableView) findViewById(R.id.custom_drawable_view);

	mc = myMap.getController();
	cellOverlay = new CellOverlay(getResources().getDrawable(R.drawable.marker), false);
	neighbourOverlay = new CellOverlay(getResources().getDrawable(R.drawable.neighbour38), true);
	// Neighbours go in first, then the serving cell, then the own-position dot, so each later
	// overlay draws on top of the earlier ones.
	myMap.getOverlays().add(neighbourOverlay);
	myMap.getOverlays().add(cellOverlay);
	// own position, as on the WLAN map
	myMap.getOverlays().add(new Overlay() {
	    // Three concentric circles (black 9 dip, white 5 dip, black 2 dip) give a ring with a
	    // centre dot; on a density 2 screen the outer radius is 18 px.
	    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn until update_map has parsed a valid position.
		if (myPoint == null)
		    return;
		float dip = getResources().getDisplayMetrics().density;
		Point mapPt = mapView.getProjection().toPixels(myPoint, null);
		paint.setAntiAlias(true);
		paint.setARGB(255, 0, 0, 0);
		canvas.drawCircle(mapPt.x, mapPt.y, 9 * dip, paint);
		paint.setARGB(255, 255, 255, 255);
		canvas.drawCircle(mapPt.x, mapPt.y, 5 * dip, paint);
		paint.setARGB(255, 0, 0, 0);
		canvas.drawCircle(mapPt.x, mapPt.y, 2 * dip, paint);
	    }
	});
	myMap.setBuiltInZoomControls(true);
	mc.setZoom(14);
    }

    @Override
    public void onResume() {
	super.onResume();
	// Keeps the screen on only while the map is in front; onPause clears it again.
	myMap.setKeepScreenOn(true);
	wl.acquire();
	// read again on every return, so a change on the settings item applies at once
	SharedPreferences setting = settings.getAnwendungsEinstellungen(this);
	myMap.setSatellite(setting.getBoolean("chb_map_satelliteview", false));
	// If a height is not a number, the earlier value stays, and since the fields are static it may
	// come from an earlier resume. A bad rx value after a good tx value still keeps the new tx.
	try {
	    tx_height = Integer.parseInt(setting.getString("terrain_tx_height", "25"));
	    rx_height = Integer.parseInt(setting.getString("terrain_rx_height", "1"));
	} catch (NumberFormatException e) {
	    Log.v(TAG, "antenna height not a number");
	}
	// Read only here. terrain copies it into a final local, so a request already running keeps its
	// URL.
	elevation_url = setting.getString("elevation_url", ELEVATION_URL);
    }

    @Override
    public void onPause() {
	super.onPause();
	myMap.setKeepScreenOn(false);
	wl.release();
    }

    @Override
    public void onStart() {
	// Both binds create their service if needed. mSecondaryService is set only when its connection
	// arrives, and mHandler checks it before calling update_map.
	bindService(new Intent(IRemoteService.class.getName()), mConnection,
		Context.BIND_AUTO_CREATE);
	bindService(new Intent(ISecondary.class.getName()),
		mSecondaryConnection, Context.BIND_AUTO_CREATE);
	mIsBound = true;
	super.onStart();
    }

    @Override
    public void onStop() {
	// Unregistering before unbinding stops callbacks into this activity. mService is still null if
	// its connection never arrived, and then there is nothing to unregister.
	if (mIsBound) {
	    if (mService != null) {
		try {
		    mService.unregisterCallback(mCallback);
		} catch (RemoteException e) {
		}
	    }
	    unbindService(mConnection);
	    unbindService(mSecondaryConnection);
	    mIsBound = false;
	}
	super.onStop();
    }

    /** Called on the UI thread for every service callback. */
    public void update_map() {
	try {
	    tv_cid.setText("CID: " + mSecondaryService.getCID());
	    tv_lac.setText("LAC: " + mSecondaryService.getLAC());
	    tv_clf.setText(mSecondaryService.getCLFDescription());

	    // The serving-cell marker is rebuilt on every callback, so a cell without a position also
	    // removes the old marker.
	    cellOverlay.clear();
	    GeoPoint cell = toPoint(mSecondaryService.getCellLat(), mSecondaryService.getCellLon());
	    if (cell != null)
		cellOverlay.add(new OverlayItem(cell, mSecondaryService.getCID(),
			mSecondaryService.getCLFDescription()));

	    // groups of four: cid, lat, lon, description
	    if (mSecondaryService.NewNeighbourOverlay()) {
		// Neighbours are rebuilt only when the service flags a new list, and the flag is cleared
		// with NewNeighbourOverlayDone. An unchanged list is therefore not re-added on every tick.
		String[] n = mSecondaryService.getNeighbours();
		neighbourOverlay.clear();
		// The i + 3 bound drops a trailing incomplete group. With 9 entries the groups at 0 and 4
		// are read, and the loop stops at 8 because 11 is not below 9. A null list adds nothing.
		for (int i = 0; n != null && i + 3 < n.length; i += 4) {
		    GeoPoint p = toPoint(n[i + 1], n[i + 2]);
		    // Towers whose position does not parse are skipped; the rest still appear.
		    if (p != null)
			neighbourOverlay.add(new OverlayItem(p, n[i], n[i + 3]));
		}
		mSecondaryService.NewNeighbourOverlayDone();
	    }

	    gps_lat = mSecondaryService.getGPS_LAT();
	    gps_lon = mSecondaryService.getGPS_LON();
	    myPoint = toPoint(gps_lat, gps_lon);
	    // Without a GPS position the map follows the serving cell instead; with neither, the view
	    // stays where it is.
	    GeoPoint centre = myPoint != null ? myPoint : cell;
	    if (followme && centre != null)
		mc.animateTo(centre);
	} catch (RemoteException e) {
	    // A failed remote call leaves the rest of the update undone, but the map is still redrawn
	    // below.
	    e.printStackTrace();
	}
	myMap.invalidate();
    }

    /** Null when either coordinate is missing. */
    private static GeoPoint toPoint(String lat, String lon) {
	try {
	    // Decimal commas are accepted: "52,26378" becomes 52.26378 and then 52263780, the integer
	    // microdegrees GeoPoint uses. The cast truncates toward zero.
	    double la = Double.parseDouble(lat.replace(',', '.'));
	    double lo = Double.parseDouble(lon.replace(',', '.'));
	    // "NaN" parses without throwing, so the strings used before a position exists have to be
	    // rejected here.
	    if (Double.isNaN(la) || Double.isNaN(lo))
		return null;
	    return new GeoPoint((int) (la * 1000000), (int) (lo * 1000000));
	} catch (Exception e) {
	    // A null or unparsable string also ends here and yields null.
	    return null;
	}
    }

    /**
     * Distance and bearings from the own position to the tapped tower, then the ground heights
     * along that path from the elevation service, on a worker thread.
     */
    void terrain(OverlayItem tower) {
	GeoPoint me = toPoint(gps_lat, gps_lon);
	if (me == null) {
	    Toast.makeText(this, "No GPS fix: the terrain profile needs your position",
		    Toast.LENGTH_LONG).show();
	    return;
	}
	// Microdegrees back to degrees, so precision is 1E-6 degrees, about 0.1 m of latitude.
	final double lat0 = me.getLatitudeE6() / 1E6, lon0 = me.getLongitudeE6() / 1E6;
	final double lat1 = tower.getPoint().getLatitudeE6() / 1E6;
	final double lon1 = tower.getPoint().getLongitudeE6() / 1E6;
	float[] to_cell = new float[2], to_phone = new float[2];
	// distanceBetween puts metres in index 0 and the initial bearing in index 1. The second call
	// runs from the tower back to the phone, and on the ellipsoid that bearing is not simply the
	// first one plus 180.
	Location.distanceBetween(lat0, lon0, lat1, lon1, to_cell);
	Location.distanceBetween(lat1, lon1, lat0, lon0, to_phone);
	final String dist = Integer.toString(Math.round(to_cell[0]));
	// Bearings come back in the range -180 to 180. Adding 360 and taking the remainder maps -90 to
	// 270 and leaves 45 at 45.
	final String bear = Integer.toString(Math.round((to_cell[1] + 360) % 360));
	final String txbear = Integer.toString(Math.round((to_phone[1] + 360) % 360));
	final String url = elevation_url;
	Toast.makeText(this, "Calculating terrain profile to " + tower.getSnippet(),
		Toast.LENGTH_SHORT).show();
	new Thread() {
	    public void run() {
		Message msg = profile_handler.obtainMessage(PROFILE_MSG);
		try {
		    // The path runs from phone to tower, so the first height is the phone's ground and the
		    // last is the tower's, the order arr uses.
		    String path = lat0 + "," + lon0 + "|" + lat1 + "," + lon1;
		    HttpURLConnection con = (HttpURLConnection) new URL(url + "?path="
			    + URLEncoder.encode(path, "UTF-8") + "&samples=" + sample).openConnection();
		    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
		    StringBuilder sb = new StringBuilder();
		    for (String line; (line = in.readLine()) != null;)
			sb.append(line);
		    in.close();
		    JSONArray results = new JSONObject(sb.toString()).getJSONArray("results");
		    // A reply with any other count becomes a failure here, so arr is never replaced by an
		    // array of a different length.
		    if (results.length() != sample)
			throw new Exception("elevation service gave " + results.length() + " of " + sample + " heights");
		    int[] ground = new int[sample];
		    for (int i = 0; i < sample; i++)
			ground[i] = (int) Math.round(results.getJSONObject(i).getDouble("elevation"));
		    // The result travels as an Object array, which profile_handler unpacks in the same
		    // order.
		    msg.obj = new Object[] { ground, dist, bear, txbear };
		} catch (Exception e) {
		    // Any failure (network, JSON or count) becomes a String, which the handler tells apart
		    // from a result by its type.
		    msg.obj = e.toString();
		}
		// A message is sent on success and on failure, so every tap ends in a drawn profile or a
		// toast; the static fields are written only on the UI thread.
		profile_handler.sendMessage(msg);
	    }
	}.start();
    }

    private Handler profile_handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    if (msg.obj instanceof String) {
		Toast.makeText(MapGSM.this, "Terrain profile failed: " + msg.obj, Toast.LENGTH_LONG).show();
		return;
	    }
	    Object[] r = (Object[]) msg.obj;
	    // All four fields are replaced together before the view redraws, so one drawing never
	    // mixes two profiles.
	    arr = (int[]) r[0];
	    cell_dist = (String) r[1];
	    cell_bear = (String) r[2];
	    tx_bear = (String) r[3];
	    // A successful profile always makes the view visible, even if the menu had hidden it.
	    profile.setVisibility(View.VISIBLE);
	    profile.invalidate();
	}
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.mapgsmmenu, menu);
	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// The menu is inflated again each time it opens, so the follow item's title and icon match
	// followme. The title names the action, so "Center OFF" shows while following.
	menu.clear();
	getMenuInflater().inflate(R.menu.mapgsmmenu, menu);
	MenuItem item = menu.findItem(R.id.mapgsmmenu_autocenter);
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
	switch (item.getItemId()) {
	case R.id.mapgsmmenu_settings:
	    startActivity(new Intent(this, settings.class));
	    return true;
	case R.id.mapgsmmenu_terrain:
	    // Only shows or hides the last profile; it does not request a new one.
	    profile.setVisibility(profile.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	    return true;
	case R.id.mapgsmmenu_autocenter:
	    followme = !followme;
	    item.setTitle(followme ? "Center OFF" : "Center ON");
	    item.setIcon(followme ? R.drawable.location_off : R.drawable.location_found);
	    return true;
	}
	// Unknown items are left to other handlers.
	return false;
    }

    private Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    // Both conditions must hold. Callbacks that arrive before the secondary service connects
	    // are dropped, and the next callback refreshes the map.
	    if (msg.what == BUMP_MSG & mSecondaryService != null)
		update_map();
	}
    };

    private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
	// Runs on a binder thread, so it only posts a message and leaves all view work to mHandler on
	// the UI thread. The value is carried in arg1 but never read.
	public void valueChanged(int value) {
	    mHandler.sendMessage(mHandler.obtainMessage(BUMP_MSG, value, 0));
	}
    };

    private ServiceConnection mConnection = new ServiceConnection() {
	public void onServiceConnected(ComponentName className, IBinder service) {
	    mService = IRemoteService.Stub.asInterface(service);
	    try {
		// Callbacks can start before the secondary connection exists; mHandler skips those.
		mService.registerCallback(mCallback);
	    } catch (RemoteException e) {
	    }
	}

	public void onServiceDisconnected(ComponentName className) {
	    mService = null;
	}
    };

    private ServiceConnection mSecondaryConnection = new ServiceConnection() {
	public void onServiceConnected(ComponentName className, IBinder service) {
	    mSecondaryService = ISecondary.Stub.asInterface(service);
	}

	public void onServiceDisconnected(ComponentName className) {
	    mSecondaryService = null;
	}
    };

    /** Cell towers; a tap on a neighbour tower draws the terrain profile to it. */
    class CellOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * Backing list for ItemizedOverlay. populate() must follow every change, or the map keeps the
	 * old items and can index past the list.
	 */
	private final ArrayList<OverlayItem> towers = new ArrayList<OverlayItem>();
	private final boolean neighbours;

	CellOverlay(Drawable marker, boolean neighbours) {
	    // boundCenterBottom places the marker's bottom centre on the tower position.
	    super(boundCenterBottom(marker));
	    this.neighbours = neighbours;
	    // populate() on the empty list gives the overlay a valid state before its first draw.
	    populate();
	}

	void add(OverlayItem item) {
	    towers.add(item);
	    populate();
	}

	void clear() {
	    towers.clear();
	    populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
	    return towers.get(i);
	}

	@Override
	public int size() {
	    return towers.size();
	}

	@Override
	protected boolean onTap(int index) {
	    // Taps on the serving cell return false and pass on; only neighbour towers start a
	    // profile.
	    if (!neighbours)
		return false;
	    terrain(towers.get(index));
	    return true;
	}
    }
}
