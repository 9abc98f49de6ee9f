/*
 * On boot, clears every unlock, then starts the firewall if any user app is effectively blocked
 * or, with the feed block on, any feed app is installed.
 */
package com.belvonia.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** After reboot: clears any unlocks and restarts the firewall when an app or feed is blocked. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Runs before the blocked checks below, so they read state with unlocks already cleared.
        RentalPrefs.clearUnlocked(ctx);

        boolean protect = false;
        for (String p : AppScan.userAppPackages(ctx)) {
            if (RentalPrefs.effectivelyBlocked(ctx, p)) { protect = true; break; }
        }
        // Feed apps are only checked when no user app already needs protection.
        if (!protect && RentalPrefs.feedBlock(ctx)) {
            for (String p : DiscoverBlock.FEEDS) {
                if (AppScan.isInstalled(ctx, p)) { protect = true; break; }
            }
        }
        // The firewall is not started while another VPN network is active.
        if (protect && !FirewallVpnService.otherVpnActive(ctx)) {
            FirewallVpnService.start(ctx);
        }
    }
}
