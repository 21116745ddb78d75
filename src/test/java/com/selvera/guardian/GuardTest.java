/*
 * Robolectric tests for the enforcement side. Each tick test seeds Store with limits, bedtime,
 * allowed apps and flags, and fakes a foreground app through Ui.use. It then runs one GuardService
 * start command and inspects the activity that command launched, if any. The setup moves the clock
 * to local noon, turns protection on and grants overlay permission, so each test changes only the
 * condition it checks. Other tests build BlockActivity directly and broadcast BOOT_COMPLETED to
 * see what the boot receiver starts or posts.
 */
package com.selvera.guardian;

import static android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The enforcement half: GuardService's tick, the block page and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    /**
     * Both fields hold the same application context; the Application cast lets shadowOf report the
     * activities and services it started.
     */
    private final Context c = Ui.ctx();
    private final Application app = (Application) Ui.ctx();

    @Before
    public void start() {
        // Must run before anything reads the clock, so that usage events placed minutes back still
        // fall on today's date.
        Ui.noon();
        Store.setProtect(c, true);
        // Without overlay permission the service does not block (see
        // noBlockWithExtraTimeNoOverlayOrProtectionOff), so it is granted here as the baseline.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** pkg in front for the given time, then one tick of the service. */
    private Intent tick(String pkg, long usedMs) {
        // A single ACTIVITY_RESUMED event with no pause keeps pkg as the current app up to now;
        // usedMs 605000 gives 10 minutes 5 seconds of use.
        Ui.use(pkg, System.currentTimeMillis() - usedMs, ACTIVITY_RESUMED);
        // startCommand(0, 1) runs one tick. Idling the main looper lets anything the tick posted
        // run before the next started activity is read, which is null when nothing was blocked.
        Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        Ui.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void bedtimeNow() {
        // After Ui.noon, m lies between 720 and 779, so m - 60 and m + 60 stay within the same day
        // and the window does not wrap past midnight.
        int m = Ui.minuteOfDay();
        Store.setBed(c, m - 60, m + 60);
        Store.setBedtimeOn(c, true);
    }

    @Test
    public void limitReachedBlocks() {
        // Limits are in minutes: 10 minutes is 600000 ms, and the extra 5 seconds puts usage past
        // it.
        Store.setLimit(c, "com.game", 10);
        Intent i = tick("com.game", 600000 + 5000);
        assertEquals(BlockActivity.class.getName(), i.getComponent().getClassName());
        // NEW_TASK is required when an activity is started from a non-activity context such as
        // this service.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The reason extra carries the limit in minutes, here 10.
        assertEquals("خلّصت وقت التطبيق ده النهارده (10 دقيقة).", i.getStringExtra("reason"));
    }

    @Test
    public void bedtimeBlocksAllButAllowed() {
        bedtimeNow();
        // The one-minute limit is also exceeded by 2 minutes of use, so the prefix check shows
        // that the bedtime reason wins when both rules apply.
        Store.setLimit(c, "com.game", 1);
        Intent i = tick("com.game", 120000);
        assertTrue(i.getStringExtra("reason"), i.getStringExtra("reason").startsWith("دلوقتي وقت النوم ("));

        // com.other has no limit, and being on the allowed list lets it run during bedtime, so no
        // block page starts.
        Store.setAllowed(c, java.util.Collections.singleton("com.other"));
        assertNull(tick("com.other", 1000));
    }

    @Test
    public void limitUsesWholeMinutes() {
        Store.setLimit(c, "com.game", 10);
        // 570000 ms is nine and a half minutes, against a 10-minute limit; no block means the used
        // time is not rounded up to 10.
        assertNull(tick("com.game", 600000 - 30000));
    }

    @Test
    public void noBlockWithExtraTimeNoOverlayOrProtectionOff() {
        Store.setLimit(c, "com.game", 1);
        // Extra time running one minute into the future suspends blocking even though the limit is
        // exceeded.
        Store.setTempUntil(c, System.currentTimeMillis() + 60000);
        assertNull(tick("com.game", 120000));

        // Zero clears the extra time, so in this step missing overlay permission alone is what
        // prevents the block.
        Store.setTempUntil(c, 0);
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(tick("com.game", 120000));

        ShadowSettings.setCanDrawOverlays(true);
        // With overlay granted again, turning protection off alone stops the block.
        Store.setProtect(c, false);
        assertNull(tick("com.game", 120000));
    }

    @Test
    public void exemptPackages() {
        // Registers com.home as the handler of the HOME intent, so it counts as the launcher.
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                Ui.resolve("com.home", "Home"));
        // Exempt covers the app itself, the system UI, the dialer package shown and whatever
        // resolves the home intent; an ordinary package such as com.game is not exempt.
        assertTrue(GuardService.exempt(c, c.getPackageName()));
        assertTrue(GuardService.exempt(c, "com.android.systemui"));
        assertTrue(GuardService.exempt(c, "com.google.android.dialer"));
        assertTrue(GuardService.exempt(c, "com.home"));
        assertFalse(GuardService.exempt(c, "com.game"));
    }

    /**
     * setup() drives the page through create, start and resume. A null reason leaves the extra
     * out, to exercise the default text.
     */
    private BlockActivity block(String reason) {
        Intent i = new Intent(c, BlockActivity.class);
        if (reason != null) i.putExtra("reason", reason);
        return Robolectric.buildActivity(BlockActivity.class, i).setup().get();
    }

    /**
     * Leaving the page must both start a HOME-category intent and finish the activity.
     */
    private void assertWentHome(BlockActivity b) {
        Intent home = shadowOf(b).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(b.isFinishing());
    }

    @Test
    public void blockPageExits() {
        BlockActivity b = block("سبب الحجب");
        assertTrue(Ui.hasText(b, "سبب الحجب"));
        Ui.click(b.getWindow().getDecorView(), "رجوع للشاشة الرئيسية");
        assertWentHome(b);

        // With no reason extra, the page shows its default text, and the back key also goes home.
        b = block(null);
        assertTrue(Ui.hasText(b, "التطبيق ده متوقف دلوقتي."));
        b.onBackPressed();
        assertWentHome(b);
    }

    /**
     * Opens the parent dialog with the button, types the PIN into the dialog's first EditText and
     * presses the positive button.
     */
    private void parentPin(BlockActivity b, String pin) {
        Ui.click(b.getWindow().getDecorView(), "ولي الأمر");
        Ui.find(Ui.dialog().getWindow().getDecorView(), EditText.class, null).setText(pin);
        Ui.press(Ui.dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void parentPinGivesTenMinutes() {
        Store.setPin(c, "1234");
        BlockActivity b = block("x");
        // A wrong PIN only raises a toast; the page stays open.
        parentPin(b, "0000");
        assertEquals("الرقم غلط", ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());

        parentPin(b, "1234");
        // The right PIN grants extra time ending 600000 ms (ten minutes) from now, within 5
        // seconds of slack for time spent in the test, and closes the page.
        assertEquals(System.currentTimeMillis() + 600000, Store.tempUntil(c), 5000);
        assertTrue(b.isFinishing());
    }

    private void boot() {
        // setPackage limits the broadcast to this app's receivers; idling lets the receiver run
        // before the checks.
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(c.getPackageName()));
        Ui.idle();
    }

    @Test
    public void bootReappliesSupervision() {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        boot();
        // With no PIN stored, boot starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // Once a PIN exists, boot starts GuardService; protection is still on from the setup.
        Store.setPin(c, "1234");
        boot();
        assertEquals(GuardService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With protection off, the test expects notification id 1 to be present after boot.
        Store.setProtect(c, false);
        boot();
        assertNotNull(shadowOf(nm).getNotification(1));
    }
}
