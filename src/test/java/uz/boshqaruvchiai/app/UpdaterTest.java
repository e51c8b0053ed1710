/*
 * Checks self-update through startUpdate. The app downloads an APK from its own origin and reports
 * to the page through window.__bqUpdate calls: progress, then 'install', 'error' or 'permission'.
 * It saves the file under the app's files directory and starts the package installer through a
 * FileProvider URI. When installs are not allowed, it opens the unknown-sources settings screen
 * instead.
 */
package uz.boshqaruvchiai.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job N: self-update from the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final String UPDATE = "window.__bqUpdate&&window.__bqUpdate(";

    /** Calls startUpdate and returns what the page was told once the download has ended. */
    private static List<String> update(App app, String url) {
        return app.told(() -> {
            app.call("startUpdate", "{\"url\":\"" + url + "\"}");
            App.join("update");
        });
    }

    @Test
    public void theUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        try (Api api = new Api()) {
            // 300,000 seeded random bytes written to the Api's directory, which its server returns
            // on GET /app.apk.
            byte[] apk = new byte[300_000];
            new Random(7).nextBytes(apk);
            Files.write(api.dir.resolve("app.apk"), apk);
            App app = App.launcher();
            shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);

            List<String> told = update(app, NativeBridgePlugin.ORIGIN + "/app.apk");
            assertTrue(told.toString(), told.contains(UPDATE + "'progress',100)"));
            assertEquals(UPDATE + "'install')", told.get(told.size() - 1));
            // The download is byte-for-byte what the server holds, at files/updates/update.apk.
            assertArrayEquals(apk, Files.readAllBytes(new File(app.activity.getFilesDir(), "updates/update.apk").toPath()));
            Intent install = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installer gets a content URI from the app's FileProvider with read access
            // granted, not a file path.
            assertEquals("uz.boshqaruvchiai.app.fileprovider", install.getData().getAuthority());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

            // Failures start nothing: a missing file, another host.
            assertEquals(List.of(UPDATE + "'error')"), update(app, NativeBridgePlugin.ORIGIN + "/missing.apk"));
            // A file on another host is refused just as a 404 is, with only 'error' and no
            // progress.
            assertEquals(List.of(UPDATE + "'error')"), update(app, "https://elsewhere.example/app.apk"));
            assertNull(shadowOf(app.activity).getNextStartedActivity());
        }
    }

    @Test
    public void withoutInstallPermissionItsScreenOpens() throws Exception {
        App app = App.launcher();
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // No Api runs here; the page hears only 'permission', with no progress or error.
        assertEquals(List.of(UPDATE + "'permission')"), update(app, NativeBridgePlugin.ORIGIN + "/app.apk"));
        ShadowActivity shadow = shadowOf(app.activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadow.getNextStartedActivity().getAction());
    }
}
