/*
 * Rebuilds today's foreground time per package from the usage event stream since local midnight,
 * and reports which app is still in front. Result holds the totals in milliseconds and the current
 * package, which stays null when no resumed app is left unpaused. GuardService reads both on each
 * tick.
 */
package com.selvera.guardian;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Usage {
    static class Result {
        Map<String, Long> ms = new HashMap<>();
        String current;
    }

    @SuppressWarnings("deprecation")
    static Result today(Context c) {
        Result r = new Result();
        UsageStatsManager usm = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) return r;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();
        long now = System.currentTimeMillis();

        UsageEvents ev = usm.queryEvents(start, now);
        UsageEvents.Event e = new UsageEvents.Event();
        String cur = null;
        long since = 0;

        while (ev != null && ev.hasNextEvent()) {
            ev.getNextEvent(e);
            int type = e.getEventType();
            String pkg = e.getPackageName();
            if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                // A resume closes the current app's span at this timestamp, covering a missing
                // pause; a second resume of the same package keeps its time so far.
                if (cur != null) add(r, cur, e.getTimeStamp() - since);
                cur = pkg;
                since = e.getTimeStamp();
            } else if (type == UsageEvents.Event.ACTIVITY_PAUSED) {
                // Pauses of packages other than the current one are ignored.
                if (cur != null && cur.equals(pkg)) {
                    add(r, cur, e.getTimeStamp() - since);
                    cur = null;
                }
            }
        }
        if (cur != null) {
            // An app still open is charged up to now: resumed at 10:00:00 and checked at 10:05:00,
            // it adds 300000 ms.
            add(r, cur, now - since);
            r.current = cur;
        }
        return r;
    }

    private static void add(Result r, String p, long m) {
        // Zero or negative spans are dropped, so no total ever shrinks.
        if (m <= 0) return;
        Long ex = r.ms.get(p);
        r.ms.put(p, (ex == null ? 0 : ex) + m);
    }
}
