/*
 * Sets up the device in the constructor; the caller then drives it. start builds gmon, creates
 * RemoteService from the service intent gmon sends and registers its binders. tick and idle
 * advance the main looper, while cell, rxl, operator, neighbour, scan and gps change the device
 * state. Operator and signal are kept here and pushed to every attached TelephonyManager shadow,
 * so contexts attached later see the same device. close stops the activity, service and server,
 * clears the neighbours, and deletes only the files and directories this Host created.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import de.dorroza.gmon2.IRemoteService;
import de.dorroza.gmon2.ISecondary;
import de.dorroza.gmon2.RemoteService;
import de.dorroza.gmon2.gmon;
import de.dorroza.gmon2.settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer;

/**
 * The host's part under Robolectric, for the start and the tests: the device (external storage
 * at /sdcard, cell, signal, neighbour cells, Wi-Fi scans, GPS) and the system, which creates the
 * app's RemoteService when gmon starts it and hands its binders to the two bind intents. It
 * cleans up what it made.
 */
public class Host {
    /**
     * A path on the machine running the tests, set as Robolectric's external storage directory.
     */
    public static final File SDCARD = new File("/sdcard");
    public static final File GMON = new File(SDCARD, "gmon");

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowTelephonyManager phone;
    public ServiceController<RemoteService> service;
    public ActivityController<gmon> main;
    public HttpServer server;
    /**
     * True only when this Host created the directory, so close never removes one that existed
     * before.
     */
    private final boolean madeSdcard, madeGmon;
    /**
     * Names already in GMON at construction; close keeps these and deletes the rest.
     */
    private final Set<String> before = new HashSet<String>();
    // Robolectric keeps service state and signal per TelephonyManager, and each context has its
    // own: the device's values go to every one attached.
    private final List<ShadowTelephonyManager> phones = new ArrayList<ShadowTelephonyManager>();
    /**
     * Both stay null until operator or rxl is called, and radio then leaves those shadow values
     * untouched.
     */
    private ServiceState serviceState;
    private SignalStrength signal;

    public Host() {
        madeSdcard = SDCARD.mkdir();
        madeGmon = GMON.mkdir();
        String[] old = GMON.list();
        // list gives null when the directory cannot be read; that counts as empty.
        before.addAll(Arrays.asList(old == null ? new String[0] : old));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        // The application context is attached first; its shadow is phone, the one that cell and
        // the ids write to.
        phone = attach(app);
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the phone's notification sound, which the service plays on a cell change or an open AP
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Starts gmon as the launcher does; the system side creates and binds RemoteService. */
    public gmon start() throws InterruptedException {
        main = Robolectric.buildActivity(gmon.class).create();
        // The service intent is taken only when its action matches and no service exists yet, so a
        // second start keeps the first service.
        Intent started = shadowOf(app).getNextStartedService();
        if (service == null && started != null
                && "de.dorroza.gmon2.REMOTE_SERVICE".equals(started.getAction())) {
            service = Robolectric.buildService(RemoteService.class, started).create();
            attach(service.get());
            ComponentName name = new ComponentName(app, RemoteService.class);
            // Each action gets the binder that onBind returns for it, so gmon's binds to
            // IRemoteService and ISecondary connect to the same service.
            for (String action : new String[] { IRemoteService.class.getName(), ISecondary.class.getName() }) {
                Intent bind = new Intent(action);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name,
                        service.get().onBind(bind));
            }
        }
        // visible lays the views out, which drawing and view sizes need later.
        main.start().postCreate(null).resume().visible();
        // The service ticks once it has loaded its lists; its first tick writes the next-alarm text.
        for (int i = 0; i < 200 && Settings.System.getString(app.getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED) == null; i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        return main.get();
    }

    /** Runs what the main thread has queued. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the service's timer and its once-a-second callback run for the given seconds. */
    public void tick(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // The real sleep gives the service's timer wall-clock time; idleFor moves the main
            // looper's clock on a second so delayed posts run.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The device's telephony and sound volume as seen through the given context. */
    public ShadowTelephonyManager attach(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        ShadowTelephonyManager p = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        phones.add(p);
        // The new shadow gets the current operator and signal at once.
        radio();
        return p;
    }

    private void radio() {
        // Copies the current state into every attached shadow, so each context reads the same
        // values.
        for (ShadowTelephonyManager p : phones) {
            if (serviceState != null) {
                p.setNetworkOperator(serviceState.getOperatorNumeric());
                p.setNetworkOperatorName(serviceState.getOperatorAlphaLong());
                p.setServiceState(serviceState);
            }
            if (signal != null) {
                p.setSignalStrength(signal);
            }
        }
    }

    public void cell(int cid, int lac) {
        GsmCellLocation location = new GsmCellLocation();
        // setLacAndCid takes the LAC first.
        location.setLacAndCid(lac, cid);
        // Only the application context's shadow gets the cell, unlike operator and signal.
        phone.setCellLocation(location);
    }

    public void operator(String name, String numeric) {
        serviceState = new ServiceState();
        // The long and short names are both set to name, with the numeric MCCMNC third.
        serviceState.setOperatorName(name, name, numeric);
        radio();
    }

    /** GSM signal in dBm. */
    public void rxl(int dbm) {
        // One GSM strength with RSSI in dBm and bit error rate 0.
        signal = SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(List.of(CellSignalStrengthGsmBuilder.newBuilder()
                        .setRssi(dbm).setBer(0).build()))
                .build();
        radio();
    }

    /** A GSM neighbour cell with its raw RSSI (ASU). */
    public void neighbour(int cid, int lac, int asu) {
        // Packs LAC then CID as four uppercase hex digits each: LAC 4712, CID 23456 gives
        // "12685BA0". The static list keeps its entries until close clears it.
        NeighbourCellShadow.neighbours.add(new NeighboringCellInfo(asu,
                String.format("%04X%04X", lac, cid), TelephonyManager.NETWORK_TYPE_GPRS));
    }

    public static ScanResult ap(String bssid, String ssid, String caps, int level, int frequency) {
        ScanResult r = new ScanResult();
        r.BSSID = bssid;
        r.SSID = ssid;
        r.capabilities = caps;
        r.level = level;
        r.frequency = frequency;
        return r;
    }

    /** A finished Wi-Fi scan: the results, then the broadcast that announces them. */
    public void scan(ScanResult... results) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The results are set before the broadcast, so a receiver reading them finds this scan.
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // idle delivers the broadcast to receivers on the main looper.
        idle();
    }

    /** A GPS fix, a second after the one before (the app asks for one a second at most). */
    public void gps(double lat, double lon, float accuracy, double altitude, float speed) {
        // Advancing the looper first puts each fix a second after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setAltitude(altitude);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        // Both clocks are set, since a Location carries wall time and elapsed realtime separately.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** The stand-in server on this machine, with the app's settings pointing at it. */
    public String startServer() throws Exception {
        // Port 0 lets the system pick a free port; the base URL is built from the port actually
        // bound.
        server = StubServer.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both URLs go into the app's own preferences.
        settings.getAnwendungsEinstellungen(app).edit()
                .putString("warupload_url", base + "/upload.php")
                .putString("elevation_url", base + "/maps/api/elevation/json").commit();
        return base;
    }

    /** Stops the app and its service, then removes what the run made. */
    public void close() {
        if (main != null) {
            // The activity goes first, then the service, so the activity is torn down before the
            // service ends.
            main.pause().stop().destroy();
        }
        if (service != null) {
            destroyService();
        }
        if (server != null) {
            server.stop(0);
        }
        // The neighbour list is static, so it is emptied for the next run.
        NeighbourCellShadow.neighbours.clear();
        File[] files = GMON.listFiles();
        for (File f : files == null ? new File[0] : files) {
            // Only files that appeared since construction are deleted.
            if (!before.contains(f.getName())) {
                f.delete();
            }
        }
        if (madeGmon) {
            GMON.delete();
        }
        if (madeSdcard) {
            SDCARD.delete();
        }
    }

    /**
     * The system destroys the service. RemoteService.onDestroy ends the process with System.exit,
     * which the host turns into an exception here: true once the service has reached it.
     */
    @SuppressWarnings("removal")
    public boolean destroyService() {
        // The manager turns System.exit into a SecurityException. Its empty checkPermission allows
        // everything else, including removing the manager again in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            service.destroy();
            // false means destroy returned without reaching System.exit.
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(null);
            // Cleared in every case, so close does not destroy twice and start can create a new
            // service.
            service = null;
        }
    }

    /** Draws the view into a PNG file. */
    public static void png(View root, File file) throws Exception {
        // The view must be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ or any other parent directory before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
