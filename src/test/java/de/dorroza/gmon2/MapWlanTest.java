/*
 * Checks the WLAN map screen. The tests feed GPS fixes and Wi-Fi scans through the host and open
 * the map from the main menu with openMap. They then inspect the drawing by redrawing the MapView
 * into Drawn, which records the colour of every 5 px disc and every text. The first test expects
 * one dot per access point coloured by its capabilities, plus the side lists and the GPS box. The
 * second covers the map with no fix or service binding, a panned centre kept after the auto-centre
 * item, and a zoom that survives reopening.
 */
package de.dorroza.gmon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Menu WLAN map. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapWlanTest extends AppTest {

    /** What the map's overlays draw: the colour of each 5 px disc (the dots, the own position) and each text. */
    static class Drawn extends Canvas {
        /**
         * A set, so each colour counts once however many discs use it; texts keeps order and
         * duplicates.
         */
        final Set<Integer> dots = new HashSet<Integer>();
        final List<String> texts = new ArrayList<String>();

        Drawn(MapView map) {
            // The bitmap takes the map's size, so the map must already be laid out. The
            // constructor draws the whole map, so both fields are filled on return.
            super(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
            map.draw(this);
        }

        @Override
        public void drawCircle(float x, float y, float r, Paint paint) {
            // Only radius 5 is recorded; discs of any other size are drawn but not counted.
            if (r == 5) {
                dots.add(paint.getColor());
            }
            // Passing the call on keeps the real drawing.
            super.drawCircle(x, y, r, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    private ActivityController<MapWLAN> openMap() throws Exception {
        menu(R.id.mainmenu_wlanmap);
        Intent open = shadowOf((Activity) app).getNextStartedActivity();
        ActivityController<MapWLAN> map = Robolectric.buildActivity(MapWLAN.class, open).setup();
        // Three ticks let the service's once-a-second callback reach the new map.
        host.tick(3);
        return map;
    }

    private MapView mapView(ActivityController<MapWLAN> map) {
        return (MapView) map.get().findViewById(R.id.simpleGM_mapw);
    }

    @Test
    public void accessPointsAreDotsColouredByCryptWithLabelsAndTheGpsBox() throws Exception {
        start();
        String[][] aps = { { "00:11:22:33:44:01", "Open", "[ESS]" },
                { "00:11:22:33:44:02", "Wpa2", "[WPA2-PSK-CCMP][ESS]" },
                { "00:11:22:33:44:03", "Wpa", "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]" },
                { "00:11:22:33:44:04", "Wep", "[WEP][ESS]" } };
        // Each AP is first scanned alone at its own fix, 0.001° of latitude apart: 52.260, 52.261,
        // 52.262, 52.263.
        for (int i = 0; i < aps.length; i++) {
            host.gps(52.26 + 0.001 * i, 10.54, 8, 95, 10);
            host.scan(Host.ap(aps[i][0], aps[i][1], aps[i][2], -50, 2412));
        }
        // A last scan sees all four again from one new place, with weaker levels, on 2.4 GHz
        // channels 1, 6 and 11 and one 5 GHz frequency.
        host.gps(52.2615, 10.545, 8, 95, 10);
        host.scan(Host.ap(aps[0][0], aps[0][1], aps[0][2], -80, 2412),
                Host.ap(aps[1][0], aps[1][1], aps[1][2], -81, 2437),
                Host.ap(aps[2][0], aps[2][1], aps[2][2], -82, 2462),
                Host.ap(aps[3][0], aps[3][1], aps[3][2], -83, 5180));
        ActivityController<MapWLAN> map = openMap();
        // tv2 lists the BSSIDs in scan order under a heading, each followed by three spaces.
        assertEquals("BSSID\n00:11:22:33:44:01   \n00:11:22:33:44:02   \n00:11:22:33:44:03   \n00:11:22:33:44:04   \n",
                ((TextView) map.get().findViewById(R.id.tv2)).getText().toString());
        // tv4 has one symbol per AP under a Greek delta heading: a space for the open one, '#' for
        // WPA2, '+' for WPA with WPA2 and an en dash for WEP.
        assertEquals("\u03b4\n \n#\n+\n\u2013\n", ((TextView) map.get().findViewById(R.id.tv4)).getText().toString());
        Drawn drawn = new Drawn(mapView(map));
        // Four dot colours, one per kind of crypt; the orange is argb 255, 255, 163, 0.
        assertTrue(drawn.dots.containsAll(Set.of(Color.GREEN, Color.RED, Color.argb(255, 255, 163, 0), Color.YELLOW)));
        // Labels are the SSIDs with three trailing spaces. The GPS box shows the last fix's 10 m/s
        // as 36 km/h (10 × 3.6) and its 8 m accuracy.
        assertTrue(drawn.texts.toString(), drawn.texts.containsAll(List.of("Open   ", "Wpa2   ", "Wpa   ", "Wep   ", "36 km/h", "A: 8m")));
        Host.png(map.get().getWindow().getDecorView(), new File("target/mapwlan.png"));
        map.pause().stop().destroy();
    }

    @Test
    public void withoutAFixOrServiceTheMapStaysAndCentreOffAndZoomAreKept() throws Exception {
        start();
        ActivityController<MapWLAN> map = openMap();
        // Before any fix the GPS box reads GPS OFF.
        assertTrue(new Drawn(mapView(map)).texts.contains("GPS OFF"));
        // Pans to 50°, 8° in microdegrees; the tick lets the animation finish.
        mapView(map).getController().animateTo(new GeoPoint(50000000, 8000000));
        host.tick(3);
        assertEquals(50000000, mapView(map).getMapCenter().getLatitudeE6());

        // After the auto-centre item, a fix at 52.26 leaves the centre at 50°, while the GPS box
        // does show the fix.
        shadowOf((Activity) map.get()).clickMenuItem(R.id.mapwlanmenu_autocenter);
        host.gps(52.26, 10.54, 8, 95, 10);
        host.tick(3);
        assertEquals(50000000, mapView(map).getMapCenter().getLatitudeE6());
        assertTrue(new Drawn(mapView(map)).texts.contains("A: 8m"));

        // Zoom 11 is set before destroy; the map opened again from the menu comes back at 11.
        mapView(map).getController().setZoom(11);
        map.pause().stop().destroy();
        map = openMap();
        assertEquals(11, mapView(map).getZoomLevel());
        // the system drops the map's binding to the secondary service while callbacks still come
        List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        // The last connection in the list is taken as the map's. The ticks after the disconnect
        // must pass without an exception.
        bound.get(bound.size() - 1).onServiceDisconnected(null);
        host.tick(3);
        map.pause().stop().destroy();
    }
}
