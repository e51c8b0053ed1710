/*
 * Tests the app lock. setLock runs a BiometricPrompt session and reports the outcome to the page
 * as __bqLock("on"), ("off") or ("none"). A lock that was switched on shows at the next launch and
 * again after a minute in the background. While the lock is shown the bars stay opaque. The
 * @Before step gives the device strong biometrics or a device credential unless a test overrides
 * it.
 */
package uz.boshqaruvchiai.app;

import static org.junit.Assert.assertEquals;
import org.robolectric.shadow.api.Shadow;

import android.hardware.biometrics.BiometricManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;

/** Job E: the app lock, and the bars that it holds while it is shown. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private ShadowBiometricManager biometrics;

    @Before
    public void deviceWithACredential() {
        // The shadow is taken from the application's BiometricManager, which is what the app
        // queries.
        biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }

    private static void confirm() {
        // Idling first lets the prompt start. Idling after the success lets its callback run.
        App.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        App.idle();
    }

    private static String lockCallback(String state) {
        return "window.__bqLock&&window.__bqLock(\"" + state + "\")";
    }

    @Test
    public void theLockIsSwitchedOnThroughThePromptAndShownAtTheNextStart() {
        App app = App.launcher();
        assertEquals("off", app.call("lockState"));
        app.call("setLock", true);
        confirm();
        assertEquals(lockCallback("on"), app.web().getLastEvaluatedJavascript());

        // The new launch reads the lock that was saved, so it starts locked and skips the intro.
        App next = App.launcher();
        assertEquals(true, next.call("locked"));
        assertEquals(true, next.call("skipIntro"));
        confirm();
        assertEquals(false, next.call("locked"));

        // Away for less than a minute: still open; a minute: locked again.
        next.controller.pause().stop();
        // 59,999 ms is just under a minute, so the app is still open. The later step of a full
        // minute locks it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(59_999));
        next.controller.start();
        assertEquals(false, next.call("locked"));
        next.controller.stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        next.controller.start();
        assertEquals(true, next.call("locked"));
    }

    @Test
    public void aCancelledPromptLeavesTheLockAsItWas() {
        App app = App.launcher();
        app.call("setLock", true);
        App.idle();
        // Cancelling reports "off" and keeps the saved state off.
        ShadowBiometricPrompt.cancelCurrentSession();
        App.idle();
        assertEquals(lockCallback("off"), app.web().getLastEvaluatedJavascript());
        assertEquals("off", app.call("lockState"));
    }

    @Test
    public void withoutACredentialThereIsNoLock() {
        biometrics.setCanAuthenticate(false);
        biometrics.setAuthenticatorType(0);
        App app = App.launcher();
        // told shows that the call evaluates exactly one script, "none", with nothing else queued.
        assertEquals(java.util.List.of(lockCallback("none")), app.told(() -> app.call("setLock", true)));
        assertEquals("none", app.call("lockState"));
    }

    @Test
    public void barsAreOpaqueHeldWhileLockedAndRestoredAfter() {
        App app = App.launcher();
        app.call("setLock", true);
        confirm();
        App next = App.launcher();
        next.call("setBars", "#123456", "#80FFFFFF");
        // While locked, the status bar keeps 0xFFF4F6F9 instead of the page's colour.
        assertEquals(0xFFF4F6F9, next.activity.getWindow().getStatusBarColor());
        confirm();
        assertEquals(0xFF123456, next.activity.getWindow().getStatusBarColor());
        // After unlock the page's colours apply. "#80FFFFFF" becomes 0xFFFFFFFF, so its alpha of
        // 0x80 is forced to opaque.
        assertEquals(0xFFFFFFFF, next.activity.getWindow().getNavigationBarColor());
    }
}
