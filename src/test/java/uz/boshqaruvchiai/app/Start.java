package uz.boshqaruvchiai.app;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Android's part under Robolectric. It launches MainActivity with the launcher intent,
 * or with a VIEW intent for the URI in -Durl (a deep link or the sign-in return), with the stand-in
 * API up, and prints the URL that the WebView loaded. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static boolean processStarted;

    /**
     * The device's part: an installed WebView package, which Capacitor checks, and the app's
     * content providers, which Android creates once when it starts the app's process (their
     * static state lives as long as Robolectric's sandbox).
     */
    @SuppressWarnings("unchecked")
    static void device() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (processStarted) return;
        processStarted = true;
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo p : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
        }
    }

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        try (Api api = new Api()) {
            App app = url.isEmpty() ? App.launcher() : App.with(App.view(url));
            System.out.println("Loaded: " + app.loaded());
        }
    }
}
