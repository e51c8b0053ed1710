/*
 * Stand-in for the web application's API at NativeBridgePlugin.ORIGIN (https://www.ledger.example),
 * which can't be had here. A program of its own: java stubs/ApiServer.java KEYSTORE PASSWORD DIR
 * It listens on 127.0.0.1:443 over TLS with the certificate that build/android.sh makes for
 * www.ledger.example; stubs/hosts and the trust store point the app at it. It prints each POST to
 * /api/client-error as received (answered 204), serves the files of DIR on GET (404 for what is
 * not there) and prints "listening" once it is up.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        Path root = Path.of(args[2]).toAbsolutePath().normalize();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            try (ex) {
                String path = ex.getRequestURI().getPath();
                if ("POST".equals(ex.getRequestMethod()) && "/api/client-error".equals(path)) {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    System.out.println("client-error " + body);
                    ex.sendResponseHeaders(204, -1);
                } else if ("GET".equals(ex.getRequestMethod())) {
                    Path file = root.resolve(path.substring(1)).normalize();
                    if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                        ex.sendResponseHeaders(404, -1);
                        return;
                    }
                    send(ex, Files.readAllBytes(file));
                } else {
                    ex.sendResponseHeaders(405, -1);
                }
            }
        });
        server.start();
        System.out.println("listening");
    }

    private static void send(HttpExchange ex, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
