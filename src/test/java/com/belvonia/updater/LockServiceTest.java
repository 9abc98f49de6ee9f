/*
 * Feeds window-state events into LockService and checks the global actions it performs. A blocked
 * app is sent home, while the blocked home launcher is spared because Protected exempts it. Feed
 * apps are left alone until the feed block is on. After that, a window whose text matches a
 * home-settings hint, in any letter case, is backed out of.
 */
package com.belvonia.updater;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private final LockService lock = Robolectric.setupService(LockService.class);

    private List<Integer> open(String pkg, String text) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.getText().add(text);
        lock.onAccessibilityEvent(e);
        // The shadow list gathers every action since setup, so each assertion sees the whole
        // history, not only this event's actions.
        return shadowOf(lock).getGlobalActionsPerformed();
    }

    @Test public void blockedAndFeedAppsGoHome() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        // Resolving the HOME intent to com.example.launcher makes it the default launcher, which
        // Protected.isProtected treats as exempt even though it is marked blocked below.
        shadowOf(lock.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        RentalPrefs.setBlocked(lock, "com.example.app", true);
        RentalPrefs.setBlocked(lock, "com.example.launcher", true);

        assertEquals(List.of(GLOBAL_ACTION_HOME), open("com.example.app", "App"));
        // These three events must add no action, so the list still holds only the first HOME.
        open("com.example.open", "Home settings");        // feed block off
        open("com.example.launcher", "Launcher");         // protected
        open(DiscoverBlock.GOOGLE, "Google");              // feed block off
        assertEquals(List.of(GLOBAL_ACTION_HOME), shadowOf(lock).getGlobalActionsPerformed());

        RentalPrefs.setFeedBlock(lock, true);
        open(DiscoverBlock.GOOGLE, "Google");
        // The protected launcher can only be caught by the hint check, and the upper-case text
        // still matches because both sides are lower-cased.
        assertEquals(List.of(GLOBAL_ACTION_HOME, GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK),
                open("com.example.launcher", "HOME SETTINGS"));
    }
}
