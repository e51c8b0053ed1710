/*
 * Exposes native Android services to the page loaded in the Capacitor WebView. load() registers
 * the inner Js object as window.BoshqaruvchiApp and sends WebView downloads to download(). Most Js
 * methods hop to the UI thread through ui(), which re-checks trusted() (https on HOST) at run
 * time; takePendingLink and setReminders block on trustedNow() instead. Asynchronous results go
 * back through js() to page-defined window hooks, and saveFile chains safeName, writeDownload and
 * open.
 */
package uz.boshqaruvchiai.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Native delovchilar (printer, fayl, tashqi havola, Google kirishi) shu yerda.
 */
@CapacitorPlugin(name = "BoshqaruvchiNative")
public class NativeBridgePlugin extends Plugin {
  static final String HOST = "www.ledger.example";
  static final String ORIGIN = "https://" + HOST;
  /**
   * Name of the private SharedPreferences file where startGoogle stores the PKCE verifier and its
   * creation time.
   */
  static final String PREFS = "boshqaruvchi_auth";

  /**
   * 20 MiB, i.e. 20,971,520 bytes, compared against the decoded size in saveFile.
   */
  private static final long MAX_FILE_BYTES = 20L * 1024 * 1024;

  static String origin() {
    return ORIGIN;
  }

  @Override
  public void load() {
    WebView wv = getBridge().getWebView();
    // The page calls Js methods on the WebView's background bridge thread, not on the UI thread.
    wv.addJavascriptInterface(new Js(), "BoshqaruvchiApp");
    // Yuklashni o'zimiz boshqaramiz (sessiya cookie bilan).
    wv.setDownloadListener((url, ua, cd, mime, len) -> download(url, ua, cd, mime));
  }

  /** Ko'prikka yetkazilgan sahifa ishonchli asosdan kelganini tekshiradi. */
  private boolean trusted() {
    // getUrl() is a WebView call, so this must run on the UI thread, which ui() and trustedNow()
    // arrange; a null URL counts as untrusted.
    String u = getBridge().getWebView().getUrl();
    if (u == null) return false;
    Uri uri = Uri.parse(u);
    return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost());
  }

  /** UI oqimida ishonchli sahifadagina ishlatiladi. */
  private void ui(Runnable r) {
    Activity a = getActivity();
    // Trust is checked when the Runnable runs, so navigating away between the bridge call and its
    // execution silently drops the action.
    if (a != null) a.runOnUiThread(() -> { if (trusted()) r.run(); });
  }

  private void toast(String s) {
    Activity a = getActivity();
    if (a != null) a.runOnUiThread(() -> Toast.makeText(a, s, Toast.LENGTH_LONG).show());
  }

  /** Natijani JS'ga qaytarish (UI oqimida bajariladi). */
  void js(String code) {
    Activity a = getActivity();
    if (a != null) a.runOnUiThread(() -> getBridge().getWebView().evaluateJavascript(code, null));
  }

  private boolean trustedNow() {
    Activity a = getActivity();
    if (a == null) return false;
    // Blocks the bridge thread until the UI thread has run trusted(); a 2-second timeout, an
    // interrupt or any failure yields false.
    FutureTask<Boolean> ft = new FutureTask<>(this::trusted);
    a.runOnUiThread(ft);
    try {
      return ft.get(2, TimeUnit.SECONDS);
    } catch (Exception e) {
      return false;
    }
  }

  SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Havolani Custom Tab'da ochadi. */
  private void customTab(Uri uri) {
    Activity act = getActivity();
    CustomTabsIntent cti = new CustomTabsIntent.Builder()
      .setShowTitle(true)
      .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
        .setToolbarColor(0xFFF4F6F9).build())
      .build();
    // Falls back to a plain ACTION_VIEW intent and then to a toast, so ActivityNotFoundException
    // does not reach callers.
    try {
      cti.launchUrl(act, uri);
    } catch (ActivityNotFoundException e) {
      // Chrome Custom Tabs yo'q qurilma — odatiy brauzerda ochamiz.
      try {
        act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (ActivityNotFoundException ignored) {
        toast("Brauzer topilmadi");
      }
    }
  }

  private void download(String url, String ua, String cd, String mime) {
    Uri u = Uri.parse(url);
    // Only https URLs on HOST are queued; any other download request is ignored without feedback.
    if (!"https".equals(u.getScheme()) || !HOST.equals(u.getHost())) return;
    String raw = URLUtil.guessFileName(url, cd, mime);
    String safe = safeName(raw);
    DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request r = new DownloadManager.Request(u);
    // Sessiya cookie yuklash so'roviga qo'shiladi.
    String cookie = CookieManager.getInstance().getCookie(url);
    if (cookie != null) r.addRequestHeader("Cookie", cookie);
    r.addRequestHeader("User-Agent", ua);
    r.setTitle(safe);
    if (mime != null && !mime.isEmpty()) r.setMimeType(mime);
    r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    // From Android 10 the file goes to the public Downloads/Boshqaruvchi folder; older versions
    // use the app-specific external Downloads directory.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
        "Boshqaruvchi/" + safe);
    } else {
      r.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, safe);
    }
    dm.enqueue(r);
    toast("Yuklab olinmoqda: " + safe);
  }

  private Uri writeDownload(String safe, String mime, byte[] data) throws Exception {
    Context ctx = getContext();
    // On Android 10+ the bytes go through MediaStore into Downloads/Boshqaruvchi; a null insert
    // result throws, which saveFile turns into a failure toast.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentResolver cr = ctx.getContentResolver();
      ContentValues cv = new ContentValues();
      cv.put(MediaStore.Downloads.DISPLAY_NAME, safe);
      cv.put(MediaStore.Downloads.MIME_TYPE, mime);
      cv.put(MediaStore.Downloads.RELATIVE_PATH,
        Environment.DIRECTORY_DOWNLOADS + "/Boshqaruvchi");
      Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
      if (uri == null) throw new IllegalStateException("insert");
      try (OutputStream os = cr.openOutputStream(uri)) {
        os.write(data);
      }
      return uri;
    }
    File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    File f = new File(dir, safe);
    try (FileOutputStream os = new FileOutputStream(f)) {
      os.write(data);
    }
    // The authority, package name plus .fileprovider, must match a FileProvider declared for the
    // app, otherwise getUriForFile throws and saveFile reports failure.
    return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
  }

  private void open(Uri uri, String mime) {
    Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      getActivity().startActivity(Intent.createChooser(i, "Ochish"));
    } catch (ActivityNotFoundException e) {
      // ko'rib bo'luvchi ilova topilmadi — fayl baribir saqlangan
    }
  }

  private static String safeName(String n) {
    // Path separators, the other characters Windows forbids in names, and control characters
    // become '_', e.g. a/b:c.pdf gives a_b_c.pdf; null or blank falls back to fayl.
    String s = n == null ? "" : n.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    if (s.isEmpty()) s = "fayl";
    // nomning oxirgi 120 belgisi qoldiriladi
    return s.length() > 120 ? s.substring(s.length() - 120) : s;
  }

  /** RFC 4648 §5 — PKCE challenge alfavitining o'zi. */
  static String b64url(byte[] b) {
    // URL-safe alphabet without padding or line breaks: 32 input bytes give exactly 43 characters.
    return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  private class Js {
    @JavascriptInterface
    public void print(String jobName) {
      ui(() -> {
        // A null or blank job name falls back to the app title; otherwise surrounding whitespace
        // is removed.
        String name = jobName == null || jobName.trim().isEmpty()
          ? "Boshqaruvchi AI"
          : jobName.trim();
        PrintManager pm = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
        pm.print(name, getBridge().getWebView().createPrintDocumentAdapter(name),
          new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
      });
    }

    @JavascriptInterface
    public void saveFile(String name, String mime, String b64) {
      ui(() -> {
        try {
          byte[] data = Base64.decode(b64, Base64.DEFAULT);
          if (data.length > MAX_FILE_BYTES) {
            toast("Fayl juda katta");
            return;
          }
          String safe = safeName(name);
          String type = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
          Uri uri = writeDownload(safe, type, data);
          toast("Saqlandi: Yuklanmalar/Boshqaruvchi/" + safe);
          open(uri, type);
        } catch (Exception e) {
          toast("Faylni saqlab bo'lmadi");
        }
      });
    }

    @JavascriptInterface
    public void openExternal(String url) {
      ui(() -> {
        Uri u = Uri.parse(url);
        // Schemes other than https, including http and custom app schemes, are ignored.
        if (!"https".equals(u.getScheme())) return; // faqat https
        customTab(u);
      });
    }

    /** Google kirishi: Custom Tab + PKCE. */
    @JavascriptInterface
    public void startGoogle(String mode) {
      ui(() -> {
        try {
          // PKCE S256: 32 random bytes make a 43-character verifier, and the challenge is the
          // Base64url SHA-256 of its ASCII bytes, also 43 characters.
          byte[] vb = new byte[32];
          new SecureRandom().nextBytes(vb);
          String verifier = b64url(vb);
          MessageDigest md = MessageDigest.getInstance("SHA-256");
          String challenge = b64url(md.digest(verifier.getBytes(StandardCharsets.US_ASCII)));
          // Only the challenge leaves the device; the verifier and its millisecond timestamp go to
          // PREFS, replacing any earlier pair.
          prefs().edit().putString("verifier", verifier).putLong("at", System.currentTimeMillis()).apply();
          String flow = "register".equals(mode) ? "register" : "login";
          customTab(Uri.parse(origin() + "/api/auth/google?flow=" + flow
            + "&app=1&challenge=" + challenge));
        } catch (Exception e) {
          toast("Google orqali kirishni boshlab bo'lmadi");
        }
      });
    }

    @JavascriptInterface
    public void setBars(String topHex, String botHex) {
      ui(() -> {
        // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; an unparseable value skips
        // the whole call, so neither bar changes.
        if (getActivity() instanceof MainActivity) {
          try {
            ((MainActivity) getActivity()).setBars(Color.parseColor(topHex), Color.parseColor(botHex));
          } catch (IllegalArgumentException ignored) {}
        }
      });
    }

    @JavascriptInterface
    public void setPullToRefresh(boolean enabled) {
      ui(() -> {
        if (getActivity() instanceof MainActivity) {
          ((MainActivity) getActivity()).setPullEnabled(enabled);
        }
      });
    }

    @JavascriptInterface
    public String channel() {
      return BuildConfig.FLAVOR;
    }

    @JavascriptInterface
    public String lockState() {
      Activity a = getActivity();
      if (a instanceof MainActivity) {
        return ((MainActivity) a).lock().state();
      }
      // Without a MainActivity host the page sees none; otherwise the lock object reports its own
      // state string.
      return "none";
    }

    @JavascriptInterface
    public void setLock(boolean on) {
      ui(() -> {
        Activity a = getActivity();
        // Each state string the lock reports is passed JSON-quoted to the page's window.__bqLock
        // hook, so it arrives as a valid JS string literal.
        if (!(a instanceof MainActivity)) return;
        ((MainActivity) a).lock().setEnabled(on, s -> js("window.__bqLock&&window.__bqLock("
          + JSONObject.quote(s) + ")"));
      });
    }

    @JavascriptInterface
    public boolean splashGone() {
      Activity a = getActivity();
      return !(a instanceof MainActivity) || ((MainActivity) a).isSplashGone();
    }

    /** Qulf hozir yopiqligini qaytaradi. */
    @JavascriptInterface
    public boolean locked() {
      Activity a = getActivity();
      // Each check short-circuits: a different host or a null lock object both report unlocked.
      return a instanceof MainActivity
        && ((MainActivity) a).lock() != null
        && ((MainActivity) a).lock().locked();
    }

    @JavascriptInterface
    public boolean skipIntro() {
      Activity a = getActivity();
      return a instanceof MainActivity && ((MainActivity) a).skipIntro();
    }

    @JavascriptInterface
    public String takePendingLink() {
      // Boshqa sayt kutilayotgan havolani ololmasin.
      Activity a = getActivity();
      // Must return synchronously on the bridge thread, so it uses the blocking trustedNow()
      // rather than ui(); an untrusted page gets null.
      if (!(a instanceof MainActivity) || !trustedNow()) return null;
      return ((MainActivity) a).takePendingLink();
    }

    @JavascriptInterface
    public String version() {
      return BuildConfig.VERSION_NAME + "|" + BuildConfig.VERSION_CODE;
    }

    // Google Code Scanner: natija qiymati JS'ga qaytariladi. Google Play
    // xizmatlari yo'q qurilmada canScan() false qaytaradi.
    @JavascriptInterface
    public boolean canScan() {
      return GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
    }

    @JavascriptInterface
    public void scanCode() {
      ui(() -> {
        GmsBarcodeScannerOptions opts = new GmsBarcodeScannerOptions.Builder()
          .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
          .enableAutoZoom()
          .build();
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(getActivity(), opts);
        // The page's __bqScan hook gets one of three calls: the quoted raw value (empty when
        // absent), null on cancel, or null with 'error' on failure.
        scanner.startScan()
          .addOnSuccessListener(bc -> js("window.__bqScan&&window.__bqScan("
            + JSONObject.quote(bc.getRawValue() == null ? "" : bc.getRawValue()) + ")"))
          .addOnCanceledListener(() -> js("window.__bqScan&&window.__bqScan(null)"))
          .addOnFailureListener(e -> js("window.__bqScan&&window.__bqScan(null,'error')"));
      });
    }

    @JavascriptInterface
    public void startUpdate(String json) {
      // js() posts to the UI thread, so Updater may report back to the page from any thread.
      ui(() -> Updater.start(getActivity(), json, NativeBridgePlugin.this::js));
    }

    @JavascriptInterface
    public void setReminders(String json) {
      // Faqat ishonchli sahifa eslatmalarni yoza oladi.
      if (!trustedNow()) return;
      // The whole reminder list is replaced, so sending [] clears every scheduled reminder alarm.
      Reminders.set(getContext(), json);
    }

    @JavascriptInterface
    public String notifyState() {
      Activity a = getActivity();
      if (a instanceof MainActivity) {
        return ((MainActivity) a).notifyState();
      }
      return "denied";
    }

    @JavascriptInterface
    public void requestNotify() {
      ui(() -> {
        if (getActivity() instanceof MainActivity) {
          ((MainActivity) getActivity()).requestNotify();
        }
      });
    }

    @JavascriptInterface
    public void share(String title, String text) {
      ui(() -> {
        Intent i = new Intent(Intent.ACTION_SEND)
          .setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        // The subject extra is added only for a non-empty title, and the chooser heading then
        // falls back to Ulashish.
        if (title != null && !title.isEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, title);
        getActivity().startActivity(Intent.createChooser(i,
          title == null || title.isEmpty() ? "Ulashish" : title));
      });
    }
  }
}
