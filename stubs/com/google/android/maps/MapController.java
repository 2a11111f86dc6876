/*
 * animateTo() jumps without animating; setZoom() clamps to 1 through 21.
 */
package com.google.android.maps;

/*
 * Stand-in for Google's Maps add-on for Android 2.x (a map renderer with its tile server, served by
 * no registry): just the members MapWLAN and MapGSM call. No tiles are drawn.
 */

/** Centres and zooms its MapView. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
        mapView.invalidate();
        return mapView.zoom;
    }
}
