/*
 * Stand-in, for this machine, for the two servers that the app talks to and that can't be had here:
 * - the release host (release.example): without a token, serves the files of a folder (latest.json,
 *   APKs) with their Content-Length;
 * - the prefetch API server (prefetch-server.example): with a token, serves the JSON file of a folder
 *   that matches the request path, and answers 401 when the request's bearer token isn't that token.
 * Both answer 404 for what the folder doesn't hold. They speak HTTPS on port 443 of the address given
 * (stubs/hosts maps the host names there) with a self-signed certificate for both names, made with
 * keytool on first start into the keys folder along with trust.jks, the trust store for the JVM that
 * calls them (-Djavax.net.ssl.trustStore).
 *
 *   java stubs/StandIn.java ADDRESS FOLDER KEYS [TOKEN]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[1]).toAbsolutePath().normalize();
        File keys = new File(args[2]);
        String token = args.length > 3 ? args[3] : null;

        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(keys)));
        server.createContext("/", exchange -> {
            try (exchange) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (token != null && !("Bearer " + token).equals(auth)) {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                Path file = folder.resolve("." + exchange.getRequestURI().getPath()).normalize();
                if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
        });
        server.start();
        System.out.println("serving " + folder + " on https://" + args[0]);
    }

    /** The stand-ins' key, made once for both host names, and the trust store holding its certificate. */
    private static SSLContext tls(File keys) throws Exception {
        File store = new File(keys, "stubs.p12");
        if (!store.exists()) {
            keys.mkdirs();
            keytool("-genkeypair", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=release.example",
                    "-ext", "SAN=dns:release.example,dns:prefetch-server.example", "-keystore", store.getPath());
            File cert = new File(keys, "stubs.cer");
            keytool("-exportcert", "-keystore", store.getPath(), "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-keystore", new File(keys, "trust.jks").getPath(),
                    "-storetype", "JKS", "-file", cert.getPath());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-alias", "stubs",
                "-storepass", new String(PASSWORD)));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }
}
