/*
 * Tests deep links and the bridge's host rule. MainActivity.linkPath accepts only https VIEW
 * intents on the exact host and the app's own path prefixes. A link at launch loads ORIGIN plus
 * that path, sets skipIntro and keeps the path pending, so takePendingLink returns it once. Later
 * links arrive through newIntent, and links to foreign hosts change nothing. Bridge calls from a
 * page that is not https on HOST are dropped.
 */
package uz.boshqaruvchiai.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Jobs B and M: deep links and the page's handshake, and the rule that only HOST's pages call. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    @Test
    public void aDeepLinkOpensItsPageSkipsTheIntroAndIsHandedOnOnce() {
        App app = App.with(App.view("https://www.boshqaruvchiai.uz/reports/x?y=1"));
        // The loaded URL is rebuilt from ORIGIN plus the path and query, not copied from the link.
        assertEquals(NativeBridgePlugin.ORIGIN + "/reports/x?y=1", app.loaded());
        assertEquals(true, app.call("skipIntro"));
        assertEquals("/reports/x?y=1", app.call("takePendingLink"));
        // takePendingLink consumes the value, so a second call returns null.
        assertNull(app.call("takePendingLink"));

        app.controller.newIntent(App.view("https://www.boshqaruvchiai.uz/hr/staff"));
        assertEquals(NativeBridgePlugin.ORIGIN + "/hr/staff", app.loaded());
        app.controller.newIntent(App.view("https://elsewhere.example/hr/x"));
        // A link to another host leaves the last loaded page unchanged.
        assertEquals(NativeBridgePlugin.ORIGIN + "/hr/staff", app.loaded());
    }

    @Test
    public void theHandshakeTellsTheAppsState() {
        App app = App.launcher();
        assertEquals("direct", app.call("channel"));
        // The version string is pinned exactly, so it changes with each build version.
        assertEquals("1.2.1|7", app.call("version"));
        assertEquals(false, app.call("splashGone"));
        // On a cold launch the defaults are: no lock, no intro skip and no pending link.
        assertEquals(false, app.call("locked"));
        assertEquals(false, app.call("skipIntro"));
        assertNull(app.call("takePendingLink"));
    }

    @Test
    public void aPendingLinkOutlivesAuthPagesOnly() {
        App app = App.with(App.view("https://www.boshqaruvchiai.uz/bank"));
        app.web().getWebViewClient().onPageCommitVisible(app.webView(), NativeBridgePlugin.ORIGIN + "/login");
        // A commit of /login keeps the pending link, so it can be taken after sign-in.
        assertEquals("/bank", app.call("takePendingLink"));
        app.controller.newIntent(App.view("https://www.boshqaruvchiai.uz/bank"));
        app.web().getWebViewClient().onPageCommitVisible(app.webView(), NativeBridgePlugin.ORIGIN + "/dashboard");
        // A commit of an ordinary page such as /dashboard drops the pending link.
        assertNull(app.call("takePendingLink"));
    }

    @Test
    public void linkPathTakesHttpsOnTheHostAndTheAppsPathsOnly() {
        assertEquals("/hr/x", MainActivity.linkPath(App.view("https://www.boshqaruvchiai.uz/hr/x")));
        assertEquals("/hr", MainActivity.linkPath(App.view("https://www.boshqaruvchiai.uz/hr")));
        assertEquals("/bank/a?b=c%20d", MainActivity.linkPath(App.view("https://www.boshqaruvchiai.uz/bank/a?b=c%20d")));
        // "/hrm" starts with "/hr" but is rejected, so prefixes match only on a segment boundary.
        assertNull(MainActivity.linkPath(App.view("https://www.boshqaruvchiai.uz/hrm")));
        // Each of these fails on one point: plain http, the host without its subdomain, an empty
        // segment, a ".." segment, and a SEND action instead of VIEW.
        assertNull(MainActivity.linkPath(App.view("http://www.boshqaruvchiai.uz/hr")));
        assertNull(MainActivity.linkPath(App.view("https://boshqaruvchiai.uz/hr")));
        assertNull(MainActivity.linkPath(App.view("https://www.boshqaruvchiai.uz/hr//x")));
        assertNull(MainActivity.linkPath(App.view("https://www.boshqaruvchiai.uz/hr/../admin")));
        assertNull(MainActivity.linkPath(new Intent(Intent.ACTION_SEND, Uri.parse("https://www.boshqaruvchiai.uz/hr"))));
    }

    @Test
    public void bridgeCallsAreDroppedOffHostOrOverHttp() {
        App app = App.with(App.view("https://www.boshqaruvchiai.uz/edo"));
        // One page fails on the scheme and the other on the exact host match.
        for (String page : new String[]{"http://www.ledger.example/", "https://x.www.ledger.example/"}) {
            app.webView().loadUrl(page);
            assertNull(app.call("takePendingLink"));
            // A reminder one minute ahead would set an alarm if the call were accepted, so zero
            // alarms shows it was dropped.
            app.call("setReminders", "[{\"at\":" + (System.currentTimeMillis() + 60_000) + "}]");
            AlarmManager am = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
            assertEquals(0, Shadows.shadowOf(am).getScheduledAlarms().size());
            app.call("openExternal", "https://example.com/");
            assertNull(Shadows.shadowOf(app.activity).getNextStartedActivity());
            app.call("setPullToRefresh", false);
            App.idle();
            // Pull-to-refresh stays enabled because the disable call was ignored.
            assertTrue(((SwipeRefreshLayout) app.webView().getParent()).isEnabled());
        }
    }
}
