package com.belvonia.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** Receives the PackageInstaller session result.
 *  STATUS_PENDING_USER_ACTION -> launch the OS confirm sheet; SUCCESS -> done;
 *  FAILURE_CONFLICT -> skipped; anything else -> failure message. */
public class InstallReceiver extends BroadcastReceiver {

    static Runnable onResult; // optional hook run after a final install result

    @Override
    public void onReceive(Context ctx, Intent in) {
        int status = in.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String pkg = in.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        if (pkg == null) pkg = "";

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // OS needs a confirm tap -> launch the system installer sheet.
                Intent confirm = in.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { ctx.startActivity(confirm); } catch (Throwable ignored) {}
                }
                break;
            }
            case PackageInstaller.STATUS_SUCCESS:
                toast(ctx, "הותקן: " + pkg);
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                // Conflicts with the installed copy -> skipped.
                toast(ctx, "חתימת סינון מותאמת - דולג (" + pkg + ")");
                break;
            default: {
                String msg = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                toast(ctx, "העדכון לא הושלם" + (msg != null ? ": " + msg : ""));
                break;
            }
        }
        Runnable r = onResult;
        if (r != null && status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            try { r.run(); } catch (Throwable ignored) {}
        }
    }

    private static void toast(Context c, String s) {
        try { Toast.makeText(c.getApplicationContext(), s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
    }
}
