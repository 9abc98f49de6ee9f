/*
 * Drives InstallReceiver.onReceive with hand-built PackageInstaller status intents and checks each
 * branch. A pending-user-action status launches the carried confirmation intent as a new task and
 * reports no result. Success, conflict and other failures each show their own toast and call the
 * static onResult hook.
 */
package com.belvonia.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts onResult calls, so the test can tell which statuses count as a final result.
     */
    private final AtomicInteger results = new AtomicInteger();

    private void receive(int status, Intent extra, String message) {
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.app")
                .putExtra(Intent.EXTRA_INTENT, extra)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
    }

    @Test public void eachStatusHasItsOutcome() {
        // onResult is a static hook, so it is set here and reset to null at the end to keep later
        // tests free of it.
        InstallReceiver.onResult = results::incrementAndGet;

        receive(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("confirm"), null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("confirm", started.getAction());
        // A receiver has no activity task of its own, so the confirmation must be started with
        // FLAG_ACTIVITY_NEW_TASK; the mask checks only that bit.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(0, results.get());

        receive(PackageInstaller.STATUS_SUCCESS, null, null);
        assertEquals("הותקן: com.example.app", ShadowToast.getTextOfLatestToast());
        receive(PackageInstaller.STATUS_FAILURE_CONFLICT, null, null);
        assertEquals("חתימת סינון מותאמת - דולג (com.example.app)", ShadowToast.getTextOfLatestToast());
        // When a status message is present, the failure toast appends it after its fixed prefix.
        receive(PackageInstaller.STATUS_FAILURE_STORAGE, null, "no space");
        assertEquals("העדכון לא הושלם: no space", ShadowToast.getTextOfLatestToast());
        // Three final statuses give three callbacks; the pending-user-action status added none.
        assertEquals(3, results.get());
        assertNull(shadowOf(app).getNextStartedActivity());
        InstallReceiver.onResult = null;
    }
}
