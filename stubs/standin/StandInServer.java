/*
 * Stand-in for the servers the app reaches and that can't be had here: the web app host
 * (evdera.lovable.app), the update host (github.com: version.json and the APK download) and the
 * releases API (api.github.com). It is a small static HTTPS file server on port 443 of the
 * loopback. It serves whatever the data folder holds, laid out by host and path
 * (<data>/github.com/example-dev/.../version.json); a missing file is a 404.
 *
 * It makes a self-signed certificate for those hosts with keytool at start and writes it to a
 * trust store. The JVM that runs the app is pointed at it by settings alone:
 * -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=<that trust store>.
 *
 * Run alone: java stubs/standin/StandInServer.java <data folder> <trust store file>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final String[] HOSTS = {"github.com", "api.github.com", "evdera.lovable.app"};
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;

    private StandInServer() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInServer <data folder> <trust store file>");
            System.exit(2);
        }
        start(Path.of(args[0]), Path.of(args[1]));
        System.out.println("Stand-in server on https://127.0.0.1:443 for " + String.join(", ", HOSTS)
                + ", serving " + args[0]);
    }

    /**
     * Starts the server once per JVM; returns false when port 443 is already taken by one that
     * is running (its trust store is then already written).
     */
    public static synchronized boolean start(Path data, Path trustStore) throws Exception {
        if (server != null) return true;
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (BindException e) {
            return false;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(makeCertificate(trustStore)));
        Path root = data.toAbsolutePath().normalize();
        s.createContext("/", exchange -> serve(root, exchange));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        return true;
    }

    private static SSLContext makeCertificate(Path trustStore) throws Exception {
        Path dir = trustStore.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        File keys = dir.resolve("standin-keys.p12").toFile();
        keys.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=" + HOSTS[0], "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, PASSWORD);
        trust.setCertificateEntry("standin", keyStore.getCertificate("standin"));
        try (FileOutputStream out2 = new FileOutputStream(trustStore.toFile())) {
            trust.store(out2, PASSWORD);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(host + "/" + (path == null ? "" : path)).normalize();
            if (Files.isDirectory(file)) file = file.resolve("index.html");
            if (host.isEmpty() || !file.startsWith(root.resolve(host)) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (n.endsWith(".css")) return "text/css; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }
}
