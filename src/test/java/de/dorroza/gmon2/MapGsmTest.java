/*
 * Drives the GSM map screen from start to finish. openMapAfterACellChange writes a two-line
 * neighbour list, starts the local server and the app, and optionally feeds a GPS fix. It then
 * imports the list into the secondary service, moves the phone into cell 23456 and opens the map
 * from the main menu. The tests tap a tower marker through tap. They then check either the terrain
 * profile values the activity keeps in static fields and the red line the profile view draws, or,
 * with no fix, the toast that says why no profile appears.
 */
package de.dorroza.gmon2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Menu GSM map and the terrain profile to a neighbour tower. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapGsmTest extends AppTest {

    private ActivityController<MapGSM> openMapAfterACellChange(boolean fix) throws Exception {
        // Both lines share LAC 04712. The first carries CID 23456, the cell set further down,
        // which is why the cell label later reads Tower B and both towers appear as neighbour
        // markers.
        write(new File(Host.GMON, "neighbours.clf"), "26201;23456;04712;00000;52.265;10.545;-1;Tower B;0\n"
                + "26201;31001;04712;00000;52.270;10.550;-1;Tower C;0\n");
        // startServer points the upload and elevation URLs in the app's settings at the local
        // server, so the profile's heights come from it.
        host.startServer();
        start();
        if (fix) {
            host.gps(52.26378, 10.54179, 8, 95, 10);
        }
        // The import runs in the background, so waitFor polls until two lines are counted and
        // stop_clfimport_progress returns true.
        app.mSecondaryService.clf_import("/sdcard/gmon/neighbours.clf");
        waitFor(() -> app.mSecondaryService.getCLF_LINES() == 2 && app.mSecondaryService.stop_clfimport_progress());
        // The cell change comes after the import so the serving cell can be found in the list; two
        // ticks let the service's once-a-second callback see it.
        host.cell(23456, 4712);
        host.tick(2);
        menu(R.id.mainmenu_gsmmap);
        // menu only records the start intent; the map activity is built from it here, and two more
        // ticks let it fill its overlays.
        Intent open = shadowOf((Activity) app).getNextStartedActivity();
        ActivityController<MapGSM> map = Robolectric.buildActivity(MapGSM.class, open).setup();
        host.tick(2);
        return map;
    }

    /** Taps the map just above the point, on the marker that stands there. */
    private static void tap(MapView mapView, GeoPoint at) {
        Point p = mapView.getProjection().toPixels(at, null);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share one timestamp and spot, so the pair reads as a tap and not a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
    }

    @Test
    public void tappingANeighbourTowerDrawsTheTerrainProfileToIt() throws Exception {
        ActivityController<MapGSM> map = openMapAfterACellChange(true);
        MapGSM gsm = map.get();
        assertEquals("CID: 23456", ((TextView) gsm.findViewById(R.id.tv_cid_kl)).getText().toString());
        assertEquals("Tower B", ((TextView) gsm.findViewById(R.id.tv_clf_kl)).getText().toString());
        // One marker for the serving cell, two for the neighbour lines of the file.
        assertEquals(1, gsm.cellOverlay.size());
        assertEquals(2, gsm.neighbourOverlay.size());

        // The menu item only opens the settings screen. The preference is then written directly,
        // and pause/resume makes the map pick up the 30 m TX height.
        shadowOf((Activity) gsm).clickMenuItem(R.id.mapgsmmenu_settings);
        assertEquals(settings.class.getName(),
                shadowOf((Activity) gsm).getNextStartedActivity().getComponent().getClassName());
        settings.getAnwendungsEinstellungen(host.app).edit().putString("terrain_tx_height", "30").commit();
        map.pause().resume();
        // GeoPoint takes microdegrees: 52270000, 10550000 is Tower C at 52.270, 10.550.
        tap((MapView) gsm.findViewById(R.id.simpleGM_map), new GeoPoint(52270000, 10550000));
        // The profile is built in the background, so the test waits until its view is shown.
        waitFor(() -> gsm.findViewById(R.id.custom_drawable_view).getVisibility() == View.VISIBLE);

        float[] toTower = new float[2];
        // distanceBetween puts metres in [0] and the initial bearing in degrees in [1]; the
        // activity keeps both rounded, as strings.
        Location.distanceBetween(52.26378, 10.54179, 52.27, 10.55, toTower);
        assertEquals(String.valueOf(Math.round(toTower[0])), MapGSM.cell_dist);
        assertEquals(String.valueOf(Math.round(toTower[1])), MapGSM.cell_bear);
        assertEquals(30, MapGSM.tx_height);
        assertEquals(1, MapGSM.rx_height);
        // arr holds one height per sample along the path; its first entry is the ground at the
        // phone's own position 52.26378, 10.54179.
        assertEquals(MapGSM.sample, MapGSM.arr.length);
        // the stand-in's ground: 100 m, plus 40 sin(300 lat), plus 25 cos(200 lon)
        assertEquals(Math.round(100 + 40 * Math.sin(52.26378 * 300) + 25 * Math.cos(10.54179 * 200)), MapGSM.arr[0]);
        View profile = gsm.findViewById(R.id.custom_drawable_view);
        float[] sightEnd = new float[1];
        // This canvas keeps only the end x of the last red line and drops every line drawing, so
        // nothing is painted into the bitmap.
        profile.draw(new Canvas(Bitmap.createBitmap(profile.getWidth(), profile.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                if (paint.getColor() == Color.RED) {
                    sightEnd[0] = x1;
                }
            }
        });
        assertEquals(profile.getWidth(), sightEnd[0], 0.01f); // the line of sight ends on the TX antenna
        // Saves a screenshot to target/mapgsm.png for viewing by hand.
        Host.png(gsm.getWindow().getDecorView(), new File("target/mapgsm.png"));
        map.pause().stop().destroy();
    }

    @Test
    public void withoutAFixATapDrawsNoProfileAndSaysWhy() throws Exception {
        // Without a fix, the import and the cell change still give both neighbour markers.
        ActivityController<MapGSM> map = openMapAfterACellChange(false);
        MapGSM gsm = map.get();
        assertEquals(2, gsm.neighbourOverlay.size());
        // 52265000, 10545000 in microdegrees is Tower B.
        tap((MapView) gsm.findViewById(R.id.simpleGM_map), new GeoPoint(52265000, 10545000));
        // Checked at once, with no wait, right after the tap.
        assertEquals(View.GONE, gsm.findViewById(R.id.custom_drawable_view).getVisibility());
        assertEquals("No GPS fix: the terrain profile needs your position", ShadowToast.getTextOfLatestToast());
        map.pause().stop().destroy();
    }
}
