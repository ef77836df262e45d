/*
 * Installs, locates and removes game bundles under the app's files directory, laid out as
 * games/<id>/<version>/ plus a "current" marker file in each game directory that names the active
 * version. install downloads the catalog bundle into the cache directory, checks its SHA-256
 * against the catalog, unpacks it into a ".tmp" staging directory, moves that to the version
 * directory, removes other directories in the game root, and only then rewrites the marker. The
 * lookup methods read the marker first and then that version's manifest.json, so a game without a
 * readable marker or manifest counts as not installed. Size and delete operations walk directory
 * trees recursively.
 */
package pt.rgo.lcomng;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

final class GameInstaller {
    /**
     * Chunk size shared by the download, hashing, unzip and copy loops; read() uses its own 4 KiB
     * buffer.
     */
    private static final int BUFFER = 64 * 1024;

    /**
     * Receives bytes written so far and the expected total; install passes it to download, which
     * calls it once per chunk on the thread doing the download.
     */
    interface Progress {
        void progress(long done, long total);
    }

    private GameInstaller() {}

    /**
     * Creates the directory on first use; failure surfaces as an unchecked IllegalStateException,
     * unlike the IOExceptions from install.
     */
    static File gamesRoot(Context context) {
        File root = new File(context.getFilesDir(), "games");
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IllegalStateException("Cannot create game storage");
        }
        return root;
    }

    /**
     * Does not create the directory; gameId is used unchanged as one path segment.
     */
    static File gameRoot(Context context, String gameId) {
        return new File(gamesRoot(context), gameId);
    }

    /**
     * Returns the trimmed first line of the marker, or null when the marker is missing, blank or
     * unreadable; a marker holding "1.2.0\n" yields "1.2.0".
     */
    static String currentVersion(Context context, String gameId) {
        File marker = new File(gameRoot(context, gameId), "current");
        if (!marker.isFile()) return null;
        try (BufferedReader reader = new BufferedReader(new FileReader(marker))) {
            String value = reader.readLine();
            return value == null || value.trim().isEmpty() ? null : value.trim();
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Returns null when there is no marker, no manifest.json in the marked version directory, or
     * the file fails to read or parse, since every exception is caught.
     */
    static JSONObject installedManifest(Context context, String gameId) {
        String version = currentVersion(context, gameId);
        if (version == null) return null;
        File manifest = new File(new File(gameRoot(context, gameId), version), "manifest.json");
        if (!manifest.isFile()) return null;
        try {
            return new JSONObject(read(manifest));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True only when the manifest's "version" equals the catalog version chosen for this device; a
     * missing key reads as "" and cannot match a non-empty catalog version.
     */
    static boolean isInstalled(Context context, CatalogGame game) {
        JSONObject manifest = installedManifest(context, game.id);
        if (manifest == null) return false;
        String installed = manifest.optString("version", "");
        CatalogGame.Version version = game.version();
        return version != null && version.version.equals(installed);
    }

    /**
     * Not the inverse of isInstalled: with nothing installed, or no catalog version for this
     * device, both return false.
     */
    static boolean hasUpdate(Context context, CatalogGame game) {
        JSONObject manifest = installedManifest(context, game.id);
        if (manifest == null) return false;
        CatalogGame.Version version = game.version();
        return version != null && !version.version.equals(manifest.optString("version", ""));
    }

    /**
     * Builds <game>/<version>/lib/<abi>/lib<library>.so from manifest fields, taking the version
     * directory from the manifest's own "version" rather than the marker, so the two must agree;
     * version "2", abi "arm64-v8a" and library "game" give games/<id>/2/lib/arm64-v8a/libgame.so.
     * The file's existence is not checked.
     */
    static File libraryFile(Context context, String gameId) {
        JSONObject manifest = installedManifest(context, gameId);
        if (manifest == null) return null;
        String version = manifest.optString("version", "");
        String library = manifest.optString("library", "");
        String abi = manifest.optString("abi", "");
        File current = new File(gameRoot(context, gameId), version);
        return new File(new File(current, "lib"), abi + "/lib" + library + ".so");
    }

    /**
     * Like libraryFile, the path comes from the manifest's version field and may not exist.
     */
    static File assetsDir(Context context, String gameId) {
        JSONObject manifest = installedManifest(context, gameId);
        if (manifest == null) return null;
        String version = manifest.optString("version", "");
        return new File(new File(gameRoot(context, gameId), version), "assets");
    }

    /**
     * Counts everything under the game directory, the marker file included.
     */
    static long gameBytes(Context context, String gameId) {
        return size(gameRoot(context, gameId));
    }

    static long installedBytes(Context context) {
        long total = 0;
        File[] games = gamesRoot(context).listFiles();
        if (games == null) return 0;
        for (File game : games) total += size(game);
        return total;
    }

    /**
     * A path that is neither a file nor a listable directory, such as one that does not exist,
     * contributes 0.
     */
    private static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    static void delete(Context context, String gameId) {
        deleteTree(gameRoot(context, gameId));
    }

    /**
     * Deletes each game directory whose name is not in retainedIds; plain files in the games root
     * are left alone.
     */
    static void prune(Context context, Set<String> retainedIds) {
        File[] games = gamesRoot(context).listFiles();
        if (games == null) return;
        for (File game : games) {
            if (game.isDirectory() && !retainedIds.contains(game.getName())) deleteTree(game);
        }
    }

    /**
     * Children go first because File.delete removes only empty directories; failed deletes are
     * ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * Throws IOException when the catalog has no bundle for this device. Progress may be null.
     * Cache files are removed in the finally block whether the install succeeds or fails.
     */
    static void install(Context context, CatalogGame game, Progress progress) throws Exception {
        CatalogGame.Version version = game.version();
        if (version == null) throw new IOException("This device has no supported bundle for " + game.name);

        File root = gameRoot(context, game.id);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create game storage");
        File cache = new File(context.getCacheDir(), "downloads");
        if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Cannot create download cache");

        // The download lands in a ".part" file and becomes ".zip" only after its hash matches.
        File archive = new File(cache, game.id + ".zip.part");
        File ready = new File(cache, game.id + ".zip");
        try {
            download(version, archive, progress);
            String hash = sha256(archive);
            // Compared case-insensitively because sha256() yields lowercase hex while the catalog
            // value may not.
            if (!hash.equalsIgnoreCase(version.sha256)) throw new IOException("Download verification failed");
            // When the rename fails, the bytes are copied and the part file dropped, so later
            // steps always read from ready.
            if (!archive.renameTo(ready)) {
                copy(archive, ready);
                archive.delete();
            }

            // Extracting into "<version>.tmp" keeps a half-unpacked bundle off the version path;
            // leftovers from an earlier failed run are cleared first.
            File staging = new File(root, version.version + ".tmp");
            deleteTree(staging);
            if (!staging.mkdirs()) throw new IOException("Cannot create game directory");
            unzip(ready, staging);

            File target = new File(root, version.version);
            // Reinstalling the same version replaces its directory wholesale.
            deleteTree(target);
            if (!staging.renameTo(target)) {
                copyTree(staging, target);
                deleteTree(staging);
            }
            // Removes every other directory in the game root, including earlier versions and stray
            // ".tmp" directories; plain files such as the marker are kept.
            File[] old = root.listFiles();
            if (old != null) {
                for (File file : old) {
                    if (file.isDirectory() && !file.getName().equals(version.version)) deleteTree(file);
                }
            }
            // Write the version marker via a temporary file, then rename it into place
            File marker = new File(root, "current.tmp");
            try (Writer writer = new FileWriter(marker)) {
                writer.write(version.version);
            }
            File markerTarget = new File(root, "current");
            // File.renameTo's behaviour onto an existing file depends on the platform, so the old
            // marker is removed first; between these two steps currentVersion returns null.
            markerTarget.delete();
            if (!marker.renameTo(markerTarget)) throw new IOException("Cannot record installed version");
        } finally {
            archive.delete();
            ready.delete();
        }
    }

    /**
     * Timeouts are 20 s to connect and 60 s per read. Requesting identity encoding makes the
     * stored bytes the ones whose hash is checked. Any status outside 200–299 throws before
     * anything is written.
     */
    private static void download(CatalogGame.Version version, File target, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(version.url).openConnection();
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(60_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "lcom-ng-android");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("Download failed: HTTP " + status);
            long total = connection.getContentLengthLong();
            // Servers that send no Content-Length report -1, so the catalog's byte count stands in
            // as the progress total.
            if (total <= 0) total = version.bytes;
            try (InputStream input = connection.getInputStream();
                    OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
                byte[] buffer = new byte[BUFFER];
                long done = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    done += read;
                    if (progress != null) progress.progress(done, total);
                }
            }
        } finally {
            // Runs on success and on any failure, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Returns 64 lowercase hex digits; a missing SHA-256 provider is rethrown as IOException so
     * callers deal with a single exception type.
     */
    private static String sha256(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[BUFFER];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            StringBuilder result = new StringBuilder();
            // %02x prints a signed byte as two hex digits, so byte -1 becomes "ff" and 10 becomes
            // "0a".
            for (byte item : digest.digest()) result.append(String.format("%02x", item));
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void unzip(File archive, File directory) throws IOException {
        // The trailing separator stops a sibling such as "1.0.tmpx" from passing the prefix test
        // against staging directory "1.0.tmp".
        String root = directory.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Backslashes are normalised so Windows-style entry names are checked and produce
                // subdirectories.
                String name = entry.getName().replace('\\', '/');
                // Reject entries that would escape the destination directory
                if (name.startsWith("/") || name.contains("../") || name.equals("..")) {
                    throw new IOException("Unsafe bundle path");
                }
                File output = new File(directory, name);
                // Canonical paths resolve symbolic links and leftover "." segments; an entry that
                // resolves to the directory itself also fails, since its canonical path lacks the
                // trailing separator.
                if (!output.getCanonicalPath().startsWith(root)) throw new IOException("Unsafe bundle path");
                if (entry.isDirectory()) {
                    if (!output.isDirectory() && !output.mkdirs()) throw new IOException("Cannot create " + name);
                    continue;
                }
                // Parents are created here because archives may omit directory entries.
                File parent = output.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + name);
                }
                // Each entry is streamed to its file, overwriting any earlier entry with the same
                // name.
                try (InputStream input = zip.getInputStream(entry); OutputStream file = new FileOutputStream(output)) {
                    byte[] buffer = new byte[BUFFER];
                    for (int read; (read = input.read(buffer)) != -1; ) file.write(buffer, 0, read);
                }
                // Shared libraries get read and execute permission for all users, since ownerOnly
                // is false.
                if (name.endsWith(".so")) {
                    output.setReadable(true, false);
                    output.setExecutable(true, false);
                }
            }
        }
    }

    /**
     * Overwrites target; used both for the archive rename fallback and by copyTree.
     */
    private static void copy(File source, File target) throws IOException {
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[BUFFER];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        }
    }

    /**
     * Fallback when the staging directory cannot be renamed; a plain copy keeps no permissions, so
     * the .so read and execute bits are set again here.
     */
    private static void copyTree(File source, File target) throws IOException {
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create " + target);
        }
        File[] children = source.listFiles();
        if (children == null) return;
        for (File child : children) {
            File output = new File(target, child.getName());
            if (child.isDirectory()) {
                copyTree(child, output);
            } else {
                copy(child, output);
                if (child.getName().endsWith(".so")) {
                    output.setReadable(true, false);
                    output.setExecutable(true, false);
                }
            }
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    private static String read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
