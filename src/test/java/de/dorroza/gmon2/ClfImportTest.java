package de.dorroza.gmon2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;

import com.lamerman.FileDialog;

import host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Menu Import CLF: the picker, the import and its report, then a look-up on a cell change. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClfImportTest extends AppTest {

    /**
     * Clicks the row whose text equals name, as a user tap would, and fails if the current
     * directory does not list it.
     */
    private static void pick(FileDialog picker, String name) {
        ListView list = picker.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void importedCellShowsDescriptionDistanceAndBearing() throws Exception {
        // The third line is too short to be a record, so it is the one the report must list.
        write(new File(Host.GMON, "import.clf"), "26201;12345;04711;00000;52.25;10.53;-1;Tower A;0\n"
                + "26201;23456;04712;00000;52.27;10.55;-1;Tower B;0\n"
                + "26201;bad line\n");
        start();
        host.gps(52.26378, 10.54179, 8, 95, 10);

        menu(R.id.mainmenu_clfimport);
        Intent open = shadowOf((Activity) app).getNextStartedActivity();
        assertEquals("/sdcard", open.getStringExtra("START_PATH"));
        FileDialog picker = Robolectric.buildActivity(FileDialog.class, open).setup().get();
        pick(picker, "gmon/");
        pick(picker, "import.clf");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals("/sdcard/gmon/import.clf", picked.getStringExtra("RESULT_PATH"));
        shadowOf((Activity) app).receiveResult(open, Activity.RESULT_OK, picked);

        // The import runs on a service thread; a non-empty error list shows it has finished, and
        // one more tick lets the screen show the report.
        waitFor(() -> !app.mSecondaryService.getClfErrorLines().isEmpty());
        host.tick(1);
        View panel = app.findViewById(R.id.popup_window);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // After the count, the report ends with the rejected line numbers, here only 3.
        assertEquals("2 lines were imported into the database.\nThe following 1 lines of the CLF were not imported:\n\n3;",
                text(R.id.location_description));
        Host.png(app.getWindow().getDecorView(), new File("target/clf-report.png"));
        app.findViewById(R.id.hide_popup_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        app.getTabHost().setCurrentTab(0);
        host.cell(23456, 4712);
        host.tick(2);
        float[] expected = new float[2];
        // The expected values come from distanceBetween, from the GPS position to Tower B's
        // coordinates given as float literals. The metres are rounded, and the bearing is wrapped
        // into 0 to 360 as in the tab's text.
        Location.distanceBetween(52.26378, 10.54179, 52.27f, 10.55f, expected);
        assertEquals("Tower B", text(R.id.tv_clf));
        assertEquals(Math.round(expected[0]) + "m", text(R.id.tv_celldist));
        assertEquals(Math.round((expected[1] + 360) % 360) + "\u00b0", text(R.id.tv_cellbear));

        app.mSecondaryService.clf_import("/sdcard/gmon/missing.clf");
        host.idle();
        // An import of a file that does not exist must still end its progress. Switching back to
        // 12345 then shows Tower A, so the failed import kept the rows already stored.
        waitFor(() -> app.mSecondaryService.stop_clfimport_progress());
        host.cell(12345, 4711);
        host.tick(2);
        assertEquals("Tower A", text(R.id.tv_clf));
    }
}
