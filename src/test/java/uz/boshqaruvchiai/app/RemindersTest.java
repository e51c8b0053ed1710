/*
 * Exercises deadline reminders under Robolectric. A JSON list passed to setReminders or
 * Reminders.set becomes alarms, and a fired alarm becomes a notification whose intent loads the
 * entry's page in the WebView. A boot broadcast schedules the stored list again. The checks read
 * the shadow AlarmManager and NotificationManager, so they see what the code asked the system for.
 */
package uz.boshqaruvchiai.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/** Job D: deadline reminders. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /**
     * Builds one list entry; "at" is an absolute epoch time, so a negative inMs gives a reminder
     * already due, and the body is always the title plus " body", which the notification text
     * check relies on.
     */
    private static JSONObject entry(long inMs, String title, String url) throws Exception {
        return new JSONObject().put("at", System.currentTimeMillis() + inMs)
                .put("title", title).put("body", title + " body").put("url", url);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return alarms.getScheduledAlarms();
    }

    @Test
    public void remindersFireOpenTheirPageAndComeBackAfterReboot() throws Exception {
        App app = App.launcher();
        // Three entries, the middle one an hour in the past; only the two future ones are expected
        // to be scheduled.
        JSONArray list = new JSONArray().put(entry(3_600_000, "VAT", "/reports/vat"))
                .put(entry(-3_600_000, "Past", "/reports")).put(entry(7_200_000, "Payroll", "/hr"));
        app.call("setReminders", list.toString());
        assertEquals(2, scheduled().size());
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        ShadowPendingIntent fire = shadowOf(first.operation);
        // The VAT alarm carries request code 1000 and its notification id 2000; the third test
        // shows the same offset, an id extra of 3 giving notification 2003.
        assertEquals(1000, fire.getRequestCode());

        first.operation.send();
        App.idle();
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2000);
        assertEquals("VAT", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("VAT body", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Reminders.CHANNEL, n.getChannelId());

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        app.controller.newIntent(open);
        assertEquals(NativeBridgePlugin.ORIGIN + "/reports/vat", app.loaded());

        // Clears every recorded alarm, so the count below can only come from the boot broadcast
        // scheduling the saved list again.
        ShadowAlarmManager.reset();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.idle();
        assertEquals(2, scheduled().size());

        // Malformed JSON does not keep the old alarms: it clears them all.
        app.call("setReminders", "{not json");
        assertEquals(0, scheduled().size());
    }

    @Test
    public void onlyTheFirst40AreScheduledAndANewListReplacesTheOld() throws Exception {
        JSONArray list = new JSONArray();
        // 41 entries a minute ahead, each one millisecond apart, to go one past the cap of 40.
        for (int i = 0; i < 41; i++) list.put(entry(60_000 + i, "R" + i, "/dashboard"));
        Reminders.set(context, list.toString());
        assertEquals(40, scheduled().size());
        // A second call with one entry leaves one alarm, so the earlier alarms are cancelled
        // rather than added to.
        Reminders.set(context, new JSONArray().put(entry(60_000, "One", "/bank")).toString());
        assertEquals(1, scheduled().size());
    }

    @Test
    public void aReminderForAPageOffTheAppOpensTheDashboard() throws Exception {
        Intent fired = new Intent(Reminders.ACTION_SHOW).putExtra("id", 3).putExtra("title", "T")
                .putExtra(Reminders.EXTRA_URL, "https://elsewhere.example/x");
        Reminders.show(context, fired);
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2003);
        assertTrue(n.contentIntent instanceof PendingIntent);
        assertEquals("/dashboard", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
    }
}
