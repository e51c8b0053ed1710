/*
 * Tests the page-facing features of MainActivity. saveFile writes base64 data into MediaStore
 * downloads and offers to open the file. Page downloads go to DownloadManager with the session
 * cookie only on the host. The tests also cover print, external links and share, the bar colours
 * and pull-to-refresh, the notification permission flow, and the scanner without Play Services.
 * Printer and Downloads take the place of the device's print service and downloads provider, so
 * each test can inspect what it was given.
 */
package uz.boshqaruvchiai.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs G to L: files, print, external links and share, bars and pull, notifications, scanner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageTest.Printer.class)
public class PageTest {
    /** The device's print service: keeps the job that it is given. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static fields, because the test reads them through the class after the app has called
         * print.
         */
        static String job;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            job = name;
            attributes = attrs;
            // Returns no PrintJob, so the app's handling of that return value is not exercised
            // here.
            return null;
        }
    }

    /** The device's MediaStore downloads, kept as files under its external storage. */
    public static class Downloads extends ContentProvider {
        /**
         * A file's index in this list is the row id that insert returns.
         */
        private final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // The file lives under external storage at the given relative path, which is why the
            // test finds it under Download/Boshqaruvchi.
            File dir = new File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.Downloads.RELATIVE_PATH));
            dir.mkdirs();
            files.add(new File(dir, v.getAsString(MediaStore.Downloads.DISPLAY_NAME)));
            // The ids follow list order: the first insert returns id 0, the second id 1.
            return ContentUris.withAppendedId(uri, files.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseId maps the URI back to its file, and the mode string is converted to open
            // flags.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static String b64(byte[] data) {
        // Base64.DEFAULT adds line breaks every 76 characters, so the app's decoder must accept
        // them.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    @Test
    public void saveFileKeepsItInDownloadsAndOffersToOpenIt() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the app's MediaStore insert lands in this
        // provider.
        Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        App app = App.launcher();
        byte[] pdf = "%PDF-1.4 hisobot".getBytes();
        app.call("saveFile", "2026/iyun:hisobot.pdf", "application/pdf", b64(pdf));
        // The slash and the colon in the name each became an underscore.
        assertEquals("Saqlandi: Yuklanmalar/Boshqaruvchi/2026_iyun_hisobot.pdf", ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/Boshqaruvchi/2026_iyun_hisobot.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", open.getType());
        assertEquals(MediaStore.AUTHORITY, open.getData().getAuthority());
        // The chooser wraps a VIEW intent on the MediaStore URI that carries a read grant.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        String longName = "a".repeat(10) + "b".repeat(120);
        app.call("saveFile", longName, "", b64(pdf));
        // The name has 10 a's and 120 b's, 130 characters in all. Only the last 120 are kept, and
        // an empty MIME type is still accepted.
        assertEquals("Saqlandi: Yuklanmalar/Boshqaruvchi/" + "b".repeat(120), ShadowToast.getTextOfLatestToast());
        app.call("saveFile", "x.pdf", "application/pdf", "QUJD=Q");
        // Malformed base64 gives the failure toast.
        assertEquals("Faylni saqlab bo'lmadi", ShadowToast.getTextOfLatestToast());
        app.call("saveFile", "big.bin", "", b64(new byte[20 * 1024 * 1024 + 1]));
        // One byte over 20 MiB is rejected with the too-large toast.
        assertEquals("Fayl juda katta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageDownloadGoesToDownloadManagerWithTheSessionCookieForTheHostOnly() {
        App app = App.launcher();
        CookieManager.getInstance().setCookie(NativeBridgePlugin.ORIGIN, "sid=s1");
        app.web().getDownloadListener().onDownloadStart(NativeBridgePlugin.ORIGIN + "/files/r.pdf", "UA",
                "attachment; filename=\"r.pdf\"", "application/pdf", 10);
        // Only the download from ORIGIN is queued, so the count stays at 1.
        app.web().getDownloadListener().onDownloadStart("https://elsewhere.example/x.pdf", "UA", null, "application/pdf", 10);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(NativeBridgePlugin.ORIGIN + "/files/r.pdf"), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=s1")));
        // The title comes from the filename in the Content-Disposition header.
        assertEquals("r.pdf", request.getTitle().toString());
    }

    @Test
    public void printExternalLinksAndShare() {
        App app = App.launcher();
        app.call("print", "  Oylik hisobot ");
        // The job name is trimmed, and the page is printed on ISO A4.
        assertEquals("Oylik hisobot", Printer.job);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, Printer.attributes.getMediaSize());

        app.call("openExternal", "http://example.com/x");
        // An http link opens nothing.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        app.call("openExternal", "https://example.com/x");
        Intent tab = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/x"), tab.getData());
        // The session extra marks the intent as a Custom Tabs launch.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        app.call("share", "Hisobot", "matn");
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The share title is used both as the chooser title and as the mail subject.
        assertEquals("Hisobot", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("matn", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Hisobot", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void barsTakeThePagesColoursAndPullReloadsUnlessSwitchedOff() throws Exception {
        App app = App.launcher();
        app.call("setBars", "#FFFFFF", "#101010");
        assertEquals(0xFFFFFFFF, app.activity.getWindow().getStatusBarColor());
        assertEquals(0xFF101010, app.activity.getWindow().getNavigationBarColor());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
                app.activity.getWindow(), app.activity.getWindow().getDecorView());
        // A white status bar gets the light appearance, while the dark #101010 navigation bar does
        // not.
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(!bars.isAppearanceLightNavigationBars());

        SwipeRefreshLayout pull = (SwipeRefreshLayout) app.webView().getParent();
        assertTrue(!pull.canChildScrollUp());
        // The listener is a private field, so it is read by reflection to fire a refresh without a
        // swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        assertEquals(1, app.web().getReloadInvocations());
        app.call("setPullToRefresh", false);
        // The setting takes effect on the main looper, so the looper is idled before checking.
        App.idle();
        assertTrue(!pull.isEnabled());
        // Once switched off, canChildScrollUp reports true at the top as well.
        assertTrue(pull.canChildScrollUp());
    }

    @Test
    public void notificationPermissionIsAskedThenLeftToSettings() {
        App app = App.launcher();
        assertEquals("default", app.call("notifyState"));
        app.call("requestNotify");
        // The request uses code 7101, the same code passed back to onRequestPermissionsResult
        // below.
        assertEquals(7101, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS};
        app.activity.onRequestPermissionsResult(7101, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("window.__bqNotify&&window.__bqNotify('denied')", app.web().getLastEvaluatedJavascript());

        app.call("requestNotify");
        // After a denial, a second request opens the app's notification settings instead of the
        // dialog.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());

        shadowOf(app.activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.activity.onRequestPermissionsResult(7101, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("window.__bqNotify&&window.__bqNotify('granted')", app.web().getLastEvaluatedJavascript());
        // notifyState reads the actual grant, so it reports "granted" once the permission is held.
        assertEquals("granted", app.call("notifyState"));
    }

    @Test
    public void withoutPlayServicesTheScannerFails() {
        App app = App.launcher();
        assertEquals(false, app.call("canScan"));
        // The scan reports null with 'error', and told shows this is the only script evaluated.
        assertEquals(List.of("window.__bqScan&&window.__bqScan(null,'error')"), app.told(() -> app.call("scanCode")));
    }
}
