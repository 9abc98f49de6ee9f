package com.belvonia.updater;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches the update manifest (primary + fallback mirror) and tells whether a build's
 *  ABI suits the device. */
final class CloudManifest {

    static final String PRIMARY  = "https://primary.example/updates/manifest.json";
    static final String FALLBACK = "https://mirror.example/manifest.json";

    private CloudManifest() {}

    /** One published build of one package. */
    static final class Entry {
        String pkg, versionName, abi, url, sha256;
        long versionCode;
        final List<String> parts  = new ArrayList<>();  // sequential chunk URLs
        final List<String> splits = new ArrayList<>();  // split APK URLs
    }

    static String deviceAbi() {
        try {
            for (String a : Build.SUPPORTED_ABIS) {
                if ("arm64-v8a".equals(a)) return "arm64-v8a";
            }
        } catch (Throwable ignored) {}
        return "armeabi-v7a";
    }

    /** A build suits the device when its ABI is universal (absent/"universal") or matches the device. */
    static boolean abiMatches(String abi) {
        if (abi == null || abi.isEmpty() || "universal".equalsIgnoreCase(abi)) return true;
        return deviceAbi().equalsIgnoreCase(abi);
    }

    /** Download + parse the manifest; returns an empty list if both sources fail. The system
     *  properties updater.primary / updater.fallback, when set, replace PRIMARY / FALLBACK. */
    static List<Entry> fetch() {
        List<Entry> entries = parse(get(System.getProperty("updater.primary", PRIMARY)));
        if (entries.isEmpty()) entries = parse(get(System.getProperty("updater.fallback", FALLBACK)));
        return entries;
    }

    private static List<Entry> parse(String json) {
        List<Entry> out = new ArrayList<>();
        if (json == null) return out;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray apps = root.optJSONArray("apps");
            if (apps == null) return out;
            for (int i = 0; i < apps.length(); i++) {
                JSONObject o = apps.optJSONObject(i);
                if (o == null) continue;
                Entry e = new Entry();
                e.pkg         = o.optString("package", "");
                e.versionCode = o.optLong("versionCode", 0);
                e.versionName = o.optString("versionName", "");
                e.abi         = o.optString("abi", "universal");
                e.url         = o.optString("url", "");
                e.sha256      = o.optString("sha256", "");
                JSONArray parts = o.optJSONArray("parts");
                if (parts != null) for (int k = 0; k < parts.length(); k++) e.parts.add(parts.optString(k));
                JSONArray splits = o.optJSONArray("splits");
                if (splits != null) for (int k = 0; k < splits.length(); k++) e.splits.add(splits.optString(k));
                if (!e.pkg.isEmpty()) out.add(e);
            }
        } catch (Throwable ignored) { /* bad manifest -> what was parsed so far */ }
        return out;
    }

    /** Plain GET (manifest-sized). Null on any failure. */
    static String get(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "BELVONIA-Updater");
            c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
                return new String(bos.toByteArray(), "UTF-8");
            }
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
