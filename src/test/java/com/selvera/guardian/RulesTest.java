/*
 * Tests Store's PIN check and bedtime window, and the per-app totals from Usage.today, called
 * directly without screens on a clock moved to local noon.
 */
package com.selvera.guardian;

import static android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED;
import static android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: the PIN digest, the bedtime window and today's usage. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context c = Ui.ctx();

    @Before
    public void start() { Ui.noon(); }

    @Test
    public void pinDigest() {
        // With no PIN stored, even empty input fails.
        assertFalse(Store.checkPin(c, ""));
        Store.setPin(c, "4321");
        assertTrue(Store.checkPin(c, "4321"));
        // Input that starts with the right digits but is longer still fails, so only an exact
        // match passes.
        assertFalse(Store.checkPin(c, "43210"));
        // The stored pin preference must not contain the plain digits.
        assertFalse(c.getSharedPreferences("guardian", Context.MODE_PRIVATE)
                .getString("pin", "").contains("4321"));
    }

    private boolean bed(int start, int end) {
        Store.setBed(c, start, end);
        return Store.inBedtime(c);
    }

    @Test
    public void bedtimeWindow() {
        int m = Ui.minuteOfDay();
        // A window containing now is ignored while the bedtime switch is off.
        assertFalse(bed(m - 60, m + 60));
        Store.setBedtimeOn(c, true);
        assertTrue(bed(m - 60, m + 60));
        assertFalse(bed(m - 120, m - 60));
        // A start later than the end wraps past midnight and covers everything except m - 120 to m
        // - 60, so now is inside.
        assertTrue(bed(m - 60, m - 120));
        assertFalse(bed(m + 60, m - 60));
        // Equal start and end make an empty window.
        assertFalse(bed(m, m));
    }

    @Test
    public void usageToday() {
        long t = System.currentTimeMillis() - 600000;
        Ui.use("com.a", t, ACTIVITY_RESUMED);
        // A pause with no earlier resume for com.b adds nothing.
        Ui.use("com.b", t + 1000, ACTIVITY_PAUSED);
        Ui.use("com.b", t + 60000, ACTIVITY_RESUMED);
        Ui.use("com.b", t + 100000, ACTIVITY_RESUMED);
        Ui.use("com.b", t + 160000, ACTIVITY_PAUSED);
        Ui.use("com.c", t + 200000, ACTIVITY_RESUMED);
        Usage.Result r = Usage.today(c);
        // com.a counts from t until com.b resumes at t + 60000.
        assertEquals(60000L, (long) r.ms.get("com.a"));
        // com.b's second resume at t + 100000 continues the same span, which ends at the pause at
        // t + 160000: 100000 ms.
        assertEquals(100000L, (long) r.ms.get("com.b"));
        assertEquals("com.c", r.current);
        // com.c was never paused, so it is the current app and is counted up to now, about 400000
        // ms within 5 seconds.
        assertEquals(400000, r.ms.get("com.c"), 5000);
    }
}
