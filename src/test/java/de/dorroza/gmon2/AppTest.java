/*
 * Base for the app tests. Before each test, a simulated host is set up as a GSM phone on network
 * 26201 in cell 12345/4711 with an RXL of -73, and it is closed afterwards. Subclasses call start,
 * read views with text, press menu items with menu and poll background work with waitFor.
 */
package de.dorroza.gmon2;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The app started by the host on a GSM phone in cell 12345/4711 of "Example Net". */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;
    protected gmon app;

    @Before
    public void device() {
        host = new Host();
        host.operator("Example Net", "26201");
        // Type 2 is NETWORK_TYPE_EDGE, which the cell tab shows as EDGE.
        host.phone.setNetworkType(2);
        host.cell(12345, 4711);
        host.rxl(-73);
    }

    @After
    public void close() {
        host.close();
    }

    /** Starts gmon and lets the service load its lists and tick. */
    protected gmon start() throws Exception {
        app = host.start();
        // Two ticks let the service load its lists and deliver callbacks before any assertion.
        host.tick(2);
        return app;
    }

    protected String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    protected void menu(int id) {
        shadowOf((android.app.Activity) app).clickMenuItem(id);
        host.idle();
    }

    /** Waits up to 10 s for what the service's threads do. */
    protected void waitFor(Callable<Boolean> done) throws Exception {
        // 200 tries with 50 ms sleeps make the 10 s. An exception from done counts as not yet, so
        // a file still missing is retried. After the last try the method returns quietly, and the
        // caller's next assertion reports the failure.
        for (int i = 0; i < 200; i++) {
            try {
                if (done.call()) {
                    return;
                }
            } catch (Exception notYet) {
                // not there yet
            }
            Thread.sleep(50);
            host.idle();
        }
    }

    protected static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    protected static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
