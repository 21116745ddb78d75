/*
 * Foreground service that polls every two seconds and opens BlockActivity over the app in front
 * when a rule is broken. Each tick reads settings from Store, asks Usage for today's per-app time
 * and the current app, and skips exempt packages. It then tests bedtime first and the per-app
 * daily limit second. A main-thread Handler drives the loop. onStartCommand removes any pending
 * tick before posting, so repeated starts do not stack loops, and onDestroy stops the loop.
 */
package com.selvera.guardian;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

public class GuardService extends Service {
    private final Handler h = new Handler();
    /**
     * Exceptions from a check are dropped, so the loop always reschedules itself.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            try { check(); } catch (Exception e) {}
            h.postDelayed(this, 2000);
        }
    };

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent i, int f, int s) {
        // Id 1 is the same id Notice.show posts with, so both paths share one notification slot.
        startForeground(1, Notice.build(this));
        h.removeCallbacks(tick);
        h.post(tick);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        h.removeCallbacks(tick);
        super.onDestroy();
    }

    // تطبيقات مش ممكن تتقفل: التطبيق نفسه/واجهة النظام + نظام الاتصال/الطوارئ + الشاشة الرئيسية
    static boolean exempt(Context ctx, String pkg) {
        if (pkg.equals(ctx.getPackageName())) return true;
        if (pkg.equals("com.android.systemui")) return true;
        if (pkg.contains("dialer") || pkg.contains("telecom") || pkg.contains("emergency")) return true;
        // الشاشة الرئيسية مسموحة
        Intent h = new Intent(Intent.ACTION_MAIN);
        h.addCategory(Intent.CATEGORY_HOME);
        // The default launcher is resolved on every call, so a change of home app is picked up.
        ResolveInfo hr = ctx.getPackageManager().resolveActivity(h, PackageManager.MATCH_DEFAULT_ONLY);
        if (hr != null && hr.activityInfo != null && pkg.equals(hr.activityInfo.packageName)) return true;
        return false;
    }

    private void check() {
        if (!Store.protect(this)) return;
        if (!Settings.canDrawOverlays(this)) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && !pm.isInteractive()) return; // الشاشة مطفية — مفيش حاجة تتقفل
        if (System.currentTimeMillis() < Store.tempUntil(this)) return; // وقت زيادة

        Usage.Result r = Usage.today(this);
        String cur = r.current;
        if (cur == null || exempt(this, cur)) return;

        String reason = null;

        // وقت النوم: التطبيق يتقفل ما عدا المسموح
        if (Store.inBedtime(this) && !Store.allowed(this).contains(cur)) {
            reason = "دلوقتي وقت النوم (" + fmt(Store.bedStart(this)) + " - "
                    + fmt(Store.bedEnd(this)) + ") والتطبيق ده مش في المسموح.";
        }
        // حد يومي لتطبيق معين
        int lim = Store.limit(this, cur);
        // The reason == null test keeps bedtime as the reason shown when both rules apply; a lim
        // of 0 means no limit is set.
        if (reason == null && lim > 0) {
            // Milliseconds are floored to whole minutes: 599999 ms counts as 9, so a 10-minute
            // limit blocks from 600000 ms.
            long used = r.ms.containsKey(cur) ? r.ms.get(cur) / 60000 : 0;
            if (used >= lim) reason = "خلّصت وقت التطبيق ده النهارده (" + lim + " دقيقة).";
        }

        if (reason != null) {
            Intent bi = new Intent(this, BlockActivity.class);
            // CLEAR_TOP keeps launches made every two seconds while the page is showing from
            // piling up copies.
            bi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            bi.putExtra("reason", reason);
            startActivity(bi);
        }
    }

    static String fmt(int m) {
        // Minutes since midnight to HH:MM: 1290 gives 21:30, and Locale.US keeps Western digits.
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }
}
