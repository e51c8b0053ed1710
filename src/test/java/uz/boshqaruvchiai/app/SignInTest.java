/*
 * Drives the Google sign-in flow through the bridge. startGoogle stores a PKCE verifier and the
 * time in the plugin's preferences and opens the sign-in page. The app's custom-scheme return then
 * either exchanges the code, by loading a server URL with that verifier, or sends the WebView to
 * the login page with an oauth reason.
 */
package uz.boshqaruvchiai.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job C: Google sign-in with PKCE and its return to the app. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String BACK = "uz.boshqaruvchiai.app://auth";

    private static SharedPreferences auth(App app) {
        return app.activity.getSharedPreferences(NativeBridgePlugin.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void signInOpensACustomTabAndItsReturnExchangesTheCode() throws Exception {
        App app = App.with(App.view("https://www.boshqaruvchiai.uz/reports/x"));
        app.call("startGoogle", "register");
        String verifier = auth(app).getString("verifier", null);
        // The expected S256 challenge: base64url of the SHA-256 of the stored verifier's ASCII
        // bytes.
        String challenge = NativeBridgePlugin.b64url(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        Intent tab = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(NativeBridgePlugin.ORIGIN + "/api/auth/google?flow=register&app=1&challenge=" + challenge,
                tab.getDataString());

        app.controller.newIntent(App.view(BACK + "?code=c0de"));
        // The page the app was opened on, /reports/x, comes back URL-encoded as next.
        assertEquals(NativeBridgePlugin.ORIGIN + "/api/auth/app?code=c0de&verifier=" + verifier
                + "&next=%2Freports%2Fx", app.loaded());
        // The verifier is used once.
        app.controller.newIntent(App.view(BACK + "?code=c0de"));
        assertEquals(NativeBridgePlugin.ORIGIN + "/login?oauth=error", app.loaded());
        // The first exchange consumed the verifier, so none remains.
        assertNull(auth(app).getString("verifier", null));
    }

    @Test
    public void aStaleVerifierAMissingCodeOrAnErrorGoBackToLogin() {
        App app = App.launcher();
        app.call("startGoogle", "login");
        // Backdates the start by 600,001 ms, one past ten minutes, which makes the verifier count
        // as stale.
        auth(app).edit().putLong("at", System.currentTimeMillis() - 600_001L).commit();
        app.controller.newIntent(App.view(BACK + "?code=c0de"));
        assertEquals(NativeBridgePlugin.ORIGIN + "/login?oauth=error", app.loaded());

        app.call("startGoogle", "login");
        app.controller.newIntent(App.view(BACK));
        assertEquals(NativeBridgePlugin.ORIGIN + "/login?oauth=error", app.loaded());

        app.call("startGoogle", "login");
        // The provider's error value is passed through as the oauth reason.
        app.controller.newIntent(App.view(BACK + "?error=access_denied"));
        assertEquals(NativeBridgePlugin.ORIGIN + "/login?oauth=access_denied", app.loaded());
    }
}
