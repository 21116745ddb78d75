/*
 * Keeps every parental setting in one private SharedPreferences file, "guardian", behind typed
 * getters and setters. The PIN is stored only as a SHA-256 hex digest of a fixed prefix plus the
 * PIN. Bedtime is stored as minutes since midnight. Daily limits use one integer key per package,
 * and extra time is an absolute millisecond timestamp. Writes use apply, so they are asynchronous
 * but visible to later reads in the same process.
 */
package com.selvera.guardian;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class Store {

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("guardian", Context.MODE_PRIVATE);
    }

    static boolean hasPin(Context c) { return p(c).contains("pin"); }

    private static String hash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = md.digest(("mada-guardian:" + s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    static void setPin(Context c, String pin) {
        p(c).edit().putString("pin", hash(pin)).apply();
    }

    static boolean checkPin(Context c, String pin) {
        // The entered text is hashed the same way, so only digests are compared.
        return hash(pin).equals(p(c).getString("pin", ""));
    }

    static Set<String> allowed(Context c) {
        // A copy is returned because the set from getStringSet must not be modified.
        return new HashSet<>(p(c).getStringSet("allowed", new HashSet<String>()));
    }

    static void setAllowed(Context c, Set<String> s) {
        p(c).edit().putStringSet("allowed", s).apply();
    }

    static boolean protect(Context c) { return p(c).getBoolean("protect", false); }

    static void setProtect(Context c, boolean v) {
        p(c).edit().putBoolean("protect", v).apply();
    }

    // ===== وقت النوم =====
    static boolean bedtimeOn(Context c) { return p(c).getBoolean("bed_on", false); }
    static void setBedtimeOn(Context c, boolean v) {
        p(c).edit().putBoolean("bed_on", v).apply();
    }
    static int bedStart(Context c) { return p(c).getInt("bed_s", 21 * 60); } // افتراضي 21:00
    static int bedEnd(Context c) { return p(c).getInt("bed_e", 7 * 60); }    // افتراضي 07:00
    static void setBed(Context c, int s, int e) {
        p(c).edit().putInt("bed_s", s).putInt("bed_e", e).apply();
    }

    // ===== حدود يومية لكل تطبيق (بالدقائق) =====
    static int limit(Context c, String pkg) { return p(c).getInt("lim_" + pkg, 0); }
    static void setLimit(Context c, String pkg, int minutes) {
        SharedPreferences.Editor e = p(c).edit();
        // Zero or negative removes the key, so limit falls back to 0, meaning no limit.
        if (minutes <= 0) e.remove("lim_" + pkg); else e.putInt("lim_" + pkg, minutes);
        e.apply();
    }

    // ===== وقت إضافي بعد رقم سري (طابع زمني) =====
    static long tempUntil(Context c) { return p(c).getLong("temp", 0L); }
    static void setTempUntil(Context c, long t) {
        p(c).edit().putLong("temp", t).apply();
    }

    // هل الوقت الحالي جوه فترة النوم؟ (يدعم النوم اللي بيعدي منتصف الليل)
    static boolean inBedtime(Context c) {
        if (!bedtimeOn(c)) return false;
        Calendar now = Calendar.getInstance();
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int s = bedStart(c), e = bedEnd(c);
        // Same-day window: start 13:00 (780) and end 15:00 (900) cover minutes 780 to 899. Equal
        // start and end is never active.
        if (s <= e) return m >= s && m < e;
        // Window crossing midnight: 21:00 to 07:00 gives s=1260 and e=420. 23:00 (1380) passes m
        // >= s, and 06:30 (390) passes m < e.
        return m >= s || m < e;
    }
}
