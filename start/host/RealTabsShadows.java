/*
 * Registers empty shadows for TabActivity, TabHost and TabSpec in place of Robolectric's own; with
 * no @Implementation methods, calls on these classes reach the framework code.
 */
package host;

import android.app.TabActivity;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host side: Robolectric's own TabActivity and TabHost shadows hand out a detached, fake TabHost;
 * these let Android's real tab code run on the app's layout, as a device does.
 */
public class RealTabsShadows {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * Extends no shadow base, so no TabSpec method is intercepted.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
