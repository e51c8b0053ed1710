/*
 * Hosts the app's web interface in the bridge WebView and connects it to Android lifecycle,
 * incoming links, auth returns, notification permission and system bar colours. onCreate installs
 * crash reporting and a splash screen, wraps the WebView in a pull-to-refresh layout and registers
 * page listeners that set firstPaint and dismiss the splash. Incoming intents are routed through
 * linkPath, handleAuthReturn or a "url" extra, and each loads a path on
 * NativeBridgePlugin.origin(). A link path is kept in pendingLink so a later auth return can pass
 * it on as next. An AppLock is driven from the lifecycle methods, and while it is locked bar
 * tinting and back navigation are held back. Page scripts learn about splash, intro and
 * notification state through window functions called by js.
 */
package uz.boshqaruvchiai.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    /**
     * Request code checked in onRequestPermissionsResult, so only the notification request updates
     * the page's notification state.
     */
    private static final int REQ_NOTIFY = 7101;
    /**
     * Ten minutes in milliseconds; an auth verifier stored longer ago than this is not sent with
     * the returned code.
     */
    private static final long VERIFIER_TTL_MS = 600000L;
    /**
     * Sections a link may open. A path matches only an exact entry or the entry followed by "/",
     * so "/bank/12" passes and "/bankx" is refused.
     */
    private static final String[] APP_PATHS = new String[]{
            "/dashboard", "/documents", "/reports", "/catalogs", "/accounting",
            "/bank", "/hr", "/production", "/edo", "/settings", "/organizations", "/reset"
    };

    /**
     * Returns the encoded path plus query of an https VIEW link to the app's own host, or null for
     * any other intent. For example ".../documents/5?tab=a" gives "/documents/5?tab=a", and
     * ".../login" gives null.
     */
    static String linkPath(Intent i) {
        if (i == null || !Intent.ACTION_VIEW.equals(i.getAction())) return null;
        Uri u = i.getData();
        if (u == null || !"https".equals(u.getScheme())
                || !"www.boshqaruvchiai.uz".equals(u.getHost())) return null;
        String p = u.getEncodedPath();
        // Paths containing "//" or ".." are refused before the section check, so such segments
        // never reach loadUrl.
        if (p == null || p.contains("//") || p.contains("..")) return null;
        boolean ok = false;
        for (String full : APP_PATHS) {
            if (p.equals(full) || p.startsWith(full + "/")) { ok = true; break; }
        }
        if (!ok) return null;
        String q = u.getEncodedQuery();
        // The query is kept encoded because openLink concatenates the result directly onto the
        // origin.
        return q == null ? p : p + "?" + q;
    }

    // Kirish/ro'yxat/auth sahifasimi (yo'l bo'lmasa ham true).
    private static boolean authPage(String u) {
        // Matching is by prefix, so a path such as "/login-help" also counts as an auth page and
        // leaves pendingLink in place.
        String p = u == null ? "" : Uri.parse(u).getPath();
        return p == null
                || p.startsWith("/login") || p.startsWith("/register")
                || p.startsWith("/forgot") || p.startsWith("/api/auth");
    }

    /**
     * Set only in onCreate for a link launch and never cleared here, so skipIntro stays true for
     * the life of this activity instance.
     */
    private volatile boolean linkLaunch = false;
    // Havola yo'li (?next=) — OAuth dan keyin shu manzilga qaytarish uchun.
    // Auth bo'lmagan sahifa ko'ringach tozalanadi.
    private volatile String pendingLink = null;
    /**
     * These flags are written from WebView callbacks and read by the splash condition lambda, and
     * volatile makes those writes visible to it.
     */
    private volatile boolean firstPaint = false;
    private volatile boolean splashGone = false;
    private AppLock lock;
    private SwipeRefreshLayout refresh;
    private volatile boolean pullEnabled = true;
    /**
     * elapsedRealtime of the last onStop. A value of 0 means no stop yet, and onNewIntent then
     * never triggers the resume intro.
     */
    private long stoppedAt = 0;
    // setBars orqali o'rnatilgan ranglar (restoreBars/config uchun).
    private int barsTop = 0, barsBottom = 0;

    // Bar ranglarini eslab qoladi; qulf yopiq bo'lmasa darhol qo'llaydi.
    void setBars(int top, int bottom) {
        // Forcing the alpha byte makes the stored colour opaque, for example 0x16A34A becomes
        // 0xFF16A34A. It also means a stored value of 0 can only mean setBars has not run.
        barsTop = top | 0xff000000;
        barsBottom = bottom | 0xff000000;
        // While locked the colours are only remembered, and restoreBars applies them later.
        if (lock != null && lock.locked()) return;
        tintBars(barsTop, barsBottom);
    }

    void restoreBars() {
        // Nothing is tinted until setBars has supplied a colour.
        if (barsTop == 0) return;
        tintBars(barsTop, barsBottom);
    }

    // Fon, status va navigatsiya barlarini bo'yaydi; ikonka rangi
    // fon yorug'ligiga qarab tanlanadi.
    void tintBars(int top, int bottom) {
        View d = getWindow().getDecorView();
        d.setBackgroundColor(top);
        getWindow().setStatusBarColor(top);
        getWindow().setNavigationBarColor(bottom);
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Luminance above 0.5 counts as a light background, so dark icons are requested. White
        // (1.0) gets dark icons and black (0.0) gets light ones.
        c.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(top) > 0.5);
        c.setAppearanceLightNavigationBars(ColorUtils.calculateLuminance(bottom) > 0.5);
    }

    // Konfiguratsiya o'zgarganda ranglar qayta qo'llanadi (qulf yopiq bo'lmasa).
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lock != null && lock.locked()) return;
        restoreBars();
    }

    // Pastga tortib yangilashni yoqadi/o'chiradi.
    void setPullEnabled(boolean on) {
        // The field changes at once, so the scroll-up callback sees it on the next gesture. The
        // view itself is only touched on the UI thread.
        pullEnabled = on;
        runOnUiThread(() -> {
            if (refresh != null) refresh.setEnabled(on);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before the splash and bridge setup, so the later steps in onCreate run with it
        // in place.
        CrashReporter.install(this);
        final long startedUp = SystemClock.uptimeMillis();
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        // Sahifa chizilmasa ham splash qolib ketmasin — qat'iy tepa chegara.
        final long SPLASH_MAX_MS = 6000;
        // The splash stays only while no page has painted, the lock is not shown, and less than
        // 6000 ms have passed. A locked app therefore drops the splash right away.
        splash.setKeepOnScreenCondition(() ->
                !firstPaint
                && !(lock != null && lock.locked())
                && (SystemClock.uptimeMillis() - startedUp) < SPLASH_MAX_MS);
        // onSplashGone is also called from the page callbacks, and its guard makes the page notice
        // fire once whichever path runs first.
        splash.setOnExitAnimationListener(provider -> {
            onSplashGone();
            View sv = provider.getView();
            sv.animate().alpha(0f).setDuration(180)
              .setInterpolator(new DecelerateInterpolator())
              .withEndAction(provider::remove)
              .start();
        });
        // Plugins must be registered before super.onCreate so the bridge created there includes
        // them.
        registerPlugin(NativeBridgePlugin.class);
        useDevServerInDebug();
        super.onCreate(savedInstanceState);

        // The lock exists only after super.onCreate. Until then the splash condition and setBars
        // see null and treat the app as unlocked.
        lock = new AppLock(this);
        lock.onCreate();
        // Oldingi xato hisobotlari bo'lsa — yuborishga urinamiz.
        CrashReporter.sendPending(this);
        // Havola orqali ochilgan bo'lsa — tegishli sahifaga.
        String launchPath = linkPath(getIntent());
        // Loading the link replaces the default start page, and linkLaunch makes skipIntro return
        // true.
        if (launchPath != null && bridge != null) {
            linkLaunch = true; // intro o'tkazib yuboriladi
            openLink(launchPath);
        }

        if (bridge != null) {
            WebView wv = bridge.getWebView();
            // Matn kattalashtirish 0.9–1.3 oralig'ida cheklanadi.
            float scale = getResources().getConfiguration().fontScale;
            // Worked example: fontScale 1.5 is capped to 1.3, giving zoom 130; fontScale 0.85 is
            // raised to 0.9, giving zoom 90.
            float capped = Math.max(0.9f, Math.min(scale, 1.3f));
            wv.getSettings().setTextZoom(Math.round(capped * 100));

            // WebView'ni SwipeRefreshLayout ichiga joylaymiz; tortish faqat
            // pullEnabled yoqiq va sahifa tepada bo'lganda ishlaydi.
            ViewGroup parent = (ViewGroup) wv.getParent();
            // The WebView's index and layout params are kept so the refresh layout takes its exact
            // slot in the parent.
            int idx = parent.indexOfChild(wv);
            ViewGroup.LayoutParams dims = wv.getLayoutParams();
            parent.removeView(wv);

            refresh = new SwipeRefreshLayout(this);
            refresh.addView(wv, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            parent.addView(refresh, idx, dims);
            refresh.setColorSchemeColors(0xFF16A34A);
            // Returning true tells the layout the child can still scroll up, which blocks the
            // pull. A disabled pull or any vertical offset above 0 therefore suppresses refresh.
            refresh.setOnChildScrollUpCallback((parentView, child) ->
                    !pullEnabled || wv.getScrollY() > 0);
            // The spinner started here is stopped by onPageCommitVisible or onReceivedError.
            refresh.setOnRefreshListener(wv::reload);

            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageStarted(WebView view) {
                    setPullEnabled(true); // har navigatsiyada qayta yoqiladi
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    firstPaint = true;
                    refresh.setRefreshing(false);
                    // Auth bo'lmagan sahifa ko'rinsa — pendingLink tozalanadi.
                    if (!MainActivity.authPage(url)) pendingLink = null;
                    // Splash biroz kechikish bilan yopiladi.
                    view.postDelayed(MainActivity.this::onSplashGone, 600);
                }

                @Override
                public void onReceivedError(WebView view) {
                    // Xatoda ham splash yopiladi.
                    firstPaint = true;
                    refresh.setRefreshing(false);
                    onSplashGone();
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // Render jarayoni o'lsa — hisobot yuborilib, Activity qayta yaratiladi.
                    CrashReporter.report(MainActivity.this, "webview-gone",
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                    && detail != null && detail.didCrash()
                                    ? "renderer crashed" : "renderer killed (memory)");
                    // The activity is recreated on the UI thread. Returning true tells the WebView
                    // the loss was handled instead of letting the app crash.
                    runOnUiThread(MainActivity.this::recreate);
                    return true;
                }
            });
        }

        // Orqaga: WebView tarixida sahifa bo'lsa o'sha yerga, aks holda
        // ilova fonga o'tadi — ILOVANI YOPMAYDI.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView w = bridge == null ? null : bridge.getWebView();
                // While locked, back never walks the page history and only sends the task to the
                // background.
                if (!lock.locked() && w != null && w.canGoBack()) {
                    w.goBack();
                } else {
                    // The activity is kept alive rather than finished, so the page state survives.
                    moveTaskToBack(true);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // AppLock receives start, resume and stop in the same order as the activity. The null
        // checks cover calls made before onCreate has created it.
        if (lock != null) lock.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lock != null) lock.onResume();
    }

    // Cookie'lar diskka yoziladi.
    @Override
    public void onPause() {
        super.onPause();
        // Flushing on pause keeps session cookies on disk even if the process is later killed in
        // the background.
        CookieManager.getInstance().flush();
    }

    // To'xtagan vaqt eslanadi (qaytishda intro ko'rsatish uchun).
    @Override
    public void onStop() {
        super.onStop();
        // elapsedRealtime keeps counting during deep sleep, so the five-minute check in
        // onNewIntent measures the real time away.
        stoppedAt = SystemClock.elapsedRealtime();
        if (lock != null) lock.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Autentifikatsiya qaytishi (ilovaga qaytish: uz.boshqaruvchiai.app://auth)
        if (handleAuthReturn(intent)) { setIntent(new Intent(Intent.ACTION_MAIN)); return; }
        // Auth returns skip super.onNewIntent. Replacing the stored intent keeps a later getIntent
        // from returning the auth URI again.
        super.onNewIntent(intent);
        if (intent == null || bridge == null) return;
        // Havola orqali → sahifaga.
        String hp = linkPath(intent);
        if (hp != null) { openLink(hp); return; }
        // "url" qo'shimchasi bo'lsa — xost ichida shu yo'lga.
        String path = intent.getStringExtra("url");
        // Only paths starting with "/" are loaded, so the extra can only choose a path on
        // origin().
        if (path != null && path.startsWith("/")) {
            bridge.getWebView().loadUrl(NativeBridgePlugin.origin() + path);
            return;
        }
        // Launcher'dan 5 daqiqadan keyin qaytilsa — intro qayta ko'rsatiladi
        // (qulf yoqilmagan bo'lsa).
        if (firstPaint
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && stoppedAt > 0
                && (SystemClock.elapsedRealtime() - stoppedAt) >= 300_000
                && (lock == null || !lock.enabled())) {
            // Runs only after a page has painted, for a launcher MAIN intent, after a recorded
            // stop at least 300_000 ms (five minutes) ago, and when no lock is enabled.
            bridge.getWebView().evaluateJavascript("window.__bqIntro&&window.__bqIntro('resume')", null);
        }
    }

    // Push-ruxsat holati: 'granted' | 'default' (avval so'ralmagan) |
    // 'denied' (rad etilgan yoki o'chirilgan). Android 13+ da POST_NOTIFICATIONS
    // alohida runtime ruxsat.
    String notifyState() {
        // Before Android 13 there is no runtime permission, so the app-wide switch decides and
        // "default" is never returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(this).areNotificationsEnabled()
                    ? "granted" : "denied";
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return "granted";
        // Once the dialog has been requested, a permission that is still not granted reads as
        // "denied".
        return prefs().getBoolean("notify_asked", false) ? "denied" : "default";
    }

    // Ruxsat so'raydi; OS dialogini ko'rsatib bo'lmasa tizim sozlamalarini ochadi.
    void requestNotify() {
        String s = notifyState();
        if ("granted".equals(s)) {
            js("window.__bqNotify&&window.__bqNotify('granted')");  // sayt state'ini tiklash
            return;
        }
        // The dialog is tried on Android 13+ when the state is not yet "denied", or when the
        // system would show rationale after one refusal. Otherwise the system settings screen is
        // the only route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (
                !"denied".equals(s)
                || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
            // The flag is saved before the request, so a refusal read in
            // onRequestPermissionsResult reports "denied" rather than "default".
            prefs().edit().putBoolean("notify_asked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
        } else {
            // OS dialogi ko'rsatilmaydi — faqat tizim sozlamalari qoladi.
            try {
                // Failures to open settings are ignored, and the page is still told the current
                // state.
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            } catch (Exception ignored) {}
            js("window.__bqNotify&&window.__bqNotify('" + s + "')"); // sayt state'ini to'g'rilash
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_NOTIFY) {
            // The state is read again through notifyState instead of from grantResults, so the
            // page always gets the same three-value mapping.
            js("window.__bqNotify&&window.__bqNotify('" + notifyState() + "')");
        }
    }

    // Ilovaning native sozlamalari (masalan notify_asked).
    private SharedPreferences prefs() {
        // Shares AppLock.PREFS, the file where notify_asked is kept.
        return getSharedPreferences(AppLock.PREFS, Context.MODE_PRIVATE);
    }

    private boolean handleAuthReturn(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || bridge == null) return false;
        Uri data = intent.getData();
        // Only URIs with the app's own scheme and host "auth" are handled. Anything else goes
        // through normal intent routing.
        if (data == null || !"uz.boshqaruvchiai.app".equals(data.getScheme()) || !"auth".equals(data.getHost())) return false;

        SharedPreferences p = getSharedPreferences(NativeBridgePlugin.PREFS, MODE_PRIVATE);
        String verifier = p.getString("verifier", null);
        long createdAt = p.getLong("at", 0);
        // The verifier is removed before it is checked, so each stored verifier serves at most one
        // return, even a stale or failed one.
        p.edit().remove("verifier").remove("at").apply();

        String code = data.getQueryParameter("code");
        String url;
        // Code almashish oynasi 10 daq — verifier bundan eski bo'lsa rad etamiz.
        boolean fresh = System.currentTimeMillis() - createdAt < VERIFIER_TTL_MS;
        if (code != null && verifier != null && fresh) {
            url = NativeBridgePlugin.origin() + "/api/auth/app?code=" + Uri.encode(code)
                    + "&verifier=" + Uri.encode(verifier);
            // Havola kutayotgan bo'lsa — kirgach shu yerga.
            String nx = takePendingLink();
            // takePendingLink clears the field, so the waiting link is forwarded to at most one
            // auth exchange.
            if (nx != null) url += "&next=" + Uri.encode(nx);
        } else {
            String err = data.getQueryParameter("error");
            // A missing error parameter is reported as "error".
            url = NativeBridgePlugin.origin() + "/login?oauth=" + Uri.encode(err != null ? err : "error");
        }
        bridge.getWebView().loadUrl(url);
        return true;
    }

    // Havola sahifasini ochadi va OAuth oqimi uchun (?next=) eslab qoladi.
    private void openLink(String path) {
        // pendingLink stays set until a non-auth page commits or an auth return takes it.
        pendingLink = path;
        bridge.getWebView().loadUrl(NativeBridgePlugin.origin() + path);
    }

    /**
     * Returns the waiting link and clears it, so it is handed out once.
     */
    String takePendingLink() {
        String p = pendingLink;
        pendingLink = null;
        return p;
    }

    // Havola bilan ochilgan yoki qulf yopiq bo'lsa intro o'tkaziladi.
    boolean skipIntro() { return linkLaunch || (lock != null && lock.locked()); }
    /**
     * Package-level accessors for the splash state and the lock instance, which may still be null
     * before onCreate finishes.
     */
    boolean isSplashGone() { return splashGone; }
    AppLock lock() { return lock; }

    // Splash bir marta yopiladi va sahifaga `window.__bqSplash` orqali xabar beriladi.
    private void onSplashGone() {
        // The guard makes the window.__bqSplash call run once per activity instance.
        if (splashGone) return;
        splashGone = true;
        js("window.__bqSplash&&window.__bqSplash()");
    }

    private void js(String code) {
        // Callers include permission callbacks and page listeners, so evaluation is posted to the
        // UI thread. It is skipped when there is no bridge.
        runOnUiThread(() -> {
            if (bridge != null) bridge.getWebView().evaluateJavascript(code, null);
        });
    }

    private void useDevServerInDebug() {}
}
