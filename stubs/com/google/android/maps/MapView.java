/*
 * Holds centre and zoom for MapController and Projection; satellite mode only darkens the
 * background.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for Google's Maps add-on for Android 2.x (a map renderer with its tile server, served by
 * no registry): just the members MapWLAN and MapGSM call. No tiles are drawn.
 */

/**
 * A plain background with its overlays drawn on top, in Web Mercator pixels of 256 &lt;&lt; zoom
 * around the map centre. A tap goes to the overlays, the last added first.
 */
public class MapView extends View {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private boolean satellite;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    private final Projection projection = new Projection() {
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.x = (int) Math.round(worldX(in) - worldX(center) + getWidth() / 2.0);
            out.y = (int) Math.round(worldY(in) - worldY(center) + getHeight() / 2.0);
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            double size = worldSize();
            double wx = x - getWidth() / 2.0 + worldX(center);
            double wy = y - getHeight() / 2.0 + worldY(center);
            double lon = wx / size * 360 - 180;
            double lat = 90 - 360 * Math.atan(Math.exp((wy / size - 0.5) * 2 * Math.PI)) / Math.PI;
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    private double worldSize() {
        return 256 * Math.pow(2, zoom);
    }

    private double worldX(GeoPoint p) {
        return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
    }

    private double worldY(GeoPoint p) {
        double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    /**
     * Empty body: no zoom controls appear, unlike the real view.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(225, 225, 215));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Only ACTION_UP is handled, so dragging never pans the map as it does on the real view; every
     * event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(p, this)) {
                    return true;
                }
            }
        }
        return true;
    }
}
