/*
 * Saves uncaught exceptions to shared preferences synchronously and later posts them as JSON to
 * the server's client-error endpoint. install wraps the existing default handler. sendPending
 * sends the stored crash on a later launch and deletes it only after a response code below 300,
 * while report sends one message once with nothing kept. Each send runs on its own new thread, so
 * callers never wait, and network failures are swallowed.
 */
package uz.boshqaruvchiai.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Native qulash hisoboti.
 *
 * Qanday ishlaydi: {@link #install} UncaughtExceptionHandler'ni o'rnatadi — qulash bo'lgach
 * xabar va stek preferensga yoziladi. Keyingi safar {@link #sendPending} shu qulashni API'ga
 * POST qiladi va muvaffaqiyatli javobdan keyingina o'chirib tashlaydi.
 */
final class CrashReporter {
    /**
     * Holds the class name and message; the stack goes under KEY + "_stack".
     */
    private static final String KEY = "crash";
    private CrashReporter() {}

    /** qulashni keyingi ishga tushishgacha saqlab qo'yadigan handler o'rnatadi */
    static void install(Context ctx) {
        final Context appCtx = ctx.getApplicationContext();
        // The old handler is read before it is replaced, and the new handler passes each crash on
        // to it.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String stack = sw.toString();
                // Only one crash is kept: a new crash overwrites any unsent one. The stack is cut
                // to its first 1200 characters.
                prefs(appCtx).edit()
                        .putString(KEY, e.getClass().getName() + ": " + e.getMessage())
                        .putString(KEY + "_stack", stack.length() > 1200 ? stack.substring(0, 1200) : stack)
                        .commit(); // sinxron — jarayon tugashidan oldin yoziladi
            } catch (Throwable ignored) {}
            // Passing the crash on keeps the platform's usual crash handling after the record is
            // saved.
            if (prev != null) prev.uncaughtException(t, e);     // standart handler
        });
    }

    /** saqlangan qulash bormi — API'ga yuboramiz, yuborilgach o'chiramiz */
    static void sendPending(Context ctx) {
        final Context appCtx = ctx.getApplicationContext();
        final SharedPreferences p = prefs(appCtx);
        String msg = p.getString(KEY, null);
        // With nothing stored, no thread or connection is started.
        if (msg == null) return;
        String stack = p.getString(KEY + "_stack", "");
        // The removal runs on the send thread and only after a response below 300. Otherwise both
        // keys stay for the next launch.
        send(appCtx, "native-crash", msg, stack, () ->
                p.edit().remove(KEY).remove(KEY + "_stack").apply());
    }

    /** yumshoq xato — darhol yuboriladi, muvaffaqiyatsiz bo'lsa qayta urinilmaydi */
    static void report(Context ctx, String kind, String message) {
        // Empty stack and no success action, so a failed send is simply dropped.
        send(ctx.getApplicationContext(), kind, message, "", null);
    }

    /** json body yuborish. onSuccess faqat muvaffaqiyatli javobda chaqiriladi. */
    private static void send(Context ctx, String kind, String message, String stack, Runnable onSuccess) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject body = new JSONObject();
                body.put("kind", kind);
                // The message is cut to 300 characters; the stack is already capped by install.
                body.put("message", message.length() > 300 ? message.substring(0, 300) : message);
                body.put("stack", stack);
                body.put("extra", "android " + Build.VERSION.RELEASE + " · " + Build.MANUFACTURER + " " + Build.MODEL);
                body.put("path", "native");
                URL url = new URL(NativeBridgePlugin.origin() + "/api/client-error");
                conn = (HttpURLConnection) url.openConnection();
                // Each timeout is 8 s, so a dead network ends the thread instead of hanging it.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "BoshqaruvchiApp/" + BuildConfig.VERSION_NAME + " (Android)");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code waits for the server's reply. Codes such as 200 or 204
                // count as success; 3xx and above leave the stored crash in place.
                if (conn.getResponseCode() < 300 && onSuccess != null) onSuccess.run();
            } catch (Exception ignored) {
                // tarmoq xatosi — saqlangan qulash keyingi safar qayta yuboriladi
            } finally {
                // The connection is closed on both success and failure.
                if (conn != null) conn.disconnect();
            }
        }, "crash-report").start();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(AppLock.PREFS, Context.MODE_PRIVATE);
    }
}
