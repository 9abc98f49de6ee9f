package com.belvonia.updater;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import java.util.Locale;

/** The lock: sends blocked apps and, with the feed block on, the feed apps home, and backs out of
 *  the home-screen menu items that bring the feed back. */
public class LockService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || e.getPackageName() == null) return;
        String pkg = e.getPackageName().toString();
        boolean feed = RentalPrefs.feedBlock(this);
        if ((RentalPrefs.effectivelyBlocked(this, pkg) && !Protected.isProtected(this, pkg))
                || (feed && DiscoverBlock.isFeed(pkg))) {
            performGlobalAction(GLOBAL_ACTION_HOME);
            return;
        }
        if (!feed) return;
        String text = e.getText().toString().toLowerCase(Locale.ROOT);
        for (String hint : DiscoverBlock.HOME_SETTINGS_HINTS) {
            if (text.contains(hint.toLowerCase(Locale.ROOT))) {
                performGlobalAction(GLOBAL_ACTION_BACK);
                return;
            }
        }
    }

    @Override
    public void onInterrupt() {}
}
