package com.belvonia.updater;

/** Package names of the Google/Samsung feed apps and menu hints for the home-screen feed option. */
final class DiscoverBlock {

    /** Google app + Samsung Free. */
    static final String GOOGLE      = "com.google.android.googlequicksearchbox";
    static final String SAMSUNG_FREE = "com.samsung.android.app.spage";
    static final String[] FEEDS = { GOOGLE, SAMSUNG_FREE };

    static boolean isFeed(String pkg) {
        return GOOGLE.equals(pkg) || SAMSUNG_FREE.equals(pkg);
    }

    /** Substrings of home-screen menu items for the "show Google app / at a glance" option. EN + HE. */
    static final String[] HOME_SETTINGS_HINTS = {
            "home settings", "הגדרות דף הבית",          // Home settings (EN/HE)
            "discover", "google app", "show google app", // Discover / Google app (EN)
            "הצג את אפליקציית google",                   // show the Google app (HE)
            "at a glance", "מבט חטוף"                    // at a glance (EN/HE)
    };

    private DiscoverBlock() {}
}
