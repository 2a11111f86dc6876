/*
 * Drives the menu actions that write files into the gmon directory and checks what they contain.
 * The cell-log test switches logging on and off from the menu, watches the notification icon
 * change, and compares the CSV columns with the header and the KML with the GPS position. The
 * three WLAN tests seed or scan access points, start an export and poll until the file is
 * complete, then check which rows it holds. File names carry today's date in file_date format,
 * while the dated rows in the list use sdf_date.
 */
package de.dorroza.gmon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import host.Host;

import org.junit.Test;

import java.io.File;
import java.util.Date;

/** Menu Cell Log, KML export and daily export. */
public class LogAndExportTest extends AppTest {

    /**
     * Today's date as it appears in the export file names.
     */
    private static final String TODAY = RemoteService.file_date.format(new Date());

    private int notificationIcon() {
        // The service's notification is looked up by the local_service_started id; its icon shows
        // whether logging is on.
        NotificationManager nm = (NotificationManager) host.service.get()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(R.string.local_service_started).icon;
    }

    private File logFile(String ending) {
        // Exactly one log with the given ending must exist. Otherwise null is returned and the
        // following read fails.
        File[] logs = Host.GMON.listFiles((d, name) -> name.startsWith("gmon_gsm_rxl_") && name.endsWith(ending));
        return logs.length == 1 ? logs[0] : null;
    }

    @Test
    public void cellLogWritesKmlAndCsvWithTheSameColumnsAndTurnsTheNotificationRed() throws Exception {
        // Written before start, so the value is present when the app first reads its settings.
        settings.getAnwendungsEinstellungen(host.app).edit().putString("listGSMRXLLog", "3").commit();
        start();
        host.gps(52.26378, 10.54179, 8, 95, 10);
        menu(R.id.mainmenu_gsmlog);
        // The first press starts logging and switches the icon, two ticks write rows, and the
        // second press stops logging and restores the normal icon.
        assertEquals(R.drawable.service_log, notificationIcon());
        host.tick(2);
        menu(R.id.mainmenu_gsmlog);
        assertEquals(R.drawable.service1, notificationIcon());

        String[] csv = read(logFile(".txt")).split("\n");
        String[] header = csv[0].split(";");
        String[] row = csv[1].split(";");
        // Each CSV row needs as many fields as the header. Column 6 holds the host's RXL of -73
        // and column 12 the latitude of the GPS position.
        assertEquals(header.length, row.length);
        assertEquals("RXL", header[6]);
        assertEquals("-73", row[6]);
        assertEquals("LAT", header[12]);
        assertEquals("52.26378", row[12]);
        String kml = read(logFile(".kml"));
        assertTrue(kml.contains("<styleUrl>#rxl76</styleUrl>"));
        // KML coordinates put longitude before latitude.
        assertTrue(kml.contains("<coordinates>10.54179,52.26378</coordinates>"));
        // The document must be closed off, which shows the second press finished the log.
        assertTrue(kml.endsWith("</Document>\n</kml>"));
    }

    @Test
    public void kmlExportWritesTheScannedAccessPoints() throws Exception {
        start();
        host.gps(52.26378, 10.54179, 8, 95, 10);
        host.scan(Host.ap("00:11:22:33:44:01", "Cafe", "[ESS]", -50, 2412));
        menu(R.id.mainmenu_wlankml);
        File kml = new File(Host.GMON, "gmon_wlan_" + TODAY + ".kml");
        // Polls until the export thread writes the closing tag; read throws while the file is
        // missing, and waitFor treats that as not yet.
        waitFor(() -> read(kml).endsWith("</kml>"));
        host.tick(1);
        // One tick lets the UI thread dismiss the progress dialog after the export ends.
        assertFalse(app.kmlProgressDialog.isShowing());
        String text = read(kml);
        // An access point with only [ESS] in its capabilities gets the Open style, and its
        // description puts SSID and BSSID on separate lines.
        assertTrue(text.contains("Cafe\n00:11:22:33:44:01</description>\n\t<styleUrl>#Open</styleUrl>"));
        assertTrue(text.contains("<coordinates>10.54179,52.26378</coordinates>"));
    }

    @Test
    public void kmlExportOfOpenAccessPointsOnlySkipsTheEncryptedOnes() throws Exception {
        // The first five fields are BSSID, latitude, longitude, SSID and encryption, as the daily
        // export line below also shows. One row is Open and one is WPA2.
        write(new File(Host.GMON, "gmon_wlan.txt"), gmon.WLAN_HEADER
                + "\n00:11:22:33:44:01;52.1;10.1;Cafe;Open;-60;Infra;1;-50;2012/01/01;10:00:00"
                + "\n00:11:22:33:44:02;52.2;10.2;Home;WPA2;-60;Infra;6;-60;2012/01/01;10:00:00\n");
        // With chb_war_openexport set, the export goes to the _open_ file name and keeps only Open
        // rows.
        settings.getAnwendungsEinstellungen(host.app).edit().putBoolean("chb_war_openexport", true).commit();
        start();
        menu(R.id.mainmenu_wlankml);
        File kml = new File(Host.GMON, "gmon_wlan_open_" + TODAY + ".kml");
        waitFor(() -> read(kml).endsWith("</kml>"));
        String text = read(kml);
        assertTrue(text.contains("SSID: <b>Cafe</b>"));
        assertFalse(text.contains("Home"));
    }

    @Test
    public void dailyExportWritesTodaysAndNewAccessPoints() throws Exception {
        // Row dates use sdf_date, unlike the file_date of the file names; only Cafe is dated
        // today.
        String today = RemoteService.sdf_date.format(new Date());
        write(new File(Host.GMON, "gmon_wlan.txt"), gmon.WLAN_HEADER
                + "\n00:11:22:33:44:01;52.1;10.1;Cafe;Open;-60;Infra;1;-50;" + today + ";10:00:00"
                + "\n00:11:22:33:44:02;52.2;10.2;Home;WPA2;-60;Infra;6;-60;2012/01/01;10:00:00\n");
        start();
        // A scanned access point that is not yet in the list counts as new, even without a GPS
        // position.
        host.scan(Host.ap("00:11:22:33:44:03", "Old", "[WEP][ESS]", -70, 2462));
        menu(R.id.mainmenu_dailyex);
        File export = new File(Host.GMON, "gmon_wlan_export_" + TODAY + ".txt");
        waitFor(() -> read(export).contains("00:11:22:33:44:03"));
        String[] lines = read(export).split("\n");
        // Header, today's Cafe row and the new Old row; Home, dated an earlier day, is left out.
        assertEquals(3, lines.length);
        assertEquals(gmon.WLAN_HEADER, lines[0]);
        assertTrue(lines[1].startsWith("00:11:22:33:44:01;"));
        // Without a GPS position the new row carries NaN coordinates, and [WEP] is written as Wep.
        assertTrue(lines[2].startsWith("00:11:22:33:44:03;NaN;NaN;Old;Wep;"));
    }
}
