/*
 * Besides serving requests, Loopback builds fixtures that match what ClientUpdater checks: jars
 * with a chosen Main-Class, manifests in key=value form, SHA-256 hex digests, and a seeded cache
 * directory. The maps are filled by the test thread and read by the server's handler thread. The
 * handler answers each path with a redirect first, else a file, else 404.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpServer;

/** A download server on 127.0.0.1 for the tests: serves files and redirects by path and counts the requests. */
final class Loopback implements AutoCloseable {
    /**
     * The main class that a client jar must name; used by jar() for valid clients and by
     * cacheClient().
     */
    static final String CLIENT = "net.runelite.client.RuneLite";
    /**
     * Concurrent maps, because the test thread edits them while the server thread reads them and
     * updates hits.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, String> redirects = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    final HttpServer server;

    Loopback() throws IOException {
        // Port 0 lets the system pick a free port; uri() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Every request is counted before the response, including those answered with a
            // redirect or 404.
            hits.merge(path, 1, Integer::sum);
            String location = redirects.get(path);
            // A redirect for a path hides any file at the same path.
            byte[] body = location == null ? files.get(path) : null;
            if (location != null) ex.getResponseHeaders().set("Location", location);
            // A 302 carries the Location set above; the -1 length sends a 302 or 404 with no body.
            ex.sendResponseHeaders(location != null ? 302 : body != null ? 200 : 404, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    ClientUpdater updater(Path directory) {
        // The updater reads /client.properties from this server into directory; the two callbacks
        // ignore their arguments.
        return new ClientUpdater(uri("/client.properties"), directory, true, s -> {}, p -> {});
    }

    /** Serves jar at /client.jar and a manifest for it at /client.properties. */
    void release(String version, byte[] jar) {
        files.put("/client.jar", jar);
        // The manifest's hash and size are computed from jar, so a plain release passes every
        // check.
        serveManifest(manifest(version, uri("/client.jar"), sha256(jar), jar.length));
    }

    void serveManifest(String text) {
        files.put("/client.properties", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The url is an Object, so tests can pass either a URI or a raw String such as a foreign host.
     */
    static String manifest(String version, Object url, String sha256, long size) {
        return "version=" + version + "\nurl=" + url + "\nsha256=" + sha256 + "\nsize=" + size + "\n";
    }

    @Override public void close() {
        server.stop(0);
    }

    /** Leaves in directory what a run against the real server leaves: the verified jar and its record. */
    static ClientUpdater.Ready cacheClient(Path directory, String version) throws IOException {
        byte[] jar = jar(CLIENT);
        // The same digest-based file name the updater tests expect for a downloaded jar.
        Path stored = directory.resolve("client-" + sha256(jar) + ".jar");
        Files.createDirectories(directory);
        Files.write(stored, jar);
        try (Writer w = Files.newBufferedWriter(directory.resolve("current.properties"))) {
            // Writing through Release.properties() keeps the record in the format ClientUpdater
            // writes itself.
            new ClientUpdater.Release(version, URI.create("https://downloads.example/client.jar"), sha256(jar), jar.length)
                .properties().store(w, null);
        }
        // The flag is true, matching what update() returns when it falls back to the cached
        // client.
        return new ClientUpdater.Ready(stored, version, true);
    }

    /** A jar whose manifest names mainClass and which holds that class's entry. */
    static byte[] jar(String mainClass) throws IOException {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, m)) {
            // The entry path follows the class name, e.g. "other.Main" becomes "other/Main.class".
            out.putNextEntry(new JarEntry(mainClass.replace('.', '/') + ".class"));
            out.write(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE});
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] data) {
        try {
            // HexFormat.of() gives lowercase hex, 64 characters for a SHA-256 digest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this wrap only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
