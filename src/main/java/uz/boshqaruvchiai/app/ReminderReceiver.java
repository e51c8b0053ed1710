package uz.boshqaruvchiai.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Eslatma signalini bildirishnomaga aylantiradi; qurilma qayta yuklangach yoki ilova
 * yangilangach (ikkalasida ham signallar o'chadi) saqlangan ro'yxatni qayta rejalashtiradi.
 */
public class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent in) {
    String action = in.getAction();
    if (Reminders.ACTION_SHOW.equals(action)) {
      Reminders.show(ctx, in);
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      Reminders.reschedule(ctx);
    }
  }
}
