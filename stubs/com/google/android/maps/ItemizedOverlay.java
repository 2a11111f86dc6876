/*
 * Every item uses the one default marker, and taps are hit-tested against its bounds offset to
 * each item's pixel point.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for Google's Maps add-on for Android 2.x (a map renderer with its tile server, served by
 * no registry): just the members MapWLAN and MapGSM call. No tiles are drawn.
 */

/**
 * Keeps the items that populate() reads through size() and createItem(int), draws the marker at
 * each, and hands a tap on a marker to onTap(int).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable marker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        marker = defaultMarker;
    }

    /** Puts the marker's bottom centre on the item's point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
        return d;
    }

    /** Puts the marker's centre on the item's point. */
    protected static Drawable boundCenter(Drawable d) {
        d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight() / 2,
                d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    /**
     * The shadow flag is ignored, so no marker shadow is drawn as in the real overlay.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point pt = new Point();
        for (int i = 0; i < Math.min(size(), items.size()); i++) {
            mapView.getProjection().toPixels(items.get(i).getPoint(), pt);
            canvas.save();
            canvas.translate(pt.x, pt.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(p, null);
        Point pt = new Point();
        for (int i = 0; i < Math.min(size(), items.size()); i++) {
            mapView.getProjection().toPixels(items.get(i).getPoint(), pt);
            Rect hit = new Rect(marker.getBounds());
            hit.offset(pt.x, pt.y);
            if (hit.contains(tap.x, tap.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
