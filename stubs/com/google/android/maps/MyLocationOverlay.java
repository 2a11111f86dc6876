/*
 * Ignores its arguments; enableCompass() returns a fixed true.
 */
package com.google.android.maps;

import android.content.Context;

/*
 * Stand-in for Google's Maps add-on for Android 2.x (a map renderer with its tile server, served by
 * no registry): just the members MapWLAN and MapGSM call. No tiles are drawn.
 */

/** The add-on's own-position and compass overlay; the apps draw their own position. */
public class MyLocationOverlay extends Overlay {
    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableCompass() {
        return true;
    }

    public void disableCompass() {
    }
}
