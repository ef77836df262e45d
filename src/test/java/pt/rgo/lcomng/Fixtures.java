package pt.rgo.lcomng;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/** A static HTTP server on 127.0.0.1, started for each test, that serves the bytes put under each path, and game bundles for it. */
final class Fixtures extends ExternalResource {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves a bundle for the game at /bundles/id.zip and returns its catalog entry, with the ABI Robolectric reports. */
    JSONObject game(String id, String version) throws Exception {
        byte[] zip = zip("manifest.json", "{\"version\":\"" + version + "\",\"library\":\"" + id + "\",\"abi\":\"armeabi-v7a\",\"orientation\":\"landscape\"}",
                "lib/armeabi-v7a/lib" + id + ".so", "native code", "assets/level.txt", "level");
        files.put("/bundles/" + id + ".zip", zip);
        JSONObject bundle = new JSONObject().put("url", "bundles/" + id + ".zip").put("version", version).put("sha256", sha256(zip)).put("bytes", zip.length);
        return new JSONObject().put("id", id).put("name", "Game " + id).put("abis", new JSONObject().put("armeabi-v7a", bundle));
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hash.append(String.format("%02x", b));
        return hash.toString();
    }

    /** Alternating entry names and contents. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Runs the main looper, a frame at a time, until the condition holds, for work that background threads post. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
    }

    @Override
    protected void after() {
        server.stop(0);
    }
}
