/*
 * Tests CloudManifest.fetch against a LocalServer whose URLs are injected through the
 * updater.primary and updater.fallback system properties. The primary catalog is parsed into
 * entries, the fallback is used when the primary path gives a 404, and an empty list comes back
 * when both fail.
 */
package com.belvonia.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudManifestTest {

    private static final String CATALOG = "{\"apps\":[{\"package\":\"com.example.app\",\"versionCode\":2}]}";

    /**
     * Clearing both properties after each test keeps URLs of an already stopped server out of
     * later tests.
     */
    @After public void clear() {
        System.clearProperty("updater.primary");
        System.clearProperty("updater.fallback");
    }

    private static List<CloudManifest.Entry> fetch(Map<String, String> files) throws Exception {
        try (LocalServer s = new LocalServer(files)) {
            System.setProperty("updater.primary", s.url("/primary.json"));
            System.setProperty("updater.fallback", s.url("/fallback.json"));
            // fetch runs while the server is still open, and try-with-resources stops the server
            // only after the list is returned.
            return CloudManifest.fetch();
        }
    }

    @Test public void primaryServesTheCatalog() throws Exception {
        List<CloudManifest.Entry> got = fetch(Map.of("/primary.json", CATALOG));
        assertEquals("com.example.app", got.get(0).pkg);
        assertEquals(2, got.get(0).versionCode);
    }

    @Test public void fallbackServesWhenPrimaryFails() throws Exception {
        // Only the fallback path exists here, so the primary request gets LocalServer's 404.
        assertEquals(1, fetch(Map.of("/fallback.json", CATALOG)).size());
    }

    @Test public void bothFailingGivesAnEmptyList() throws Exception {
        assertTrue(fetch(Map.of()).isEmpty());
    }
}
