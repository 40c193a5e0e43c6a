/*
 * A stand-in for the download server at downloads.example, which can't be had here: an HTTPS server on
 * 127.0.0.1:443 that serves the release manifest /updates/client.properties, with its version, url, sha256 and
 * size computed from the jar it is given, and that jar at the url the manifest names. stubs/serve starts it:
 *   java stubs/DownloadServer.java VERSION JAR KEYSTORE PASSWORD
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class DownloadServer {
    public static void main(String[] args) throws Exception {
        String version = args[0];
        byte[] jar = Files.readAllBytes(Path.of(args[1]));
        String jarPath = "/updates/client-" + version + ".jar";
        String manifest = "version=" + version + "\nurl=https://downloads.example" + jarPath
            + "\nsha256=" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar))
            + "\nsize=" + jar.length + "\n";
        Map<String, byte[]> files = Map.of(
            "/updates/client.properties", manifest.getBytes(StandardCharsets.UTF_8), jarPath, jar);

        char[] password = args[3].toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[2]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = files.get(path);
            System.out.println(ex.getRequestMethod() + " " + path + " " + (body == null ? 404 : 200));
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
        System.out.print("Serving client " + version + " from " + args[1] + " on https://downloads.example\n" + manifest);
    }
}
