/*
 * Lists installed packages other than never-updated system apps, sorted by display label, and
 * looks up the installed version code of single packages. userApps builds the App records,
 * userAppPackages reduces them to package names, and installedVersion and isInstalled probe one
 * package, turning any PackageManager failure into -1 or false. versionCode reads the long or int
 * code depending on the platform level.
 */
package com.belvonia.updater;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** User-installed app scan + version lookup. */
final class AppScan {

    private AppScan() {}

    static final class App {
        final String pkg;
        final String label;
        final String versionName;
        final long versionCode;

        App(String pkg, String label, String versionName, long versionCode) {
            this.pkg = pkg;
            this.label = label;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }
    }

    static List<App> userApps(Context c) {
        List<App> out = new ArrayList<>();
        PackageManager pm = c.getPackageManager();
        List<PackageInfo> pkgs;
        // If the package query throws, the empty list is returned, so callers see no apps rather
        // than an error.
        try {
            pkgs = pm.getInstalledPackages(0);
        } catch (Throwable t) {
            return out;
        }
        for (PackageInfo pi : pkgs) {
            ApplicationInfo ai = pi.applicationInfo;
            if (ai == null) continue;
            // Only never-updated system apps are skipped; a preinstalled app that has been updated
            // has both flags set and is kept.
            boolean system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
            if (system) continue;
            String label;
            try {
                label = String.valueOf(pm.getApplicationLabel(ai));
            } catch (Throwable t) {
                label = pi.packageName;
            }
            out.add(new App(pi.packageName, label, pi.versionName, versionCode(pi)));
        }
        // Case-insensitive ordering, e.g. "alpha" sorts before "Beta".
        Collections.sort(out, (a, b) -> a.label.compareToIgnoreCase(b.label));
        return out;
    }

    static List<String> userAppPackages(Context c) {
        List<String> out = new ArrayList<>();
        for (App a : userApps(c)) out.add(a.pkg);
        return out;
    }

    /** Installed versionCode of a package, or -1 if not installed. */
    static long installedVersion(Context c, String pkg) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(pkg, 0);
            return versionCode(pi);
        } catch (Throwable t) {
            return -1;
        }
    }

    static boolean isInstalled(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static long versionCode(PackageInfo pi) {
        // getLongVersionCode exists from API 28; on older levels the int field is widened to long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pi.getLongVersionCode();
        return pi.versionCode;
    }
}
