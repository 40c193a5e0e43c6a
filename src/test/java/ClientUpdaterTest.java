/*
 * Drives ClientUpdater against a Loopback HTTP server, with a fresh temporary directory as the
 * cache for each test. Each test serves a manifest and a jar, calls update() on a new updater, and
 * then checks three things: the returned Ready, the files left in the directory, and the server's
 * request counts. A failure is checked through its IOException. Its own message is used when
 * nothing is cached, and otherwise the message of its cause carries the specific reason.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientUpdaterTest {
    @TempDir Path dir;

    @Test
    void downloadsOnceThenReusesThenOffersTheCachedClientOffline() throws Exception {
        byte[] jar = Loopback.jar(Loopback.CLIENT);
        // The updater is expected to store the jar under a name built from the SHA-256 hex digest
        // of its bytes.
        Path stored = dir.resolve("client-" + Loopback.sha256(jar) + ".jar");
        try (Loopback server = new Loopback()) {
            server.release("1.0.0", jar);
            // The last Ready component is false here because the server answered; it turns true
            // only after the server is gone.
            assertEquals(new ClientUpdater.Ready(stored, "1.0.0", false), server.updater(dir).update());
            assertArrayEquals(jar, Files.readAllBytes(stored));
            // Sorted names, so the directory holds exactly the jar and its record and no leftover
            // temporary file.
            assertEquals(List.of(stored.getFileName().toString(), "current.properties"), files());
            assertEquals(new ClientUpdater.Ready(stored, "1.0.0", false), server.updater(dir).update());
            // The second update asked for the manifest again, but the jar was fetched just once
            // because the cached copy matched.
            assertEquals(1, server.hits.get("/client.jar"));
            // With the server stopped, the next update cannot connect and must fall back to
            // current.properties and the stored jar.
            server.close();
            assertEquals(new ClientUpdater.Ready(stored, "1.0.0", true), server.updater(dir).update());
        }
    }

    @Test
    void nothingCachedAndNoServerGivesTheFixedMessage() throws Exception {
        Loopback server = new Loopback();
        // The port is closed before any request, so with an empty directory there is nothing to
        // fall back on.
        server.close();
        assertEquals("The client could not be downloaded. Check your connection and try again.",
            assertThrows(IOException.class, () -> server.updater(dir).update()).getMessage());
    }

    @Test
    void rejectedManifestsAndDownloadsLeaveNothingBehind() throws Exception {
        byte[] jar = Loopback.jar(Loopback.CLIENT);
        byte[] other = Loopback.jar("other.Main");
        try (Loopback server = new Loopback()) {
            server.files.put("/client.jar", jar);
            server.files.put("/other.jar", other);
            URI url = server.uri("/client.jar");
            String sha = Loopback.sha256(jar);
            // A digest of "abc" is not a valid SHA-256 hex string, so the manifest itself is
            // refused.
            rejects(server, "Invalid release information.", Loopback.manifest("1.0.0", url, "abc", jar.length));
            // One byte over the limit is enough to be refused before any download.
            rejects(server, "Invalid client size.", Loopback.manifest("1.0.0", url, sha, ClientUpdater.MAX_CLIENT + 1));
            rejects(server, "Untrusted download address.",
                Loopback.manifest("1.0.0", "https://downloads.example.net/c.jar", sha, jar.length));
            // The "#" line is a properties comment, so the manifest still parses, but its byte
            // length passes the 16 KiB mark.
            rejects(server, "Release information is too large.",
                Loopback.manifest("1.0.0", url, sha, jar.length) + "#" + "x".repeat(16 * 1024));
            // The manifest names the other jar's digest while /client.jar serves jar, so the
            // downloaded bytes fail the hash check.
            rejects(server, "The download did not pass verification.",
                Loopback.manifest("1.0.0", url, Loopback.sha256(other), jar.length));
            // Hash and size match here, so only the Main-Class other.Main causes the refusal.
            rejects(server, "This is not an OS PVP game client.",
                Loopback.manifest("1.0.0", server.uri("/other.jar"), Loopback.sha256(other), other.length));
        }
    }

    @Test
    void followsTrustedRedirectsUpToFourAndRefusesOthers() throws Exception {
        try (Loopback server = new Loopback()) {
            server.release("1.0.0", Loopback.jar(Loopback.CLIENT));
            // Chain /client.properties → /r1 → absolute /r2 → /r3 → /r4, which holds the manifest:
            // four redirects, all of which are followed.
            server.redirects.put("/client.properties", "/r1");
            server.redirects.put("/r1", server.uri("/r2").toString());
            server.redirects.put("/r2", "/r3");
            server.redirects.put("/r3", "/r4");
            server.files.put("/r4", server.files.get("/client.properties"));
            assertEquals("1.0.0", server.updater(dir).update().version());

            // Without the record the updater has no cached client to offer, so the redirect
            // failures below surface as exceptions.
            Files.delete(dir.resolve("current.properties"));
            // /r5 makes a fifth hop, which passes the limit before the missing file would matter.
            server.redirects.put("/r4", "/r5");
            assertCause(server, "Too many download redirects.");
            server.redirects.put("/r1", "http://localhost:" + server.server.getAddress().getPort() + "/r2");
            assertCause(server, "Untrusted download address.");
        }
    }

    /**
     * A refused manifest or download must leave the directory empty, with neither a partial jar
     * nor a record.
     */
    private void rejects(Loopback server, String cause, String manifest) throws Exception {
        server.serveManifest(manifest);
        assertCause(server, cause);
        assertEquals(List.of(), files(), cause);
    }

    /**
     * Checks the cause rather than the outer message, because update() wraps the specific reason
     * inside a more general IOException.
     */
    private void assertCause(Loopback server, String cause) {
        assertEquals(cause, assertThrows(IOException.class, () -> server.updater(dir).update()).getCause().getMessage());
    }

    private List<String> files() throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }
}
