/*
 * Downloads a self-update package from the app's own host and hands it to the system installer,
 * telling the page about each stage through window.__bqUpdate. start first checks the request on
 * the caller's thread and may answer 'error' or 'permission' at once. Otherwise a thread named
 * "update" streams the file to files/updates/update.apk and sends 'progress' whenever the
 * percentage changes. When the file is complete, the install intent is started back on the UI
 * thread. The js consumer is therefore called from both the calling thread and the "update"
 * thread.
 */
package uz.boshqaruvchiai.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * "direct" kanalining o'z-o'zini yangilashi: sahifa bergan paket ORIGIN'dan yuklab olinadi va
 * tizim o'rnatuvchisiga FileProvider orqali beriladi. Sahifaga window.__bqUpdate orqali xabar
 * beriladi: ('progress', foiz), ('install'), ('permission') yoki ('error').
 */
final class Updater {
  /**
   * Type given with the content URI so the system routes the VIEW intent to the package installer.
   */
  private static final String APK_MIME = "application/vnd.android.package-archive";

  private Updater() {}

  /** json: {"url": "https://HOST/...apk"}; js — plaginning js(String) usuli. */
  static void start(Activity a, String json, Consumer<String> js) {
    Uri u;
    try {
      // Malformed JSON or a missing "url" key throws here and leaves u null, which the next check
      // reports as 'error'.
      u = Uri.parse(new JSONObject(json).getString("url"));
    } catch (Exception e) {
      u = null;
    }
    // Faqat HOST'dagi https paket qabul qilinadi — download() bilan bir xil qoida.
    if (a == null || !BuildConfig.SELF_UPDATE || u == null
        || !"https".equals(u.getScheme()) || !NativeBridgePlugin.HOST.equals(u.getHost())) {
      // Also reached when the build has SELF_UPDATE off, or when the page passes a null activity.
      tell(js, "'error'");
      return;
    }
    // Ilova hali paket o'rnata olmaydi — tizimning ruxsat ekrani ochiladi.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.getPackageManager().canRequestPackageInstalls()) {
      try {
        // If no screen handles the settings action, the exception is swallowed. Either way the
        // page is told 'permission' and nothing is downloaded, so start must be called again after
        // the user allows installs.
        a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + a.getPackageName())));
      } catch (ActivityNotFoundException ignored) {}
      tell(js, "'permission'");
      return;
    }
    // Held as a final String so the background lambda can capture it.
    final String url = u.toString();
    // Tarmoq so'rovi UI oqimida taqiqlangan — alohida oqimda yuklanadi.
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        File dir = new File(a.getFilesDir(), "updates");
        // A fixed name, so each download overwrites the previous one, because FileOutputStream
        // truncates the file.
        File apk = new File(dir, "update.apk");
        // A directory that cannot be created throws, and the outer catch turns that into 'error'.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("dir");
        conn = (HttpURLConnection) new URL(url).openConnection();
        // The connect wait is 15 s and each read may wait 30 s; a timeout throws and is reported
        // as 'error'.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
          // Any status other than 200 aborts before the file is opened.
          throw new IllegalStateException("HTTP " + conn.getResponseCode());
        }
        // This is -1 when the server sends no length, which makes every pct below -1.
        long total = conn.getContentLengthLong();
        long done = 0;
        int shown = -1;
        try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(apk)) {
          byte[] buf = new byte[64 * 1024];
          for (int n; (n = in.read(buf)) != -1; ) {
            os.write(buf, 0, n);
            done += n;
            // Har foiz o'zgarganda bir marta xabar beriladi.
            int pct = total > 0 ? (int) (done * 100 / total) : -1;
            if (pct != shown) {
              shown = pct;
              tell(js, "'progress'," + pct);
            }
          }
        }
        // getUriForFile throws if no configured path of that authority covers apk, and the outer
        // catch then reports 'error'.
        Uri content = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", apk);
        Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(content, APK_MIME)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // 'install' is sent only after startActivity returns. A missing installer turns into
        // 'error' inside this UI-thread task, not in the outer catch.
        a.runOnUiThread(() -> {
          try {
            a.startActivity(install);
            tell(js, "'install'");
          } catch (ActivityNotFoundException e) {
            tell(js, "'error'");
          }
        });
      } catch (Exception e) {
        tell(js, "'error'");
      } finally {
        // Runs on success and failure alike, so the connection is always released once it was
        // opened.
        if (conn != null) conn.disconnect();
      }
    }, "update").start();
  }

  private static void tell(Consumer<String> js, String args) {
    // The && guard keeps the call harmless when the page has not defined the callback. For
    // example, tell(js, "'progress',42") produces
    // window.__bqUpdate&&window.__bqUpdate('progress',42).
    js.accept("window.__bqUpdate&&window.__bqUpdate(" + args + ")");
  }
}
