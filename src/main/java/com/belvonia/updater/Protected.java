package com.belvonia.updater;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/** Apps that are never listed, blocked or updated: this app and the default home launcher. */
final class Protected {

    private Protected() {}

    static boolean isProtected(Context c, String pkg) {
        if (c.getPackageName().equals(pkg)) return true;
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = c.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return ri != null && ri.activityInfo != null && ri.activityInfo.packageName.equals(pkg);
    }
}
