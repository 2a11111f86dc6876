/*
 * Opens the help, about and signal-check screens from the main menu and checks both changelog
 * dialogs. opened picks the menu item, asserts which activity class the recorded intent names and
 * returns the intent, so each screen is built from it. The changelog test starts a second main
 * activity and finds the same dialog still latest, so What's new appears once per version.
 */
package de.dorroza.gmon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tombarrasso.android.signaldetector.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Menu Help, About, Changelog and Signal check. */
public class MenuScreensTest extends AppTest {

    private Intent opened(int menuItem, Class<?> screen) {
        menu(menuItem);
        Intent open = shadowOf((Activity) app).getNextStartedActivity();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        return open;
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        start();
        help help = Robolectric.buildActivity(help.class, opened(R.id.mainmenu_help, help.class)).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.tv_help)).getText().toString()
                .startsWith("G-MoN is a Wardriving scanner"));
        about about = Robolectric.buildActivity(about.class, opened(R.id.mainmenu_about, about.class)).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.tv_about)).getText().toString()
                .startsWith("G-MoN 1.5.4 for Android 2.X"));
    }

    @Test
    public void changelogShowsOnAVersionsFirstStartOnlyAndInFullFromTheMenu() throws Exception {
        start();
        // The What's new dialog comes up during start, on the first launch of version 1.5.4.
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What's new", shadowOf(whatsNew).getTitle().toString());
        assertTrue(shadowOf(whatsNew).getMessage().toString().startsWith("Version 1.5.4\n\u2022 opens GPS"));

        ActivityController<gmon> second = Robolectric.buildActivity(gmon.class).setup();
        // assertSame shows that the second main activity opened no new dialog.
        assertSame(whatsNew, ShadowAlertDialog.getLatestAlertDialog());
        second.pause().stop().destroy();

        menu(R.id.mainmenu_changelog);
        AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Changelog", shadowOf(full).getTitle().toString());
        // The full changelog from the menu reaches back to older versions such as 1.2.0.
        assertTrue(shadowOf(full).getMessage().toString().contains("Version 1.2.0\n\u2022 show only weakest"));
    }

    @Test
    public void signalCheckShowsTheSignalAndFollowsIt() throws Exception {
        start();
        ActivityController<HomeActivity> check = Robolectric.buildActivity(HomeActivity.class,
                opened(R.id.mainmenu_signalcheck, HomeActivity.class)).setup();
        // Device values reach a context only once it is attached; without this the screen's own
        // TelephonyManager would carry no signal.
        host.attach(check.get());
        // The signal text is the first child of the screen's content view.
        TextView signal = (TextView) ((ViewGroup) check.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(signal.getText().toString().startsWith("RXL: -73 dBm"));
        // A new RXL goes to every attached telephony shadow, and the text follows it with no tick.
        host.rxl(-85);
        assertTrue(signal.getText().toString().startsWith("RXL: -85 dBm"));
        check.pause().stop().destroy();
    }
}
