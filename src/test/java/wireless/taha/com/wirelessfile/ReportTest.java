/*
 * Sends bug reports from the Report screen to a ReportServer started on a free local port,
 * checking what arrives, the offline toast and the failure toast. startServer points the
 * report.server property, which TahaNodeRestClient reads on each post, at that server, and
 * stopServer clears it again. The HTTP client delivers its answers on the main looper, so tests
 * that expect a request poll with await.
 */
package wireless.taha.com.wirelessfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import reportserver.ReportServer;

/** The bug report, sent to the report server's stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private static final String FAILED = "Something went wrong :( please try again later.";
    private HttpServer server;
    private String address;
    private ActivityController<Report> activity;

    @Before
    public void startServer() throws Exception {
        // REPORTS is static and outlives a test, so it is emptied before each one.
        ReportServer.REPORTS.clear();
        // Port 0 lets the system pick a free port, read back from the server's address.
        server = ReportServer.start(0);
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("report.server", address);
    }

    @After
    public void stopServer() {
        activity.destroy();
        server.stop(0);
        System.clearProperty("report.server");
    }

    private Report send(String description) {
        // The description is typed into the built screen and sent from its menu item, as a user
        // would.
        activity = Robolectric.buildActivity(Report.class).setup();
        ((EditText) activity.get().findViewById(R.id.issue_description)).setText(description);
        shadowOf(activity.get()).clickMenuItem(R.id.action_send_report);
        return activity.get();
    }

    /** Runs the main looper, where the answer arrives, until the condition holds or 10 s pass. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass runs the main looper and sleeps 20 ms; after 10000 ms the final assert fails
        // the test instead of waiting forever.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Report screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void reportArrivesWithTheScreensValues() throws Exception {
        Report screen = send("Uploads stop at 99%");
        // The post arrives on the server's own thread, so the test waits for it.
        await(() -> !ReportServer.REPORTS.isEmpty());
        Map<String, String> report = ReportServer.REPORTS.get(0);
        assertEquals("3", report.get("productID"));
        assertEquals(text(screen, R.id.devicemodel), report.get("model"));
        assertEquals("1.9.7", report.get("version"));
        assertEquals(text(screen, R.id.androidversion), report.get("android"));
        // The SDK level shown on screen must be the running build's, and the report carries the
        // same text.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), text(screen, R.id.sdklevel));
        assertEquals(text(screen, R.id.sdklevel), report.get("sdk"));
        assertEquals("Uploads stop at 99%", report.get("description"));
        assertEquals("1", report.get("auto_generated"));
    }

    @Test
    public void offlineNothingIsSent() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network TaSystemUtilities.isOnline returns false, so only the offline
        // toast appears and nothing needs awaiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send("No network");
        assertEquals("Device is offline. Your report will be sent once connected!", ShadowToast.getTextOfLatestToast());
        assertTrue(ReportServer.REPORTS.isEmpty());
    }

    @Test
    public void aFailedRequestShowsAToast() throws Exception {
        // Posting under a "gone/" path is expected to fail; the screen reports it with a toast and
        // no report is stored.
        System.setProperty("report.server", address + "gone/");
        send("Lost");
        await(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ReportServer.REPORTS.isEmpty());
    }
}
