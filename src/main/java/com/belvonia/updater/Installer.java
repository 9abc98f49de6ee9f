/*
 * Streams each given APK file into one full-install PackageInstaller session for the package, then
 * commits it with a broadcast PendingIntent aimed at InstallReceiver. The install outcome
 * therefore arrives later at that receiver, not as the return value. True only means the commit
 * was issued. Any exception along the way abandons the session and yields false, and the finally
 * block closes the session in both cases.
 */
package com.belvonia.updater;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** Writes downloaded APKs into one PackageInstaller session; the result reaches InstallReceiver. */
final class Installer {

    private Installer() {}

    /** False on any failure. */
    static boolean install(Context c, String pkg, List<File> apks) {
        PackageInstaller.Session s = null;
        try {
            PackageInstaller pi = c.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(pkg);
            int id = pi.createSession(params);
            s = pi.openSession(id);
            for (File f : apks) {
                // Each file is written under its own name, with its length as the expected size,
                // and fsync pushes the bytes to storage before the stream is closed.
                try (InputStream in = new FileInputStream(f);
                     OutputStream out = s.openWrite(f.getName(), 0, f.length())) {
                    byte[] buf = new byte[16384];
                    int r;
                    while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                    s.fsync(out);
                }
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // The session id serves as the request code, so each session gets its own
            // PendingIntent instead of FLAG_UPDATE_CURRENT reusing one. From Android S on,
            // FLAG_MUTABLE lets the installer add its status extras to the intent.
            PendingIntent done = PendingIntent.getBroadcast(c, id,
                    new Intent(c, InstallReceiver.class), flags);
            s.commit(done.getIntentSender());
            return true;
        } catch (Throwable t) {
            if (s != null) s.abandon();
            return false;
        } finally {
            if (s != null) s.close();
        }
    }
}
