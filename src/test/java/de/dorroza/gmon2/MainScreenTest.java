/*
 * Starts gmon on the simulated phone and checks what the four tabs show after service ticks. It
 * covers how settings, UMTS, LTE and CDMA cells change the cell tab, and how WLAN scans fill the
 * list and status columns. It also covers how the list file is restored from its backup, merged on
 * Exit and still handled when the service stops early. Each test sets up its state through host
 * before or after starting, then advances the service with tick so the UI reflects that state.
 */
package de.dorroza.gmon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.widget.TextView;

import host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The launcher screen: start, the four tabs and Exit. */
public class MainScreenTest extends AppTest {

    @Test
    public void startBindsTheServiceWhichCallsBackEverySecond() throws Exception {
        start();
        assertNotNull(host.service);
        assertEquals("Example Net", app.getTitle().toString());
        // The count is read before the tick, so the check needs only that it grows by exactly one
        // per tick.
        int seconds = Integer.parseInt(text(R.id.text_callback).replaceAll("\\D", ""));
        host.tick(1);
        assertEquals("Service running: " + (seconds + 1) + " s", text(R.id.text_callback));
    }

    @Test
    public void startTabAndWhiteThemeComeFromTheSettings() throws Exception {
        // Tab 3 and the white theme are stored before start; the theme shows as black text on a
        // white background.
        settings.getAnwendungsEinstellungen(host.app).edit().putString("listStarttab", "3")
                .putBoolean("chb_gen_whitetheme", true).commit();
        start();
        assertEquals(3, app.getTabHost().getCurrentTab());
        TextView cid = (TextView) app.findViewById(R.id.tv_cid);
        assertEquals(Color.BLACK, cid.getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) cid.getBackground()).getColor());
    }

    @Test
    public void cellTabShowsTheServingCellAndSplitsUmtsCellIds() throws Exception {
        // The neighbour columns each start with a header line, and the single neighbour adds one
        // row under it.
        host.neighbour(31001, 4711, 20);
        // host.start is used instead of start, so the tab is switched before the first ticks.
        app = host.start();
        app.getTabHost().setCurrentTab(0);
        host.tick(2);
        assertEquals("12345", text(R.id.tv_cid));
        assertEquals("4711", text(R.id.tv_lac));
        assertEquals("-73dBm", text(R.id.tv_rxl));
        assertEquals("EDGE", text(R.id.tv_type));
        assertEquals("26201", text(R.id.tv_net));
        assertEquals("CID :", text(R.id.tv_cid_desc));
        assertEquals("CID/PSC\n31001\n", text(R.id.textview12));
        assertEquals("RXL\n-73\n", text(R.id.textview15));

        // 1234567 = 0x12D687: RNC 0x12, CID 0xD687
        host.phone.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        host.cell(1234567, 4711);
        host.tick(2);
        // With UMTS, tv_cid shows only the low 16 bits, 0xD687 = 54919, and textview3 shows the
        // upper part, 0x12 = 18.
        assertEquals("54919", text(R.id.tv_cid));
        assertEquals("18", text(R.id.textview3));
        assertEquals("UMTS", text(R.id.tv_type));
    }

    @Test
    public void lteCellOf26207IsSplitIntoSiteAndSectorAndLookedUp() throws Exception {
        // A record for the serving LTE cell on 26207, stored under the full cell id 1714958.
        write(new File(Host.GMON, "lte.clf"), "26207;1714958;00000;00000;52.1;10.1;-1;LTE Site;0\n");
        host.operator("Example LTE", "26207");
        host.phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        host.cell(1714958, 4711); // 0x1A2B0E: site 0x1A2B, sector byte 14
        app = host.start();
        app.getTabHost().setCurrentTab(0);
        host.tick(2);
        app.mSecondaryService.clf_import("/sdcard/gmon/lte.clf");
        waitFor(() -> app.mSecondaryService.stop_clfimport_progress());
        // Switching away and back forces a new look-up, because the import finished after the cell
        // was first resolved.
        host.cell(1714959, 4711); // a cell change looks the cell up again
        host.tick(2);
        host.cell(1714958, 4711);
        host.tick(2);
        // The site part, 0x1A2B = 6699, is shown as the cell id, and the labels change to SEC and
        // BAND.
        assertEquals("6699", text(R.id.tv_cid));
        assertEquals("SEC :", text(R.id.tv1000a));
        assertEquals("2", text(R.id.tv1000b));
        assertEquals("BAND:", text(R.id.textview03));
        assertEquals("LTE Site", text(R.id.tv_clf));
    }

    @Test
    public void cdmaPhoneGetsCdmaLabels() throws Exception {
        host.phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        CdmaCellLocation cdma = new CdmaCellLocation();
        // The arguments are base station 345, latitude 209520 and longitude 47520 (both in quarter
        // seconds), system 4711 and network 12.
        cdma.setCellLocationData(345, 209520, 47520, 4711, 12);
        host.phone.setCellLocation(cdma);
        app = host.start();
        app.getTabHost().setCurrentTab(0);
        host.tick(2);
        assertEquals("SID :", text(R.id.tv_lac_desc));
        assertEquals("BID :", text(R.id.tv_cid_desc));
        assertEquals("NID :", text(R.id.tv_lcid_desc));
        // The base station id appears in the cell id field, which is now labelled BID.
        assertEquals("345", text(R.id.tv_cid));
        // 209520 quarter seconds divided by 14400 gives 14.55 degrees, shown with five decimals.
        assertEquals("14.55000", text(R.id.tv1000b));
    }

    @Test
    public void wlanTabShowsEachScanByRow() throws Exception {
        app = host.start();
        app.getTabHost().setCurrentTab(1);
        host.tick(2);
        // 2412 MHz is channel 1, 2437 is channel 6 and 5180 is channel 36, as the CH column
        // expects.
        host.scan(Host.ap("00:11:22:33:44:01", "Cafe", "[ESS]", -50, 2412),
                Host.ap("00:11:22:33:44:02", "Home", "[WPA2-PSK-CCMP][ESS]", -60, 2437),
                Host.ap("00:11:22:33:44:03", "Old", "[WEP][ESS]", -70, 5180));
        // The service's status column has a header line S and one entry per scanned access point;
        // after the next tick the tab shows the entries in lower case.
        assertEquals("S\nN\nN\nN\n", app.mSecondaryService.getWLAN_Status());
        host.tick(1);
        assertTrue(text(R.id.textview4), text(R.id.textview4).startsWith("SSID 3\t\t\u03a3 3 (3 / 0)\nCafe"));
        assertEquals("S\nn\nn\nn\n", text(R.id.textview_status));
        // Under the δ header, the encryption column shows Open as a blank, WPA2 as # and WEP as a
        // dash, in scan order.
        assertEquals("\u03b4\n \n#\n\u2013\n", text(R.id.textview8));
        assertEquals("CH\n1\n6\n36\n", text(R.id.textview5));
        assertEquals("RXL\n-50\n-60\n-70\n", text(R.id.textview6));
    }

    @Test
    public void aFixPlacesAnAccessPointSeenWithoutOneAndAWeakerReadingDoesNotMoveIt() throws Exception {
        start();
        host.scan(Host.ap("00:11:22:33:44:01", "Cafe", "[ESS]", -60, 2412));
        // The first scan happens before any GPS position, so the access point has no latitude yet.
        assertEquals("NaN\nNaN\n", app.mSecondaryService.getWLAN_LAT());
        host.gps(52.26378, 10.54179, 8, 95, 10);
        host.scan(Host.ap("00:11:22:33:44:01", "Cafe", "[ESS]", -60, 2412));
        // The same access point seen again with a GPS position is placed, and its status becomes
        // U.
        assertEquals("S\nU\n", app.mSecondaryService.getWLAN_Status());
        host.gps(52.3, 10.6, 8, 95, 10);
        host.scan(Host.ap("00:11:22:33:44:01", "Cafe", "[ESS]", -70, 2412));
        assertEquals("S\nn\n", app.mSecondaryService.getWLAN_Status());
        // The weaker -70 reading at 52.3 does not move it: the latitude stays 52.26378 from the
        // -60 reading.
        assertEquals("NaN\n52.26378\n", app.mSecondaryService.getWLAN_LAT());
    }

    @Test
    public void shortWlanListIsRestoredFromTheBackupAtStart() throws Exception {
        // The backup holds one access point while the list has only its header; start must copy
        // the backup over the list and say so in a toast.
        String backup = gmon.WLAN_HEADER + "\n00:11:22:33:44:01;52.1;10.1;Cafe;Open;-60;Infra;1;-50;2012/01/01;10:00:00\n";
        write(new File(Host.GMON, "gmon_wlan.bak"), backup);
        write(new File(Host.GMON, "gmon_wlan.txt"), gmon.WLAN_HEADER + "\n");
        start();
        assertEquals(backup, read(new File(Host.GMON, "gmon_wlan.txt")));
        assertTrue(ShadowToast.showedToast("WLAN database restored after crash!"));
    }

    @Test
    public void historyAndStatisticsTabsFill() throws Exception {
        // A subscriber id set before start is shown on the statistics tab.
        host.phone.setSubscriberId("262011234567890");
        app = host.start();
        host.gps(52.26378, 10.54179, 8, 95, 10);
        app.getTabHost().setCurrentTab(2);
        host.tick(2);
        host.cell(23456, 4712);
        host.tick(2);
        // The GPS position from host.gps shows its accuracy 8 and altitude 95 as whole metres.
        assertEquals("LAT: 52.26378 \u00b0   LON: 10.54179 \u00b0\nACC: 8 m    ALT: 95 m", text(R.id.textview9));
        // The history lists the newest cell first, one line per cell seen.
        String[] history = text(R.id.text_callback2).split("\n");
        assertEquals(2, history.length);
        assertTrue(history[0], history[0].startsWith("23456 04712 EDGE  26201 "));
        assertTrue(history[1], history[1].startsWith("12345 04711 EDGE  26201 "));

        app.getTabHost().setCurrentTab(3);
        host.tick(1);
        assertEquals("IMSI: 262011234567890", text(R.id.text_imsi));
        assertTrue(text(R.id.text_max_aps).startsWith("Max APs in range: "));
    }

    @Test
    public void exitMergesTheNewAccessPointsAndStopsTheService() throws Exception {
        start();
        host.scan(Host.ap("00:11:22:33:44:01", "Cafe", "[ESS]", -50, 2412));
        menu(R.id.mainmenu_exit);
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming Exit makes the service stop itself, writes the scanned access point into
        // gmon_wlan.txt right after the header, and finishes the activity.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File list = new File(Host.GMON, "gmon_wlan.txt");
        waitFor(() -> shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(read(list).startsWith(gmon.WLAN_HEADER + "\n00:11:22:33:44:01;"));
        assertTrue(app.isFinishing());
    }

    @Test
    public void serviceStoppedBeforeItsFirstTickOrWithoutStorageStillEnds() throws Exception {
        // The service is built here without the activity. Joining load_db lets its load finish
        // first, and destroying it must still succeed and leave neue_wlan.txt.
        host.service = Robolectric.buildService(RemoteService.class).create();
        host.service.get().load_db.join();
        assertTrue(host.destroyService());
        assertTrue(new File(Host.GMON, "neue_wlan.txt").exists());

        // With storage unmounted the app still starts, and its service still stops.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start();
        assertTrue(host.destroyService());
    }
}
