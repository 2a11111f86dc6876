/*
 * Answers getNeighboringCellInfo() from one static list that callers fill directly.
 */
package host;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Host side: the device's neighbour cells, which Robolectric's telephony shadow has no setter for
 * on SDK 35.
 */
@Implements(TelephonyManager.class)
public class NeighbourCellShadow extends ShadowTelephonyManager {
    /**
     * Shared by all instances and never cleared here, so entries stay until someone removes them.
     */
    public static final List<NeighboringCellInfo> neighbours = new ArrayList<NeighboringCellInfo>();

    @Implementation
    protected List<NeighboringCellInfo> getNeighboringCellInfo() {
        // A copy, so later changes to neighbours don't reach lists already returned.
        return new ArrayList<NeighboringCellInfo>(neighbours);
    }
}
