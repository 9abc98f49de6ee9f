/*
 * End-to-end Robolectric tests of UpdaterActivity. Before each test, two packages are installed in
 * the shadow package manager and the activity is built. Each test then drives the screen by
 * finding views by their text, clicking them and idling the main looper. Entering Gate.SECRET
 * opens the update and rental tabs. The update tests serve a catalog and an APK from LocalServer
 * through the updater.primary property and poll until the background work shows up.
 */
package com.belvonia.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdaterActivityTest {

    private ActivityController<UpdaterActivity> ctl;
    private UpdaterActivity a;
    private LocalServer server;

    @Before public void installAndOpen() {
        install("com.example.app", "App", 1);
        install("com.example.same", "Same", 5);
        // setup runs the activity through create, start and resume, so the gate screen is laid out
        // before any lookup.
        ctl = Robolectric.buildActivity(UpdaterActivity.class).setup();
        a = ctl.get();
    }

    @After public void stop() {
        if (server != null) server.close();
        // These tests only set updater.primary, and clearing it keeps the local server's URL out
        // of other test classes.
        System.clearProperty("updater.primary");
    }

    private void install(String pkg, String label, long version) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = version + ".0";
        pi.setLongVersionCode(version);
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the app label that the list shows, with no resources needed.
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    private View screen() {
        return a.getWindow().getDecorView();
    }

    private void click(String text) {
        Start.find(screen(), TextView.class, text).performClick();
        // Idling the main looper runs whatever the click queued, before the screen is read again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enter(String code) {
        // The first EditText found in the tree takes the code, so the gate screen is expected to
        // hold one.
        Start.find(screen(), EditText.class, null).setText(code);
        click("כניסה");
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, idling the looper each time so work
        // posted from other threads reaches the screen. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Serves a catalog (and the APK it names) and passes the gate to the update tab. */
    private void openUpdates() throws Exception {
        // The map stays mutable and is shared with the server's handler, so the manifest can be
        // added after start, once the URL with the chosen port is known.
        Map<String, String> files = new HashMap<>(Map.of("/app.apk", "APK"));
        server = new LocalServer(files);
        // Catalog rows: a higher build for another abi, which must not be offered since the list
        // shows build 2; the newer build 2 with its URL and sha256; a row equal to the installed
        // 5; and a package that is not installed.
        files.put("/manifest.json", "{\"apps\":["
                + "{\"package\":\"com.example.app\",\"versionCode\":9,\"abi\":\"mips\"},"
                + "{\"package\":\"com.example.app\",\"versionCode\":2,\"versionName\":\"2.0\","
                + "\"url\":\"" + server.url("/app.apk") + "\",\"sha256\":"
                + "\"10afe906c21b884d05e639938df0779bf1bb5c0c68bcf34b1c2c1fc84e65bc85\"},"
                + "{\"package\":\"com.example.same\",\"versionCode\":5},"
                + "{\"package\":\"com.example.absent\",\"versionCode\":3}]}");
        System.setProperty("updater.primary", server.url("/manifest.json"));
        enter(Gate.SECRET);
        // The catalog loads off the main thread, and the wait ends once the loading text has left
        // the screen.
        await(() -> !Start.texts(screen()).contains("טוען קטלוג עדכונים..."));
    }

    @Test public void gateTurnsAwayAWrongCode() {
        enter("1234");
        assertTrue(Start.texts(screen()).contains("קוד שגוי."));
        // Until the right code is entered, the update tab's title must not be anywhere in the view
        // tree.
        assertNull(Start.find(screen(), TextView.class, "עדכון אפליקציות"));
        enter(Gate.SECRET);
        assertNotNull(Start.find(screen(), TextView.class, "עדכון אפליקציות"));
        assertFalse(Gate.valid(a)); // "keep open" was not ticked
    }

    @Test public void listOffersOnlyNewerCatalogBuilds() throws Exception {
        openUpdates();
        String shown = Start.texts(screen());
        assertTrue(shown.contains("מותקן: 1.0 (1)   ·   בענן: 2.0 (2)"));
        // The catalog row for the same version has no versionName, so the cloud part shows an
        // empty name before its code.
        assertTrue(shown.contains("מותקן: 5.0 (5)   ·   בענן:  (5)"));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of matches. Two rows means the package that is not installed is left out as well.
        assertEquals(2, shown.split("מותקן: ", -1).length - 1); // this app is protected
        // Only one row carries the update button: the one whose catalog build is newer than the
        // installed one.
        assertEquals(1, shown.split("\nעדכן\n", -1).length - 1);
    }

    @Test public void updateReachesTheInstallSession() throws Exception {
        openUpdates();
        click("עדכן");
        PackageInstaller pi = a.getPackageManager().getPackageInstaller();
        // The download and the session writing run in the background, so the test polls until the
        // shadow installer reports a session.
        await(() -> !pi.getAllSessions().isEmpty());
        List<PackageInstaller.SessionInfo> sessions = pi.getAllSessions();
        assertEquals("com.example.app", sessions.get(0).getAppPackageName());

        // Only the last broadcast is checked, because the committed result is expected to be the
        // latest one, aimed at InstallReceiver.
        shadowOf(pi).setSessionSucceeds(sessions.get(0).getSessionId()); // sends the committed result
        List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
        assertEquals(InstallReceiver.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());

        // The open screen has set the static onResult hook, and tearing the screen down must clear
        // it again.
        assertNotNull(InstallReceiver.onResult);
        ctl.pause().stop().destroy(); // closing the screen lets go of it
        assertNull(InstallReceiver.onResult);
    }

    @Test public void rentalTogglesAndProfilesSetTheBlocks() {
        enter(Gate.SECRET);
        click("בקרת אפליקציות והגנה");
        // This button is profile 1 of RentalPrefs.PROFILE_NAMES, which marks every listed package
        // blocked.
        click("הכל חסום");
        assertTrue(RentalPrefs.isBlocked(a, "com.example.same"));
        // A profile change restarts the firewall, so a stop intent comes first and then a start.
        assertEquals(FirewallVpnService.ACTION_STOP, shadowOf(a.getApplication()).getNextStartedService().getAction());
        assertEquals(FirewallVpnService.ACTION_START, shadowOf(a.getApplication()).getNextStartedService().getAction());
        click("חסום"); // first row
        // After the first row is toggled, exactly one row still shows that label.
        assertEquals(1, Start.texts(screen()).split("\nחסום\n", -1).length - 1);
        // Profile 0 clears the block on every listed package.
        click("הכל פתוח");
        assertFalse(RentalPrefs.isBlocked(a, "com.example.app"));
        assertFalse(RentalPrefs.isBlocked(a, "com.example.same"));
        click("הפעל חסימת פיד");
        assertTrue(RentalPrefs.feedBlock(a));
        // Once the feed block is on, the toggle shows its other label.
        assertNotNull(Start.find(screen(), TextView.class, "כבה חסימת פיד"));
    }
}
