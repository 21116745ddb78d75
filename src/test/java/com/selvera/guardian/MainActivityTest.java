/*
 * Tests that launch MainActivity through the package's launch intent and press its buttons by
 * label through Ui. Results are checked in Store, toasts, dialogs, started intents and
 * notification id 1. Most tests call panel(), which stores PIN 1234, opens the screen and enters
 * the PIN, so the unlocked panel is on screen. Installed apps, usage events, the usage-stats
 * app-op and overlay permission are faked through Robolectric shadows before the screen reads
 * them. The activity controller is kept in ctl so a test can run the lifecycle through stop and
 * restart.
 */
package com.selvera.guardian;

import static android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED;
import static android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** The main screen's jobs, driven from the launcher intent as a parent would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context c = Ui.ctx();
    /**
     * Both are set by open(); enter() and the assertions read a, so open() must run first.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity a;

    @Before
    public void start() { Ui.noon(); }

    /**
     * Returns the decor view as the root for Ui searches.
     */
    private View open() {
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        ctl = Robolectric.buildActivity(MainActivity.class, launch).setup();
        a = ctl.get();
        return a.getWindow().getDecorView();
    }

    /**
     * Types into the first EditText on the screen and clicks the save label while the creation
     * screen shows, otherwise the login label. Returns the same root so a test can keep clicking
     * on it.
     */
    private View enter(String pin) {
        View s = a.getWindow().getDecorView();
        Ui.find(s, EditText.class, null).setText(pin);
        Ui.click(s, Ui.hasText(a, "حفظ الرقم السري") ? "حفظ الرقم السري" : "دخول");
        return s;
    }

    /** Opens the unlocked main panel with PIN 1234 stored. */
    private View panel() {
        Store.setPin(c, "1234");
        open();
        return enter("1234");
    }

    private NotificationManager nm() {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Robolectric allows every app-op until told otherwise; a device starts at MODE_DEFAULT. */
    private void usageMode(int mode) {
        // The mode is keyed by this process's uid and the app's own package name.
        shadowOf((AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                c.getPackageName(), mode);
    }

    /**
     * Returns an empty string when no TextView contains part, so the assertion fails on unequal
     * text instead of a null pointer.
     */
    private String dialogText(String part) {
        TextView t = Ui.find(Ui.dialog().getWindow().getDecorView(), TextView.class, part);
        return t == null ? "" : t.getText().toString();
    }

    @Test
    public void createPin() {
        open();
        // Three digits are rejected with a toast and nothing is saved; the minimum is four.
        enter("123");
        assertEquals("٤ أرقام على الأقل", ShadowToast.getTextOfLatestToast());
        assertFalse(Store.hasPin(c));

        // A valid PIN is saved, notification id 1 is posted and the unlocked panel appears with
        // its lock button.
        enter("2468");
        assertTrue(Store.checkPin(c, "2468"));
        assertNotNull(shadowOf(nm()).getNotification(1));
        assertTrue(Ui.hasText(a, "قفل الإعدادات"));
    }

    @Test
    public void unlockAndLock() {
        Store.setPin(c, "1234");
        View s = open();
        // A wrong PIN leaves the panel locked.
        enter("9999");
        assertEquals("الرقم غلط", ShadowToast.getTextOfLatestToast());
        assertFalse(Ui.hasText(a, "قفل الإعدادات"));

        enter("1234");
        Ui.click(s, "قفل الإعدادات");
        assertTrue(Ui.hasText(a, "دخول"));

        enter("1234");
        // Taking the activity through stop and restart locks it again, so the login screen shows
        // without the lock button.
        ctl.pause().stop().restart().start().resume();
        assertTrue(Ui.hasText(a, "دخول"));
        assertFalse(Ui.hasText(a, "قفل الإعدادات"));
    }

    @Test
    public void showNoticeAgain() {
        View s = panel();
        // Before protection is turned on, the button posts the notification and asks for
        // POST_NOTIFICATIONS.
        Ui.click(s, "اعرض الإشعار تاني");
        assertNotNull(shadowOf(nm()).getNotification(1));
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        Store.setProtect(c, true);
        Ui.click(s, "اعرض الإشعار تاني");
        // The started intent is resolved through the package manager, and the test expects it to
        // resolve to GuardService.
        Intent svc = shadowOf((Application) c).getNextStartedService();
        assertEquals(GuardService.class.getName(),
                c.getPackageManager().resolveService(svc, 0).serviceInfo.name);
    }

    @Test
    public void usageAccessAndReport() {
        // MODE_DEFAULT, the state a device starts in, makes the panel offer the usage-access
        // settings button.
        usageMode(AppOpsManager.MODE_DEFAULT);
        View s = panel();
        Ui.click(s, "افتح إعدادات الوصول لبيانات الاستخدام");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());

        usageMode(AppOpsManager.MODE_ALLOWED);
        // A fresh panel() opens a new activity, which reads the now-allowed mode and offers the
        // report.
        s = panel();
        Ui.click(s, "تقرير استخدام النهارده");
        assertEquals("تقرير النهارده", shadowOf(Ui.dialog()).getTitle().toString());
        assertEquals("مفيش استخدام مسجل لسه النهارده.", dialogText("مفيش"));

        // com.a resumes at t and its span ends when com.b resumes at t + 180000, giving 3 minutes;
        // com.b runs until its pause at t + 540000, giving 6. The total is 9, and rows are ordered
        // by time, largest first.
        long t = System.currentTimeMillis() - 600000;
        Ui.use("com.a", t, ACTIVITY_RESUMED);
        Ui.use("com.b", t + 180000, ACTIVITY_RESUMED);
        Ui.use("com.b", t + 540000, ACTIVITY_PAUSED);
        Ui.click(s, "تقرير استخدام النهارده");
        String body = dialogText("الإجمالي");
        assertTrue(body, body.startsWith("الإجمالي: 9 دقيقة"));
        assertTrue(body, body.indexOf("com.b: 6 دقيقة") < body.indexOf("com.a: 3 دقيقة"));
    }

    @Test
    public void reportDropsAppsUnderAMinute() {
        long t = System.currentTimeMillis() - 600000;
        // com.a runs 59999 ms, one millisecond short of a minute, so its row is dropped; com.b
        // runs 150000 ms, shown as 2 minutes.
        Ui.use("com.a", t, ACTIVITY_RESUMED);
        Ui.use("com.a", t + 59999, ACTIVITY_PAUSED);
        Ui.use("com.b", t + 100000, ACTIVITY_RESUMED);
        Ui.use("com.b", t + 250000, ACTIVITY_PAUSED);
        Ui.click(panel(), "تقرير استخدام النهارده");
        String body = dialogText("الإجمالي");
        // The total of 2 matches the per-app whole minutes (0 + 2), not the 3 whole minutes in the
        // combined 209999 ms.
        assertTrue(body, body.startsWith("الإجمالي: 2 دقيقة"));
        assertFalse(body, body.contains("com.a"));
    }

    @Test
    public void allowedApps() {
        // Alpha is installed second but listed first, so rows are sorted by label; com.beta,
        // already allowed, shows checked at row 1.
        Ui.app("com.beta", "Beta");
        Ui.app("com.alpha", "Alpha");
        Store.setAllowed(c, new HashSet<>(Arrays.asList("com.beta")));
        View s = panel();

        Ui.click(s, "التطبيقات المسموحة");
        ListView list = Ui.dialog().getListView();
        assertEquals(2, list.getCount());
        assertEquals("Alpha", list.getItemAtPosition(0));
        assertTrue(list.isItemChecked(1));
        list.performItemClick(null, 0, 0);
        // Toggling a row and then cancelling leaves the stored set unchanged.
        Ui.press(Ui.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(new HashSet<>(Arrays.asList("com.beta")), Store.allowed(c));

        Ui.click(s, "التطبيقات المسموحة");
        // The same toggle followed by save adds com.alpha, and the toast reports the new count of
        // 2.
        Ui.dialog().getListView().performItemClick(null, 0, 0);
        Ui.press(Ui.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(new HashSet<>(Arrays.asList("com.alpha", "com.beta")), Store.allowed(c));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("اتحفظت (2 تطبيق)"));
    }

    @Test
    public void overlayPermission() {
        View s = panel();
        Ui.click(s, "افتح إعداد العرض فوق التطبيقات");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:com.selvera.guardian", i.getDataString());

        // Once the permission is granted, a fresh panel hides both the button and its explanation.
        ShadowSettings.setCanDrawOverlays(true);
        panel();
        assertFalse(Ui.hasText(a, "افتح إعداد العرض فوق التطبيقات"));
        assertFalse(Ui.hasText(a, "عشان نعرض شاشة الحجب"));
    }

    @Test
    public void protectionSwitch() {
        View s = panel();
        Application app = (Application) c;
        // Turning protection on stores the flag and starts GuardService.
        Ui.click(s, "تشغيل الحجب");
        assertTrue(Store.protect(c));
        assertEquals(GuardService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Cancelling every notification first means the later check proves that turning protection
        // off posts id 1 again.
        nm().cancelAll();
        Ui.click(s, "تشغيل الحجب");
        assertFalse(Store.protect(c));
        assertEquals(GuardService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(shadowOf(nm()).getNotification(1));
    }

    /**
     * Opens the limits list and clicks a row. Idling lets the row's edit dialog appear, so
     * Ui.dialog() returns that dialog rather than the list.
     */
    private void setLimit(View s, int row, String text) {
        Ui.click(s, "حدود وقت التطبيقات");
        Ui.dialog().getListView().performItemClick(null, row, 0);
        Ui.idle();
        AlertDialog d = Ui.dialog();
        Ui.find(d.getWindow().getDecorView(), EditText.class, null).setText(text);
        Ui.press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void perAppLimits() {
        Ui.app("com.alpha", "Alpha");
        View s = panel();
        setLimit(s, 0, "30");
        assertEquals(30, Store.limit(c, "com.alpha"));
        Ui.click(s, "حدود وقت التطبيقات");
        // A row shows the app label followed by its limit in minutes.
        assertEquals("Alpha  (30 د)", Ui.dialog().getListView().getItemAtPosition(0));
        Ui.dialog().dismiss();

        // Both "0" and empty text clear the limit to 0, the second after a limit of 45 was set.
        setLimit(s, 0, "0");
        assertEquals(0, Store.limit(c, "com.alpha"));
        setLimit(s, 0, "45");
        setLimit(s, 0, "");
        assertEquals(0, Store.limit(c, "com.alpha"));
    }

    private void pick(int h, int m, int button) {
        // The latest dialog is the time picker, so it is cast directly before the time is set and
        // a button pressed.
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(h, m);
        Ui.press(d, button);
    }

    @Test
    public void bedtime() {
        View s = panel();
        // Clicking the bedtime switch turns bedtime on.
        Ui.click(s, "وقت النوم:");
        assertTrue(Store.bedtimeOn(c));

        Ui.click(s, "غيّر ساعات النوم");
        // Cancelling the first picker leaves the start at 1260 (21:00), its value when nothing is
        // saved.
        pick(23, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(21 * 60, Store.bedStart(c));

        Ui.click(s, "غيّر ساعات النوم");
        // Two pickers follow one another, first the start and then the end: 22:15 gives 22 * 60 +
        // 15 = 1335, and 06:45 gives 405.
        pick(22, 15, DialogInterface.BUTTON_POSITIVE);
        pick(6, 45, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1335, Store.bedStart(c));
        assertEquals(405, Store.bedEnd(c));
        // The switch label shows the window as zero-padded HH:MM times.
        assertNotNull(Ui.find(a.getWindow().getDecorView(), Switch.class, "22:15 - 06:45"));
    }
}
