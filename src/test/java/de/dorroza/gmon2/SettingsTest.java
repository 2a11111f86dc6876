/*
 * Checks the settings screen and what its values change in the running app. The first test greys
 * and ungreys the speech options through the voice list's change listener. It then sets GSM RXL
 * logging, cycles the main screen and checks that the log menu leaves one gmon_gsm_rxl_ file. The
 * other two write preferences before start and complete the speech engine's init by hand. They
 * then check the spoken welcome and battery level, or that the cell display keeps updating when a
 * war report is set with Wi-Fi scanning off.
 */
package de.dorroza.gmon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;

import host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** Menu Settings, and the service's speech that the settings switch on. */
public class SettingsTest extends AppTest {

    @SuppressWarnings("deprecation")
    @Test
    public void speechOptionsAreGreyedWhileSpeechIsOffAndASettingReachesTheService() throws Exception {
        start();
        menu(R.id.mainmenu_settings);
        Intent open = shadowOf((Activity) app).getNextStartedActivity();
        assertEquals(settings.class.getName(), open.getComponent().getClassName());
        settings screen = Robolectric.buildActivity(settings.class, open).setup().get();
        ListPreference voice = (ListPreference) screen.findPreference("ttsvoice");
        assertEquals("Disabled", voice.getSummary());
        assertFalse(screen.findPreference("chb_tts_welcome").isEnabled());
        assertFalse(screen.findPreference("ttsrxl_low").isEnabled());
        // Calling the listener directly runs the screen's reaction as a user's pick would; "1"
        // shows as English.
        voice.getOnPreferenceChangeListener().onPreferenceChange(voice, "1");
        assertEquals("English", voice.getSummary());
        assertTrue(screen.findPreference("chb_tts_welcome").isEnabled());

        ((ListPreference) screen.findPreference("listGSMRXLLog")).setValue("1");
        // The full pause-to-resume cycle gives the main screen a chance to read the new logging
        // value.
        host.main.pause().stop().restart().start().resume();
        host.idle();
        // The GSM log item is pressed twice, a second apart; exactly one .txt rxl log file must
        // result.
        menu(R.id.mainmenu_gsmlog);
        host.tick(1);
        menu(R.id.mainmenu_gsmlog);
        String[] logs = Host.GMON.list((d, name) -> name.startsWith("gmon_gsm_rxl_"));
        assertEquals(1, logs.length);
        assertTrue(logs[0].endsWith(".txt"));
    }

    @Test
    public void englishSpeechWelcomesAndSaysTheBatteryLevel() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        settings.getAnwendungsEinstellungen(host.app).edit().putString("ttsvoice", "1")
                .putBoolean("chb_tts_battery", true).commit();
        start();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test reports the engine ready itself, before anything is expected to be spoken.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertTrue(tts.getSpokenTextList().get(0).startsWith("Welcome. This is G Mon talking to you."));
        // A sticky battery broadcast at level 80 must be spoken as "Battery level. 80%.".
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        host.idle();
        assertEquals("Battery level. 80%.", tts.getLastSpokenText());
    }

    @Test
    public void warReportWithoutWlanScanKeepsTheServiceTicking() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        settings.getAnwendungsEinstellungen(host.app).edit().putBoolean("chb_war_enable", false)
                .putString("ttsvoice", "1").putBoolean("chb_tts_war", true).putString("ttswar_interval", "0").commit();
        start();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        host.tick(2);
        // Tab 0 holds tv_cid, which shows the new cell only if the service goes on ticking.
        app.getTabHost().setCurrentTab(0);
        host.cell(23456, 4712);
        host.tick(2);
        assertEquals("23456", text(R.id.tv_cid));
    }
}
