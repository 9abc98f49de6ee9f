package com.belvonia.updater;

import android.content.Context;
import android.content.SharedPreferences;

/** Access gate: the secret is entered once; the unlock is remembered for a grace
 *  window so relaunching after using another app does not re-prompt. */
final class Gate {

    /** The access code. */
    static final String SECRET = "GATE_SECRET_PLACEHOLDER";
    private static final long REMEMBER_MS = 30L * 60L * 1000L; // 30 min grace

    private Gate() {}

    /** True when the typed code matches. */
    static boolean check(String entered) {
        return SECRET.equals(entered == null ? "" : entered.trim());
    }

    /** Marks the unlock as good for the grace window. */
    static void remember(Context c) {
        prefs(c).edit().putLong("ok_until", System.currentTimeMillis() + REMEMBER_MS).apply();
    }

    /** True while a prior unlock is still inside the grace window. */
    static boolean valid(Context c) {
        return prefs(c).getLong("ok_until", 0) > System.currentTimeMillis();
    }

    static void forget(Context c) {
        prefs(c).edit().remove("ok_until").apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("gate", Context.MODE_PRIVATE);
    }
}
