/*
 * Keeps up to MAX timed reminders from the web page in the AppLock.PREFS file, arms one
 * AlarmManager broadcast per future entry, and turns a fired broadcast into a notification. set()
 * replaces the whole list and its alarms, reschedule() re-arms the stored list, and show()
 * receives the broadcast Intent whose extras pending() filled. List index i maps to alarm request
 * code 1000+i and notification id 2000+i.
 */
package uz.boshqaruvchiai.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Muddat eslatmalari: ro'yxat saqlanadi, AlarmManager orqali rejalashtiriladi
 * va vaqti kelganda bildirishnoma sifatida ko'rsatiladi.
 */
final class Reminders {
  static final String CHANNEL = "reminders";
  static final String ACTION_SHOW = "uz.boshqaruvchiai.app.REMINDER";
  static final String EXTRA_URL = "url";

  private static final String KEY = "reminders";
  private static final int MAX = 40;

  private Reminders() {}

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(AppLock.PREFS, Context.MODE_PRIVATE);
  }

  static void set(Context ctx, String json) {
    Context c = ctx.getApplicationContext();
    // Mavjudlarini BEKOR qilamiz — ro'yxat butunlay almashadi (eskirganini
    // qolib ketmasin deb).
    cancelAll(c);
    JSONArray list;
    // Unparseable or null input becomes an empty list, so it stores [] and, after the cancel
    // above, leaves no reminder alarms.
    try {
      list = new JSONArray(json == null ? "[]" : json);
    } catch (Exception e) {
      list = new JSONArray();
    }
    prefs(c).edit().putString(KEY, list.toString()).apply();
    schedule(c, list);
  }

  /** Saqlangan ro'yxatni qayta rejalashtiradi. */
  static void reschedule(Context ctx) {
    Context c = ctx.getApplicationContext();
    // Re-arms without cancelling first; matching request codes with FLAG_UPDATE_CURRENT replace
    // existing alarms instead of duplicating them.
    String saved = prefs(c).getString(KEY, "[]");
    try {
      JSONArray list = new JSONArray(saved);
      schedule(c, list);
    } catch (Exception e) {
    }
  }

  private static void schedule(Context c, JSONArray list) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    long now = System.currentTimeMillis();
    // Only the first 40 entries count, and the list index, not a stored id, fixes the request
    // code, so an entry keeps its slot when earlier ones are skipped.
    for (int i = 0; i < Math.min(list.length(), MAX); i++) {
      JSONObject r = list.optJSONObject(i);
      if (r == null) continue;
      // A missing at defaults to 0 and is skipped like any past time; RTC_WAKEUP with
      // setAndAllowWhileIdle may fire while the device idles.
      long at = r.optLong("at", 0);
      if (at <= now) continue; // allaqachon o'tgan — qayta yozilmasin
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c, i, r));
    }
  }

  private static void cancelAll(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    // Cancels all 40 slots whatever the previous list length, so a shorter new list leaves no
    // stale alarms.
    for (int i = 0; i < MAX; i++) {
      am.cancel(pending(c, i, null));
    }
  }

  private static PendingIntent pending(Context c, int i, JSONObject r) {
    Intent it = new Intent(c, ReminderReceiver.class).setAction(ACTION_SHOW);
    if (r != null) {
      it.putExtra("id", i);
      it.putExtra("title", r.optString("title", "Boshqaruvchi AI"));
      it.putExtra("body", r.optString("body", ""));
      it.putExtra(EXTRA_URL, r.optString("url", "/dashboard"));
    }
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code, so
    // rescheduling index 3 with new text shows the new text.
    int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    // Bekor qilishda Intent mos kelishi uchun request code va action bir xil
    // bo'lsa kifoya — extralar kerakmas.
    return PendingIntent.getBroadcast(c, 1000 + i, it, flags);
  }

  /** Eslatma bildirishnomasini chiqaradi; kanal yo'q bo'lsa avval yaratadi. */
  static void show(Context ctx, Intent in) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Soliq va hisobot muddatlari",
        NotificationManager.IMPORTANCE_DEFAULT);
      ch.setDescription("Muddatdan 2 kun oldin va o'sha kuni ertalab eslatadi");
      nm.createNotificationChannel(ch);
    }

    String path = in.getStringExtra(EXTRA_URL);
    // Only app-relative paths are accepted; e.g. a full https URL or a missing value opens
    // /dashboard.
    if (path == null || !path.startsWith("/")) path = "/dashboard";
    Intent open = new Intent(ctx, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .putExtra("url", path)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    // Request code and notification id both use 2000+id, so each reminder index gets its own tap
    // target and notification slot.
    PendingIntent pi = PendingIntent.getActivity(ctx, 2000 + in.getIntExtra("id", 0), open, flags);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
      .setSmallIcon(R.drawable.ic_launcher_monochrome)
      .setColor(0xFF16A34A)
      .setContentTitle(in.getStringExtra("title"))
      .setContentText(in.getStringExtra("body"))
      .setStyle(new NotificationCompat.BigTextStyle().bigText(in.getStringExtra("body")))
      .setAutoCancel(true)
      .setContentIntent(pi);
    try {
      NotificationManagerCompat.from(ctx).notify(2000 + in.getIntExtra("id", 0), b.build());
    } catch (SecurityException ignored) {
      // POST_NOTIFICATIONS berilmagan (Android 13+ da ruxsatsiz).
    }
  }
}
