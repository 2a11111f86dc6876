/*
 * Declares only isRouteDisplayed(); no map lifecycle.
 */
package com.google.android.maps;

import android.app.Activity;

/*
 * Stand-in for Google's Maps add-on for Android 2.x (a map renderer with its tile server, served by
 * no registry): just the members MapWLAN and MapGSM call. No tiles are drawn.
 */

/** An activity that shows a MapView. */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
