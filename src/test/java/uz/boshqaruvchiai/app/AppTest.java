/*
 * Robolectric tests of a cold start through the launcher. The main test uses one activity: it
 * loads ORIGIN in a WebView inside a SwipeRefreshLayout, exposes BoshqaruvchiApp and replaces the
 * default crash handler. The same activity is then taken through splash release, back handling,
 * and a return after five minutes away. The second test checks that text zoom follows the font
 * scale and is clamped to 90..130.
 */
package uz.boshqaruvchiai.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Job A: the start. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startLoadsOriginInsidePullToRefreshWithBridgeAndCrashHandler() {
        // Captured before launch, so the last assertion proves the launch installed a different
        // handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        App app = App.launcher();
        assertEquals(NativeBridgePlugin.ORIGIN, app.loaded());
        assertNotNull(app.web().getJavascriptInterface("BoshqaruvchiApp"));
        assertTrue(app.webView().getParent() instanceof SwipeRefreshLayout);
        // At the default font scale of 1.0 the zoom is 100.
        assertEquals(100, app.webView().getSettings().getTextZoom());
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());

        // The first paint releases the splash and tells the page.
        app.web().getWebViewClient().onPageCommitVisible(app.webView(), NativeBridgePlugin.ORIGIN + "/dashboard");
        // The splash is checked only after the clock moves 600 ms and the main looper idles, so
        // delayed tasks posted on first paint have run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        App.idle();
        assertEquals(true, app.call("splashGone"));
        assertEquals("window.__bqSplash&&window.__bqSplash()", app.web().getLastEvaluatedJavascript());

        // Back goes back in the page's history, else moves the task back.
        app.web().setCanGoBack(true);
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        // With history available, back calls goBack exactly once.
        assertEquals(1, app.web().getGoBackInvocations());
        app.web().setCanGoBack(false);
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        // The count stays at 1, so with no history back does not touch the page and moves the task
        // to the back instead.
        assertEquals(1, app.web().getGoBackInvocations());
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());

        // Five minutes away, the launcher replays the intro.
        app.controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // The intent arrives after five minutes stopped, and the page is asked to replay the intro
        // with 'resume'.
        app.controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("window.__bqIntro&&window.__bqIntro('resume')", app.web().getLastEvaluatedJavascript());
    }

    @Test
    public void textZoomIsClampedTo90And130() {
        RuntimeEnvironment.setFontScale(1.5f);
        // Each launcher call builds a new activity that reads the current scale. 1.5 would give
        // 150, which is clamped to 130.
        assertEquals(130, App.launcher().webView().getSettings().getTextZoom());
        RuntimeEnvironment.setFontScale(0.85f);
        // 0.85 would give 85, which is raised to 90.
        assertEquals(90, App.launcher().webView().getSettings().getTextZoom());
    }
}
