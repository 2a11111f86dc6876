/*
 * Implemented inside MapView.
 */
package com.google.android.maps;

import android.graphics.Point;

/*
 * Stand-in for Google's Maps add-on for Android 2.x (a map renderer with its tile server, served by
 * no registry): just the members MapWLAN and MapGSM call. No tiles are drawn.
 */

/** Turns positions into screen pixels of a MapView and back. */
public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
