/*
 * Checks that BootReceiver starts FirewallVpnService on boot only once an installed package is
 * blocked, and that the feed block by itself starts nothing.
 */
package com.belvonia.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void boot() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test public void firewallStartsOnlyWhenSomethingIsBlocked() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.app";
        shadowOf(app.getPackageManager()).installPackage(pi);

        // With only the feed block set, nothing is started, so the shadow application must report
        // no started service.
        RentalPrefs.setFeedBlock(app, true); // no feed app installed
        boot();
        assertNull(shadowOf(app).getNextStartedService());

        // Blocking the one installed package must make the next boot send the start action.
        RentalPrefs.setBlocked(app, "com.example.app", true);
        boot();
        assertEquals(FirewallVpnService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }
}
