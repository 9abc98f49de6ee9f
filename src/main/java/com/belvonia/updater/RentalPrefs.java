package com.belvonia.updater;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

/** Rental/parental settings: per-app blocks, the feed block, the unlocked set and the profiles. */
final class RentalPrefs {

    /** Profile buttons of the rental tab, by index: 0 opens every listed app, 1 blocks them all. */
    static final String[] PROFILE_NAMES = { "הכל פתוח", "הכל חסום" };

    private RentalPrefs() {}

    static boolean feedBlock(Context c) {
        return prefs(c).getBoolean("feed_block", false);
    }

    static void setFeedBlock(Context c, boolean on) {
        prefs(c).edit().putBoolean("feed_block", on).apply();
    }

    static boolean isBlocked(Context c, String pkg) {
        return prefs(c).getBoolean("blocked_" + pkg, false);
    }

    static void setBlocked(Context c, String pkg, boolean blocked) {
        prefs(c).edit().putBoolean("blocked_" + pkg, blocked).apply();
    }

    /** Blocked and not in the unlocked set. */
    static boolean effectivelyBlocked(Context c, String pkg) {
        return isBlocked(c, pkg)
                && !prefs(c).getStringSet("unlocked", Collections.emptySet()).contains(pkg);
    }

    static void clearUnlocked(Context c) {
        prefs(c).edit().remove("unlocked").apply();
    }

    /** Sets the block state of every listed package by the profile's index. */
    static void applyProfile(Context c, int profile, List<String> pkgs) {
        SharedPreferences.Editor e = prefs(c).edit();
        for (String p : pkgs) e.putBoolean("blocked_" + p, profile == 1);
        e.apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("rental", Context.MODE_PRIVATE);
    }
}
