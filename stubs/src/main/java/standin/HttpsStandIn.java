// Stand-in for the outside HTTPS services the plug-in calls, written for this project: the Discord webhook (any
// POST is answered 204 and its JSON body printed and kept) and the release API's
// GET /v2/project/<id>/version (answered with the JSON version list from a file, by default []). The plug-in's own
// URLs stay: the update check reaches this server through the JVM's host mapping
// (-Djdk.net.hosts.file=stubs/hosts maps api.modrinth.com to 127.0.0.1) when it listens on port 443, and the
// webhook is pointed at https://localhost:<port>/webhook by config.yml. The self-signed certificate (for localhost,
// api.modrinth.com and 127.0.0.1) is made with the JDK's keytool on first start in <dir>/standin-https.p12
// (password changeit) and reused; the server JVM takes that file as its trust store
// (-Djavax.net.ssl.trustStore=<dir>/standin-https.p12 -Djavax.net.ssl.trustStorePassword=changeit).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStandIn {
    public static final String KEYSTORE_NAME = "standin-https.p12";
    public static final String PASSWORD = "changeit";
    private static final Pattern VERSIONS_PATH = Pattern.compile("/v2/project/[^/]+/version/?");

    private final HttpsServer server;
    private final File versionsFile;
    private final List<String> received = new CopyOnWriteArrayList<>();

    private HttpsStandIn(HttpsServer server, File versionsFile) {
        this.server = server;
        this.versionsFile = versionsFile;
    }

    /**
     * Starts the stand-in on the port of all local addresses, making the key store in dir first if it is missing.
     * versionsFile holds the JSON answer of the version list request; null answers [].
     */
    public static HttpsStandIn start(File dir, int port, File versionsFile) throws IOException {
        File keyStoreFile = keyStore(dir);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStoreFile)));
        HttpsStandIn standIn = new HttpsStandIn(server, versionsFile);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "HttpsStandIn");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.out.println("[HttpsStandIn] Listening on https://localhost:" + server.getAddress().getPort()
                + " (certificate and trust store: " + keyStoreFile + ")");
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of the POST requests received so far, oldest first. */
    public List<String> received() {
        return received;
    }

    /** The port it listens on (useful when started on port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("POST")) {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                received.add(body);
                System.out.println("[HttpsStandIn] POST " + path + " " + body);
                exchange.sendResponseHeaders(204, -1);
            } else if (method.equals("GET") && VERSIONS_PATH.matcher(path).matches()) {
                byte[] answer = versionsFile != null
                        ? Files.readAllBytes(versionsFile.toPath()) : "[]".getBytes(StandardCharsets.UTF_8);
                System.out.println("[HttpsStandIn] GET " + path + " -> " + answer.length + " bytes");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } else {
                System.out.println("[HttpsStandIn] " + method + " " + path + " -> 404");
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    /** The key store file in dir, made with keytool when it does not exist yet. */
    private static File keyStore(File dir) throws IOException {
        File file = new File(dir, KEYSTORE_NAME);
        if (file.isFile()) {
            return file;
        }
        dir.mkdirs();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,dns:api.modrinth.com,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0 || !file.isFile()) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while keytool ran", e);
        }
        return file;
    }

    private static SSLContext sslContext(File keyStoreFile) throws IOException {
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use the key store " + keyStoreFile, e);
        }
    }

    /** {@code java -cp <stubs> standin.HttpsStandIn [--dir <dir>] [--port <port>] [--versions <file>]}; runs until killed. */
    public static void main(String[] args) throws IOException {
        File dir = new File(".");
        int port = 443;
        File versions = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[i + 1]);
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--versions" -> versions = new File(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        start(dir, port, versions);
    }
}
