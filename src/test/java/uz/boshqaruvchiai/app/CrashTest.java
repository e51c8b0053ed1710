/*
 * Tests crash reporting. An uncaught exception on any thread is stored under "crash" in the
 * AppLock.PREFS preferences. At the next launch it is sent to the server started by Api as a
 * "client-error " JSON line, and it is removed only after a send that succeeds. A lost WebView
 * renderer is reported the same way, and the activity is recreated. received reads one server line
 * and parses the JSON that follows the prefix.
 */
package uz.boshqaruvchiai.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job F: crash reports, sent to the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /**
     * Read directly so the tests can see what the crash handler stored and whether it was cleared.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(AppLock.PREFS, Context.MODE_PRIVATE);

    private static void crashOnAThread() throws InterruptedException {
        // The throw reaches the default handler that App.launcher installed. join makes sure the
        // handler has finished before anything is asserted.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        t.join();
    }

    private static JSONObject received(Api api) throws Exception {
        String line = api.next();
        assertNotNull("nothing reached the stand-in API", line);
        // The line itself is the failure message, so an unexpected server output shows up in the
        // test report.
        assertTrue(line, line.startsWith("client-error "));
        return new JSONObject(line.substring("client-error ".length()));
    }

    @Test
    public void aCrashIsSentAtTheNextStartAndThenForgotten() throws Exception {
        try (Api api = new Api()) {
            // The first launch only installs the handler. The report is sent by the second launch.
            App.launcher();
            crashOnAThread();
            assertEquals("java.lang.IllegalStateException: boom", prefs.getString("crash", null));

            App.launcher();
            JSONObject report = received(api);
            assertEquals("native-crash", report.getString("kind"));
            assertEquals("java.lang.IllegalStateException: boom", report.getString("message"));
            assertTrue(report.getString("stack").startsWith("java.lang.IllegalStateException: boom"));
            // The stack trace is cut to at most 1200 characters.
            assertTrue(report.getString("stack").length() <= 1200);
            assertTrue(report.getString("extra").startsWith("android "));
            assertEquals("native", report.getString("path"));
            // The send runs on a thread named "crash-report", so the pref is checked only after
            // that thread ends.
            App.join("crash-report");
            assertNull(prefs.getString("crash", null));
        }
    }

    @Test
    public void aCrashStaysWhenItCannotBeSent() throws Exception {
        // No server is started in this test, so the send at the second launch fails and the stored
        // crash must remain.
        App.launcher();
        crashOnAThread();
        App.launcher();
        App.join("crash-report");
        assertEquals("java.lang.IllegalStateException: boom", prefs.getString("crash", null));
    }

    @Test
    public void aGoneRendererIsReportedAndTheActivityRecreated() throws Exception {
        try (Api api = new Api()) {
            App app = App.launcher();
            // Returning true marks the loss as handled. With null detail the message says the
            // renderer was killed for memory.
            assertTrue(app.web().getWebViewClient().onRenderProcessGone(app.webView(), null));
            App.idle();
            JSONObject report = received(api);
            assertEquals("webview-gone", report.getString("kind"));
            assertEquals("renderer killed (memory)", report.getString("message"));
            // A different instance behind the controller shows the activity was recreated.
            assertNotSame(app.activity, app.controller.get());
        }
    }
}
