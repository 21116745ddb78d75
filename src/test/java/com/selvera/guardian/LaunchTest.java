/*
 * A single test resolves the package's launch intent from the manifest, checks that it targets
 * MainActivity, starts it, and expects the PIN-save button that appears while no PIN is stored.
 */
package com.selvera.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher intent from the manifest opens the PIN creation screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensPinCreation() {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage("com.selvera.guardian");
        // getLaunchIntentForPackage returns null when the package declares no MAIN/LAUNCHER
        // activity.
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Each Robolectric test starts with empty preferences, so no PIN is stored and the
        // creation screen shows.
        Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(Ui.hasText(a, "حفظ الرقم السري"));
    }
}
