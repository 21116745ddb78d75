/*
 * Builds and places the single ongoing notice that the device is supervised. show picks the path.
 * With protection on, it starts GuardService, which posts the notice as its foreground
 * notification. With protection off, it posts the same notice directly. stopService stops the
 * service and then calls show, so the notice stays in whatever form the current setting needs.
 */
package com.selvera.guardian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Notice {
    static Notification build(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating the same channel again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel("notice", "إشعار الإشراف الأسري",
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        // Tapping the notice opens MainActivity; FLAG_IMMUTABLE stops the receiver from altering
        // the wrapped intent.
        PendingIntent pi = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, "notice")
                : new Notification.Builder(c);
        return b.setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle("حارس مدى")
                .setContentText("الجهاز ده تحت إشراف الأسرة")
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    static void show(Context c) {
        if (Store.protect(c)) {
            // التحكم الفعلي يحتاج الحارس الشغّال
            Intent i = new Intent(c, GuardService.class);
            // From API 26 this start must be followed by startForeground, which GuardService calls
            // first thing in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } else {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(1, build(c));
        }
    }

    static void stopService(Context c) {
        c.stopService(new Intent(c, GuardService.class));
        show(c); // يرجّع الحارس أو الإشعار حسب الإعداد
    }
}
