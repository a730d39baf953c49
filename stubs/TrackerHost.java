// Stand-in for the app's host, tracker-host.example, which can't be had here. JDK only, HTTPS on
// 127.0.0.1:443 with the certificate in stubs/keystore.p12. From the project's root:
//     java stubs/TrackerHost.java stubs/data
// GET /api_promo.php and /api_berita.php answer promo.json and berita.json of the data folder, read
// at every request; any other file there is served as it is. POST /api_lokasi.php (id, lat, lng)
// keeps each driver's last position, which GET /pantau.php?id=… shows.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerHost {

    private static final Map<String, String> lastPositions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        char[] password = "tracker".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api_promo.php", exchange -> serveFile(exchange, data.resolve("promo.json")));
        server.createContext("/api_berita.php", exchange -> serveFile(exchange, data.resolve("berita.json")));
        server.createContext("/api_lokasi.php", exchange -> {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            lastPositions.put(form.getOrDefault("id", ""),
                form.get("lat") + ", " + form.get("lng") + " (" + LocalDateTime.now().withNano(0) + ")");
            answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/pantau.php", exchange -> {
            String id = parse(exchange.getRequestURI().getRawQuery()).getOrDefault("id", "");
            String position = lastPositions.get(id);
            String line = position == null ? "Belum ada posisi untuk driver " + id + "." : "Posisi terakhir driver " + id + ": " + position;
            answer(exchange, 200, "text/html; charset=utf-8",
                ("<html><body><p>" + line + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> serveFile(exchange, data.resolve(exchange.getRequestURI().getPath().substring(1))));
        server.start();
        System.out.println("TrackerHost: https://tracker-host.example/ on 127.0.0.1:443, data from " + data);
    }

    private static void serveFile(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            String type = file.toString().endsWith(".json") ? "application/json" : Files.probeContentType(file);
            answer(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        } else {
            answer(exchange, 404, "text/plain", "Tidak ada".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Reads a form body or query string such as "id=7&lat=-6.2". */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
