/*
 * Lets a GpsStatus.Listener be added and removed when the app's targetSdkVersion is at most 30
 * (R), by editing ShadowLocationManager's private listener set directly; otherwise both calls go
 * to Robolectric.
 */
package host;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

/**
 * Host side: Robolectric refuses the GpsStatus listener on every SDK above 30; Android refuses it
 * only to apps that target above 30. The app targets 10.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {

    /**
     * Reads the superclass's private field by reflection, so it depends on that field keeping its
     * name.
     */
    private Set<GpsStatus.Listener> listeners() {
        return ReflectionHelpers.getField(this, "gpsStatusListeners");
    }

    /**
     * Checks the app's target, not the running SDK level: target 10 gives true, target 31 gives
     * false.
     */
    private static boolean legacy() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                <= Build.VERSION_CODES.R;
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (!legacy()) {
            return super.addGpsStatusListener(listener);
        }
        synchronized (listeners()) {
            // The || true reports success even when the listener was already registered.
            return listeners().add(listener) || true;
        }
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (!legacy()) {
            super.removeGpsStatusListener(listener);
            return;
        }
        synchronized (listeners()) {
            listeners().remove(listener);
        }
    }
}
