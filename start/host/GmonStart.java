/*
 * Reads the device file into a Host and sets the first cell before the app starts. It then starts
 * the local server and gmon, feeds the fix, and moves through each further cell with two ticks
 * between. One scan hands over all APs together. For each of the four tabs it prints the non-empty
 * texts and writes a PNG. Host.close in finally stops the app and removes what the run made, even
 * when a device line fails to parse.
 */
package host;


import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dorroza.gmon2.gmon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches gmon under Robolectric on the device described by the file named in
 * -Dgmon.device (default stubs/device.txt), lets the service tick, prints what each tab shows and
 * writes a PNG of each tab to target/. Lines of the device file, "#" starts a comment:
 * <pre>
 * operator=NAME,MCCMNC        network_type=N (TelephonyManager.NETWORK_TYPE_*)
 * cell=CID,LAC                one line a cell: the first serves at start, each next one later
 * rxl=DBM                     neighbour=CID,LAC,ASU
 * ap=BSSID,SSID,CAPABILITIES,LEVEL,FREQUENCY
 * gps=LAT,LON,ACCURACY,ALTITUDE,SPEED
 * imei=..  imsi=..  sim=..
 * </pre>
 * Run: mvn -q test -Dtest=GmonStart -Dsurefire.failIfNoSpecifiedTests=false -Dgmon.device=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GmonStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        try {
            // Cells, APs and the fix are collected first because they must reach the app after it
            // starts; operator, signal, neighbours and ids are set at once.
            List<int[]> cells = new ArrayList<int[]>();
            List<ScanResult> aps = new ArrayList<ScanResult>();
            double[] gps = null;
            for (String line : Files.readAllLines(new File(System.getProperty("gmon.device",
                    "stubs/device.txt")).toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // A line without '=' makes indexOf return -1 and substring throw; a line with too
                // few values throws on the missing index.
                String key = line.substring(0, line.indexOf('='));
                // Example: "cell=23456,4712" gives key "cell" and v = {"23456", "4712"}.
                String[] v = line.substring(line.indexOf('=') + 1).split(",");
                switch (key) {
                case "operator": host.operator(v[0], v[1]); break;
                case "network_type": host.phone.setNetworkType(Integer.parseInt(v[0])); break;
                case "cell": cells.add(new int[] { Integer.parseInt(v[0]), Integer.parseInt(v[1]) }); break;
                case "rxl": host.rxl(Integer.parseInt(v[0])); break;
                case "neighbour": host.neighbour(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])); break;
                case "ap": aps.add(Host.ap(v[0], v[1], v[2], Integer.parseInt(v[3]), Integer.parseInt(v[4]))); break;
                case "gps": gps = new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]),
                        Double.parseDouble(v[2]), Double.parseDouble(v[3]), Double.parseDouble(v[4]) }; break;
                case "imei": host.phone.setDeviceId(v[0]); break;
                case "imsi": host.phone.setSubscriberId(v[0]); break;
                case "sim": host.phone.setSimSerialNumber(v[0]); break;
                // Any other key stops the run, so a typo in the file is not skipped silently.
                default: throw new IllegalArgumentException("unknown device line: " + line);
                }
            }
            if (!cells.isEmpty()) {
                // The first cell is set before start so the app begins in it.
                host.cell(cells.get(0)[0], cells.get(0)[1]);
            }
            System.out.println("stand-in server: " + host.startServer());
            gmon app = host.start();
            if (gps != null) {
                // The fix comes after start, so the running app receives it as a location update.
                host.gps(gps[0], gps[1], (float) gps[2], gps[3], (float) gps[4]);
            }
            host.tick(3);
            // Starting at min(1, size) skips the cell already set and gives an empty list when
            // there are no cell lines.
            for (int[] cell : cells.subList(Math.min(1, cells.size()), cells.size())) {
                host.cell(cell[0], cell[1]);
                host.tick(2);
            }
            // With no ap lines the scan still happens, with an empty result list.
            host.scan(aps.toArray(new ScanResult[0]));
            host.tick(1);
            System.out.println("title: " + app.getTitle());
            // Four tabs, 0 to 3, each selected and given a tick before it is printed and saved.
            for (int tab = 0; tab < 4; tab++) {
                app.getTabHost().setCurrentTab(tab);
                host.tick(1);
                View content = app.getTabHost().getCurrentView();
                System.out.println("---- tab " + tab + ": " + app.getTabHost().getCurrentTabTag());
                print(content);
                Host.png(app.getWindow().getDecorView(), new File("target/gmon-tab" + tab + ".png"));
            }
        } finally {
            host.close();
        }
    }

    /**
     * Walks the view tree depth first and prints each TextView that has text; empty ones print
     * nothing.
     */
    private static void print(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
