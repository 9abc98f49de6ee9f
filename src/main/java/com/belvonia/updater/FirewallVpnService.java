package com.belvonia.updater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/** Local-firewall VpnService: routes the blocked apps into a sink TUN whose traffic is read and
 *  discarded, so those apps have no working network while it runs. */
public class FirewallVpnService extends VpnService {

    static final String ACTION_START = "com.belvonia.updater.FW_START";
    static final String ACTION_STOP  = "com.belvonia.updater.FW_STOP";
    private static final String CHANNEL = "belvonia_firewall";

    /** True while the tunnel is up. */
    static boolean running;

    private ParcelFileDescriptor iface;
    private Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopVpn();
            stopSelf();
            return START_NOT_STICKY;
        }
        startVpn();
        return START_STICKY;
    }

    /** True when another VPN network is active. */
    static boolean otherVpnActive(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** Packages the sink TUN should capture: the effectively-blocked non-protected user apps, plus
     *  the Google/Samsung feed apps when the feed block is on. */
    private List<String> collectBlocked() {
        List<String> blocked = new ArrayList<>();
        for (String pkg : AppScan.userAppPackages(this)) {
            if (RentalPrefs.effectivelyBlocked(this, pkg) && !Protected.isProtected(this, pkg)) {
                blocked.add(pkg);
            }
        }
        for (String feed : DiscoverBlock.FEEDS) {
            if (RentalPrefs.feedBlock(this) && AppScan.isInstalled(this, feed) && !blocked.contains(feed)) {
                blocked.add(feed);
            }
        }
        return blocked;
    }

    private void startVpn() {
        stopVpn(); // drop any existing tunnel before building a new one
        List<String> blocked = collectBlocked();
        if (blocked.isEmpty()) {
            stopSelf();
            return;
        }
        try {
            Builder b = new Builder();
            b.setSession("BELVONIA");
            b.addAddress("10.111.222.1", 32);     // the sink TUN
            b.addRoute("0.0.0.0", 0);             // capture all IPv4 of the allowed apps
            boolean any = false;
            for (String pkg : blocked) {
                try { b.addAllowedApplication(pkg); any = true; }
                catch (PackageManager.NameNotFoundException ignored) { /* not installed -> skip */ }
            }
            if (!any) {
                stopSelf();
                return;
            }
            iface = b.establish();
        } catch (Throwable t) {
            iface = null;
        }
        if (iface == null) {
            stopSelf();
            return;
        }
        running = true;
        goForeground();
        worker = new Thread(this::drain, "s2g-fw");
        worker.start();
    }

    /** Black-hole: read + discard so traffic never leaves this device. */
    private void drain() {
        try (FileInputStream in = new FileInputStream(iface.getFileDescriptor())) {
            byte[] buf = new byte[32767];
            while (running && in.read(buf) >= 0) { /* discard - traffic stays on-device */ }
        } catch (Throwable ignored) {
            // TUN closed
        }
    }

    private void stopVpn() {
        running = false;
        if (worker != null) { worker.interrupt(); worker = null; }
        if (iface != null) { try { iface.close(); } catch (Throwable ignored) {} iface = null; }
    }

    private void goForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                    nm.createNotificationChannel(new NotificationChannel(CHANNEL, "BELVONIA", NotificationManager.IMPORTANCE_MIN));
                }
                Notification n = new Notification.Builder(this, CHANNEL)
                        .setContentTitle("הגנת השכרה BELVONIA")
                        .setSmallIcon(android.R.drawable.ic_lock_lock)
                        .setOngoing(true)
                        .build();
                startForeground(42, n);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    @Override
    public void onRevoke() { // another VPN was activated (or the OS revoked us) -> we're no longer up
        stopVpn();
        stopSelf();
        super.onRevoke();
    }

    static void start(Context c) {
        try {
            c.startService(new Intent(c, FirewallVpnService.class).setAction(ACTION_START));
        } catch (Throwable ignored) {}
    }

    static void stop(Context c) {
        try {
            c.startService(new Intent(c, FirewallVpnService.class).setAction(ACTION_STOP));
        } catch (Throwable ignored) {}
    }
}
