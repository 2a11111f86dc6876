/*
 * Drops the title, which the real getTitle() returns.
 */
package com.google.android.maps;

/*
 * Stand-in for Google's Maps add-on for Android 2.x (a map renderer with its tile server, served by
 * no registry): just the members MapWLAN and MapGSM call. No tiles are drawn.
 */

/** A point on the map with a title and a snippet. */
public class OverlayItem {
    private final GeoPoint point;
    private final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getSnippet() {
        return snippet;
    }
}
