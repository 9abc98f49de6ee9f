/*
 * Fetches HTTP resources to local files and checks their integrity. download streams one URL into
 * a file. assembleParts downloads each chunk to a temporary sibling file and appends it to the
 * target in list order. sha256 and verify hash the result to compare it with an expected digest.
 * Progress reports whole percentages through the callback.
 */
package com.belvonia.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

/** Streams a URL to a local file, plus part-assembly and SHA-256 verify. */
final class Downloader {

    /**
     * Gets a whole percentage; assembleParts maps per-chunk values onto one overall scale.
     */
    interface Progress { void on(int pct); }

    private Downloader() {}

    /** Downloads one URL (follows redirects) to dst. True on HTTP 200 with bytes. */
    static boolean download(String urlStr, File dst, Progress p) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "BELVONIA-Updater");
            // Any status other than 200 fails before dst is opened, so the file is not created or
            // truncated.
            if (c.getResponseCode() != 200) return false;
            // getContentLength is -1 when the length is unknown, which disables progress reports
            // via the total > 0 check.
            long total = c.getContentLength();
            long done = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[16384];
                int r;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                    done += r;
                    // e.g. 8192 of 16384 bytes gives 50.
                    if (p != null && total > 0) p.on((int) (done * 100 / total));
                }
            }
            // An empty body counts as failure even with a 200 response.
            return dst.length() > 0;
        } catch (Throwable t) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Concatenates ordered chunk URLs into dst with overall per-chunk progress. */
    static boolean assembleParts(List<String> urls, File dst, Progress p) {
        try (OutputStream out = new FileOutputStream(dst)) {
            int idx = 0;
            for (String u : urls) {
                // Temp name is the target name plus ".p" and the index, e.g. "app.apk.p0", in the
                // same directory.
                File part = new File(dst.getParentFile(), dst.getName() + ".p" + idx);
                final int i = idx, total = urls.size();
                // Chunk i at pct maps to (i*100+pct)/total; with 4 chunks, chunk 1 at 50% reports
                // (100+50)/4 = 37.
                if (!download(u, part, pct -> { if (p != null) p.on((i * 100 + pct) / total); })) {
                    // On failure dst keeps whatever earlier chunks were already appended; the
                    // caller gets false.
                    part.delete();
                    return false;
                }
                try (InputStream in = new FileInputStream(part)) {
                    byte[] buf = new byte[16384];
                    int r;
                    while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                }
                // Each part is deleted after it is appended, so at most one temporary chunk exists
                // at a time.
                part.delete();
                idx++;
            }
            return dst.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** SHA-256 hex of a file, or "" on error. */
    static String sha256(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16384];
            int r;
            while ((r = in.read(buf)) > 0) md.update(buf, 0, r);
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte give a 64-character string.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Throwable t) {
            // Since "" never equals a non-empty expected digest, a read error makes verify fail.
            return "";
        }
    }

    /** True when the file matches the expected SHA-256 (empty expected -> accept). */
    static boolean verify(File f, String expectedSha) {
        // A null or empty expected digest accepts any file without hashing it.
        if (expectedSha == null || expectedSha.isEmpty()) return true;
        return expectedSha.equalsIgnoreCase(sha256(f));
    }
}
