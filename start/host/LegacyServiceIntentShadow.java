/*
 * Runs Robolectric's service Intent check only when the app's targetSdkVersion is 21 (LOLLIPOP) or
 * above, so below that an Intent naming only an action is accepted.
 */
package host;

import android.content.Intent;
import android.os.Build;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host side: Robolectric rejects every service Intent without a component or package, whatever
 * the app's targetSdkVersion; Android does so only from target 21 on. The app targets 10 and binds
 * its service by action.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyServiceIntentShadow extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        // With target 10 this test fails and nothing is checked at all.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
