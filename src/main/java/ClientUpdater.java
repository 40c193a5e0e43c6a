/*
 * Keeps a local copy of a game client jar in step with a remote release manifest. update() fetches
 * the small properties manifest through open(), which follows only redirects that pass validate(),
 * and parse() checks every field before anything is downloaded. The jar is stored under a name
 * built from its SHA-256, so verified() can reuse an existing file, and download() runs only when
 * that check fails. A successful run records the release in current.properties through publish().
 * When any step fails, cached() re-reads that record and re-verifies its jar, so the last good
 * client can still be offered offline.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.jar.JarFile;

final class ClientUpdater {
    // Release manifest with the client's version, download URL, SHA-256 and size.
    static final URI RELEASE = URI.create("https://downloads.example/updates/client.properties");
    /**
     * Upper bound in bytes (256 MiB) that parse() accepts for a declared client size; it also
     * keeps total * 100 in download() far inside the long range.
     */
    static final long MAX_CLIENT = 256L * 1024 * 1024;

    private final URI release;
    private final Path directory;
    private final boolean loopbackTest;
    /**
     * Receives user-facing messages on whatever thread runs update(), so a caller with a UI must
     * pass them to its own UI thread.
     */
    private final Consumer<String> status;
    /**
     * Receives a percentage from 0 to 100, or -1 while the amount of work is unknown.
     */
    private final IntConsumer progress;

    record Release(String version, URI url, String sha256, long size) {
        /**
         * Writes back the same keys that parse() reads, so publish() can store a release and
         * cached() can parse it again.
         */
        Properties properties() {
            Properties p = new Properties();
            p.setProperty("version", version);
            p.setProperty("url", url.toString());
            p.setProperty("sha256", sha256);
            p.setProperty("size", Long.toString(size));
            return p;
        }
    }

    /**
     * offline is true only when the result came from cached() after the online check failed.
     */
    record Ready(Path jar, String version, boolean offline) {}

    ClientUpdater(Path directory, Consumer<String> status, IntConsumer progress) {
        this(RELEASE, directory, false, status, progress);
    }

    ClientUpdater(URI release, Path directory, boolean loopbackTest,
                  Consumer<String> status, IntConsumer progress) {
        this.release = release;
        // Normalized to an absolute path so the jar, the temp files and the record all resolve
        // into the same directory.
        this.directory = directory.toAbsolutePath().normalize();
        this.loopbackTest = loopbackTest;
        this.status = status;
        this.progress = progress;
    }

    /**
     * Runs the whole check on the calling thread and blocks on network and disk; any failure after
     * the directory exists falls back to the cached client.
     */
    Ready update() throws Exception {
        Files.createDirectories(directory);
        try {
            status.accept("Checking for the latest client…");
            progress.accept(-1);
            HttpURLConnection c = open(release);
            Release r;
            try (InputStream in = c.getInputStream()) {
                // Reading one byte past the 16 KiB limit tells the cases apart: a manifest of
                // exactly 16384 bytes is accepted, while a longer one yields 16385 bytes and is
                // rejected.
                byte[] bytes = in.readNBytes(16 * 1024 + 1);
                if (bytes.length > 16 * 1024) throw new IOException("Release information is too large.");
                Properties p = new Properties();
                p.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
                r = parse(p);
            } finally {
                // Runs even when parse() rejects the manifest, so the connection is never left
                // open.
                c.disconnect();
            }

            Path jar = jarPath(r);
            status.accept("Verifying the client…");
            // A file already at the hash-named path is rehashed and reused if it still matches;
            // otherwise download() replaces it.
            if (!verified(jar, r)) download(r, jar);
            // The record is written only after the jar is known to match, so cached() is never
            // pointed at an unverified release.
            publish(r);
            status.accept("Your client is up to date.");
            progress.accept(100);
            return new Ready(jar, r.version(), false);
        } catch (Exception e) {
            // An interrupted thread gets its exception back unchanged, so a cancelled update does
            // not turn into an offline launch.
            if (Thread.currentThread().isInterrupted()) throw e;
            Ready cached = cached();
            if (cached != null) {
                status.accept("Update unavailable. Your last verified client is ready.");
                progress.accept(100);
                return cached;
            }
            // The original failure stays attached as the cause; users see only this fixed message.
            throw new IOException("The client could not be downloaded. Check your connection and try again.", e);
        }
    }

    /**
     * Rejects the whole manifest unless every field is well formed; a missing key falls back to an
     * empty string or 0, which the checks below then reject.
     */
    private Release parse(Properties p) throws IOException {
        String version = p.getProperty("version", "");
        String hash = p.getProperty("sha256", "").toLowerCase(Locale.ROOT);
        // The version must start with a letter or digit and be at most 64 characters, so
        // 1.2.3-beta passes and .hidden fails; after lowercasing, the hash must be exactly 64 hex
        // digits.
        if (!version.matches("[0-9A-Za-z][0-9A-Za-z._+\\-]{0,63}") ||
            !hash.matches("[0-9a-f]{64}")) throw new IOException("Invalid release information.");
        try {
            URI url = URI.create(p.getProperty("url", ""));
            validate(url);
            long size = Long.parseLong(p.getProperty("size", "0"));
            if (size < 1 || size > MAX_CLIENT) throw new IOException("Invalid client size.");
            return new Release(version, url, hash, size);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid client download information.", e);
        }
    }

    private void validate(URI url) throws IOException {
        String host = url.getHost();
        boolean production = "https".equalsIgnoreCase(url.getScheme())
            && ("downloads.example".equalsIgnoreCase(host) || "www.downloads.example".equalsIgnoreCase(host))
            && (url.getPort() == -1 || url.getPort() == 443);
        boolean loopback = loopbackTest && "http".equals(url.getScheme()) && "127.0.0.1".equals(host);
        if (!(production || loopback) || url.getRawUserInfo() != null || url.getFragment() != null)
            throw new IOException("Untrusted download address.");
    }

    /**
     * Follows redirects by hand, with automatic following switched off, so that every hop passes
     * through validate() before it is contacted.
     */
    private HttpURLConnection open(URI start) throws IOException {
        URI current = start;
        // At most five addresses are contacted, so at most four redirects are followed; a redirect
        // from the fifth address ends in the error below.
        for (int redirects = 0; redirects < 5; redirects++) {
            validate(current);
            HttpURLConnection c = (HttpURLConnection) current.toURL().openConnection();
            c.setConnectTimeout(12_000);
            c.setReadTimeout(20_000);
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "OS-PVP-Launcher/1.0");
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("Accept-Encoding", "identity");
            int code;
            // A connection failure disconnects before the exception propagates.
            try { code = c.getResponseCode(); }
            catch (IOException e) { c.disconnect(); throw e; }
            // Only a 200 response is returned, still connected; the caller must read it and
            // disconnect.
            if (code == HttpURLConnection.HTTP_OK) return c;
            String location = c.getHeaderField("Location");
            c.disconnect();
            if (!(code == 301 || code == 302 || code == 303 || code == 307 || code == 308) || location == null)
                throw new IOException("Download server returned " + code + ".");
            // A relative Location is resolved against the current address; for example,
            // /files/c.jar on a production host keeps https and that host.
            try { current = current.resolve(location); }
            catch (IllegalArgumentException e) { throw new IOException("Invalid redirect.", e); }
        }
        throw new IOException("Too many download redirects.");
    }

    private Path jarPath(Release r) {
        // The file name contains the expected hash, so releases with different content never
        // overwrite each other and a matching file can be reused.
        return directory.resolve("client-" + r.sha256() + ".jar");
    }

    private void download(Release r, Path target) throws Exception {
        status.accept("Downloading client " + r.version() + "…");
        progress.accept(0);
        // The temp file sits in the target directory so move() can usually rename it atomically;
        // finally deletes it if it was never moved.
        Path temp = Files.createTempFile(directory, "download-", ".part");
        HttpURLConnection c = null;
        try {
            c = open(r.url());
            long declared = c.getContentLengthLong();
            // A Content-Length of -1 means the length is unknown and is allowed; in that case the
            // byte count is enforced while reading.
            if (declared >= 0 && declared != r.size()) throw new IOException("The download has the wrong size.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked once per chunk, so a cancelled worker stops between reads instead of
                    // after the whole file.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Download cancelled.");
                    total += read;
                    // Stops as soon as the stream passes the declared size, rather than writing an
                    // oversized file.
                    if (total > r.size()) throw new IOException("The download exceeded its expected size.");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    // For example, 64 KiB read of a 256 KiB client reports 25.
                    progress.accept((int) (total * 100 / r.size()));
                }
            }
            // A short stream or a hash mismatch rejects the file; only after both pass is the jar
            // structure checked and the file moved into place.
            if (total != r.size() || !HexFormat.of().formatHex(digest.digest()).equals(r.sha256()))
                throw new IOException("The download did not pass verification.");
            checkJar(temp);
            move(temp, target);
        } finally {
            if (c != null) c.disconnect();
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Any failure, such as a missing file or an unreadable jar, counts as not verified, so
     * update() downloads a fresh copy; the size check skips hashing files that cannot match.
     */
    private boolean verified(Path jar, Release r) {
        try {
            if (!Files.isRegularFile(jar) || Files.size(jar) != r.size()) return false;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(jar)) {
                byte[] buffer = new byte[64 * 1024]; int n;
                while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
            }
            if (!HexFormat.of().formatHex(digest.digest()).equals(r.sha256())) return false;
            checkJar(jar);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void checkJar(Path jar) throws IOException {
        // The jar is opened with verification enabled; the check here requires a manifest, the
        // expected Main-Class value and that class's entry.
        try (JarFile jf = new JarFile(jar.toFile(), true)) {
            if (jf.getManifest() == null ||
                !"net.runelite.client.RuneLite".equals(jf.getManifest().getMainAttributes().getValue("Main-Class")) ||
                jf.getJarEntry("net/runelite/client/RuneLite.class") == null)
                throw new IOException("This is not an OS PVP game client.");
        }
    }

    /**
     * Writes the record to a temp file and then moves it over current.properties, so readers see
     * either the old record or the new one whenever the atomic move is supported.
     */
    private void publish(Release r) throws IOException {
        Path temp = Files.createTempFile(directory, "release-", ".part");
        try {
            try (Writer w = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                r.properties().store(w, "Last verified OS PVP game client");
            }
            move(temp, directory.resolve("current.properties"));
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Returns null instead of throwing when the record is missing, fails parse(), or names a jar
     * that no longer passes verified(); update() then reports its own failure.
     */
    private Ready cached() {
        try {
            Properties p = new Properties();
            try (Reader in = Files.newBufferedReader(directory.resolve("current.properties"), StandardCharsets.UTF_8)) {
                p.load(in);
            }
            Release r = parse(p); Path jar = jarPath(r);
            return verified(jar, r) ? new Ready(jar, r.version(), true) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries an atomic replace first, then falls back to a plain replacing move on file systems
     * that cannot move atomically.
     */
    private static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

}
