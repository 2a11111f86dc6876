/*
 * Runs the WLAN upload menu against the local StubServer. upload confirms the dialog, waits for
 * the toast that ends the upload and returns its text. One test writes a list of three APs and
 * expects their count back. The other removes the list and expects the server's rejection page
 * quoted in the toast.
 */
package de.dorroza.gmon2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Menu WLAN upload, against the stand-in upload server on this machine. */
public class UploadTest extends AppTest {

    private String upload() throws Exception {
        menu(R.id.mainmenu_wlanupload);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast's prefix marks the end: "Upload" on failure, "Successfully" on success.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Upload")
                || ShadowToast.getTextOfLatestToast().startsWith("Successfully"));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void uploadSendsTheZippedListAndReportsTheCount() throws Exception {
        host.startServer();
        // The header from gmon followed by three AP lines, which gives the 3 in the answer.
        write(new File(Host.GMON, "gmon_wlan.txt"), gmon.WLAN_HEADER
                + "\n00:11:22:33:44:01;52.1;10.1;Cafe;Open;-60;Infra;1;-50;2012/01/01;10:00:00"
                + "\n00:11:22:33:44:02;52.2;10.2;Home;WPA2;-60;Infra;6;-60;2012/01/01;10:00:00"
                + "\n00:11:22:33:44:03;52.3;10.3;Old;Wep;-60;Infra;11;-70;2012/01/01;10:00:00\n");
        start();
        assertEquals("Successfully uploaded 3 APs", upload());
    }

    @Test
    public void uploadWithoutAListReportsTheServersAnswer() throws Exception {
        host.startServer();
        start();
        // The list is removed after start, so the upload finds no file.
        new File(Host.GMON, "gmon_wlan.txt").delete();
        String toast = upload();
        assertTrue(toast, toast.startsWith("Upload failed: <html><body>Upload rejected: "));
    }
}
